package eve.data

import java.math.BigDecimal
import java.math.RoundingMode

// Numbers are written with '.', without grouping or exponent, and never as "-0"; units follow after a space.

/**
 * The value rounded half-up to [precision] fraction digits, without trailing zeros.
 */
fun Double.toDecimalWithPrecisionAtMost(precision: Int): String {
    // valueOf goes through the double's shortest decimal string, so 2.345 with precision 2 rounds
    // to "2.35" and not down. NaN and infinities throw NumberFormatException.
    val decimal = BigDecimal.valueOf(this)
    // This rounds only when there are more digits than precision. For example, 2.5 with precision
    // 3 stays 2.5.
    val rounded = if (precision < decimal.scale()) decimal.setScale(precision, RoundingMode.HALF_UP) else decimal
    // Any value rounding to zero prints "0": -0.004 with precision 2 gives "0".
    return if (rounded.signum() == 0) "0" else rounded.stripTrailingZeros().toPlainString()
}

private fun Double.withUnit(precision: Int, unit: String, withUnits: Boolean) =
    toDecimalWithPrecisionAtMost(precision).let { if (withUnits) "$it $unit" else it }

/** The fraction as a percentage with at most [precision] fraction digits: 0.5 → "50%". */
fun Double.fractionAsPercentageWithPrecisionAtMost(precision: Int): String =
    (this * 100).toDecimalWithPrecisionAtMost(precision) + "%"

/**
 * The extension and this function compile to the same JVM signature, so one needs another JVM
 * name. The same applies to asScanResolution.
 */
@JvmName("fractionAsPercentageWithPrecisionAtMostPlain")
fun fractionAsPercentageWithPrecisionAtMost(value: Double, precision: Int): String =
    value.fractionAsPercentageWithPrecisionAtMost(precision)

/** The fraction as a percentage with exactly [precision] fraction digits: 0.37 → "37%". */
fun fractionAsPercentage(value: Double, precision: Int): String =
    BigDecimal.valueOf(value * 100).setScale(precision, RoundingMode.HALF_UP)
        .let { if (it.signum() == 0) it.abs() else it }.toPlainString() + "%"

/** The resistance percentage of a resonance: 0.7 → "30%". */
fun resonanceAsResistancePercentageWithPrecisionAtMost(resonance: Double, precision: Int): String =
    fractionAsPercentageWithPrecisionAtMost(1 - resonance, precision)

/** A distance in m: "850 m" below 1 km, else in km with at most [maximumPrecisionDigits] fraction digits. */
fun asDistance(value: Double, withUnits: Boolean, maximumPrecisionDigits: Int = 1): String =
    if (value < 1000) value.withUnit(0, "m", withUnits)
    else (value / 1000).withUnit(maximumPrecisionDigits, "km", withUnits)

fun asSensorStrength(value: Double, withUnits: Boolean): String = value.withUnit(1, "points", withUnits)

fun Double.asScanResolution(withUnits: Boolean = true): String = withUnit(1, "mm", withUnits)

@JvmName("asScanResolutionPlain")
fun asScanResolution(value: Double, withUnits: Boolean): String = value.asScanResolution(withUnits)

fun asSignatureRadius(value: Double): String = value.withUnit(1, "m", true)

/** Milliseconds as seconds with at most 2 fraction digits: 2345.0 → "2.35 s". */
fun millisAsTimeSec(millis: Double): String = (millis / 1000).withUnit(2, "s", true)

/**
 * Milliseconds as "1h 2m 3s", leaving out zero parts; the seconds rounded to whole seconds if [roundToSeconds], else
 * to at most one fraction digit.
 */
fun millisAsTime(millis: Double, roundToSeconds: Boolean = false): String {
    // Rounding comes before the split, so 59960 ms gives 60.0 s and prints "1m". 3723500 ms gives
    // "1h 2m 3.5s".
    val totalSeconds = BigDecimal.valueOf(millis / 1000).setScale(if (roundToSeconds) 0 else 1, RoundingMode.HALF_UP)
    val wholeSeconds = totalSeconds.toLong()
    val hours = wholeSeconds / 3600
    val minutes = (wholeSeconds % 3600) / 60
    val seconds = totalSeconds.subtract(BigDecimal.valueOf(hours * 3600 + minutes * 60)).toDouble()
    val parts = listOfNotNull(
        if (hours != 0L) "${hours}h" else null,
        if (minutes != 0L) "${minutes}m" else null,
        if ((seconds != 0.0) || (wholeSeconds == 0L)) "${seconds.toDecimalWithPrecisionAtMost(1)}s" else null,
    )
    return parts.joinToString(" ")
}

/** A percentage (value already in %), with one fraction digit below [threshold], else none: 5.25 → "5.3%". */
fun asPercentageWithTenthsIfBelow(value: Double, threshold: Double = 10.0): String =
    value.toDecimalWithPrecisionAtMost(if (value < threshold) 1 else 0) + "%"

/** A percentage (value already in %); [withSign] puts a '+' before positive values. */
fun Double.asPercentageWithPrecisionAtMost(precision: Int, withSign: Boolean = false): String =
    toDecimalWithPrecisionAtMost(precision).let { if (withSign && (this > 0) && (it != "0")) "+$it%" else "$it%" }

/** Hit points as a whole number, "HP" or (if [ehp]) "EHP" after it. */
fun Double.asHitPoints(ehp: Boolean = false, withUnits: Boolean = true): String =
    withUnit(0, if (ehp) "EHP" else "HP", withUnits)

fun Double.asHitpointsPerSecond(): String = withUnit(1, "HP/s", true)

fun Double.asCapacitorEnergyPerSecond(): String = withUnit(1, "GJ/s", true)

/** The fraction of damage absorbed, as a percentage: 0.352 → "35.2%". */
fun Double.asResistFactor(): String = fractionAsPercentageWithPrecisionAtMost(1)

fun Double.asCpu(withUnits: Boolean = true): String = withUnit(2, "tf", withUnits)

fun Double.asPower(withUnits: Boolean = true): String = withUnit(2, "MW", withUnits)

fun Double.asCalibration(withUnits: Boolean = true): String = withUnit(2, "calibration", withUnits)

fun Double.asVolume(withUnits: Boolean = true): String = withUnit(2, "m³", withUnits)

/** The value as it is in the data, with at most 4 fraction digits, and the attribute's unit, if any. */
fun rawAttributeValueToStringWithUnits(value: Double, attribute: Attribute<*>): String =
    value.toDecimalWithPrecisionAtMost(4).let { if (attribute.unit != null) "$it ${attribute.unit}" else it }
