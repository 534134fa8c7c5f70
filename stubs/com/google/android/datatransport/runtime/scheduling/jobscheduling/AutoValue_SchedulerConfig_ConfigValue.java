// Stand-in for datatransport-runtime's AutoValue_SchedulerConfig_ConfigValue (package-private there).
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import java.util.Set;

/**
 * Public fields, unlike the library's private fields with getters.
 */
public final class AutoValue_SchedulerConfig_ConfigValue {
    public final long delta;
    public final long maxAllowedDelay;
    public final Set<SchedulerConfig.Flag> flags;

    public AutoValue_SchedulerConfig_ConfigValue(long delta, long maxAllowedDelay, Set<SchedulerConfig.Flag> flags) {
        this.delta = delta;
        this.maxAllowedDelay = maxAllowedDelay;
        this.flags = flags;
    }
}
