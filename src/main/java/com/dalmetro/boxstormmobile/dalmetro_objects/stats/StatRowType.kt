/*
 * Marks a stat row as a header, group total or plain row.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.stats

enum class StatRowType {
    HEADER,
    GROUP_TOTAL,
    ROW
}
