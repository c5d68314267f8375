/*
 * Checks the model and helper rules the screens depend on directly, with no server and no
 * activity. Covered are quantity and money arithmetic and printing, unit conversion through an
 * item's conversions, sales line discounts and validation, search terms built from filters,
 * preparation of customers and tracking values, scan entry matching and the card field input
 * filters. Each test builds plain objects, calls a few methods and compares the results, so the
 * tests share no state. Two tests change the default Locale or TimeZone and restore it in finally.
 * Robolectric supplies the Android classes that some of them use, such as SpannableStringBuilder.
 */
package com.dalmetro.boxstormmobile

import android.text.SpannableStringBuilder
import com.dalmetro.boxstormmobile.constants.DateRange
import com.dalmetro.boxstormmobile.constants.ItemType
import com.dalmetro.boxstormmobile.constants.SalesOrderLineItemType
import com.dalmetro.boxstormmobile.constants.SalesOrderStatus
import com.dalmetro.boxstormmobile.constants.TrackingDataTypeConst
import com.dalmetro.boxstormmobile.dalmetro_objects.Customer
import com.dalmetro.boxstormmobile.dalmetro_objects.Item
import com.dalmetro.boxstormmobile.dalmetro_objects.Quantity
import com.dalmetro.boxstormmobile.dalmetro_objects.Uom
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingType
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.TrackingValue
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.UomConversion
import com.dalmetro.boxstormmobile.dalmetro_objects.sales.SalesOrderLineItem
import com.dalmetro.boxstormmobile.data_types.Money
import com.dalmetro.boxstormmobile.exceptions.MissingInformationException
import com.dalmetro.boxstormmobile.ui_components.MaxLengthInputFilter
import com.dalmetro.boxstormmobile.ui_components.MinMaxInputFilter
import com.dalmetro.boxstormmobile.util.GsonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The rules the jobs rest on, apart from the screens.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun quantitiesCountAndPrintWithoutTrailingZeros() {
        // Quantity.ZERO must hand out a fresh value: incrementing the one taken here makes it 1,
        // while the constant still prints 0.
        val zero = Quantity.ZERO
        zero.increment()
        assertEquals("1", zero.toString())
        assertEquals("0", Quantity.ZERO.toString())
        // Trailing zeros are dropped when printing, so 2.500 prints as 2.5, but 100 keeps the
        // zeros before the point.
        assertEquals("2.5", Quantity("2.500").toString())
        assertEquals("100", Quantity(100).toString())
        assertEquals("3.5", Quantity(2).add(Quantity("1.5")).toString())
        assertTrue(Quantity(2).gt(Quantity.ONE) && Quantity(1).lte(Quantity.ONE))
        // toString(2) rounds to two places, so 2.345 becomes 2.35 and the half rounds up.
        assertEquals("2.35", Quantity("2.345").toString(2))
        val locale = Locale.getDefault()
        // The same value is printed again under the German default locale, whose decimal separator
        // is a comma, and it must still use a point. The old default is restored in finally so
        // that later tests keep it.
        try {
            Locale.setDefault(Locale.GERMANY)
            assertEquals("2.35", Quantity("2.345").toString(2))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun unitsConvertThroughTheItemsConversions() {
        val each = Uom().apply { id = 1; name = "Each"; abbreviation = "ea" }
        val dozen = Uom().apply { id = 2; name = "Dozen"; abbreviation = "dz" }
        val item = Item().apply {
            defaultUom = each
            uomConversionList = setOf(UomConversion().apply { fromUOMID = 1; toUOMID = 2; fromUOM = each; toUOM = dozen; multiply = BigDecimal.ONE; factor = BigDecimal(12) })
        }
        // With multiply 1 and factor 12, ratio comes out as one twelfth to eight places.
        assertEquals(BigDecimal("0.08333333"), item.uomConversionList!!.single().ratio)
        // Asking for the default unit returns the quantity unchanged. Asking for dozen turns 24
        // each into 2.
        assertEquals(Quantity(24), item.getQuantityInUOM(Quantity(24), each))
        assertEquals("2", item.getQuantityInUOM(Quantity(24), dozen)!!.toString(2))
        assertEquals(dozen, item.getUOMbyName("Dozen"))
        // Sorting and then reversing makes the check independent of the order the names come in:
        // Dozen, Each reversed is Each, Dozen.
        assertEquals(listOf("Each", "Dozen"), item.possibleUOMNames.sorted().reversed())
        // With no conversion list, lookup by name finds nothing. An empty list gives a null
        // quantity for a unit the item cannot reach.
        assertNull(Item().apply { defaultUom = each }.getUOMbyName("Dozen"))
        assertNull(Item().apply { defaultUom = each; uomConversionList = emptySet() }.getQuantityInUOM(Quantity(1), dozen))
    }

    @Test
    fun moneyParsesGroupedTextAndDividesSafely() {
        // Grouping commas are accepted and the value is held to six decimal places. Text that is
        // not a number becomes Money.ZERO instead of throwing.
        assertEquals(BigDecimal("1234.500000"), Money("1,234.5").bigDecimal)
        assertEquals(Money.ZERO, Money("abc"))
        // Printing groups thousands and shows two places; trim allows for whitespace around the
        // text.
        assertEquals("1,234.50", Money(1234.5).toString().trim())
        // Dividing by zero yields Money.ZERO, and 1 divided by 3 keeps six places.
        assertEquals(Money.ZERO, Money(5).divide(Money.ZERO))
        assertEquals("0.333333", Money(1).divide(Money(3)).toString())
        // GsonUtil reads the price string into Money, leaves the null cost null, and maps the text
        // Kit onto ItemType.KIT.
        val item = GsonUtil.deserializeObject("""{"name":"Bolt","price":"12.5","cost":null,"totalQty":3,"itemType":"Kit"}""", Item::class.java)
        assertEquals(Money("12.5"), item.price)
        assertNull(item.cost)
        assertEquals(ItemType.KIT, item.itemType)
    }

    @Test
    fun salesLinesKeepTheirDiscountAsAFractionAndNameWhatIsMissing() {
        val line = SalesOrderLineItem().apply {
            salesOrderItemType = SalesOrderLineItemType.MISC_SALE
            lineNumber = 1
            description = "Delivery"
            uomId = 1
            price = 20f
            discount = 15f
            quantity = 2f
        }
        // A discount set as 15 is stored as the fraction 0.15, so the total is 20 × 2 × (1 − 0.15)
        // = 34.
        assertEquals(0.15f, line.discount!!, 1e-6f)
        assertEquals(34f, line.total!!, 1e-4f)
        // prepareForAPI must not divide the discount again: the line it sends still has 0.15 and
        // 34.
        val sent = line.prepareForAPI()
        assertEquals(0.15f, sent.discount!!, 1e-6f)
        assertEquals(34f, sent.total!!, 1e-4f)
        // A 100 percent discount brings the total to 0, while the unit price stays at 20.
        line.discount = 100f
        assertEquals(0f, line.total!!, 1e-4f)
        assertEquals(20f, line.price!!, 1e-4f)
        // A SALE line with no item fails preparation with MissingInformationException. The try
        // expression yields null if nothing is thrown, and the !! below then fails the test.
        val message = try {
            SalesOrderLineItem().apply { salesOrderItemType = SalesOrderLineItemType.SALE; lineNumber = 2; discount = 0f; price = 1f; quantity = 1f; uomId = 1 }.prepareForAPI()
            null
        } catch (e: MissingInformationException) {
            e.message
        }
        assertTrue(message!!, message.startsWith("Missing Item Related Line Info"))
        // A NOTE line needs only its description, which survives preparation.
        assertEquals("Gift wrap", SalesOrderLineItem().apply { salesOrderItemType = SalesOrderLineItemType.NOTE; lineNumber = 3; description = "Gift wrap" }.prepareForAPI().description)
    }

    @Test
    fun orderFiltersBecomeTheServersSearchTerms() {
        // Expected dates are built in the same yyyy-MM-dd form with Locale.US. TODAY gives today's
        // date at both ends of the pair.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
        assertEquals(today, DateRange.getDatePair(DateRange.TODAY).start)
        assertEquals(today, DateRange.getDatePair(DateRange.TODAY).end)
        val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }.time)
        assertEquals(yesterday, DateRange.getDatePair("Yesterday").start)
        // ALL gives an empty start.
        assertEquals("", DateRange.getDatePair(DateRange.ALL).start)
        // Status filters become pipe-separated server terms: Unfulfilled stands for three
        // statuses, All for none, and a single status for itself.
        assertEquals("Quote|Accepted|Partial", SalesOrderStatus.searchString("Unfulfilled"))
        assertEquals("", SalesOrderStatus.searchString("All"))
        assertEquals("Fulfilled", SalesOrderStatus.searchString("Fulfilled"))
    }

    @Test
    fun aCustomerPreparedTwiceStillClearsItsPickedTerm() {
        // Preparation keeps paymentTermId and clears the paymentTerm object. Preparing the
        // prepared copy a second time must not lose the id, and an id that is null beforehand
        // stays null.
        val customer = Customer().apply { id = 4; displayName = "Ann"; paymentTermId = 7; paymentTerm = com.dalmetro.boxstormmobile.dalmetro_objects.PaymentTerm().apply { id = 7 } }
        val twice = customer.prepareForAPI().prepareForAPI()
        assertEquals(7, twice.paymentTermId)
        assertEquals("Ann", twice.displayName)
        customer.paymentTermId = null
        assertNull(customer.prepareForAPI().prepareForAPI().paymentTermId)
        assertEquals(null, twice.paymentTerm)
    }

    @Test
    fun trackingValuesConvertDatesAndMatchWithoutCase() {
        val expiry = TrackingType().apply { id = 3; name = "Expiry"; trackingDataType = TrackingDataTypeConst.DATE }
        // A DATE value typed as month/day/year is parsed at local midnight and stored as an ISO
        // string in UTC with milliseconds. toString gives back the typed form.
        val value = TrackingValue(expiry, "12/31/2026")
        val midnight = SimpleDateFormat("MM/dd/yyyy").parse("12/31/2026")!!
        assertEquals(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(midnight), value.value)
        assertEquals("12/31/2026", value.toString())
        // Shown again, a date keeps its day wherever the device is.
        val zone = java.util.TimeZone.getDefault()
        // Tokyo is ahead of UTC, so a stored value could land on a neighbouring day if storing and
        // reading back used different zones. The old default zone is restored in finally.
        try {
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"))
            assertEquals("12/31/2026", com.dalmetro.boxstormmobile.util.Util.getBSDateFormatter().format(
                com.dalmetro.boxstormmobile.util.Util.parseISODateStringMilli(TrackingValue(expiry, "12/31/2026").value)!!))
        } finally {
            java.util.TimeZone.setDefault(zone)
        }
        val lot = TrackingType().apply { id = 4; name = "Lot" }
        // Two values of the same tracking type compare equal regardless of case.
        assertEquals(TrackingValue(lot, "ab-1"), TrackingValue(lot, "AB-1"))
        // A type named Alpha sorts before Lot.
        assertTrue(TrackingType().apply { name = "Alpha" } < lot)
    }

    @Test
    fun scanEntriesMergeOnlyForTheSameItemAndTracking() {
        val lot = TrackingType().apply { id = 4; name = "Lot" }
        val item = Item().apply { id = 9 }
        // Entries are equal when both the item and the tracking values match, with case ignored. A
        // different lot value or a different item id makes them unequal.
        val first = ScanEntry(item).apply { addTrackingValue(TrackingValue(lot, "L-1")) }
        assertTrue(first.equals(ScanEntry(item).apply { addTrackingValue(TrackingValue(lot, "l-1")) }))
        assertFalse(first.equals(ScanEntry(item).apply { addTrackingValue(TrackingValue(lot, "L-2")) }))
        assertFalse(first.equals(ScanEntry(Item().apply { id = 10 })))
        // A new entry starts from zero, so one addOne leaves it at Quantity.ONE.
        first.addOne()
        assertEquals(Quantity.ONE, first.qty)
    }

    @Test
    fun cardFieldsRefuseOutOfRangeMonthsAndLongNumbers() {
        val month = MinMaxInputFilter(1, 12)
        // The call follows the InputFilter contract: null keeps the typed text and an empty result
        // drops it. Here the text is always typed at the end of what is already there.
        fun typed(filter: android.text.InputFilter, before: String, typed: String) = filter.filter(typed, 0, typed.length, SpannableStringBuilder(before), before.length, before.length)
        // The min-max filter judges the whole value the field would hold. 1 then 2 makes 12 and is
        // accepted; 1 then 3 makes 13 and is refused; a lone 0 is below 1 and is refused.
        assertNull(typed(month, "1", "2"))
        assertEquals("", typed(month, "1", "3"))
        assertEquals("", typed(month, "", "0"))
        // A fifth character is refused and the fourth gets through. toString is used because the
        // refusal may come back as a CharSequence other than a String.
        assertEquals("", typed(MaxLengthInputFilter(4), "4242", "1").toString())
        assertNull(typed(MaxLengthInputFilter(4), "424", "2"))
    }
}
