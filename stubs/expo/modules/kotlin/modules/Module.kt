// Stand-in for Expo's runtime (the host program): a module keeps its functions under their names, and the host
// calls one by name with the JavaScript caller's arguments and hands back what its body returned.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  private val functions = HashMap<String, (Array<out Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  /**
   * Here the body is called synchronously and its value returned; Expo runs an AsyncFunction
   * asynchronously and resolves a JavaScript promise.
   */
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    @Suppress("UNCHECKED_CAST")
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args)
}
