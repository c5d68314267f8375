package com.dalmetro.boxstormmobile.dalmetro_objects

import com.google.gson.annotations.SerializedName

// Wrapper for list responses: the results and their total count
class ListTransformer <T> {
    /**
     * Gson maps JSON maxResults to total and resultList to list.
     */
    @SerializedName("maxResults") var total: Int? = null
    @SerializedName("resultList") var list: Array<T>? = null

    operator fun component1() = list
}
