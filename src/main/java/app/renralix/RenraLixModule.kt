/*
 * Expo module that creates one RenraLixInstaller on creation and exposes prepare, release and
 * cancel calls on it, plus a progress event. The installer is lateinit, so every call depends on
 * OnCreate having run first.
 */
package app.renralix

import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class RenraLixModule : Module() {
  internal val eventName = "onRenraLixProgress"
  internal lateinit var installer: RenraLixInstaller

  override fun definition() = ModuleDefinition {
    Name("ElveniaPaidResources")
    Events(eventName)

    OnCreate {
      val context = appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("ElveniaPaidResources requires an application context")
      installer = RenraLixInstaller(context)
    }

    // Each call builds a new PrepareResourceFunction, and any shared state lives in the installer.
    AsyncFunction("prepareRenraLix") Coroutine { rawArguments: Map<String, Any?> ->
      PrepareResourceFunction(this@RenraLixModule).call(rawArguments)
    }

    Function("releaseRenraLix") { cacheKey: String ->
      try {
        installer.release(cacheKey)
      } catch (error: ResourceException) {
        throw ResourceCodedException(error.code, error.safeMessage)
      }
    }

    Function("cancelRenraLixPreparation") {
      installer.cancel()
    }

    OnDestroy {
      // This guard is needed because OnCreate throws when there is no context, which leaves the
      // installer unset.
      if (::installer.isInitialized) {
        installer.cancel()
      }
    }
  }

}
