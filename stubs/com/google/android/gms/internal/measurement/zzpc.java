// Stand-in for gms measurement's provider of the zzpe flags (obfuscated, not served).
package com.google.android.gms.internal.measurement;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public final class zzpc {
    public static final Supplier<zzpe> zza = Suppliers.memoize(zzpe::new);
}
