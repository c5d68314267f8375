/*
 * Gives a paged fragment a title string.
 */
package com.dalmetro.boxstormmobile.fragments

interface PagedFragment {

    val title: String
}
