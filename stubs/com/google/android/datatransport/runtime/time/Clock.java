// Stand-in for datatransport-runtime's Clock.
package com.google.android.datatransport.runtime.time;

public interface Clock {
    long getTime();
}
