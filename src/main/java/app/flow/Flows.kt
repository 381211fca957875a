/*
 * Adapters between flows and channels: one forwards a flow's values into a producer, and the other
 * maps each upstream value as it is collected.
 */
package app.flow

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChannelFlowSource(val flow: Flow<*>) {
    /** Sends each value of [flow] to the producer's channel. */
    suspend fun collectTo(scope: ProducerScope<Any?>) {
        // send suspends while the channel is full, which paces the flow to its reader.
        flow.collect { scope.send(it) }
    }
}

/** Kind 2 maps each value of [upstream] through [transform]. */
class OperatorFlow(val upstream: Flow<*>, val transform: (Any?) -> Any?, val kind: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect { collector.emit(transform(it)) }
    }
}
