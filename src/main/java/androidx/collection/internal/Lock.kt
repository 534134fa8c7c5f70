/*
 * Collects several unrelated callback implementations in one class. Its only state is classId,
 * which only the flag-reading zza consults; the other overrides ignore it. The companion holds
 * nine prebuilt instances with ids 21 through 29, one for each zza branch, plus two nullable slots
 * that start null. get builds a scheduler configuration for each priority, provideSummary formats
 * list preferences, selectModule chooses between two version lookups, and apply unwraps a zzkh
 * input.
 */
package androidx.collection.internal

import android.content.Context
import android.os.Looper
import android.text.TextUtils

import androidx.core.view.ScrollFeedbackProviderCompat
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.transition.`Transition$1`

import com.welrevex.reindeer.R
import com.github.shadowsocks.database.Profile
import com.google.android.datatransport.Priority
import com.google.android.datatransport.Transformer
import com.google.android.datatransport.runtime.dagger.internal.Factory
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AutoValue_SchedulerConfig
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AutoValue_SchedulerConfig_ConfigValue
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig
import com.google.android.gms.dynamite.DynamiteModule
import com.google.android.gms.internal.measurement.zzpc
import com.google.android.gms.internal.measurement.zzpe
import com.google.android.gms.internal.measurement.zzpk
import com.google.android.gms.internal.measurement.zzqc
import com.google.android.gms.internal.measurement.zzrm
import com.google.android.gms.internal.play_billing.zzkh
import com.google.android.gms.measurement.internal.zzbn
import com.google.android.material.internal.ViewUtils

import java.util.Arrays
import java.util.Collections

import kotlin.coroutines.CoroutineContext

class Lock(@JvmField val classId: Int) : ScrollFeedbackProviderCompat.ScrollFeedbackProviderImpl,
    Preference.SummaryProvider<Preference>, CoroutineContext.Key<CoroutineContext.Element>,
    Transformer<Any?, Any?>, Factory<Any>, DynamiteModule.VersionPolicy, zzbn {

    companion object {
        /**
         * Both slots start null, and nothing in this class assigns them.
         */
        @JvmField var DEFAULT: Lock? = null
        @JvmField var sSimpleSummaryProvider: Lock? = null
        /**
         * Ids 21 to 28 each match one zza branch, and id 29 reaches its else branch.
         */
        @JvmField val zza = Lock(21)
        @JvmField val `zza$1` = Lock(22)
        @JvmField val `zza$2` = Lock(23)
        @JvmField val `zza$3` = Lock(24)
        @JvmField val `zza$4` = Lock(25)
        @JvmField val `zza$5` = Lock(26)
        @JvmField val `zza$6` = Lock(27)
        @JvmField val `zza$7` = Lock(28)
        @JvmField val `zza$8` = Lock(29)

        // Finds the single status stored under the given value.
        @JvmStatic
        fun of(persistedValue: Int): Profile.SubscriptionStatus =
            Profile.SubscriptionStatus.entries.single { it.persistedValue == persistedValue }

        // True when called on the main thread.
        @JvmStatic
        fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
    }

    /**
     * Any input that is not a zzkh throws ClassCastException; the result is whatever zzQ returns.
     */
    override fun apply(input: Any?): Any? = (input as zzkh).zzQ()

    override fun get(): Any {
        val clock = `Transition$1`(18)
        // One entry is put here for each priority below, and the size check afterwards catches any
        // Priority constant that was given no entry.
        val configs = HashMap<Priority, AutoValue_SchedulerConfig_ConfigValue>()
        val noFlags = Collections.emptySet<SchedulerConfig.Flag>()
        configs[Priority.DEFAULT] = AutoValue_SchedulerConfig_ConfigValue(30000L, 86400000L, noFlags)
        configs[Priority.HIGHEST] = AutoValue_SchedulerConfig_ConfigValue(1000L, 86400000L, noFlags)
        // Only VERY_LOW carries the DEVICE_IDLE flag, and its set is wrapped as unmodifiable so
        // the config cannot be changed through this view.
        val idleFlags = Collections.unmodifiableSet(HashSet(Arrays.asList(SchedulerConfig.Flag.DEVICE_IDLE)))
        configs[Priority.VERY_LOW] = AutoValue_SchedulerConfig_ConfigValue(86400000L, 86400000L, idleFlags)
        // Three keys are set, so with three Priority constants this check passes; a fourth
        // constant would give 3 < 4 and throw.
        if (configs.keys.size < Priority.values().size) {
            throw IllegalStateException("Not all priorities have been configured")
        }
        return AutoValue_SchedulerConfig(clock, configs)
    }

    /**
     * Both scroll callbacks do nothing.
     */
    override fun onScrollLimit(inputDeviceId: Int, source: Int, axis: Int, isStart: Boolean) {}

    override fun onScrollProgress(inputDeviceId: Int, source: Int, axis: Int, deltaInPixels: Int) {}

    /**
     * The selected entry, or the 'not set' text when none is selected. Throws ClassCastException
     * for any preference that is not a ListPreference.
     */
    override fun provideSummary(preference: Preference): CharSequence? {
        val listPreference = preference as ListPreference
        val entry = listPreference.entry
        // isEmpty is true for both a null entry and a zero-length entry, so either case falls back
        // to the not_set string.
        if (TextUtils.isEmpty(entry)) {
            return listPreference.mContext.getString(R.string.not_set)
        }
        return entry
    }

    override fun selectModule(
        context: Context,
        moduleId: String,
        versions: DynamiteModule.VersionPolicy.IVersions
    ): ViewUtils.RelativePadding {
        val padding = ViewUtils.RelativePadding()
        // The zzb lookup takes precedence: a nonzero start sets bottom to -1 and returns without
        // calling zza.
        padding.start = versions.zzb(context, moduleId)
        if (padding.start != 0) {
            padding.bottom = -1
            return padding
        }
        // This is reached only when start is 0. For example, start 0 and end 5 give bottom 1,
        // while an end of 0 leaves bottom unset here.
        padding.end = versions.zza(context, moduleId, true)
        if (padding.end != 0) {
            padding.bottom = 1
        }
        return padding
    }

    // Reads the flag value selected by the class id.
    override fun zza(): Any? {
        // Ids 21 to 23 return a Boolean directly, while each of the other branches first calls
        // zzpc.zza.get() and then reads from zzpe.
        when (classId) {
            21 -> {
                return zzpk.zzb.zzd() as Boolean
            }
            22 -> {
                return zzqc.zza.zzd() as Boolean
            }
            23 -> {
                return zzrm.zza.zzd() as Boolean
            }
            24 -> {
                zzpc.zza.get()
                return zzpe.zzl.zzd() as String?
            }
            25 -> {
                zzpc.zza.get()
                // The Long is narrowed with toInt, so a value outside the Int range loses its high
                // bits; id 26 does the same.
                return (zzpe.zzao.zzd() as Long).toInt()
            }
            26 -> {
                zzpc.zza.get()
                return (zzpe.zzr.zzd() as Long).toInt()
            }
            27 -> {
                zzpc.zza.get()
                return zzpe.zzM.zzd() as String?
            }
            28 -> {
                zzpc.zza.get()
                return zzpe.zzA.zzd() as Long
            }
            else -> {
                // Any id other than 21 to 28 lands here, including 29 and any id outside the
                // prebuilt set.
                zzpc.zza.get()
                return zzpe.zzL.zzd() as Long
            }
        }
    }
}
