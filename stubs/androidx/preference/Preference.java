// Stand-in for androidx.preference's Preference: the merged class reads mContext, which the
// published class keeps private.
package androidx.preference;

import android.content.Context;

public class Preference {
    public Context mContext;

    public Preference(Context context) {
        mContext = context;
    }

    public interface SummaryProvider<T extends Preference> {
        CharSequence provideSummary(T preference);
    }
}
