package androidx.transition;

import com.google.android.datatransport.runtime.time.Clock;

// Merged class picked by id; id 18, the only one built, is the wall-time clock.
public final class Transition$1 implements Clock {
    public final int classId;

    public Transition$1(int classId) {
        this.classId = classId;
    }

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
