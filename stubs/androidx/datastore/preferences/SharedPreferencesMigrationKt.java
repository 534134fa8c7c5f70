// Stand-in for datastore-preferences' SharedPreferencesMigrationKt file facade, which Kotlin
// can't name: the marker set that means "migrate every key".
package androidx.datastore.preferences;

import java.util.LinkedHashSet;
import java.util.Set;

public final class SharedPreferencesMigrationKt {
    public static final Set<String> MIGRATE_ALL_KEYS = new LinkedHashSet<>();
}
