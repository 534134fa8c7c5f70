// Stand-in for gms measurement's provider of the zzrm flags (obfuscated, not served).
package com.google.android.gms.internal.measurement;

public final class zzrk {
    public static final zzpi zza = new zzpi(new zzrm());
}
