/*
 * Immutable app settings: the three fields that NotificationParams also has, plus the crashlytics
 * flag.
 */
package com.welnerio.app.models

data class AppState(
    val currentProfileName: String,
    val stopText: String,
    val onlyStatisticsProxy: Boolean,
    val crashlytics: Boolean,
)
