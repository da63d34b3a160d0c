package ixlavik.utils

import androidx.compose.runtime.State

/**
 * Returns a [State] that always holds [value]; unlike `mutableStateOf` it creates no snapshot
 * object.
 */
fun <T> immutableStateOf(value: T): State<T> = ImmutableState(value)

/**
 * The value is fixed at construction, so nothing reading it is ever recomposed by it.
 */
private class ImmutableState<T>(override val value: T) : State<T>
