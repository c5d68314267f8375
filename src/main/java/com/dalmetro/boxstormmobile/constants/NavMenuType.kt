/*
 * Kinds of placement a Module entry can take in the navigation menu.
 */
package com.dalmetro.boxstormmobile.constants

enum class NavMenuType {
    NONE, MODULE, SECTION_HEADER, SUB_MODULE
}
