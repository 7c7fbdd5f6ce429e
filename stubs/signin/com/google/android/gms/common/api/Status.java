// Stand-in for Google Sign-In / Play services, not the real library: only the members the app calls.
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public Status getStatus() {
        return this;
    }
}
