// Stand-in for Google Sign-In / Play services, not the real library: only the members the app calls.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
