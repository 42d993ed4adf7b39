/*
 * Compares installed, launchable apps with a list of package entries and, on the first match,
 * shows a dialog that cannot be cancelled and ends the application. set parses the entries, so it
 * must run before showBannedAppName. The package scan runs on Dispatchers.Default and the dialog
 * on the main dispatcher. check builds a list and starts this sequence.
 */
package ru.zenrenix.www.misc

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.utils.DialogMsg

class BannedAppList {
  val scope = CoroutineScope(Dispatchers.Main)
  // Entry format: "packageName" or "packageName;displayName"
  private inner class BannedApp(app: String) {
    val appId: String
    private var appName: String?
    init {
      // Parsing "com.a;Foo" gives appId "com.a" and appName "Foo". "com.a;" gives an empty name,
      // and "com.a" gives null. A separator at index 0 is ignored, so ";x" becomes the whole
      // appId.
      var sepIndex = app.indexOf(";")
      appId = if (sepIndex > 0) app.substring(0, sepIndex) else app
      appName = if (sepIndex>0) {
        sepIndex++
        if (sepIndex<app.length) app.substring(sepIndex) else ""
      } else null
    }
    fun getAppNameVal(defaultName: String): String {
      // A null name falls back to the installed label and an empty name yields nothing; the
      // leading space separates the name in the message.
      return if (appName==null) " $defaultName" else if (appName!!.isNotEmpty()) " $appName" else ""
    }
    fun equal(s: String): Boolean { return s == appId }
  }
  private var bannedApps = ArrayList<BannedApp>()
  fun set(apps: ArrayList<String>) {
    // Replaces any earlier entries instead of adding to them.
    bannedApps = ArrayList(apps.size)
    for (s in apps) {
      bannedApps.add(BannedApp(s))
    }
  }
  suspend fun showBannedAppName(): Any? {
    // With no entries, nothing is launched and null is returned; otherwise the launched Job is
    // returned.
    if (bannedApps.isEmpty()) return null
    val app = Core.getMainActivity().application
    var bannedAppStr: String? = null
    return scope.launch {
      bannedAppStr = withContext(Dispatchers.Default) {
        checkApp(app)
      }
      if (bannedAppStr != null) {
        // Confirming the dialog, its only way out, closes the application with code 100.
        DialogMsg(Core.getActivityOnFirstPlane()).apply { setCancelableBuilder(false) }.showMessageWithOk(
          R.string.err_banned_app_found_title,
          Core.getActivityOnFirstPlane().getString(R.string.err_banned_app_found_msg,bannedAppStr) + "\n" +
              Core.getActivityOnFirstPlane().getString(R.string.err_continue_uninstall_app),
          DialogMsg.IDialogQuestionListener { Core.closeApplication(100) } )
      }
    }
  }
  private fun checkApp(app: Application): String? {
    val packageManager = app.packageManager
    val appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
    for (appInfo in appList) {
      // Only apps with a launch intent are checked, and this app's own package is skipped.
      if (packageManager.getLaunchIntentForPackage(appInfo.packageName)==null) continue
      if (appInfo.packageName==app.packageName) continue
      if (get(appInfo)!=null) {
        // Returns the first match in the order the package manager lists apps.
        return get(appInfo)!!.getAppNameVal(appInfo.loadLabel(packageManager).toString())
      }
    }
    return null
  }
  private operator fun get(applicationInfo: ApplicationInfo): BannedApp? {
    for (bannedApp in bannedApps) {
      if (bannedApp.equal(applicationInfo.packageName)) return bannedApp
    }
    return null
  }
  companion object {
    /** The list the server sends after sign-in is checked at once. */
    @JvmStatic
    fun check(apps: ArrayList<String>) {
      val list = BannedAppList()
      list.set(apps)
      list.scope.launch { list.showBannedAppName() }
    }
  }
}
