/*
 * Stand-in for the Aliyun SLS Android producer SDK: the producer's settings. Endpoint, project,
 * log store and keys are kept but never used to reach a server; the persistence settings decide
 * where and how the stand-in keeps each log.
 */
package com.aliyun.sls.android.producer;

import android.content.Context;

public class LogProducerConfig {
    final String endpoint;
    final String project;
    final String logstore;
    int packetLogCount;
    int packetTimeout;
    int maxBufferLimit;
    boolean persistent;
    boolean forceFlush;
    String persistentFilePath;
    int persistentMaxLogCount;
    int persistentMaxFileCount = 1;
    int persistentMaxFileSize = Integer.MAX_VALUE;

    public LogProducerConfig(Context context, String endpoint, String project, String logstore,
                             String accessKeyId, String accessKeySecret) {
        this.endpoint = endpoint;
        this.project = project;
        this.logstore = logstore;
    }

    public void setPacketLogCount(int count) { packetLogCount = count; }

    public void setPacketTimeout(int timeoutMs) { packetTimeout = timeoutMs; }

    public void setMaxBufferLimit(int bytes) { maxBufferLimit = bytes; }

    public void setPersistent(int on) { persistent = on != 0; }

    public void setPersistentForceFlush(int on) { forceFlush = on != 0; }

    public void setPersistentFilePath(String path) { persistentFilePath = path; }

    public void setPersistentMaxLogCount(int count) { persistentMaxLogCount = count; }

    public void setPersistentMaxFileCount(int count) { persistentMaxFileCount = Math.max(1, count); }

    public void setPersistentMaxFileSize(int bytes) { persistentMaxFileSize = bytes; }
}
