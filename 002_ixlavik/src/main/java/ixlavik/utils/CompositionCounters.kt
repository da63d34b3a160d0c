package ixlavik.utils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts compositions by tag, so that UI tests can check what was recomposed. Has no other effect.
 */
object CompositionCounters {

    private val counters = ConcurrentHashMap<String, AtomicInteger>()

    /** Counts one (re)composition of the element tagged [tag]. */
    fun recomposed(tag: String) {
        // For a concurrent map, getOrPut keeps only one counter per tag even when first calls
        // race, so no increment is lost.
        counters.getOrPut(tag) { AtomicInteger() }.incrementAndGet()
    }

    /** The number of compositions counted for [tag]. */
    fun count(tag: String): Int = counters[tag]?.get() ?: 0
}
