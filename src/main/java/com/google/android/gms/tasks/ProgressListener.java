package com.google.android.gms.tasks;

// Progress callback of the network diagnostic.
public interface ProgressListener {
    void onProgress(int percent, String step);
}
