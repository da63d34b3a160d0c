package ixlavik.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/** Makes the element unable to take focus. */
fun Modifier.nonFocusable(): Modifier = focusProperties { canFocus = false }

/** A horizontal offset. */
fun DpOffsetX(x: Dp): DpOffset = DpOffset(x, 0.dp)

/** A vertical offset. */
fun DpOffsetY(y: Dp): DpOffset = DpOffset(0.dp, y)

/** Puts plain [text] into the clipboard. */
fun ClipboardManager.setText(text: String) = setText(AnnotatedString(text))
