/*
 * Orders PickerData items by their pickerDataText, splitting each text into alternating runs of
 * digits and non-digits and comparing the runs pairwise. compare walks both strings in step,
 * calling getChunk to cut the next run at each marker. Two digit runs compare as numbers, first by
 * length and then digit by digit; any other pair compares as plain strings. The first unequal pair
 * decides, and if one text runs out first the total lengths decide.
 */
package com.dalmetro.boxstormmobile.util

import com.dalmetro.boxstormmobile.data_types.PickerData
import java.util.Comparator

/**
 * Compares strings in alphanumeric fashion (i.e. splits characters and digits to compare individually)
 */
class AlphanumComparator : Comparator<PickerData> {

    private fun isDigit(ch: Char): Boolean {
        // Only ASCII 0 to 9 count, so other Unicode digits end up in non-digit runs.
        return ch in '0'..'9'
    }

    /**
     * Length of string is passed in for improved efficiency (only need to calculate it once)
     */
    private fun getChunk(s: String, slength: Int, marker: Int): String {
        // Collects the run of characters that share the digit-or-not kind of s[marker], so marker
        // must be below slength; for "ab12c" at marker 2 it returns "12".
        val chunk = StringBuilder()
        var thisMarker = marker
        var c = s[thisMarker]
        chunk.append(c)
        thisMarker++
        if (isDigit(c)) {
            while (thisMarker < slength) {
                c = s[thisMarker]
                if (!isDigit(c))
                    break
                chunk.append(c)
                thisMarker++
            }
        } else {
            while (thisMarker < slength) {
                c = s[thisMarker]
                if (isDigit(c))
                    break
                chunk.append(c)
                thisMarker++
            }
        }
        return chunk.toString()
    }

    override fun compare(o1: PickerData?, o2: PickerData?): Int {
        val s1 = o1?.pickerDataText
        val s2 = o2?.pickerDataText
        // A null item or a null text makes the pair compare as equal.
        if (s1 == null || s2 == null) return 0
        var thisMarker = 0
        var thatMarker = 0
        val s1Length = s1.length
        val s2Length = s2.length

        while (thisMarker < s1Length && thatMarker < s2Length) {
            val thisChunk = getChunk(s1, s1Length, thisMarker)
            thisMarker += thisChunk.length

            val thatChunk = getChunk(s2, s2Length, thatMarker)
            thatMarker += thatChunk.length

            // If both chunks contain numeric characters, sort them numerically
            var result: Int
            // Without leading zeros, a longer digit run is the larger number: "12" against "9"
            // gives 2 - 1 = 1, so 12 sorts after 9. Equal lengths such as "45" against "47" fall
            // through to the first differing digit, giving '5' - '7' = -2.
            if (isDigit(thisChunk[0]) && isDigit(thatChunk[0])) {
                // Simple chunk comparison by length.
                val thisChunkLength = thisChunk.length
                result = (thisChunkLength - thatChunk.length)
                // If equal, the first different number counts
                if (result == 0) {
                    var i = 0
                    while (i < thisChunkLength) {
                        result = (thisChunk[i].toInt() - thatChunk[i].toInt())
                        if (result != 0) {
                            return result
                        }
                        i++
                    }
                }
            } else {
                result = thisChunk.compareTo(thatChunk)
            }
            if (result != 0)
                return result
        }
        // Reached only when one text ran out with every pair equal, so the shorter text comes
        // first: "a1" against "a1b" gives 2 - 3 = -1.
        return s1Length - s2Length
    }
}
