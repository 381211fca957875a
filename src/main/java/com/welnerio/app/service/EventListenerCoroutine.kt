/*
 * Sends the text to the listener chunk by chunk under one random session id, flagging the last
 * chunk and suspending after each until the continuation passed through eventCallback resumes.
 * Null text sends nothing, and runCatching swallows any failure.
 */
package com.welnerio.app.service

import chunking.Chunks
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun CoroutineScope.eventListener(
    data: String?,
    eventListener: IEventInterface
) {
    runCatching {
        val sessionId = UUID.randomUUID().toString()
        val chunks = data?.let { Chunks.split(it) } ?: emptyList()
        for ((index, chunk) in chunks.withIndex()) {
            suspendCancellableCoroutine { continuation ->
                eventListener.onEvent(
                    sessionId,
                    chunk,
                    index == chunks.lastIndex,
                    eventCallback(continuation)
                )
            }
        }
    }
}
