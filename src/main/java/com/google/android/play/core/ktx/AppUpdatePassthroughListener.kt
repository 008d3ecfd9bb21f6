/*
 * Forwards each install state update to a wrapped listener, then passes itself to the supplied
 * dispose action once the status is DOWNLOADED, FAILED, CANCELED or UNKNOWN.
 */
package com.google.android.play.core.ktx

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus.CANCELED
import com.google.android.play.core.install.model.InstallStatus.DOWNLOADED
import com.google.android.play.core.install.model.InstallStatus.FAILED
import com.google.android.play.core.install.model.InstallStatus.UNKNOWN

private class AppUpdatePassthroughListener(
    val listener: InstallStateUpdatedListener,
    val disposeAction: (AppUpdatePassthroughListener)->Unit
): InstallStateUpdatedListener {
    override fun onStateUpdate(state: InstallState) {
        // Forwarding comes first, so the wrapped listener still receives the state that triggers
        // disposal.
        listener.onStateUpdate(state)

        val installed = when(state.installStatus()) {
            // Failure, cancellation and unknown status also set the flag, not only a finished
            // download.
            DOWNLOADED, FAILED, CANCELED, UNKNOWN -> true
            else -> false
        }

        if(installed) disposeAction(this)
    }
}
