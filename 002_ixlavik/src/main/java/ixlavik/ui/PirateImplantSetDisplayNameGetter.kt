/*
 * Maps a pirate implant set to its displayName rather than name.
 */
package ixlavik.ui

import eve.data.PirateImplantSet

internal object PirateImplantSetDisplayNameGetter : (PirateImplantSet) -> String {
    override fun invoke(implantSet: PirateImplantSet): String = implantSet.displayName
}
