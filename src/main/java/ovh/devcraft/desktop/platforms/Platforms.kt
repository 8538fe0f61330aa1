/*
 * Works out the host operating system once, when the object is first used, from the os.name
 * property.
 */
package ovh.devcraft.desktop.platforms

object Platforms {

  enum class OS {
    MACOS,
    WINDOWS,
    LINUX
  }

  /**
   * Names starting with "Mac" or "Windows" map to those systems, and any other name counts as
   * Linux.
   */
  val currentOperatingSystem = System.getProperty("os.name")!!.let {
    when {
      it.startsWith("Mac") -> {
        OS.MACOS
      }
      it.startsWith("Windows") -> {
        OS.WINDOWS
      }
      else -> {
        OS.LINUX
      }
    }
  }

}
