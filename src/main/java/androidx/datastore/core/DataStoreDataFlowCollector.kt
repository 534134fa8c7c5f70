/*
 * Transforms each value emitted into a downstream collector, with classId choosing the mode. In
 * mode 0 every value must be a State: Data is unwrapped and its value forwarded, a ReadException
 * rethrows its stored read error, and any other state throws. Any other classId forwards only
 * ConstraintsNotMet values and drops all others without error.
 */
package androidx.datastore.core

import androidx.startup.StartupException
import androidx.work.impl.constraints.ConstraintsState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that either unwraps DataStore states into their values (class id 0)
 * or passes on only unmet constraint states.
 */
class DataStoreDataFlowCollector(
    val downstream: FlowCollector<Any?>,
    val classId: Int
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (classId) {
            0 -> {
                // The cast throws ClassCastException for a non-State value before any state is
                // checked.
                val state = value as State<*>
                when (state) {
                    is ReadException<*> -> {
                        throw state.readException
                    }
                    is Data<*> -> {
                        downstream.emit(state.value)
                    }
                    is Final<*>, is UnInitialized -> {
                        throw IllegalStateException("This is a bug in DataStore. Please file a " +
                                    "bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    }
                    else -> {
                        throw StartupException("Unknown state: $state")
                    }
                }
            }
            else -> {
                if (value is ConstraintsState.ConstraintsNotMet) {
                    downstream.emit(value)
                }
            }
        }
    }
}
