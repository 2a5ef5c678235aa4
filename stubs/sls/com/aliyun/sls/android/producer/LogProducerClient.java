/*
 * Stand-in for the Aliyun SLS Android producer SDK: the producer client. With persistence on it
 * appends each log as one JSON line to the binlog file, rolling to path.1 .. path.(n-1) when the
 * file reaches its size limit; without it, logs are kept in memory up to the buffer limit. Nothing
 * is sent anywhere.
 */
package com.aliyun.sls.android.producer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import org.json.JSONObject;

public class LogProducerClient {
    private final LogProducerConfig config;
    private final ArrayDeque<String> memory = new ArrayDeque<>();
    private long memoryBytes;

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) {
        this.config = config;
    }

    public synchronized void addLog(Log log, int flush) {
        JSONObject record = new JSONObject();
        try {
            record.put("__time__", System.currentTimeMillis() / 1000);
            record.put("__topic__", config.logstore);
            for (java.util.Map.Entry<String, String> entry : log.contents.entrySet()) {
                record.put(entry.getKey(), entry.getValue());
            }
        } catch (org.json.JSONException e) {
            return;
        }
        String line = record + "\n";
        if (config.persistent && config.persistentFilePath != null) {
            append(new File(config.persistentFilePath), line.getBytes(StandardCharsets.UTF_8));
            return;
        }
        memory.addLast(line);
        memoryBytes += line.length();
        while (config.maxBufferLimit > 0 && memoryBytes > config.maxBufferLimit && !memory.isEmpty()) {
            memoryBytes -= memory.removeFirst().length();
        }
    }

    private void append(File file, byte[] bytes) {
        if (file.length() + bytes.length > config.persistentMaxFileSize) {
            roll(file);
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
            if (config.forceFlush) out.getFD().sync();
        } catch (IOException e) {
            android.util.Log.w("LogProducerClient", "binlog write failed", e);
        }
    }

    private void roll(File file) {
        int last = config.persistentMaxFileCount - 1;
        if (last < 1) {
            file.delete();
            return;
        }
        new File(file.getPath() + "." + last).delete();
        for (int i = last - 1; i >= 1; i--) {
            new File(file.getPath() + "." + i).renameTo(new File(file.getPath() + "." + (i + 1)));
        }
        file.renameTo(new File(file.getPath() + ".1"));
    }
}
