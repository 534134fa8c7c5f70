// Stand-in for gms's DynamiteModule.VersionPolicy, whose selectModule returns another type in the
// published library.
package com.google.android.gms.dynamite;

import android.content.Context;

import com.google.android.material.internal.ViewUtils;

public final class DynamiteModule {
    public interface VersionPolicy {
        ViewUtils.RelativePadding selectModule(Context context, String moduleId, IVersions versions);

        interface IVersions {
            // The remote version of the module.
            int zza(Context context, String moduleId, boolean forceStaging);

            // The local version of the module.
            int zzb(Context context, String moduleId);
        }
    }
}
