/*
 * Serves as the result a resume-pause lifecycle effect must return, so resume work runs without
 * any matching teardown.
 */
package com.dravilia.geojitter

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class OnPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {

    // Nothing is released on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
    }
}
