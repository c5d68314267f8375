/*
 * Formats an Address into a line-separated text block and parses price text into a number; both
 * are stateless companion functions.
 */
package com.dalmetro.boxstormmobile.util

import com.dalmetro.boxstormmobile.dalmetro_objects.Address

class StringUtil {
    companion object {

        /**
         * Example: street "1 Main St", city "Halifax", state "NS", zip "B3H" and country "CA" give
         * "1 Main St\nHalifax, NS B3H\nCA", while a state and zip alone give "NS B3H".
         */
        fun makeAddressBlock(address: Address?) : String {
            val addressBuilder = StringBuilder()

            val isCityEmpty = address?.city.isNullOrBlank()
            val isStateEmpty = address?.state.isNullOrBlank()

            // A missing part is left out, not written as "null".
            val streetAddress = address?.street ?: ""
            val cityAddress = address?.city ?: ""
            val stateAddress = address?.state ?: ""
            val zipCodeAddress = address?.postalCode ?: ""
            val countryAddress = address?.country ?: ""

            val cityStateZipCodeBuilder = StringBuilder()
                .append(cityAddress)
                .apply { if(!isCityEmpty && !isStateEmpty) append(", ") }
                .append(stateAddress)
                .apply { if(!isCityEmpty || !isStateEmpty) append(" ") }
                .append(zipCodeAddress)


            addressBuilder.append(streetAddress)
                // A newline follows only non-blank text, so a missing street or a missing city
                // line leaves no empty line.
                addressBuilder.apply { if(addressBuilder.isNotBlank()) append("\n"); }
                    .append(cityStateZipCodeBuilder)
                    .apply { if(addressBuilder.isNotBlank() && cityStateZipCodeBuilder.isNotBlank()) append("\n"); }
                    .append(countryAddress)
            return addressBuilder.toString()
        }

        /**
         * Commas are dropped first, so "1,234.50" gives 1234.5, and any other non-numeric text
         * makes toFloat throw NumberFormatException.
         */
        fun fromPriceString(price: String) : Float? {
            return price
                .replace(",", "")
                .trim()
                .toFloat()
        }

    }
}
