// Stand-in for gms measurement's flag (obfuscated, not served): holds its current value; zzbl
// lists every flag.
package com.google.android.gms.measurement.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class zzfy<V> {
    public static final List<zzfy<?>> zzbl = new CopyOnWriteArrayList<>();
    public volatile V value;

    public zzfy(V value) {
        this.value = value;
        zzbl.add(this);
    }

    public V zzd() {
        return value;
    }
}
