// Stand-in for the app's native proxy core, which is not rebuilt: it answers each action with the
// action itself and passes it on to the event listener.
package com.welnerio.app.core

object Core {
    @Volatile
    private var eventListener: InvokeInterface? = null

    fun invokeAction(data: String?, callback: InvokeInterface) {
        callback.onResult(data)
        eventListener?.onResult(data)
    }

    fun setEventListener(listener: InvokeInterface?) {
        eventListener = listener
    }
}
