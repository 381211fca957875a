// Stand-in for the profile installer's receiver (an AAR). Installing a profile needs the platform's
// runtime, which is not here, so receiving does nothing; result codes go through the broadcast.
package androidx.profileinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class ProfileInstallReceiver : BroadcastReceiver() {
    /**
     * Empty here, while the library's receiver installs a profile on request.
     */
    override fun onReceive(context: Context, intent: Intent) {
    }
}
