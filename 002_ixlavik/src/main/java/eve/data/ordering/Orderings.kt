package eve.data.ordering

import eve.data.BoosterType
import eve.data.ImplantType

// Each comparator orders only the pairs it is about, and returns 0 for the others.

/**
 * Creates a comparator that, when [key] gives both items a key, orders the items with the same [Pair.first] by
 * [Pair.second].
 */
private fun <T, G> sameGroupComparator(key: (T) -> Pair<G, Comparable<*>>?) = Comparator<T> { a, b ->
    val keyA = key(a)
    val keyB = key(b)
    // A null key on either side, or different groups, gives 0, as the note above requires.
    if ((keyA == null) || (keyB == null) || (keyA.first != keyB.first)) 0
    else compareValues(keyA.second, keyB.second)
}

/**
 * The lazy prefix leaves the number all its digits: "… EM-805" splits into "… EM-" and 805. A
 * trailing '%' goes to the suffix.
 */
private val TRAILING_NUMBER = Regex("""^(.*?)(\d+(?:\.\d+)?)(%?)$""")

/** Names that differ only by their trailing number ("… EM-802", "… EM-805") compare by it. */
val IMPLANT_NUMBERS_COMPARATOR: Comparator<ImplantType> = sameGroupComparator { implant ->
    TRAILING_NUMBER.matchEntire(implant.name)?.destructured?.let { (prefix, number, suffix) ->
        (prefix to suffix) to number.toDouble()
    }
}

/** Attribute enhancers compare by their bonus. */
val LEARNING_IMPLANTS_COMPARATOR: Comparator<ImplantType> = sameGroupComparator { implant ->
    implant.skillLearningBonus?.let { Unit to it }
}

/**
 * The list order is the sort order, since the comparators rank by indexOf. The same holds for
 * SET_SLOTS, STRENGTHS and DOSES.
 */
private val GRADES = listOf("Low", "Mid", "High")
private val SET_SLOTS = listOf("Alpha", "Beta", "Gamma", "Delta", "Epsilon", "Omega")
/**
 * "Mid-grade Crystal Beta" gives grade "Mid", family "Crystal" and slot "Beta".
 */
private val PIRATE_IMPLANT = Regex("""^(${GRADES.joinToString("|")})-grade (.+) (${SET_SLOTS.joinToString("|")})$""")

/** Pirate implants of one family and slot compare by grade: Low-grade < Mid-grade < High-grade. */
val SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR: Comparator<ImplantType> = sameGroupComparator { implant ->
    PIRATE_IMPLANT.matchEntire(implant.name)?.destructured?.let { (grade, family, slot) ->
        (family to slot) to GRADES.indexOf(grade)
    }
}

/** Pirate implants of one family and grade compare by slot: Alpha < Beta < … < Omega. */
val SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR: Comparator<ImplantType> = sameGroupComparator { implant ->
    PIRATE_IMPLANT.matchEntire(implant.name)?.destructured?.let { (grade, family, slot) ->
        (family to grade) to SET_SLOTS.indexOf(slot)
    }
}

private val STRENGTHS = listOf("Synth", "Standard", "Improved", "Strong")
private val CLASSIC_BOOSTER = Regex("""^(${STRENGTHS.joinToString("|")}) (.+ Booster)$""")

/** Classic boosters of one line compare by strength: Synth < Standard < Improved < Strong. */
val CLASSIC_BOOSTER_COMPARATOR: Comparator<BoosterType> = sameGroupComparator { booster ->
    CLASSIC_BOOSTER.matchEntire(booster.name)?.destructured?.let { (strength, line) ->
        line to STRENGTHS.indexOf(strength)
    }
}

private val DOSES = listOf("I", "II", "III", "IV")
/**
 * The word before "Dose" is left out of the line. Boosters differing only by it and their dose
 * therefore compare by dose.
 */
private val AGENCY_BOOSTER = Regex("""^(Agency .+) \S+ Dose (${DOSES.joinToString("|")})$""")

/** Agency boosters of one line compare by dose: Dose I < Dose II < Dose III < Dose IV. */
val AGENCY_BOOSTER_COMPARATOR: Comparator<BoosterType> = sameGroupComparator { booster ->
    AGENCY_BOOSTER.matchEntire(booster.name)?.destructured?.let { (line, dose) ->
        line to DOSES.indexOf(dose)
    }
}
