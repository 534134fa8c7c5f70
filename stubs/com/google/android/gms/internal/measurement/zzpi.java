// Stand-in for gms measurement's provider of the zzpj flags (obfuscated, not served).
package com.google.android.gms.internal.measurement;

public final class zzpi {
    public static final zzpi zza = new zzpi(new zzpk());
    public final Holder zzb;

    zzpi(Object instance) {
        zzb = new Holder(instance);
    }

    public static final class Holder {
        public final Object instance;

        Holder(Object instance) {
            this.instance = instance;
        }
    }
}
