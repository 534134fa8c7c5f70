package androidx.datastore.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

// The continuation the merged lambdas complete; result holds what it was resumed with.
class Completion : Continuation<Any?> {
    var result: Result<Any?>? = null
    override val context = EmptyCoroutineContext
    override fun resumeWith(result: Result<Any?>) {
        this.result = result
    }
}

fun DataStoreDataLambda.run(arg: Any?): Any? = invoke(arg, Completion())
