/*
 * Maps a pirate implant set to its name, not its displayName.
 */
package ixlavik.ui

import eve.data.PirateImplantSet

internal object PirateImplantSetNameGetter : (PirateImplantSet) -> String {
    override fun invoke(implantSet: PirateImplantSet): String = implantSet.name
}
