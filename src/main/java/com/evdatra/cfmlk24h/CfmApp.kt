package com.evdatra.cfmlk24h

import android.app.Application
import androidx.work.Configuration

/** Starts WorkManager on first use, which the libraries' merged manifest would do on a phone. */
class CfmApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
