/*
 * Singleton function object giving a pirate implant set's grade, usable as (PirateImplantSet) ->
 * ImplantGrade.
 */
package ixlavik.ui

import eve.data.ImplantGrade
import eve.data.PirateImplantSet

internal object PirateImplantSetGradeGetter : (PirateImplantSet) -> ImplantGrade {
    override fun invoke(implantSet: PirateImplantSet): ImplantGrade = implantSet.grade
}
