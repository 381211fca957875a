/*
 * Forwards each service event to the channel as an "event" call, with no result handler.
 */
package com.welnerio.app.plugins

import app.channel.ChannelBridge

class ServicePlugin(val channel: ChannelBridge) {
    fun handleServiceEvent(event: String?) {
        channel.call("event", event, null)
    }
}
