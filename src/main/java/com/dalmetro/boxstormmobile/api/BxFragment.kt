package com.dalmetro.boxstormmobile.api

import androidx.fragment.app.Fragment

/**
 * Base of the app's fragments. Fragments reach the API and the UI helpers through their BxActivity.
 */
open class BxFragment : Fragment()
