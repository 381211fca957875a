/*
 * Carries the notification's title text and stop label, plus onlyStatisticsProxy.
 */
package com.welnerio.app.service.models

data class NotificationParams(
    val currentProfileName: String,
    val stopText: String,
    val onlyStatisticsProxy: Boolean,
)
