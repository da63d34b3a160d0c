package ixlavik

import eve.data.SubsystemType

/**
 * The test tags of the program's UI elements.
 */
object TestTags {

    object FitEditor {
        fun boosterRow(index: Int) = "booster-row-$index"
        fun subsystemRow(kind: SubsystemType.Kind) = "subsystem-row-${kind.name}"
    }
}
