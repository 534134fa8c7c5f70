package com.google.android.gms.tasks;

// Progress callback of the network diagnostic.
public interface zza {
    void onProgress(int percent, String step);
}
