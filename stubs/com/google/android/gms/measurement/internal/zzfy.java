// Stand-in for gms measurement's flag (obfuscated, not served): holds its current value.
package com.google.android.gms.measurement.internal;

public final class zzfy<V> {
    public volatile V value;

    public zzfy(V value) {
        this.value = value;
    }

    public V zzd() {
        return value;
    }
}
