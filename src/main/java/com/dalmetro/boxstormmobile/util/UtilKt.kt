/*
 * Helpers for null checks, and for casting a Serializable back to a typed array or ArrayList when
 * every element is of the reified type, otherwise null.
 */
@file:JvmName("UtilKt")

package com.dalmetro.boxstormmobile.util

import java.io.Serializable
import java.util.ArrayList

inline fun <reified T> Serializable.arrayFrom(): Array<T>? = if(this is Array<*> && all { it is T }) this as Array<T> else null
inline fun <reified T> Serializable.arrayListFrom(): ArrayList<T>? = if(this is ArrayList<*> && all { it is T }) this as ArrayList<T> else null

fun <T> notNull(vararg values: T?): Boolean {
    for(value in values) {
        if(value == null) {
            return false
        }
    }
    return true
}

fun <T> T.isNotNull(): Boolean {
    return !isNull()
}

fun <T> T?.isNull(): Boolean {
    return this == null
}
