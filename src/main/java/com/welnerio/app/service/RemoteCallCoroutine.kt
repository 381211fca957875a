/*
 * Feeds an argument to a callback chunk by chunk, and combines several flows by collecting each in
 * its own coroutine into one shared channel. The combiner keeps each source's latest value and
 * calls transform only after every source has emitted. Its loop ends once the last collector
 * finishes and closes the channel.
 */
package com.welnerio.app.service

import chunking.Chunks
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import markers.FlowMarkers

internal suspend fun CoroutineScope.remoteCall(
    argument: String?,
    callback: ICallbackInterface
) {
    runCatching {
        val chunks = argument?.let { Chunks.split(it) } ?: emptyList()
        for ((index, chunk) in chunks.withIndex()) {
            // Each chunk waits for the continuation handed to resultCallback before the next one
            // is sent.
            suspendCancellableCoroutine { continuation ->
                callback.onResult(chunk, index == chunks.lastIndex, resultCallback(continuation))
            }
        }
    }
}

suspend fun CoroutineScope.fetchAll(
    targets: Array<Flow<Any?>>,
    transform: suspend FlowCollector<Any?>.(Array<Any?>) -> Unit,
    collector: FlowCollector<Any?>
) {
    val notAvailableFlag = FlowMarkers.UNSET
    // Counts sources that have not emitted yet, and transform is held back until this reaches
    // zero.
    var missing = targets.size
    if (missing == 0) {
        return
    }
    val latestValues = arrayOfNulls<Any?>(missing)
    latestValues.fill(notAvailableFlag)
    val updates = Channel<IndexedValue<Any?>>(missing)
    val openSources = AtomicInteger(missing)
    for (index in 0 until missing) {
        launch {
            try {
                targets[index].collect { value -> updates.send(IndexedValue(index, value)) }
            } finally {
                // Runs even when a collection fails or is cancelled, so whichever collector ends
                // last closes the channel.
                if (openSources.decrementAndGet() == 0) {
                    updates.close()
                }
            }
        }
    }
    val lastEpoch = ByteArray(missing)
    var epoch: Byte = 0
    while (true) {
        epoch++
        var update = updates.receiveCatching().getOrNull() ?: break
        // Take queued updates in one batch until a source repeats within the same round
        while (true) {
            val position = update.index
            val previous = latestValues[position]
            latestValues[position] = update.value
            if (previous === notAvailableFlag) {
                missing--
            }
            // If queued updates come from sources 0, 1, 0, all three are stored, then the repeat
            // of source 0 ends the batch and transform runs once with source 0's newer value.
            if (lastEpoch[position] == epoch) {
                break
            }
            lastEpoch[position] = epoch
            update = updates.tryReceive().getOrNull() ?: break
        }
        if (missing == 0) {
            transform(collector, latestValues)
        }
    }
}
