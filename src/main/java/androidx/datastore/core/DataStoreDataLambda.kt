/*
 * Holds eleven suspending actions in one class, chosen by classId, each reading a subject argument
 * and a captured value. A caller invokes it with a subject and a continuation: invoke calls create
 * to build a fresh copy bound to that subject, then runs invokeSuspend on the copy at once. The
 * branches cover DataStore version and migration checks, running a block on a scope's dispatcher
 * from blocking code, listener bookkeeping on a service binder, socket accept, host lookup, file
 * download and error toasts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package androidx.datastore.core

import android.net.LocalSocket
import android.net.Network
import android.widget.Toast

import androidx.datastore.preferences.SharedPreferencesMigrationKt
import androidx.datastore.preferences.core.MutablePreferences
import androidx.work.impl.model.`WorkTagDao_Impl$$ExternalSyntheticLambda0`

import com.welrevex.reindeer.fragment.RulesFragment
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.net.ConcurrentLocalSocketListener
import com.github.shadowsocks.subscription.SubscriptionService
import com.github.shadowsocks.utils.UtilsKt

import java.io.File
import java.io.FileOutputStream
import java.net.URLConnection
import java.util.ArrayList

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Suspending two-argument lambda whose behaviour is picked by classId. Each variant reads its
 * values from subject and captured.
 */
class DataStoreDataLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Picks the branch in invokeSuspend and is copied unchanged into every instance that create
     * builds.
     */
    val classId: Int
    /**
     * A var because create sets it on the new copy after construction for classIds 0, 1, 2, 3 and
     * 9, whose constructors leave it null.
     */
    var subject: Any? = null
    val captured: Any?

    constructor(subject: Any?, captured: Any?, continuation: Continuation<Any?>?, classId: Int) : super(
        2,
        continuation
    ) {
        this.classId = classId
        this.subject = subject
        this.captured = captured
    }

    /**
     * Leaves subject null, so it has to be set afterwards, as create does.
     */
    constructor(captured: Any?, continuation: Continuation<Any?>?, classId: Int) : super(
        2,
        continuation
    ) {
        this.classId = classId
        this.captured = captured
    }

    /**
     * Variant 3 only: captured holds the block to run, and the scope arrives later as the
     * argument to create.
     */
    constructor(function: Function2<*, *, *>, continuation: Continuation<Any?>?) : super(2, continuation) {
        classId = 3
        captured = function
    }

    /**
     * Returns a new instance instead of changing this one, so one lambda can be invoked many
     * times, each run with its own subject. Example: classId 9 with a File captured and value a
     * URLConnection gives a copy whose subject is that connection.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        // Most variants take the argument as their subject; the others keep the captured one
        val lambda = when (classId) {
            0, 1, 2, 9 -> DataStoreDataLambda(captured, continuation, classId).also { it.subject = value }
            3 -> DataStoreDataLambda(captured as Function2<*, *, *>, continuation).also { it.subject = value }
            else -> DataStoreDataLambda(subject, captured, continuation, classId)
        }
        return lambda as Continuation<Unit>
    }

    /**
     * Starts the copy at once with a successful Unit result; what comes back is the selected
     * branch's own result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val lambda = this.create(p1, p2 as Continuation<*>) as DataStoreDataLambda
        return lambda.invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed result is rethrown here before any branch runs.
        result.getOrThrow()
        return when (classId) {
            // True only when the cached state is Data and its version is no newer than
            // the captured state's. Any other state gives false.
            0 -> {
                (subject is Data<*> && (subject as Data<*>).version <= (captured as State<*>).version)
            }
            // True when MIGRATE_ALL_KEYS was captured, or when at least one captured key name is
            // absent from the preferences. Example: captured {a, b} with preferences holding only
            // a gives true; holding both a and b gives false.
            1 -> {
                val keys = (subject as MutablePreferences).asMap().keys
                val keyNames = keys.map { k -> k.name }
                if (captured === SharedPreferencesMigrationKt.MIGRATE_ALL_KEYS) true
                else (captured as Set<String>).any { !keyNames.contains(it) }
            }
            2 -> throw NullPointerException()
            // Runs the captured block on the scope's interceptor and blocks the calling thread
            // until it has a result. A scope whose context has no ContinuationInterceptor fails
            // here with NullPointerException.
            3 -> {
                val interceptor = (this.subject as CoroutineScope).coroutineContext[ContinuationInterceptor]!!
                val deferred = CompletableDeferred<Any?>()
                // UNDISPATCHED makes the block start in this thread and run until its first
                // suspension before launch returns.
                GlobalScope.launch(interceptor, CoroutineStart.UNDISPATCHED) {
                    deferred.complete((captured as suspend CoroutineScope.() -> Any?).invoke(this))
                }
                while (!deferred.isCompleted) {
                    try {
                        return runBlocking(interceptor) { deferred.await() }
                    } catch (e: InterruptedException) {
                        // interrupted while waiting: try again until the result is there
                    }
                }
                // Reached when the deferred was already complete before the loop, for example when
                // the block finished without suspending inside launch.
                deferred.getCompleted()
            }
            // Shows the captured exception's message as a long toast on the fragment's activity.
            4 -> {
                Toast.makeText(
                    (this.subject as RulesFragment).activity,
                    (this.captured as Exception).message,
                    Toast.LENGTH_LONG
                ).show()
                Unit
            }
            5 -> {
                // The looper is cancelled and cleared only when this removal found an entry and
                // left no listeners, so other registered listeners keep it running.
                val binder = this.subject as BaseService.Binder
                if (binder.bandwidthListeners
                        .remove((captured as IShadowsocksServiceCallback).asBinder()) != null &&
                    binder.bandwidthListeners.isEmpty()
                ) {
                    binder.looper!!.cancel()
                    binder.looper = null
                }
                Unit
            }
            6 -> {
                val profiles = captured as ArrayList<*>
                val binder = (this.subject as BaseService.Binder)
                // Broadcasts only when there is at least one listener and the list has entries;
                // otherwise nothing is sent.
                if (!binder.bandwidthListeners.isEmpty() && !profiles.isEmpty()) {
                    binder.broadcast(`WorkTagDao_Impl$$ExternalSyntheticLambda0`(binder, 9, profiles))
                }
                Unit
            }
            7 -> {
                val listener = this.subject as ConcurrentLocalSocketListener
                ConcurrentLocalSocketListener.`_access$accept$s_1687043726`(listener, captured as LocalSocket)
                Unit
            }
            // Resolves the captured host name through this specific network and returns the
            // resulting address array.
            8 -> (this.subject as Network).getAllByName(captured as String)
            9 -> {
                // FileOutputStream creates or truncates the file, and use closes it even when the
                // copy throws.
                val file = captured as File
                // Copies the connection's response body into the file and returns the byte count
                FileOutputStream(file).use {
                    (this.subject as URLConnection).inputStream.copyTo(it)
                }
            }
            else -> {
                // Any classId not listed above lands here and shows the exception's readable
                // message as a long toast, using the service as the context.
                Toast.makeText(
                    (this.subject as SubscriptionService),
                    UtilsKt.getReadableMessage(captured as Exception),
                    Toast.LENGTH_LONG
                ).show()
                Unit
            }
        }
    }
}
