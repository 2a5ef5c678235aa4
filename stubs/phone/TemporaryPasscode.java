/*
 * Stand-in for the parent's phone app: reads the binding QR that the TV's guide screen shows (its
 * URL, or the JSON inside it) and prints the temporary passcode for each purpose at this moment,
 * with the offline algorithm the binding names (kidtvlock-offline-v1).
 *
 *   java stubs/phone/TemporaryPasscode.java 'https://unlock.example/qrcode?data=...' [purpose] [epoch-ms]
 *
 * With a purpose (for example 30m) only that code is printed, as one line.
 */
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TemporaryPasscode {
    private static final long WINDOW_MS = 5 * 60 * 1000L;
    private static final String KEYS = "UDLR";

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: TemporaryPasscode <QR URL or JSON> [purpose] [epoch-ms]");
            System.exit(2);
        }
        String payload = args[0];
        int data = payload.indexOf("data=");
        if (!payload.trim().startsWith("{") && data >= 0) {
            payload = URLDecoder.decode(payload.substring(data + 5).split("&")[0], StandardCharsets.UTF_8);
        }
        String version = field(payload, "algorithmVersion");
        if (!"kidtvlock-offline-v1".equals(version)) {
            System.err.println("unsupported algorithm: " + version);
            System.exit(1);
        }
        byte[] secret = Base64.getUrlDecoder().decode(field(payload, "sharedSecret"));
        int length = Integer.parseInt(number(payload, "codeLength"));
        long now = args.length > 2 ? Long.parseLong(args[2]) : System.currentTimeMillis();
        for (String purpose : durations(payload)) {
            if (args.length > 1 && !args[1].equals(purpose)) continue;
            String code = code(secret, purpose, now / WINDOW_MS, length);
            System.out.println(args.length > 1 ? code : purpose + " " + code);
        }
    }

    private static String code(byte[] secret, String purpose, long window, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] hash = mac.doFinal(("kidtvlock-offline-v1|" + purpose + "|" + window).getBytes(StandardCharsets.UTF_8));
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < length; i++) keys.append(KEYS.charAt(hash[i] & 3));
        return keys.toString();
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!m.find()) throw new IllegalArgumentException("no " + name + " in the QR payload");
        return m.group(1);
    }

    private static String number(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(json);
        if (!m.find()) throw new IllegalArgumentException("no " + name + " in the QR payload");
        return m.group(1);
    }

    private static List<String> durations(String json) {
        Matcher m = Pattern.compile("\"supportedDurations\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        List<String> out = new ArrayList<>();
        if (m.find()) {
            Matcher item = Pattern.compile("\"([^\"]+)\"").matcher(m.group(1));
            while (item.find()) out.add(item.group(1));
        }
        return out;
    }
}
