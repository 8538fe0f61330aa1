/*
 * Supplies Koin parameters by reading a Compose State on each call, with an empty holder when the
 * State holds null.
 */
package ovh.devcraft.smo.ui

import androidx.compose.runtime.State
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.emptyParametersHolder

class MainScreenParametersProvider(
  private val currentParameters: State<(() -> ParametersHolder)?>
) : () -> ParametersHolder {
  /**
   * The lambda is read anew on every call, so later State changes apply without rebuilding this
   * provider.
   */
  public override operator fun invoke(): ParametersHolder = currentParameters.value?.invoke() ?: emptyParametersHolder()
}
