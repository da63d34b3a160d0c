/*
 * Wraps millisAsTimeSec as a function object for formatting graph values.
 */
package ixlavik.ui.graphs

import eve.data.millisAsTimeSec

private object LockTimeGraphTimeFormatter : (Double) -> String by ::millisAsTimeSec
