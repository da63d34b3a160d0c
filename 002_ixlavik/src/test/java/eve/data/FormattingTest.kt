/*
 * Checks the text formatting helpers by comparing a list of expected strings with a list of
 * formatted results, matched by position, so a failure shows every case at once.
 */
package eve.data

import org.junit.Assert.assertEquals
import org.junit.Test

class FormattingTest {

    @Test
    fun precisionRoundsHalfUpAndDropsTrailingZeros() {
        // 1.25 to one place gives 1.3, rounding the half up; -0.004 to two places gives 0 with no
        // minus sign; Int.MAX_VALUE as the precision still gives 0.1.
        assertEquals(listOf("1.3", "1", "2000", "0", "-12.35", "0.1"), listOf(
            1.25.toDecimalWithPrecisionAtMost(1), 1.0.toDecimalWithPrecisionAtMost(2), 2000.0.toDecimalWithPrecisionAtMost(0),
            (-0.004).toDecimalWithPrecisionAtMost(2), (-12.345).toDecimalWithPrecisionAtMost(2),
            0.1.toDecimalWithPrecisionAtMost(Int.MAX_VALUE)
        ))
    }

    @Test
    fun percentages() {
        // -0.0001 at one place gives 0.0% with its trailing zero kept; the true flag puts a + on
        // positive values; a resonance of 0.7 shows as a 30% resistance; tenths are kept for 5.25
        // but not for 42.7, which rounds to 43%.
        assertEquals(listOf("50%", "25.3%", "37%", "0.0%", "30%", "5.3%", "43%", "-12.5%", "+5%", "35.2%"), listOf(
            0.5.fractionAsPercentageWithPrecisionAtMost(1), fractionAsPercentageWithPrecisionAtMost(0.2534, 1),
            fractionAsPercentage(0.37, 0), fractionAsPercentage(-0.0001, 1),
            resonanceAsResistancePercentageWithPrecisionAtMost(0.7, 0), asPercentageWithTenthsIfBelow(5.25),
            asPercentageWithTenthsIfBelow(42.7), (-12.5).asPercentageWithPrecisionAtMost(1, true),
            5.0.asPercentageWithPrecisionAtMost(1, true), 0.352.asResistFactor()
        ))
    }

    @Test
    fun unitsAndTimes() {
        // 45234.5 m shows as 45.2 km, as 45.2345 km with unbounded precision, and as 45.2 without
        // units.
        assertEquals(listOf("850 m", "45.2 km", "45.2345 km", "45.2", "24.5 points", "550 mm", "125 m"), listOf(
            asDistance(850.0, true), asDistance(45234.5, true), asDistance(45234.5, true, Int.MAX_VALUE),
            asDistance(45234.5, false), asSensorStrength(24.46, true), 550.0.asScanResolution(), asSignatureRadius(125.0)
        ))
        // millisAsTimeSec keeps two decimals and a spaced unit; millisAsTime drops parts that are
        // zero, gives 0s for zero, and with the true flag rounds 59600 ms up to 1m.
        assertEquals(listOf("2.35 s", "1h 2m 3s", "0s", "2.5s", "1m", "12346 EHP", "12345", "12.5 HP/s", "3.2 GJ/s"), listOf(
            millisAsTimeSec(2345.0), millisAsTime(3723000.0), millisAsTime(0.0), millisAsTime(2450.0),
            millisAsTime(59600.0, true), 12345.5.asHitPoints(true), 12345.0.asHitPoints(withUnits = false),
            12.48.asHitpointsPerSecond(), 3.2.asCapacitorEnergyPerSecond()
        ))
        assertEquals(listOf("12.5", "1000 MW", "0.01 m³", "75"), listOf(
            12.5.asCpu(false), 1000.0.asPower(), 0.01.asVolume(), 75.0.asCalibration(false)
        ))
        // Units come from the loaded attributes: the duration prints in ms, and the resonance
        // prints with no unit.
        val attributes = EveData.load().attributes
        assertEquals("12000 ms", rawAttributeValueToStringWithUnits(12000.0, attributes["duration"]))
        assertEquals("0.675", rawAttributeValueToStringWithUnits(0.675, attributes["shieldEmDamageResonance"]))
    }
}
