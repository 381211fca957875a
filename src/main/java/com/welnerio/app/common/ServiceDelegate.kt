/*
 * serviceState starts null, meaning no connection result yet, and EventCollector writes into it.
 * bind launches CoroutineBlock with this delegate on the default dispatcher and returns at once,
 * so callers must wait on the state rather than on bind.
 */
package com.welnerio.app.common

import android.content.Intent
import app.measurement.CoroutineBlock
import com.welnerio.app.service.IRemoteInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Binds the service that [intent] names and keeps its interface, or the reason it has none. */
class ServiceDelegate(val intent: Intent) {
    val serviceState = MutableStateFlow<Pair<IRemoteInterface?, String>?>(null)

    fun bind() {
        CoroutineScope(Dispatchers.Default).launch { CoroutineBlock(this@ServiceDelegate, 1).invoke(null) }
    }
}
