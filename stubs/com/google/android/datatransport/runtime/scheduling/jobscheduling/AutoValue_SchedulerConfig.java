// Stand-in for datatransport-runtime's AutoValue_SchedulerConfig (package-private there).
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.time.Clock;

import java.util.Map;

/**
 * Fields are public here, private behind getters in the library.
 */
public final class AutoValue_SchedulerConfig extends SchedulerConfig {
    public final Clock clock;
    public final Map<Priority, ? extends AutoValue_SchedulerConfig_ConfigValue> values;

    public AutoValue_SchedulerConfig(Clock clock, Map<Priority, ? extends AutoValue_SchedulerConfig_ConfigValue> values) {
        this.clock = clock;
        this.values = values;
    }
}
