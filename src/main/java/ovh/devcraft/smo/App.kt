/*
 * Sets up the Compose entry points: App starts a Koin container with Koin.koinAppModule and passes
 * rendering to AppContent.koinContent, while koinApp provides the window size class, applies
 * GruvboxTheme and opens a Voyager navigator on a self-update screen.
 */
package ovh.devcraft.smo

import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.NavigatorDisposeBehavior

import org.koin.compose.KoinApplication

import ovh.devcraft.smo.ui.theme.GruvboxTheme
import ovh.devcraft.smo.updater.ui.SelfUpdateScreen

@Composable
fun App() {
    KoinApplication(application = {
        modules(Koin.koinAppModule)
    }, content = AppContent.koinContent)
}

/**
 * There is no default value, so reading this outside a provider such as the one in koinApp throws.
 */
val LocalWindowClass = staticCompositionLocalOf<WindowSizeClass> {
    throw Exception("Accessed this outside of LocalComposition. Not really possible.")
}

@OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
@Composable
fun koinApp(updateScreen: SelfUpdateScreen = SelfUpdateScreen()) {
    CompositionLocalProvider(LocalWindowClass provides calculateWindowSizeClass()) {
        GruvboxTheme(true) {
            // With disposeSteps = false, screens popped off the stack are not disposed.
            Navigator(updateScreen, disposeBehavior = NavigatorDisposeBehavior(disposeSteps = false), content = AppContent.navigatorContent)
        }
    }

}

/**
 * Pops back to the root, then replaces the root with newRoot, so the stack ends with one screen.
 */
fun Navigator.newRoot(newRoot: Screen) {
    popUntilRoot()
    replace(newRoot)
}
