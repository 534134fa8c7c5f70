// Stand-in for gms measurement's provider of the zzqc flags (obfuscated, not served).
package com.google.android.gms.internal.measurement;

public final class zzqa {
    public static final zzpi zza = new zzpi(new zzqc());
}
