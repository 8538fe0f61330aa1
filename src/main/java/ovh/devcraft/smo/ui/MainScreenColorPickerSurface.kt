/*
 * Builds the body of a color-picker dialog. The HSV wheel and the brightness slider share one
 * controller, and every color the wheel reports is written into a MutableState that the caller
 * owns. A cursor preview reads that state so it redraws when the color changes. Save sends the
 * current color as an ARGB Int and then asks for the dialog to be dismissed; Close only asks for
 * the dismissal.
 */
package ovh.devcraft.smo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.github.skydoves.colorpicker.compose.BrightnessSlider
import com.github.skydoves.colorpicker.compose.ColorPickerController
import com.github.skydoves.colorpicker.compose.HsvColorPicker
import ovh.devcraft.smo.presentation.MainScreenEvent
import ovh.devcraft.smo.ui.components.SimpleCursor
import ovh.devcraft.smo.ui.theme.gruvboxDarkScheme

/**
 * Keeps the controller, the color state and the event callback together so the surface can be
 * called like a function; because the state comes from outside, any value written here is seen by
 * everyone holding the same MutableState.
 */
internal class MainScreenColorPickerSurface(
    val colorPickerController: ColorPickerController,
    val currentCursorColorInstance: MutableState<Color>,
    val onEvent: (MainScreenEvent) -> Unit,
) {
    /**
     * Declared as an operator so callers can write instance() inside their own composable content.
     */
    @Composable
    operator fun invoke() {
        Surface(
            shape = MaterialTheme.shapes.medium,
        ) {
            Column(
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxWidth(),
            ) {
                // onColorChanged stores each new envelope color in the shared state; that write
                // makes readers of the state, such as the preview below, recompose.
                HsvColorPicker(
                    modifier = Modifier
                        .size(300.dp)
                        .align(Alignment.CenterHorizontally)
                        .padding(8.dp),
                    controller = colorPickerController,
                    onColorChanged = { colorEnvelope ->
                        currentCursorColorInstance.value = colorEnvelope.color
                    },
                )
                // Has no callback of its own here and affects the color only through the
                // controller it shares with the wheel.
                BrightnessSlider(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(10.dp)
                        .height(35.dp),
                    controller = colorPickerController,
                )
                // Reads the state value during composition, so the preview follows every color the
                // picker writes.
                SimpleCursor(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(8.dp),
                    color = currentCursorColorInstance.value,
                    cursorSize = 50.dp,
                )
                // The Compose Color is packed into an ARGB Int before it is sent, and
                // UserColorChanged is sent before DismissColorPickerDialog, so the color event
                // always arrives first.
                Button(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    onClick = {
                        onEvent.invoke(
                            MainScreenEvent.UserColorChanged(
                                color = currentCursorColorInstance.value.toArgb()
                            )
                        )
                        onEvent.invoke(MainScreenEvent.DismissColorPickerDialog)
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = gruvboxDarkScheme.primaryContainer,
                        contentColor = gruvboxDarkScheme.onPrimary,
                    ),
                ) {
                    Text(
                        text = "Save Color"
                    )
                }
                // Dismisses without sending UserColorChanged, so the last picked color is left
                // only in the shared state and never sent as an event.
                Button(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    onClick = { onEvent.invoke(MainScreenEvent.DismissColorPickerDialog) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = gruvboxDarkScheme.primaryContainer,
                        contentColor = gruvboxDarkScheme.onPrimary,
                    ),
                ) {
                    Text(
                        text = "Close"
                    )
                }
            }
        }
    }
}
