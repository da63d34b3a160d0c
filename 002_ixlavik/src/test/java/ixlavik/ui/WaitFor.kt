package ixlavik.ui

import androidx.compose.ui.test.junit4.ComposeContentTestRule

/**
 * Waits until [condition] holds, failing after [timeoutMillis]; the test library's `waitUntil` never gives up.
 */
fun ComposeContentTestRule.waitFor(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    waitUntil {
        val met = condition()
        // Throwing from the condition ends waitUntil, so a condition still false past the deadline
        // fails the test.
        check(met || System.currentTimeMillis() < deadline) { "Condition not met in $timeoutMillis ms" }
        met
    }
}
