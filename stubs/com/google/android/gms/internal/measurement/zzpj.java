// Stand-in for a gms measurement flags interface (obfuscated, not served).
package com.google.android.gms.internal.measurement;

public interface zzpj {
}
