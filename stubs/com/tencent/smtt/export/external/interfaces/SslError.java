// Stand-in for Tencent X5's SslError, over the system's.
package com.tencent.smtt.export.external.interfaces;

public class SslError {
    private final android.net.http.SslError error;

    public SslError(android.net.http.SslError error) {
        this.error = error;
    }

    public String getUrl() {
        return error.getUrl();
    }

    public int getPrimaryError() {
        return error.getPrimaryError();
    }
}
