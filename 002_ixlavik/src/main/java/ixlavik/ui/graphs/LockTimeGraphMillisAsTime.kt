package ixlavik.ui.graphs

import eve.data.millisAsTimeSec

/**
 * Singleton (Double) -> String that delegates every call to millisAsTimeSec.
 */
private object LockTimeGraphMillisAsTime : (Double) -> String by ::millisAsTimeSec
