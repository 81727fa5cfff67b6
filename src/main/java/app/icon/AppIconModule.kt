/*
 * Switches the app's launcher icon by keeping exactly one of two activity aliases enabled through
 * PackageManager. The module exposes two async functions: one reads which alias is currently
 * enabled and reports its key, the other maps a key to an alias, disables the other alias and
 * enables the chosen one. Both aliases must exist in the manifest, because switching checks them
 * first and throws if either is missing.
 */
package app.icon

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

import modules.Module
import modules.ModuleDefinition

class AppIconModule : Module() {
  private enum class AppIconType(
    val key: String,
    val aliasSuffix: String
  ) {
    DEFAULT("default", ".MainActivityAliasDefault"),
    ALTERNATE("alternate", ".MainActivityAliasAlt");

    /**
     * Each type maps to the other, so a switch always has exactly one alias to disable.
     */
    val opposite: AppIconType
      get() = if (this == DEFAULT) ALTERNATE else DEFAULT

    companion object {
      /**
       * Any key other than "default" or "alternate" throws here, so setIconAsync fails before any
       * component setting changes.
       */
      fun fromKey(value: String): AppIconType =
        entries.firstOrNull { it.key == value } ?: throw IllegalArgumentException("Unsupported app icon: $value")
    }
  }

  /**
   * Throws IllegalArgumentException if reactContext is null.
   */
  private val context
    get() = requireNotNull(appContext.reactContext).applicationContext

  private fun componentNameFor(
    context: Context,
    icon: AppIconType
  ): ComponentName = ComponentName(context, context.packageName + icon.aliasSuffix)

  private fun resolveEnabledIcon(context: Context): AppIconType {
    val packageManager = context.packageManager
    val defaultComponent = componentNameFor(context, AppIconType.DEFAULT)
    val alternateComponent = componentNameFor(context, AppIconType.ALTERNATE)
    // ALTERNATE is reported only when the alternate alias is enabled and the default is not; both
    // enabled or both disabled report DEFAULT.
    return when {
      isComponentEnabled(packageManager, alternateComponent) &&
        !isComponentEnabled(packageManager, defaultComponent) -> AppIconType.ALTERNATE
      else -> AppIconType.DEFAULT
    }
  }

  private fun isComponentEnabled(
    packageManager: PackageManager,
    componentName: ComponentName
  ): Boolean {
    // With no runtime override (the default state), the manifest's enabled attribute decides;
    // GET_DISABLED_COMPONENTS lets disabled aliases still be looked up.
    return when (packageManager.getComponentEnabledSetting(componentName)) {
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> false
      else -> packageManager.getActivityInfo(componentName, PackageManager.GET_DISABLED_COMPONENTS).enabled
    }
  }

  private fun requireActivity(
    packageManager: PackageManager,
    componentName: ComponentName
  ) {
    // The returned info is discarded; only the NameNotFoundException for a missing alias matters.
    packageManager.getActivityInfo(componentName, PackageManager.GET_DISABLED_COMPONENTS)
  }

  private fun switchIcon(context: Context, icon: AppIconType) {
    val packageManager = context.packageManager
    val target = componentNameFor(context, icon)
    val disable = componentNameFor(context, icon.opposite)

    // Throws if alias does not exist in the manifest.
    requireActivity(packageManager, target)
    requireActivity(packageManager, disable)

    // DONT_KILL_APP keeps the running process alive while the aliases change.
    packageManager.setComponentEnabledSetting(
      disable,
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
      PackageManager.DONT_KILL_APP
    )
    packageManager.setComponentEnabledSetting(
      target,
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
      PackageManager.DONT_KILL_APP
    )
  }

  override fun definition() = ModuleDefinition {
    Name("ElveniaAppIcon")

    AsyncFunction("getIconAsync") {
      resolveEnabledIcon(context).key
    }

    AsyncFunction("setIconAsync") { key: String ->
      val icon = AppIconType.fromKey(key)
      switchIcon(context, icon)
      // Returns the applied key, which matches what getIconAsync reports afterwards.
      icon.key
    }
  }
}
