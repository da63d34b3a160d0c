/*
 * Singleton function object mapping a booster type to its name.
 */
package ixlavik.ui

import eve.data.BoosterType

internal object BoosterTypeNameGetter : (BoosterType) -> String {
    override fun invoke(boosterType: BoosterType): String = boosterType.name
}
