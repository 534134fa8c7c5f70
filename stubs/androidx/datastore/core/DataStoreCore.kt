// Stand-ins for androidx.datastore:datastore-core's states, DataStoreImpl, its in-memory cache,
// FileStorageConnection and MultiProcessCoordinator: the merged classes use members that the
// published library keeps private or internal.
package androidx.datastore.core

import java.io.File
import kotlin.coroutines.CoroutineContext

sealed class State<T>(val version: Int)

object UnInitialized : State<Any>(-1)

class Data<T>(val value: T, version: Int) : State<T>(version)

class ReadException<T>(val readException: Throwable, version: Int) : State<T>(version)

class Final<T>(val finalException: Throwable) : State<T>(Int.MAX_VALUE)

class DataStoreInMemoryCache<T> {
    @Volatile
    var currentState: State<*> = UnInitialized
        private set

    // A Final state is kept for good; any other state is replaced. Returns the state now held.
    @Synchronized
    fun tryUpdate(newState: State<*>): State<*> {
        if (currentState !is Final<*>) currentState = newState
        return currentState
    }
}

class FileStorageConnection(val file: File) {
    @Volatile
    var isClosed = false
        private set

    fun close() {
        isClosed = true
    }
}

class DataStoreImpl<T>(produceConnection: () -> FileStorageConnection) {
    val storageConnectionDelegate: Lazy<FileStorageConnection> = lazy(produceConnection)
    val inMemoryCache = DataStoreInMemoryCache<T>()
}

class MultiProcessCoordinator(val context: CoroutineContext, val file: File)
