/*
 * Tests the merged DataStore classes by id. DataStoreDataFlowCollector unwraps states (0) or
 * filters constraints (1). DataStoreDataLambda judges cache freshness (0), migration need (1) and
 * runs a scope block (2). DoWithWriteFileLockLambda returns a block's result (0) or cleans up
 * after a migration (1). WriteActorHandler handles shutdown (0), cancels a future (1) or builds a
 * coordinator (2). The suspend lambdas are driven directly with a Completion continuation, and the
 * unchecked casts this needs are why the warning is suppressed.
 */
@file:Suppress("UNCHECKED_CAST")

package androidx.datastore.core

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.migrations.SharedPreferencesMigration
import androidx.datastore.preferences.SharedPreferencesMigrationKt
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.work.impl.constraints.ConstraintsState
import com.google.common.util.concurrent.AbstractFuture
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    private val emitted = mutableListOf<Any?>()
    /**
     * Every value a collector passes downstream is added to emitted, in order.
     */
    private val collector = FlowCollector<Any?> { emitted += it }

    @Test
    fun dataFlowPassesValuesAndThrowsForOtherStates() = runBlocking {
        val flow = DataStoreDataFlowCollector(collector, 0)
        // A Data state emits only its value, without its version.
        flow.emit(Data("v", 1))
        assertEquals(listOf<Any?>("v"), emitted)
        val cause = IOException("unreadable")
        // ReadException rethrows its own cause as the same instance, not a wrapper.
        assertSame(cause, assertThrows(IOException::class.java) { runBlocking { flow.emit(ReadException<Any>(cause, 1)) } })
        // Final and UnInitialized must never reach this collector, and each raises
        // IllegalStateException with the bug message.
        for (state in listOf(Final<Any>(cause), UnInitialized)) {
            val e = assertThrows(IllegalStateException::class.java) { runBlocking { flow.emit(state) } }
            assertTrue(e.message!!.startsWith("This is a bug in DataStore"))
        }
    }

    @Test
    fun cachedDataCountsOnlyWhenNoNewerThanStartState() {
        // The start state has version 2. Data at version 2 counts as cached and version 3 does
        // not, while a ReadException is rejected even at the lower version 1.
        fun cached(state: State<*>) = DataStoreDataLambda(null, Data("start", 2), null, 0).run(state)
        assertEquals(true, cached(Data("old", 2)))
        assertEquals(false, cached(Data("new", 3)))
        assertEquals(false, cached(ReadException<Any>(IOException(), 1)))
    }

    @Test
    fun constraintFilterPassesOnlyUnmetConstraints() = runBlocking {
        val flow = DataStoreDataFlowCollector(collector, 1)
        val notMet = ConstraintsState.ConstraintsNotMet(7)
        flow.emit(ConstraintsState.ConstraintsMet)
        flow.emit(notMet)
        flow.emit("other")
        assertEquals(listOf<Any?>(notMet), emitted)
    }

    @Test
    fun writeLockBlockReturnsItsResultAlsoAfterSuspending() {
        // A block that returns at once has its value passed straight back.
        assertEquals("now", DoWithWriteFileLockLambda({ _: Any? -> "now" }, null, 0).invoke(Completion()))
        var resume: Continuation<Any?>? = null
        val completion = Completion()
        // The block keeps its continuation and returns COROUTINE_SUSPENDED. The lambda must pass
        // the marker on and later deliver the resumed value to completion.
        val lambda = DoWithWriteFileLockLambda({ c: Any? -> resume = c as Continuation<Any?>; COROUTINE_SUSPENDED }, null, 0)
        assertSame(COROUTINE_SUSPENDED, lambda.invoke(completion))
        resume!!.resumeWith(Result.success("later"))
        assertEquals("later", completion.result!!.getOrThrow())
    }

    @Test
    fun migrationIsNeededForAllKeysOrAMissingListedKey() {
        val prefs = mutablePreferencesOf(stringPreferencesKey("a") to "1")
        fun shouldMigrate(keys: Set<String>) = DataStoreDataLambda(null, keys, null, 1).run(prefs)
        // MIGRATE_ALL_KEYS always needs migration. With setOf("a") nothing is needed because "a"
        // is already stored, but setOf("a", "b") is missing "b", so migration is needed.
        assertEquals(true, shouldMigrate(SharedPreferencesMigrationKt.MIGRATE_ALL_KEYS))
        assertEquals(false, shouldMigrate(setOf("a")))
        assertEquals(true, shouldMigrate(setOf("a", "b")))
    }

    @Test
    fun migrationCleanUpRemovesKeysAndDeletesTheEmptiedFile() {
        val context: Context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("old", Context.MODE_PRIVATE)
        prefs.edit().putString("a", "1").putString("b", "2").putString("c", "3").commit()
        val file = File(context.dataDir, "shared_prefs/old.xml")
        val some = SharedPreferencesMigration(context, "old", setOf("a", "b"))
        // Removes "a" and "b" and empties keySet, but keeps the file because "c" remains.
        DoWithWriteFileLockLambda(some, null, 1).invoke(Completion())
        assertEquals(setOf("c"), prefs.all.keys)
        assertTrue(some.keySet!!.isEmpty() && file.exists())
        val all = SharedPreferencesMigration(context, "old", SharedPreferencesMigrationKt.MIGRATE_ALL_KEYS)
        // Migrating every key clears the prefs, and the emptied file is deleted.
        DoWithWriteFileLockLambda(all, null, 1).invoke(Completion())
        assertTrue(prefs.all.isEmpty())
        assertFalse(file.exists())
    }

    @Test
    fun failedCommitThrowsAndKeepsTheKeys() {
        val loader = SharedPreferences::class.java.classLoader
        // The editor proxy returns itself from each call so chained calls keep working, and its
        // commit returns false.
        val editor = Proxy.newProxyInstance(loader, arrayOf(SharedPreferences.Editor::class.java)) { self, m, _ ->
            if (m.name == "commit") false else self
        }
        // Every SharedPreferences call returns that editor.
        val prefs = Proxy.newProxyInstance(loader, arrayOf(SharedPreferences::class.java)) { _, _, _ -> editor }
        val migration = SharedPreferencesMigration({ prefs as SharedPreferences }, setOf("a"))
        // A failed commit raises IOException, and keySet still holds "a" for a later attempt.
        assertThrows(IOException::class.java) { DoWithWriteFileLockLambda(migration, null, 1).invoke(Completion()) }
        assertEquals(setOf("a"), migration.keySet)
    }

    @Test
    fun writeActorCompletionFinalizesCacheAndClosesOnlyACreatedConnection() {
        val created = DataStoreImpl<Any> { FileStorageConnection(File("ds")) }
        // Reading value creates the connection, so shutdown has a created connection to close.
        val connection = created.storageConnectionDelegate.value
        val cause = IOException("stopped")
        // A shutdown with a cause finalizes the cache with that same exception and closes the
        // connection.
        WriteActorHandler(0, created).invoke(cause)
        assertSame(cause, (created.inMemoryCache.currentState as Final<*>).finalException)
        assertTrue(connection.isClosed)
        // The producer throws if it is called, so this case proves shutdown never creates a
        // connection just to close it.
        val uncreated = DataStoreImpl<Any> { throw AssertionError("created on shutdown") }
        // With a null cause and no created connection, the cache stays UnInitialized.
        WriteActorHandler(0, uncreated).invoke(null)
        assertFalse(uncreated.storageConnectionDelegate.isInitialized())
        assertSame(UnInitialized, uncreated.inMemoryCache.currentState)
    }

    @Test
    fun futureIsCancelledWithoutInterrupting() {
        var interrupted = false
        val future = object : AbstractFuture<Any>() {
            override fun interruptTask() {
                interrupted = true
            }
        }
        // The future is cancelled, and since interruptTask never runs, the cancel did not
        // interrupt.
        WriteActorHandler(1, future).invoke(null)
        assertTrue(future.isCancelled)
        assertFalse(interrupted)
    }

    @Test
    fun coordinatorIsMadeOnTheScopeContextForTheFile() {
        val context = Dispatchers.IO + Job()
        val file = File("data.pb")
        // Builds a MultiProcessCoordinator from the captured scope's context and the file passed
        // in.
        val coordinator = WriteActorHandler(2, CoroutineScope(context)).invoke(file) as MultiProcessCoordinator
        assertEquals(context, coordinator.context)
        assertSame(file, coordinator.file)
    }

    @Test
    fun blockRunsOnTheScopeDispatcherAndReturnsItsResult() {
        val block: suspend CoroutineScope.() -> Any? = { delay(10); Thread.currentThread().name }
        // The block's delay suspends, and the thread name shows it resumed on an IO dispatcher
        // worker.
        val thread = DataStoreDataLambda(block as Function2<*, *, *>, null).run(CoroutineScope(Dispatchers.IO)) as String
        assertTrue(thread, thread.startsWith("DefaultDispatcher-worker"))
        // With no block captured, id 2 fails with NullPointerException.
        assertThrows(NullPointerException::class.java) { DataStoreDataLambda(null, null, null, 2).run(null) }
    }
}
