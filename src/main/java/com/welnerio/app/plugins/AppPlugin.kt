/*
 * Builds JSON arrays over the installed packages. One lists every package with its label and a
 * system flag; the other lists the names of packages whose label has at least one Han character
 * anywhere, so a label that mixes Latin and Han letters counts.
 */
package com.welnerio.app.plugins

import android.content.pm.ApplicationInfo
import app.plugin.PackageLabels
import com.welnerio.app.common.GlobalState
import org.json.JSONArray
import org.json.JSONObject

class AppPlugin {
    var vpnPrepareCallback: (() -> Unit)? = null

    /**
     * Looked up on each call, through the application that MainApplication sets.
     */
    private fun packageManager() = GlobalState.application.packageManager

    /** Each installed package with its label and whether it is a system app. */
    fun getPackagesToJson(): String {
        val packages = JSONArray()
        // Each package costs a second lookup, through getApplicationInfo, for its label.
        for (info in packageManager().getInstalledPackages(0)) {
            // The system flag is true when the FLAG_SYSTEM bit is set in the application's flags.
            packages.put(JSONObject()
                .put("packageName", info.packageName)
                .put("label", PackageLabels.labelOf(packageManager(), info.packageName))
                .put("system", (info.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM) != 0))
        }
        return packages.toString()
    }

    /** The names of installed packages whose label is written in Han script. */
    fun getChinaPackageNames(): String = JSONArray(
        packageManager().getInstalledPackages(0).map { it.packageName }.filter { name ->
            PackageLabels.labelOf(packageManager(), name).any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }
        }
    ).toString()
}
