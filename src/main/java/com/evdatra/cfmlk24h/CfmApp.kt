package com.evdatra.cfmlk24h

import android.app.Application
import androidx.work.Configuration

/**
 * Starts WorkManager on first use, which the libraries' merged manifest would do on a phone. The
 * default process is named, so WorkManager runs its work here even where the host leaves
 * applicationInfo.processName unset.
 */
class CfmApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()
}
