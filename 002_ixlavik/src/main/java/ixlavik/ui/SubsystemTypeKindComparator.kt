/*
 * Orders subsystem types by their kind's enum ordinal, so types of the same kind compare equal.
 */
package ixlavik.ui

import eve.data.SubsystemType

class SubsystemTypeKindComparator : Comparator<SubsystemType> {
    override fun compare(a: SubsystemType, b: SubsystemType): Int =
        compareValues(a.kind.ordinal, b.kind.ordinal)
}
