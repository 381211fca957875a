/*
 * Rebuilds IntentSenderRequest objects from a parcel for Android's Parcelable machinery.
 */
package parcel

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import app.intent.IntentSenderRequest

/** Creator of the parcelable that [kind] names; 12 reads an [IntentSenderRequest] in its write order. */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class ParcelCreatorFactory<T>(val kind: Int) : Parcelable.Creator<T> {
    /**
     * Reads must follow the writer's order exactly: the sender, then an intent that may be null,
     * then two ints; a null sender throws.
     */
    override fun createFromParcel(source: Parcel): T = IntentSenderRequest(
        source.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!,
        source.readParcelable<Intent>(Intent::class.java.classLoader),
        source.readInt(),
        source.readInt(),
    ) as T

    /**
     * arrayOfNulls gives an array of the requested size with null entries.
     */
    override fun newArray(size: Int): Array<T> = arrayOfNulls<IntentSenderRequest>(size) as Array<T>
}
