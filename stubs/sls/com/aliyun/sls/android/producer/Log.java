/*
 * Stand-in for the Aliyun SLS Android producer SDK (not served by any registry here): one log
 * record of key/value contents. Only the members that SlsLogSink calls.
 */
package com.aliyun.sls.android.producer;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    final Map<String, String> contents = new LinkedHashMap<>();

    public void putContent(String key, String value) {
        contents.put(key, value);
    }
}
