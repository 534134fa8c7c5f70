// Stand-in for gms measurement's configuration flags (obfuscated, not served).
package com.google.android.gms.internal.measurement;

import com.google.android.gms.measurement.internal.zzfy;

public final class zzpe {
    public static final zzfy<String> zzl = new zzfy<>("");
    public static final zzfy<Long> zzao = new zzfy<>(0L);
    public static final zzfy<Long> zzr = new zzfy<>(0L);
    public static final zzfy<String> zzM = new zzfy<>("");
    public static final zzfy<Long> zzA = new zzfy<>(0L);
    public static final zzfy<Long> zzL = new zzfy<>(0L);
}
