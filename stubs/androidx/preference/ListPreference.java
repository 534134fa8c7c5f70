// Stand-in for androidx.preference's ListPreference (see Preference): entries, their values and
// the selected value, whose entry getEntry() returns.
package androidx.preference;

import android.content.Context;

public class ListPreference extends Preference {
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private String value;

    public ListPreference(Context context) {
        super(context);
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
    }

    /**
     * Only stores the value, while androidx's setValue also persists it and calls notifyChanged on
     * a change.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public CharSequence getEntry() {
        if (value != null && entryValues != null && entries != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (value.equals(entryValues[i].toString())) {
                    return entries[i];
                }
            }
        }
        return null;
    }
}
