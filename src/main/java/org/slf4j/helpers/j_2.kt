package org.slf4j.helpers

import android.content.pm.PackageManager

object j_2 {
    /** The label of the installed app named [packageName]. */
    @JvmStatic
    fun o(packageManager: PackageManager, packageName: String): String =
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
}
