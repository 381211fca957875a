/*
 * Looks up an installed app's display label by package name; getApplicationInfo throws
 * NameNotFoundException when no such package is visible.
 */
package app.plugin

import android.content.pm.PackageManager

object PackageLabels {
    /** The label of the installed app named [packageName]. */
    @JvmStatic
    fun labelOf(packageManager: PackageManager, packageName: String): String =
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
}
