// Stand-in for the web view support library's boundary interfaces: objects cross the boundary as
// invocation handlers and are given an interface on this side.
package org.chromium.support_lib_boundary

import java.lang.reflect.InvocationHandler

interface StaticsBoundaryInterface

interface WebkitToCompatConverterBoundaryInterface

interface WebViewProviderFactoryBoundaryInterface {
    fun getSupportedFeatures(): Array<String>

    fun getStatics(): InvocationHandler?

    fun getWebkitToCompatConverter(): InvocationHandler?
}
