package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * The list of packages that React Native's Gradle plugin generates for an app from its autolinked
 * libraries. No native library is linked to this app, so it holds React Native's own package.
 */
class PackageList(private val application: Application) {
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(MainReactPackage())
}
