/*
 * Stand-in for the Aliyun SLS Android producer SDK: the send-result callback. The stand-in sends
 * nothing to a server, so it never calls it.
 */
package com.aliyun.sls.android.producer;

public interface LogProducerCallback {
    void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes);
}
