/*
 * IntentSenderRequest is a Parcelable holding an IntentSender, an optional Intent, and a flag mask
 * with its values. writeToParcel writes them in a fixed order, so whatever reads them back must
 * use the same order.
 */
package app.intent

import parcel.ParcelCreatorFactory
import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

class IntentSenderRequest(val sender: IntentSender, val intent: Intent?, val flagsMask: Int, val flagsValues: Int) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(sender, flags)
        // The Intent may be null, and writeParcelable records that case.
        dest.writeParcelable(intent, flags)
        dest.writeInt(flagsMask)
        dest.writeInt(flagsValues)
    }
    companion object {
        /**
         * Android's Parcelable machinery looks up this static field, and its construction is
         * delegated to ParcelCreatorFactory.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<IntentSenderRequest?> = ParcelCreatorFactory(12)
    }
}
