/*
 * Wraps one of two suspending actions, chosen by classId, in a coroutine body that records its
 * step in label. classId 0 calls a captured suspend function and returns its result, either
 * directly or when resumed; any other classId removes migrated keys from the SharedPreferences
 * behind a migration and deletes that store once it is empty. invoke makes a fresh copy through
 * create and starts it, so label starts at 0 on each call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package androidx.datastore.core

import androidx.datastore.migrations.SharedPreferencesMigration

import java.io.IOException

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class DoWithWriteFileLockLambda : SuspendLambda, Function1<Any?, Any?> {
    var label = 0
    val classId: Int
    val block: Any?

    constructor(block: Any?, continuation: Continuation<Any?>?, classId: Int) : super(1, continuation) {
        this.classId = classId
        this.block = block
    }

    override fun create(completion: Continuation<*>): Continuation<Unit> {
        return DoWithWriteFileLockLambda(block, completion as Continuation<Any?>, classId) as Continuation<Unit>
    }

    override fun invoke(p1: Any?): Any? {
        val lambda = create(p1 as Continuation<*>) as DoWithWriteFileLockLambda
        return lambda.invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId) {
            0 -> {
                // label 1 means the body already ran and this call is its resumption, so the
                // resumed result is returned; any other non-zero value is rejected.
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    return result.getOrThrow()
                }
                result.getOrThrow()
                val waitForWrite = block as Function1<Any?, Any?>
                // Set before the call so that, if waitForWrite suspends and later resumes this
                // continuation, the label 1 path returns the resumed value.
                label = 1
                return waitForWrite.invoke(this)
            }
            else -> {
                if (label != 0) {
                    if (label != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    result.getOrThrow()
                    return Unit
                }
                result.getOrThrow()
                val migration = this.block as SharedPreferencesMigration
                label = 1
                val uncommittedChanges = migration.sharedPrefs.value.edit()
                val keySet = migration.keySet
                // A null keySet clears every key; otherwise only the listed keys are removed.
                if (keySet == null) {
                    uncommittedChanges.clear()
                } else {
                    keySet.forEach { uncommittedChanges.remove(it) }
                }
                // commit writes synchronously and reports failure as false, which becomes an
                // IOException below.
                val deletedMessage = if (uncommittedChanges.commit()) {
                    null
                } else {
                    "Unable to delete migrated keys from SharedPreferences."
                }
                if (deletedMessage != null) {
                    throw IOException(deletedMessage)
                }
                // The preferences store is deleted only when it is empty and both context and name
                // are non-null.
                if (migration.sharedPrefs.value.all.isEmpty()) {
                    val context = migration.context
                    val name = migration.name
                    if (context != null && name != null) {
                        SharedPreferencesMigration.Api24Impl.deleteSharedPreferences(context, name)
                    }
                }
                // After clearing, a repeated run finds no listed keys and removes nothing.
                keySet?.clear()
                return Unit
            }
        }
    }
}
