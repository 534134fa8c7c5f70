// Stand-in for gms measurement's boolean flag (obfuscated, not served).
package com.google.android.gms.internal.measurement;

import com.google.android.gms.measurement.internal.zzfy;

public final class zzqc {
    public static final zzfy<Boolean> zza = new zzfy<>(false);
}
