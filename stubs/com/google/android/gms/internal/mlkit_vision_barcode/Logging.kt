// Stand-in for the barcode library's logging event builders: each keeps what it is given.
package com.google.android.gms.internal.mlkit_vision_barcode

enum class zzra { TYPE_THICK, TYPE_THIN }

class zzrb

class zzrd {
    var clientType: zzra? = null
    var details: zzrs? = null

    fun zze(type: zzra) = apply { clientType = type }

    fun zzh(details: zzrs) = apply { this.details = details }
}

class zzrs {
    var options: zzrb? = null

    fun zzb(options: zzrb) = apply { this.options = options }

    fun zzc() = this
}

class zzwe(val event: zzrd)

object zzws {
    @JvmStatic
    fun zzf(event: zzrd) = zzwe(event)
}

interface zzwo {
    fun zza(): zzwe
}
