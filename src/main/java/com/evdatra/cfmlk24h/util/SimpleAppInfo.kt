/*
 * Holds an app's display label together with its package name.
 */
package com.evdatra.cfmlk24h.util

data class SimpleAppInfo(val label: String, val packageName: String)
