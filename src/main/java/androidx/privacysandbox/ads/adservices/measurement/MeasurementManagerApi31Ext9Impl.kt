/*
 * Builds the MeasurementManager passed to the common base class, and the class id decides how that
 * manager is obtained.
 */
package androidx.privacysandbox.ads.adservices.measurement

import android.adservices.measurement.MeasurementManager
import android.content.Context

/**
 * selectManager runs as the superclass constructor argument, so the manager is chosen before the
 * base class receives it.
 */
class MeasurementManagerApi31Ext9Impl(context: Context, classId: Int) :
    MeasurementManagerImplCommon(context.selectManager(classId)) {
    companion object {
        // Class id 1 uses the system service, any other id uses MeasurementManager.get.
        private fun Context.selectManager(classId: Int): MeasurementManager =
            when (classId) {
                1 ->
                    getSystemService(MeasurementManager::class.java)
                else ->
                    MeasurementManager.get(this)
            }
    }
}
