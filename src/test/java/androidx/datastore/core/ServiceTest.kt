/*
 * Tests DataStoreDataLambda ids 4 to 10 against service parts: error toasts, removal of a
 * bandwidth listener, traffic-persisted notices, accepted sockets, name lookup on a Network and
 * file download. Callback records each profile id it is told about, and binder is the shared
 * service binder the lambdas capture.
 */
package androidx.datastore.core

import android.app.Activity
import android.net.LocalSocket
import android.net.Network
import android.os.Binder
import android.widget.Toast
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.net.ConcurrentLocalSocketListener
import com.github.shadowsocks.subscription.SubscriptionService
import com.welrevex.reindeer.fragment.RulesFragment
import java.io.File
import kotlinx.coroutines.Job
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * A real Binder, so that asBinder returns a key that matches entries in bandwidthListeners.
     */
    class Callback : Binder(), IShadowsocksServiceCallback {
        val heard = mutableListOf<Long>()
        override fun asBinder() = this
        override fun trafficPersisted(profileId: Long) {
            heard += profileId
        }
    }

    /**
     * JUnit makes a new test instance per test, so each test starts with a fresh binder.
     */
    private val binder = BaseService.Binder()

    /**
     * Robolectric's toast shadow holds the latest toast, which must be long.
     */
    private fun assertLongToast(text: String) {
        assertEquals(text, ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }

    @Test
    fun errorToastsShowInTheFragmentActivityOrTheService() {
        val activity = Robolectric.setupActivity(Activity::class.java)
        val fragment = RulesFragment()
        activity.fragmentManager.beginTransaction().add(fragment, "rules").commitNow()
        // Id 4 shows the exception's message as a toast from the fragment's activity.
        DataStoreDataLambda(fragment, Exception("rules failed"), null, 4).run(null)
        assertLongToast("rules failed")
        val service = Robolectric.setupService(SubscriptionService::class.java)
        // Id 10 toasts from a service. An exception with no message shows its class name.
        DataStoreDataLambda(service, IllegalStateException(), null, 10).run(null)
        assertLongToast("java.lang.IllegalStateException")
    }

    @Test
    fun removingTheLastBandwidthListenerStopsTheLooper() {
        val known = Callback()
        val looper = Job()
        binder.bandwidthListeners[known] = 1000L
        binder.looper = looper
        // An unknown callback leaves the map and the looper untouched.
        DataStoreDataLambda(binder, Callback(), null, 5).run(null)
        assertSame(looper, binder.looper)
        // Removing the only listener empties the map, cancels the looper job and clears the field.
        DataStoreDataLambda(binder, known, null, 5).run(null)
        assertTrue(binder.bandwidthListeners.isEmpty() && looper.isCancelled)
        assertNull(binder.looper)
    }

    @Test
    fun persistedTrafficReachesOnlyBandwidthListeners() {
        val listener = Callback()
        val other = Callback()
        binder.callbacks.register(listener)
        binder.callbacks.register(other)
        // No bandwidth listener is set yet, so this profile reaches nobody.
        DataStoreDataLambda(binder, arrayListOf(Profile(1)), null, 6).run(null)
        binder.bandwidthListeners[listener] = 1000L
        // An empty profile list sends nothing, so listener hears only 1 and 2 from the next call.
        DataStoreDataLambda(binder, arrayListOf<Profile>(), null, 6).run(null)
        DataStoreDataLambda(binder, arrayListOf(Profile(1), Profile(2)), null, 6).run(null)
        assertEquals(listOf(1L, 2L), listener.heard)
        assertTrue(other.heard.isEmpty())
    }

    @Test
    fun acceptedSocketReachesTheListener() {
        val accepted = mutableListOf<LocalSocket>()
        val listener = object : ConcurrentLocalSocketListener() {
            override fun accept(socket: LocalSocket) {
                accepted += socket
            }
        }
        val socket = LocalSocket()
        // Id 7 hands the captured socket to accept.
        DataStoreDataLambda(listener, socket, null, 7).run(null)
        assertEquals(listOf(socket), accepted)
    }

    @Test
    fun nameIsResolvedThroughTheNetworkOnly() {
        // Network.getAllByName asks Android's libcore (InetAddress.getAllByNameOnNet), which this
        // JVM lacks: the lookup reaches the Network and goes no further, never to the JVM resolver.
        val lookup = DataStoreDataLambda(ShadowNetwork.newInstance(100), "root.relay.example", null, 8)
        val e = assertThrows(NoSuchMethodError::class.java) { lookup.run(null) }
        assertTrue(e.message, e.message!!.contains("getAllByNameOnNet"))
    }

    @Test
    fun downloadTruncatesTheFileAndCountsBytes() {
        val source = File.createTempFile("body", ".txt").apply { writeText("hello") }
        val target = File.createTempFile("download", ".txt").apply { writeText("much longer old content") }
        // Id 9 copies the 5-byte body over the 23-byte old content, truncating it, and returns the
        // count 5.
        val count = DataStoreDataLambda(null, target, null, 9).run(source.toURI().toURL().openConnection())
        assertEquals(5L, count)
        assertArrayEquals("hello".toByteArray(), target.readBytes())
    }
}
