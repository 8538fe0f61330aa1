package ovh.devcraft.smo

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import java.awt.Dimension

import org.jetbrains.compose.resources.painterResource

import sharedmouseoverlay.composeapp.generated.resources.Res
import sharedmouseoverlay.composeapp.generated.resources.coopcursors_nobg_128

internal object MainWindow {
  internal val content: @Composable (ApplicationScope.() -> Unit) = @Composable {
    val icon = painterResource(Res.drawable.coopcursors_nobg_128)
    // The initial window size is also its minimum size
    val minimumSize = Dimension(700, 870)
    // Closing this window exits the whole application, since it is the only window created here.
    Window(
      onCloseRequest = {
        exitApplication()
      },
      state = WindowState(
        placement = WindowPlacement.Floating,
        position = WindowPosition(Alignment.Center),
        width = minimumSize.width.dp,
        height = minimumSize.height.dp,
      ),
      title = windowTitle,
      icon = icon,
    ) {
      // WindowState sets only the initial size; the AWT minimum keeps users from shrinking below
      // 700 by 870.
      this@Window.window.setMinimumSize(minimumSize)
      App()
    }
  }
}
