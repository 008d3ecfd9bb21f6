package com.zing.zalo.zalosdk.oauth

import android.app.Activity

/**
 * Stand-in for the Zalo login SDK, which no package registry serves. It is not the SDK: it signs in
 * the Zalo account set as the one on this device (system property [ACCOUNT_PROPERTY]) and hands back
 * an access token "zalo:<account>", which the stub server reads; with no account set it fails.
 */
object ZaloSdk {
    const val ACCOUNT_PROPERTY = "zalo.account"

    fun login(activity: Activity, listener: (accessToken: String?, error: String?) -> Unit) {
        val account = System.getProperty(ACCOUNT_PROPERTY)
        activity.runOnUiThread {
            if (account.isNullOrBlank()) listener(null, "no_zalo_account") else listener("zalo:$account", null)
        }
    }
}
