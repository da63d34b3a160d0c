package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember

/**
 * Composables with no provider above them read a manager made by defaultFactory.
 */
val LocalKeyShortcutsManager = compositionLocalOf<KeyShortcutsManager>(
    defaultFactory = { KeyShortcutsManager() }
)

@Composable
fun ProvideKeyShortcutsManager(
    keyShortcutsManager: KeyShortcutsManager = remember { KeyShortcutsManager() },
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalKeyShortcutsManager provides keyShortcutsManager, content = content)
}
