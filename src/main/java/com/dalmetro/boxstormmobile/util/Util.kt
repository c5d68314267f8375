/*
 * Stateless helpers that convert between the app's M/d/yyyy date text, ISO timestamps, CalendarDay
 * and Date. They also format money, quantities and percentages as display text, load item images
 * through Picasso and read request bodies back as text. Most formatters return empty text for a
 * null input.
 */
package com.dalmetro.boxstormmobile.util

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.widget.ImageView

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.ImageLink
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.squareup.picasso.Picasso

import java.io.IOException
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okhttp3.Request
import okio.Buffer

object Util {

    /**
     * A new SimpleDateFormat is made on each call because that class keeps mutable parse state and
     * is not thread-safe, so one shared instance could give wrong results across threads.
     */
    fun getBSDateFormatter(): SimpleDateFormat {
        return SimpleDateFormat("M/d/yyyy", Locale.getDefault())
    }

    /**
     * Month, day and year are joined in the order the M/d/yyyy formatter reads them, which lets
     * toDate parse the result back.
     */
    fun toBSDateString(calendarDay: CalendarDay?): String {
        return calendarDay?.let { "${it.month}/${it.day}/${it.year}" } ?: ""
    }

    fun toDate(calendarDay: CalendarDay?): Date? {
        return calendarDay?.let { Util.parseBSDateString(Util.toBSDateString(it)) }
    }

    fun getNowDateString(): String {
        return getBSDateFormatter().format(Date())
    }

    fun parseBSDateString(dateString: String): Date {
        return getBSDateFormatter().parse(dateString)
    }

    /**
     * The quoted 'Z' is matched as a literal letter, so the fields are read in the formatter's
     * default time zone, and text of any other shape throws ParseException.
     */
    @Throws(ParseException::class)
    fun parseISODateString(dateString: String): Date? {
        return SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()
        ).parse(dateString)
    }

    @Throws(ParseException::class)
    fun parseISOCalendarString(dateString: String): Calendar {
        val date = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()
        ).parse(dateString)
        val cal = Calendar.getInstance()
        cal.time = date
        return cal
    }

    /**
     * Requires exactly three fraction digits; input without them throws ParseException. This is
     * the form TrackingValue writes dates in, in UTC, so the fields are read in UTC.
     */
    fun parseISODateStringMilli(dateString: String): Date? {
        return SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(dateString)
    }

    fun isEmpty(value: String?): Boolean {
        // returns true if the value is null or all its characters are in '\u0000' .. ' '
        value?.let {
            var startIndex = 0
            var endIndex = value.length - 1
            var startFound = false
            // Characters up to ' ' are skipped from the start, then from the end, and the answer
            // is whether anything is left. For example, "  a " stops with both indexes at 2,
            // giving false, while "" skips the loop and gives true.
            while (startIndex <= endIndex) {
                val index = if (startFound) endIndex else startIndex
                val match = value[index] <= ' '
                if (!startFound) {
                    if (!match) {
                        startFound = true
                    } else {
                        startIndex += 1
                    }
                } else {
                    if (!match) {
                        break
                    } else {
                        endIndex -= 1
                    }
                }
            }

            return value.subSequence(startIndex, endIndex + 1).toString().isEmpty()
        }

        return true
    }

    fun dipsToPixels(dips: Int, context: Context): Int {
        val scale = context.resources.displayMetrics.density
        // The result is truncated toward zero: 3 dips at density 1.5 is 4.5, which gives 4.
        return (dips * scale).toInt()
    }

    fun setItemImage(imageView: ImageView, imageLinkList: Set<ImageLink>?, size: Int?) {
        // Uses the first link whose defaultFlag is true, and a blank url becomes null so that
        // blank and missing links are treated alike.
        val imageLink = imageLinkList?.find { it.defaultFlag == true }?.url
        val url = if (imageLink.isNullOrBlank()) null else imageLink
        val req = Picasso.get().load(url).placeholder(R.drawable.ic_baseline_image_24px)
        (size?.let {
            req.resize(size,size).centerCrop()
        } ?: req.fit().centerInside()).into(imageView)

    }

    fun setItemImage(imageView: ImageView, imageLinkList: Set<ImageLink>?) {
        setItemImage(imageView, imageLinkList, null)
    }

    fun toString(request: Request): String {
        return try {
            val copy = request.newBuilder().build()
            // The body is written into an okio Buffer and decoded as UTF-8; a request with no body
            // gives empty text, and an IOException gives the error text.
            val buffer = Buffer()
            val body =  copy.body()
            if(body != null) {
                body.writeTo(buffer)
                buffer.readUtf8()
            } else {
                ""
            }
        } catch (e: IOException) {
            "ERROR: Could not read request body"
        }
    }

    /**
     * Uses US dollar formatting whatever the device locale, so 1234.5 shows as "$1,234.50".
     */
    fun toMoneyString(number: Float?): String {
        return if (number == null) {
            ""
        } else {
            NumberFormat.getCurrencyInstance(Locale("en", "US")).format(number)
        }
    }

    fun toMoneyString(number: Double?): String {
        // Like the Float form, no number gives empty text.
        return number?.let { NumberFormat.getCurrencyInstance(Locale("en", "US")).format(it) } ?: ""
    }

    fun toMoneyString(number: BigDecimal?): String {
        return number?.let { NumberFormat.getCurrencyInstance(Locale("en", "US")).format(it) } ?: ""
    }

    fun toMoneyString(c: CharSequence?): String {
        var asString = c.toString()
        // Only text that parses as a float is formatted: "12.5" becomes "$12.50", while "abc"
        // comes back unchanged.
        if (asString.isNotEmpty()) try {
            asString = toMoneyString(
                java.lang.Float.valueOf(
                    asString
                ))
        } catch (e: NumberFormatException) {
            // not a number: keep the text as it is
        }
        return asString
    }

    fun toQuantityString(number: Float?, precision: Int): String {
        return number?.let {
            // Rounds to precision decimal places in the default locale, so 3.14159 with precision
            // 2 gives "3.14".
            String.format("%." + precision + "f", it.toFloat())
        } ?: ""
    }

    fun toShortQuantityString(number: Float?, precision: Int): String {
        var text = number?.let {
            String.format("%." + precision + "f", it)
        } ?: ""
        // only strip trailing zeros when there is a fractional part
        if (precision > 0) {
            // Trailing zeros and then a bare point are removed: with precision 3, 2.5 gives
            // "2.500" and then "2.5", while 2.0 gives "2." and then "2".
            var index = text.length - 1
            while (index >= 0 && text[index] == '0') {
                text = text.removeRange(index..index)
                index -= 1
            }
            if(index >= 0 && text[index] == '.') {
                text = text.removeRange(index..index)
            }
        }
        return text
    }

    fun toFloat(value: String): Float? {
        // Text that is not a number gives null instead of an exception.
        return try { value.toFloat() } catch(e: NumberFormatException) { null }
    }

    fun toFloat(value: Editable): Float? {
        return toFloat(value.toString())
    }

    /**
     * Scales by 100 and rounds to a whole number with DecimalFormat's default half-even rounding,
     * so 0.125 gives "12%" and 0.256 gives "26%".
     */
    fun toPercentString(number: Float?): String {
        return if (number == null) {
            ""
        } else {
            "${DecimalFormat("#").format(number * 100)}%"
        }
    }

    fun toPercentString(number: BigDecimal?): String {
        return if (number == null) {
            ""
        } else {
            "${DecimalFormat("#").format(number * BigDecimal(100))}%"
        }
    }

    fun fromHTML(html: String?): Spanned {
        // From Android N on, the overload with a flags argument is used with flags 0, and null
        // input becomes empty text; older versions use the one-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html ?: "", 0)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }
    }
}
