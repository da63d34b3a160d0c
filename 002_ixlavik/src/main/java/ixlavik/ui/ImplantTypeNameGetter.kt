/*
 * Singleton function object mapping an implant type to its name.
 */
package ixlavik.ui

import eve.data.ImplantType

internal object ImplantTypeNameGetter : (ImplantType) -> String {
    override fun invoke(implantType: ImplantType): String = implantType.name
}
