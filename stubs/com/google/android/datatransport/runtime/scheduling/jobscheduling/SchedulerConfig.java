// Stand-in for datatransport-runtime's SchedulerConfig, whose AutoValue classes are
// package-private in the published library.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public abstract class SchedulerConfig {
    public enum Flag {
        DEVICE_IDLE
    }
}
