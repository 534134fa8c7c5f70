/*
 * Provides three one-argument callbacks, chosen by classId, each acting on thisOwner. classId 0
 * handles completion of a DataStoreImpl: a non-null cause is stored in its in-memory cache as a
 * Final state, then the storage connection is closed if it was created. classId 1 cancels a future
 * without interrupting it; any other classId builds a MultiProcessCoordinator for the given file
 * from a scope's context.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.datastore.core

import com.google.common.util.concurrent.ListenableFuture

import java.io.File

import kotlin.Unit
import kotlin.jvm.internal.Lambda

import kotlinx.coroutines.internal.ContextScope

class WriteActorHandler(val classId: Int, val thisOwner: Any?) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any {
        when (classId) {
            0 -> {
                val throwable = p1 as Throwable?
                val storageConnection = (this.thisOwner as DataStoreImpl<*>).storageConnectionDelegate
                if (throwable != null) {
                    (this.thisOwner).inMemoryCache.tryUpdate(
                        Final<Any>(
                            throwable
                        )
                    )
                }
                // Checking isInitialized first means a connection that was never created is not
                // built just to be closed.
                if (storageConnection.isInitialized()) {
                    (storageConnection.value as FileStorageConnection).close()
                }
                return Unit
            }
            1 -> {
                (this.thisOwner as ListenableFuture<*>).cancel(false)
                return Unit
            }
            else -> {
                return MultiProcessCoordinator(
                    (this.thisOwner as ContextScope).coroutineContext,
                    p1 as File
                )
            }
        }
    }

}
