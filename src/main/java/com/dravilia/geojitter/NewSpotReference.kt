/*
 * Adapts an AppModel into a no-argument callback; invoking it casts the held receiver and calls
 * newSpot.
 */
package com.dravilia.geojitter

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class NewSpotReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, AppModel::class.java, "newSpot", "newSpot()V", 0), () -> Unit {
    override fun invoke() {
        (this.receiver as AppModel).newSpot()
    }
}
