// Stand-in for gms measurement's flag-value reader (obfuscated, not served).
package com.google.android.gms.measurement.internal;

public interface zzbn {
    Object zza();
}
