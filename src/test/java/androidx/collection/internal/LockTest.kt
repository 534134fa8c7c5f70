/*
 * Checks the behaviours that Lock gathers in one class, each through the member a library calls:
 * list-preference summaries, the scheduler config and its wall-time clock, module version
 * selection, measurement flag readers, billing bytes, status lookup by number and the main-thread
 * check. Robolectric supplies a real application context, system services and a main looper. A
 * single Lock(0) serves the instance checks, and the flag readers are the static instances zza
 * through zza$8.
 */
package androidx.collection.internal

import android.adservices.measurement.MeasurementManager
import android.content.Context
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.privacysandbox.ads.adservices.measurement.MeasurementManagerApi31Ext9Impl
import androidx.privacysandbox.ads.adservices.measurement.MeasurementManagerImplCommon
import androidx.transition.`Transition$1`
import com.github.shadowsocks.database.Profile
import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AutoValue_SchedulerConfig
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig
import com.google.android.gms.dynamite.DynamiteModule
import com.google.android.gms.internal.measurement.zzpe
import com.google.android.gms.internal.measurement.zzpk
import com.google.android.gms.internal.measurement.zzqc
import com.google.android.gms.internal.measurement.zzrm
import com.google.android.gms.internal.play_billing.zzkh
import com.google.android.gms.measurement.internal.zzfy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LockTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val lock = Lock(0)

    @Test
    fun listPreferenceSummaryIsSelectedEntryOrNotSet() {
        val preference = ListPreference(context)
        // With no entries set, the summary falls back to "Not set".
        assertEquals("Not set", lock.provideSummary(preference))
        preference.setEntries(arrayOf("Automatic", "Manual"))
        preference.setEntryValues(arrayOf("auto", "manual"))
        // "manual" is at index 1 of the entry values, so the summary is entry 1, "Manual".
        preference.setValue("manual")
        assertEquals("Manual", lock.provideSummary(preference))
        // Only a ListPreference is accepted, and a plain Preference fails the cast.
        assertThrows(ClassCastException::class.java) { lock.provideSummary(Preference(context)) }
    }

    @Test
    fun schedulerConfigCoversEveryPriorityOnWallTime() {
        val config = lock.get() as AutoValue_SchedulerConfig
        // The clock must be the Transition$1 wall-time clock. The 5-second window allows for delay
        // between the two time reads.
        assertTrue(config.clock is `Transition$1` && Math.abs(config.clock.time - System.currentTimeMillis()) < 5000)
        assertEquals(Priority.values().toSet(), config.values.keys)
        val day = 86_400_000L
        // Delta is 30 s for DEFAULT, 1 s for HIGHEST and one day for VERY_LOW. Each of these has a
        // one-day maximum delay, and only VERY_LOW requires the device to be idle.
        for ((priority, expected) in mapOf(Priority.DEFAULT to 30_000L, Priority.HIGHEST to 1000L, Priority.VERY_LOW to day)) {
            val value = config.values[priority]!!
            assertEquals(listOf(expected, day), listOf(value.delta, value.maxAllowedDelay))
            assertEquals(priority == Priority.VERY_LOW, value.flags == setOf(SchedulerConfig.Flag.DEVICE_IDLE))
        }
    }

    @Test
    fun localModuleVersionWinsThenRemote() {
        val remoteAsked = mutableListOf<String>()
        // zza gives the remote version and records which module was asked, and zzb gives the local
        // version. The result is reduced to start, end and bottom.
        fun select(local: Int, remote: Int) = lock.selectModule(context, "m", object : DynamiteModule.VersionPolicy.IVersions {
            override fun zza(context: Context, moduleId: String, forceStaging: Boolean) = remote.also { remoteAsked += moduleId }
            override fun zzb(context: Context, moduleId: String) = local
        }).let { listOf(it.start, it.end, it.bottom) }
        // Local version 3 wins with bottom -1, and the remote version is never asked for.
        assertEquals(listOf(3, 0, -1), select(3, 5))
        assertTrue(remoteAsked.isEmpty())
        // With no local module, remote version 5 is chosen, with bottom 1.
        assertEquals(listOf(0, 5, 1), select(0, 5))
        // When neither version exists, all three values are 0.
        assertEquals(listOf(0, 0, 0), select(0, 0))
    }

    @Test
    fun measurementFlagsReadTheirCurrentValue() {
        fun <V> check(flag: zzfy<V>, value: V, reader: Lock, expected: Any?) {
            // The flag is set first, so each reader must return the flag's current value rather
            // than a cached one.
            flag.value = value
            assertEquals(expected, reader.zza())
        }
        check(zzpk.zzb, true, Lock.zza, true)
        check(zzqc.zza, true, Lock.`zza$1`, true)
        check(zzrm.zza, true, Lock.`zza$2`, true)
        check(zzpe.zzl, "l", Lock.`zza$3`, "l")
        // 4_294_967_297 is 2^32 + 1, and the reader gives 1, so it keeps only the low 32 bits as
        // an int. Likewise 2^32 + 2 gives 2, while zza$7 returns the full long.
        check(zzpe.zzao, 4_294_967_297L, Lock.`zza$4`, 1)
        check(zzpe.zzr, 4_294_967_298L, Lock.`zza$5`, 2)
        check(zzpe.zzM, "m", Lock.`zza$6`, "m")
        check(zzpe.zzA, 4_294_967_297L, Lock.`zza$7`, 4_294_967_297L)
        check(zzpe.zzL, 9L, Lock.`zza$8`, 9L)
    }

    @Test
    fun billingBytesStatusLookupAndMainThreadCheck() {
        // apply returns the bytes of the string wrapped in zzkh. A bare String fails the cast.
        assertArrayEquals("unpaid".toByteArray(), lock.apply(zzkh("unpaid")) as ByteArray)
        assertThrows(ClassCastException::class.java) { lock.apply("unpaid") }
        // Number 1 maps to Active, and an unknown number such as 9 throws.
        assertEquals(Profile.SubscriptionStatus.Active, Lock.of(1))
        assertThrows(NoSuchElementException::class.java) { Lock.of(9) }
        assertTrue(Lock.isMainThread())
        var onOther = true
        // join makes sure the other thread has written onOther before it is checked.
        Thread { onOther = Lock.isMainThread() }.apply { start(); join() }
        assertFalse(onOther)
    }

    @Test
    fun measurementManagerWrapsTheSystemService() {
        val getter = MeasurementManagerImplCommon::class.java.getDeclaredMethod("getMMeasurementManager")
        getter.isAccessible = true
        val service = context.getSystemService(MeasurementManager::class.java)
        assertNotNull(service)
        assertSame(service, getter.invoke(MeasurementManagerApi31Ext9Impl(context, 1)))
        assertSame(service, getter.invoke(MeasurementManagerApi31Ext9Impl(context, 0)))
    }
}
