// Stand-in for androidx.datastore's SharedPreferencesMigration: the merged class reads its
// sharedPrefs, keySet, context and name, which the published class keeps private.
package androidx.datastore.migrations

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.preferences.SharedPreferencesMigrationKt

class SharedPreferencesMigration(
    produceSharedPreferences: () -> SharedPreferences,
    keysToMigrate: Set<String>,
    val context: Context? = null,
    val name: String? = null
) {
    constructor(context: Context, name: String, keysToMigrate: Set<String>) :
        this({ context.getSharedPreferences(name, Context.MODE_PRIVATE) }, keysToMigrate, context, name)

    val sharedPrefs: Lazy<SharedPreferences> = lazy(produceSharedPreferences)

    // null stands for every key.
    val keySet: MutableSet<String>? =
        if (keysToMigrate === SharedPreferencesMigrationKt.MIGRATE_ALL_KEYS) null else keysToMigrate.toMutableSet()

    object Api24Impl {
        @JvmStatic
        fun deleteSharedPreferences(context: Context, name: String): Boolean = context.deleteSharedPreferences(name)
    }
}
