/*
 * Holds one tracking entry that Gson sends as "trackingValue" and "trackingTypeId", while the
 * transient type and entered text stay out of serialization. The ID-based constructor takes the
 * stored form as is. The type-based constructor also keeps the text as entered for toString and,
 * for DATE types, converts the stored value to a UTC timestamp string.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.inventory

import com.dalmetro.boxstormmobile.constants.TrackingDataTypeConst
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class TrackingValue : Serializable {
    @SerializedName("trackingValue")
    var value: String

    @SerializedName("trackingTypeId")
    var trackingTypeID: Int? = null
        private set

    @Transient
    var trackingType: TrackingType? = null

    @Transient
    private val rawValue: String

    constructor(trackingTypeID: Long?, trackingValue: String?) {
        // A null ID stays null and a null value becomes an empty string.
        this.trackingTypeID = if (trackingTypeID == null) null else trackingTypeID.toInt()
        trackingType = null
        value = trackingValue ?: ""
        // No entered text exists here, so toString returns an empty string for values built this
        // way.
        rawValue = ""
    }

    constructor(trackingType: TrackingType, value: String) {
        this.trackingType = trackingType
        trackingTypeID = if (trackingType.id == null) null else trackingType.id!!.toInt()
        this.value = value
        rawValue = value

        // Date values are entered as MM/dd/yyyy and stored as UTC timestamps
        if (trackingType.trackingDataType == TrackingDataTypeConst.DATE) {
            val originalFormat = SimpleDateFormat("MM/dd/yyyy")
            originalFormat.timeZone = TimeZone.getDefault()
            // Throws ParseException on text not matching the pattern; local midnight in a UTC-5
            // zone becomes 05:00:00.000Z the same day.
            val myDate = originalFormat.parse(value)!!
            val targetFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            targetFormat.timeZone = TimeZone.getTimeZone("UTC")
            this.value = targetFormat.format(myDate)
        }
    }

    override fun toString(): String {
        return rawValue
    }

    override fun equals(other: Any?): Boolean {
        return if (other is TrackingValue) {
            // Only the stored value is compared, case-insensitively under the default locale; the
            // type ID and type are ignored.
            other.value.lowercase(Locale.getDefault()) == value.lowercase(Locale.getDefault())
        } else
            false
    }
}
