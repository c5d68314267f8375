/*
 * Declares a public class with no fields or methods.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.inventory;

public class TrackingLog_$$ExternalSynthetic0 {
}
