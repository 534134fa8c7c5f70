// Stand-in for material's ViewUtils.RelativePadding, which has no no-arg constructor there.
package com.google.android.material.internal;

public final class ViewUtils {
    public static final class RelativePadding {
        public int start;
        public int end;
        public int bottom;
    }
}
