/*
 * Holds item edit state with no logic: the item's tag strings, the unit and tag choices, and a
 * weight unit.
 */
package com.dalmetro.boxstormmobile.viewmodels

import androidx.lifecycle.ViewModel

import com.dalmetro.boxstormmobile.dalmetro_objects.Tag
import com.dalmetro.boxstormmobile.dalmetro_objects.Uom
import com.dalmetro.boxstormmobile.constants.WeightUnit

class ItemEditGeneralViewModel : ViewModel() {
    /**
     * Starts empty rather than null, so callers can add tags without a null check.
     */
    var itemTags: MutableList<String> = mutableListOf()
    var uoms: MutableList<Uom>? = null
    var tags: List<Tag>? = null
    var itemWeightUnit : WeightUnit? = null
}
