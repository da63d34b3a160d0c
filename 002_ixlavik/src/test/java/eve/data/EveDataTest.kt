package eve.data

import org.junit.Assert.assertEquals
import org.junit.Test

class EveDataTest {

    private val eveData = EveData.load()

    @Test
    fun loadsAndFindsTypesByIdAndName() {
        val rifter = eveData.shipTypeByName.getValue("Rifter")
        assertEquals(rifter, eveData.shipType(rifter.itemId))
        assertEquals(4, rifter.fitting.slots.high)
    }
}
