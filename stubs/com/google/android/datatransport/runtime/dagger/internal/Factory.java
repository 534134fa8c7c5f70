// Stand-in for datatransport-runtime's repackaged dagger Factory.
package com.google.android.datatransport.runtime.dagger.internal;

public interface Factory<T> {
    T get();
}
