package ixlavik.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlin.reflect.KProperty

/** The application-wide scope for background work; a failed job does not cancel the others. */
private val backgroundScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

/**
 * Starts [block] at once on a background thread and returns its future result.
 */
fun <T> onBackgroundThread(block: suspend CoroutineScope.() -> T): Deferred<T> =
    backgroundScope.async(block = block)

/**
 * Lets a [Deferred] be a property delegate: `val x by onBackgroundThread { ... }`.
 */
operator fun <T> Deferred<T>.getValue(thisRef: Any?, property: KProperty<*>): T = getOrWaitForCompleted()

/**
 * Returns the result, blocking the calling thread until it is computed; rethrows its failure.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Deferred<T>.getOrWaitForCompleted(): T =
    if (isCompleted) getCompleted() else runBlocking { await() }
