/*
 * Two serializable data types whose labels match their Gson names.
 */
package com.dalmetro.boxstormmobile.constants

import com.google.gson.annotations.SerializedName
import java.io.Serializable

enum class TrackingDataTypeConst(val value: String) : Serializable {
    @SerializedName("Text")
    TEXT("Text"),
    @SerializedName("Date")
    DATE("Date");
}
