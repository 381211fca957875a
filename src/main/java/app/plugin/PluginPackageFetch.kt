/*
 * Fetches JSON from AppPlugin, either all packages or getChinaPackageNames, and passes it
 * unchanged to the callback.
 */
package app.plugin

import channel.ResultCallback

import com.welnerio.app.plugins.AppPlugin

suspend fun pluginPackageFetch(callback: ResultCallback, appPlugin: AppPlugin) {
    val json = appPlugin.getPackagesToJson()
    callback.report(json)
}

suspend fun pluginChinaPackageFetch(callback: ResultCallback, appPlugin: AppPlugin) {
    val json = appPlugin.getChinaPackageNames()
    callback.report(json)
}
