/*
 * Shared no-op callback for API successes that need no handling.
 */
package com.dalmetro.boxstormmobile

import com.dalmetro.boxstormmobile.dalmetro_objects.APISuccess

internal object SuccessIgnoringHandler : (APISuccess) -> Unit {
    override fun invoke(success: APISuccess) {
    }
}
