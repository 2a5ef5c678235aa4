/*
 * Converts the advanced settings config to and from a JSON string. decode reads the allowed
 * packages, the watch rules, and the optional known packages and restriction flag. It returns null
 * for blank, malformed or invalid input instead of throwing. encode writes the same fields plus a
 * version number, sorting package names and days so equal configs give identical text. Both
 * package lists pass through normalizePackages, so trimming, dropping of empty names and
 * validation follow one rule set.
 */
package com.telvadex.kidtvlock.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdvancedSettingsConfigCodec {
    public static final AdvancedSettingsConfigCodec INSTANCE = new AdvancedSettingsConfigCodec();
    /**
     * Written on every encode; decode never reads it, so any document is decoded by the same rules
     * whatever version it carries.
     */
    private static final int VERSION = 2;
    /**
     * Dot-separated segments, each starting with a letter. "com.android.settings" and the system
     * package "android" (a system-function package that is saved among the allowed ones) match;
     * "com.1x" and "com..x" do not.
     */
    private static final Pattern PACKAGE_NAME_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*$");

    private AdvancedSettingsConfigCodec() {}
    
    /**
     * Trims each name and drops names that are empty after trimming. The rest go into an
     * insertion-ordered set, so later duplicates collapse into the first. Example: [" com.a ", "",
     * "com.a", "com.b"] gives {com.a, com.b}. An empty input gives an empty set, not null; null
     * means some name failed the pattern.
     */
    public static final Set<String> normalizePackages(Iterable<String> packageNames) {
        
        List<String> normalized = new ArrayList<>();
        for (String packageName : packageNames) {
            normalized.add(packageName.trim());
        }
        
        List<String> packages = new ArrayList<>();
        for (String packageName : normalized) {
            if (packageName.length() > 0) {
                packages.add(packageName);
            }
        }
        
        // A single malformed package name rejects the whole list.
        for (String packageName : packages) {
            if (!PACKAGE_NAME_PATTERN.matcher(packageName).matches()) {
                return null;
            }
        }
        return new LinkedHashSet<>(packages);
    }
    
    /**
     * optInt turns a non-numeric entry into -1, which then fails the range check, and the set
     * merges duplicates. Example: [1, 3, 3] gives {1, 3}, while [1, "x"] gives null. An empty
     * array also gives null, so every decoded rule covers at least one day.
     */
    private static Set<Integer> decodeDays(JSONArray daysJson) {
        Set<Integer> days = new LinkedHashSet<>();
        int i = 0;
        int length = daysJson.length();
        while (i < length) {
            int day = daysJson.optInt(i, -1);
            days.add(day);
            i++;
        }
        if (days.isEmpty()) {
            return null;
        }
        // Days are numbered 1..7.
        for (int day : days) {
            if (day < 1 || day >= 8) {
                return null;
            }
        }
        return days;
    }
    
    private static Set<String> decodePackages(JSONArray packagesJson) {
        List<String> result = new ArrayList<>();
        int i = 0;
        int length = packagesJson.length();
        while (i < length) {
            String item = packagesJson.optString(i, "");
            result.add(item);
            i++;
        }
        return normalizePackages(result);
    }
    
    /**
     * Rejects a rule that has no days array, a missing or blank id, or bad days; enabled defaults
     * to true when absent. Missing minute and count fields become -1 and reach the constructor, so
     * WatchRule.isValid makes the final call.
     */
    private static WatchRule decodeRule(JSONObject json) {
        JSONArray daysArray = json.optJSONArray("days");
        if (daysArray == null) {
            return null;
        }
        String idValue = json.optString("id");
        if (idValue.isBlank()) {
            return null;
        }
        boolean enabled = json.optBoolean("enabled", true);
        Set<Integer> days = decodeDays(daysArray);
        if (days == null) {
            return null;
        }
        int startMinute = json.optInt("windowStartMinute", -1);
        int endMinute = json.optInt("windowEndMinute", -1);
        int duration = json.optInt("sessionDurationMinutes", -1);
        int maxSessions = json.optInt("maxSessions", -1);
        WatchRule rule = new WatchRule(idValue, enabled, days, startMinute, endMinute, duration, maxSessions);
        return rule.isValid() ? rule : null;
    }
    
    private static JSONObject encodeRule(WatchRule rule) throws JSONException {
        JSONArray daysArray = new JSONArray(new ArrayList<>(new TreeSet<>(rule.getDays())));
        return new JSONObject()
            .put("id", rule.getId())
            .put("enabled", rule.getEnabled())
            .put("days", daysArray)
            .put("windowStartMinute", rule.getWindowStartMinute())
            .put("windowEndMinute", rule.getWindowEndMinute())
            .put("sessionDurationMinutes", rule.getSessionDurationMinutes())
            .put("maxSessions", rule.getMaxSessions());
    }
    
    /**
     * Returns null for null or blank text, unparsable JSON, or a missing or invalid
     * allowedPackages array. It also returns null for any watchRules entry that is not an object
     * or fails decodeRule, so one bad rule discards the whole config. A missing watchRules array
     * means no rules.
     */
    public static final AdvancedSettingsConfig decode(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(raw);
            JSONArray allowedArray = json.optJSONArray("allowedPackages");
            if (allowedArray == null) {
                return null;
            }
            Set<String> allowed = decodePackages(allowedArray);
            if (allowed == null) {
                return null;
            }
            JSONArray rulesArray = json.optJSONArray("watchRules");
            if (rulesArray == null) {
                rulesArray = new JSONArray();
            }
            List<WatchRule> rules = new ArrayList<>();
            int i = 0;
            int length = rulesArray.length();
            while (i < length) {
                JSONObject ruleJson = rulesArray.optJSONObject(i);
                if (ruleJson == null) {
                    return null;
                }
                WatchRule rule = decodeRule(ruleJson);
                if (rule == null) {
                    return null;
                }
                rules.add(rule);
                i++;
            }
            JSONArray knownArray = json.optJSONArray("knownPackages");
            // Unlike allowedPackages, an absent or invalid knownPackages array does not reject the
            // config; both cases leave the value null.
            Set<String> knownPackages = knownArray == null ? null : decodePackages(knownArray);
            // Absent gives null, so callers can tell an unset flag from an explicit false.
            Boolean restrictionEnabled = json.has("restrictionEnabled") ? json.optBoolean("restrictionEnabled") : null;
            return new AdvancedSettingsConfig(allowed, rules, knownPackages, restrictionEnabled);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * knownPackages and restrictionEnabled are written only when non-null, matching decode, which
     * maps their absence back to null.
     */
    public static final String encode(AdvancedSettingsConfig config) {
        try {
            JSONObject json = new JSONObject()
                .put("version", VERSION)
                .put("allowedPackages", new JSONArray(new ArrayList<>(new TreeSet<>(config.getAllowedPackages()))));
            
            List<JSONObject> ruleJsonArray = new ArrayList<>();
            for (WatchRule rule : config.getWatchRules()) {
                JSONObject ruleJson = encodeRule(rule);
                ruleJsonArray.add(ruleJson);
            }
            json.put("watchRules", new JSONArray(ruleJsonArray));
            
            if (config.getKnownPackages() != null) {
                json.put("knownPackages", new JSONArray(new ArrayList<>(new TreeSet<>(config.getKnownPackages()))));
            }
            
            if (config.getRestrictionEnabled() != null) {
                json.put("restrictionEnabled", config.getRestrictionEnabled().booleanValue());
            }
            
            return json.toString();
        } catch (JSONException e) {
            // sneakyThrow never returns; the throw keyword only gives the compiler an exit on this
            // path.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
