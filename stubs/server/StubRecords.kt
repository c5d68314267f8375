/*
 * The replacement server's records (see StubServer): items and their stock, customers and vendors, sales orders,
 * the dashboard's figures and the printed reports.
 */
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import java.math.BigDecimal
import java.math.MathContext
import java.util.Date

fun locationView(server: StubServer, c: Company, id: Int?): JsonObject? = server.findOrNull(c, "location", id)?.deepCopy()?.apply {
    add("parentLocation", locationView(server, c, int("parentLocationId")))
}

/**
 * A quantity of the item sent in the unit uomId, in the item's default unit, which stock is kept in. The item's
 * conversions read as Item.getQuantityInUOM reads them: one of the default unit is multiply / factor of the other.
 */
fun inDefaultUnit(item: JsonObject, uomId: Int?, qty: BigDecimal): BigDecimal {
    val default = item.int("defaultUom_id")
    val conversion = item.arr("uomConversionList").map { it.asJsonObject }
        .firstOrNull { uomId != default && setOf(it.int("fromUomId"), it.int("toUomId")) == setOf(default, uomId) } ?: return qty
    val (multiply, factor) = (conversion.decimal("multiply") ?: BigDecimal.ONE) to (conversion.decimal("factor") ?: BigDecimal.ONE)
    return if (conversion.int("fromUomId") == default) (qty * factor).divide(multiply, MathContext.DECIMAL64)
        else (qty * multiply).divide(factor, MathContext.DECIMAL64)
}

/**
 * The same for the quantities of tracking logs, in place.
 */
fun inDefaultUnit(item: JsonObject, uomId: Int?, logs: JsonArray) = logs.forEach { log ->
    listOf("changeQty", "totalQty").forEach { key -> log.asJsonObject.decimal(key)?.let { log.asJsonObject.put(key, inDefaultUnit(item, uomId, it)) } }
}

/**
 * Stock per item and location, kept as lots: a lot holds the quantity with one set of tracking values (none for
 * untracked stock).
 */
class Stock {
    private class Lot(val values: JsonArray, var qty: BigDecimal)

    private val lots = HashMap<Pair<Int, Int>, MutableList<Lot>>()
    private val lastType = HashMap<Pair<Int, Int>, String>()

    private fun key(values: JsonArray) = values.map { it.asJsonObject.let { v -> "${v.int("trackingTypeId")}=${v.str("trackingValue")?.lowercase()}" } }.sorted()

    private fun lot(itemId: Int, locationId: Int, values: JsonArray) = lots.getOrPut(itemId to locationId) { ArrayList() }.let { list ->
        list.firstOrNull { key(it.values) == key(values) } ?: Lot(values, BigDecimal.ZERO).also { list.add(it) }
    }

    fun onHand(itemId: Int, locationId: Int): BigDecimal = lots[itemId to locationId]?.fold(BigDecimal.ZERO) { sum, lot -> sum + lot.qty } ?: BigDecimal.ZERO

    fun locationsOf(itemId: Int) = lots.keys.filter { it.first == itemId }.map { it.second }

    fun total(itemId: Int) = locationsOf(itemId).fold(BigDecimal.ZERO) { sum, location -> sum + onHand(itemId, location) }

    /**
     * Adds (or with a negative quantity takes) stock; each tracking log names a lot and its own quantity.
     */
    fun change(itemId: Int, locationId: Int, qty: BigDecimal, logs: JsonArray, type: String) {
        val parts = if (logs.size() == 0) listOf(JsonArray() to qty)
            else logs.map { it.asJsonObject.let { log -> log.arr("trackingValueList") to (log.decimal("changeQty") ?: qty).let { q -> if (qty.signum() < 0) q.abs().negate() else q } } }
        parts.forEach { (values, change) ->
            val lot = lot(itemId, locationId, values)
            if (lot.qty + change < BigDecimal.ZERO) throw ApiException(400, "Not enough inventory at that location")
            lot.qty += change
        }
        lastType[itemId to locationId] = type
    }

    fun count(itemId: Int, locationId: Int, total: BigDecimal, logs: JsonArray) {
        if (logs.size() == 0) {
            lots[itemId to locationId] = mutableListOf(Lot(JsonArray(), total))
        } else logs.forEach { it.asJsonObject.let { log -> lot(itemId, locationId, log.arr("trackingValueList")).qty = log.decimal("totalQty") ?: total } }
        lastType[itemId to locationId] = "Cycle"
    }

    /**
     * POST v1/inventory: one add, remove, cycle or move of one item. Answers the new totals per location.
     */
    fun post(server: StubServer, c: Company, event: JsonObject): JsonArray {
        val item = server.find(c, "item", event.int("itemId") ?: throw ApiException(400, "An item is required"))
        val type = event.int("inventoryEventTypeId") ?: listOf("ADD", "REMOVE", "MOVE", "CYCLE").indexOf(event.str("inventoryEventType")) + 1
        val locationId = event.int("locationId")?.takeIf { server.findOrNull(c, "location", it) != null }
            ?: throw ApiException(400, "A location is required", "304")
        val itemId = item.int("id")!!
        val changed = mutableListOf(locationId)
        val unit = event.int("uomId")
        listOf("trackingLogList", "moveToTrackingLogList").forEach { inDefaultUnit(item, unit, event.arr(it)) }
        val qty = inDefaultUnit(item, unit, event.decimal("changeQty") ?: BigDecimal.ZERO)
        when (type) {
            1 -> change(itemId, locationId, qty, event.arr("trackingLogList"), "Add")
            2 -> change(itemId, locationId, qty.negate(), event.arr("trackingLogList"), "Remove")
            3 -> {
                val to = event.int("moveToLocationId")?.takeIf { server.findOrNull(c, "location", it) != null }
                    ?: throw ApiException(400, "A destination is required", "304")
                change(itemId, locationId, qty.negate(), event.arr("trackingLogList"), "Move")
                change(itemId, to, qty, event.arr("moveToTrackingLogList").takeIf { it.size() > 0 } ?: event.arr("trackingLogList"), "Move")
                changed.add(to)
            }
            4 -> count(itemId, locationId, inDefaultUnit(item, unit, event.decimal("totalLocationQty") ?: BigDecimal.ZERO), event.arr("trackingLogList"))
            else -> throw ApiException(400, "Unknown inventory event type $type")
        }
        return JsonArray().apply {
            changed.forEach { location ->
                add(JsonObject().put("id", server.nextId()).put("itemId", itemId).put("locationId", location)
                    .put("uomId", item.int("defaultUom_id")).put("inventoryEventTypeId", type)
                    .put("changeQty", qty).put("totalLocationQty", onHand(itemId, location)))
            }
        }
    }

    /**
     * The latest event of each item at each location, with the location's total and its tracked lots.
     */
    fun lastEvents(server: StubServer, c: Company, query: Map<String, String>): List<JsonObject> = lots.keys
        .filter { query["itemId"].isNullOrEmpty() || it.first.toString() == query["itemId"] }
        .map { (itemId, locationId) ->
            val trackingTypes = server.findOrNull(c, "item", itemId)?.arr("trackingTypeList")
            JsonObject().put("id", server.nextId()).put("itemId", itemId).put("locationId", locationId)
                .put("location", locationView(server, c, locationId)).put("totalLocationQty", onHand(itemId, locationId))
                .put("inventoryEventType", JsonObject().put("name", lastType[itemId to locationId]))
                .put("trackingLogList", JsonArray().apply {
                    lots[itemId to locationId]!!.filter { it.values.size() > 0 && it.qty.signum() > 0 }.forEachIndexed { index, lot ->
                        lot.values.forEach { value ->
                            val typeId = value.asJsonObject.int("trackingTypeId")
                            add(JsonObject().put("lineNumber", index + 1).put("qty", lot.qty).put("trackingTypeId", typeId)
                                .put("trackingValue", value.asJsonObject.str("trackingValue"))
                                .put("trackingType", trackingTypes?.firstOrNull { it.asJsonObject.int("id") == typeId }))
                        }
                    }
                })
        }
}

fun JsonObject.decimal(key: String): BigDecimal? = get(key)?.takeUnless { it.isJsonNull }?.asBigDecimal

class Items(private val server: StubServer, private val c: Company) {
    fun total(item: JsonObject): BigDecimal = if (item.str("itemType") == "Kit") {
        item.arr("kitItemList").map { it.asJsonObject }.filter { it.str("deleted") != "true" }.minOfOrNull { kitItem ->
            val component = server.findOrNull(c, "item", kitItem.int("itemId"))
            val per = kitItem.decimal("quantity")?.takeIf { it.signum() > 0 } ?: BigDecimal.ONE
            component?.let { total(it).divide(inDefaultUnit(it, kitItem.int("uomId"), per), 0, java.math.RoundingMode.DOWN) } ?: BigDecimal.ZERO
        } ?: BigDecimal.ZERO
    } else c.stock.total(item.int("id")!!)

    /**
     * A kit's price: each component's price in the component's unit times its quantity, less its discount fraction.
     */
    private fun kitPrice(kit: JsonObject) = kit.arr("kitItemList").map { it.asJsonObject }.filter { it.str("deleted") != "true" }
        .fold(BigDecimal.ZERO) { sum, kitItem ->
            val component = server.findOrNull(c, "item", kitItem.int("itemId")) ?: return@fold sum
            sum + inDefaultUnit(component, kitItem.int("uomId"), component.decimal("price") ?: BigDecimal.ZERO) *
                (kitItem.decimal("quantity") ?: BigDecimal.ONE) * (BigDecimal.ONE - (kitItem.decimal("discount") ?: BigDecimal.ZERO))
        }.setScale(2, java.math.RoundingMode.HALF_UP)

    fun view(item: JsonObject): JsonObject = item.deepCopy().apply {
        put("totalQty", total(item))
        if (str("itemType") == "Kit") put("price", kitPrice(item))
        put("vendor", server.findOrNull(c, "vendor", int("vendorId"))?.let { JsonObject().put("id", it.int("id")).put("displayName", it.str("displayName")) })
        arr("itemLocationList").forEach { it.asJsonObject.apply {
            put("parentLocation", locationView(server, c, int("parentLocationId")))
            put("defaultLocation", locationView(server, c, int("defaultLocationId")))
        } }
        arr("kitItemList").forEach { it.asJsonObject.apply {
            put("item", server.findOrNull(c, "item", int("itemId"))?.let { component -> view(component) })
        } }
    }

    fun save(body: JsonObject): JsonObject {
        if (body.str("name").isNullOrBlank()) throw ApiException(400, "An item needs a name")
        val existing = body.int("id")?.let { server.find(c, "item", it) }
        val uom = server.findOrNull(c, "uom", body.int("defaultUom_id") ?: body.obj("defaultUom")?.int("id"))
            ?: throw ApiException(400, "An item needs a unit of measure")
        val item = body.deepCopy().apply {
            put("defaultUom", uom).put("defaultUom_id", uom.int("id"))
            if (get("uomConversionList")?.isJsonArray != true) put("uomConversionList", JsonArray())
            arr("imageLinkList").forEach { it.asJsonObject.apply { str("url")?.takeIf { url -> url.startsWith("data:") }?.let { put("url", server.storeImage(it)) } } }
            arr("trackingTypeList").forEach { it.asJsonObject.apply { if (int("id") == null) put("id", server.nextId()) } }
            remove("totalQty")
        }
        server.stamp(item)
        item.arr("itemLocationList").forEach { it.asJsonObject.apply { if (int("id") == null) put("id", server.nextId()); put("itemId", item.int("id")) } }
        item.arr("kitItemList").forEach { it.asJsonObject.apply {
            if (int("id") == null) put("id", server.nextId())
            put("kitParentItemId", item.int("id"))
            remove("item")
        } }
        c.table("item").apply { existing?.let { remove(it) }; add(item) }
        return view(item)
    }
}

class Parties(private val server: StubServer, private val c: Company) {
    private fun named(table: String, id: Int?) = server.findOrNull(c, table, id)?.let { JsonObject().put("id", it.int("id")).put("displayName", it.str("displayName")) }

    private fun address(body: JsonObject, key: String) = (body.obj(key) ?: JsonObject()).apply {
        if (int("id") == null) put("id", server.nextId())
        put("version", (int("version") ?: 0) + 1)
    }

    fun customer(customer: JsonObject): JsonObject = customer.deepCopy().apply {
        put("paymentTerm", named("payment_term", int("paymentTermId")))
        put("representative", named("representative", int("representativeId")))
        put("parentCustomer", named("customer", int("parentCustomerId")))
    }

    fun vendor(vendor: JsonObject): JsonObject = vendor.deepCopy().put("paymentTerm", named("payment_term", vendor.int("paymentTermId")))

    private fun save(table: String, body: JsonObject, addresses: List<String>): JsonObject {
        if (body.str("displayName").isNullOrBlank()) throw ApiException(400, "A name is required")
        val existing = body.int("id")?.let { server.find(c, table, it) }
        val record = body.deepCopy().apply {
            addresses.forEach { put(it, address(body, it)) }
            if (str("useBillToAsShipTo") == "true") put("addressShipTo", obj("addressBillTo")!!.deepCopy())
            listOf("paymentTerm", "representative", "parentCustomer").forEach { remove(it) }
        }
        server.stamp(record)
        c.table(table).apply { existing?.let { remove(it) }; add(record) }
        return record
    }

    fun saveCustomer(body: JsonObject) = customer(save("customer", body, listOf("addressBillTo", "addressShipTo")))

    fun saveVendor(body: JsonObject) = vendor(save("vendor", body.apply { if (int("paymentTermId") == null) put("paymentTermId", obj("paymentTerm")?.int("id")) }, listOf("address")))
}

class SalesOrders(private val server: StubServer, private val c: Company) {
    /**
     * Quantity times price less the discount fraction; a credit line's price is negative.
     */
    private fun lineTotal(line: JsonObject): BigDecimal =
        (BigDecimal(line.num("quantity")) * BigDecimal(line.num("price")) * (BigDecimal.ONE - BigDecimal(line.num("discount")))).setScale(2, java.math.RoundingMode.HALF_UP)

    fun view(order: JsonObject): JsonObject = order.deepCopy().apply {
        val tax = server.findOrNull(c, "tax", int("salesTaxId"))
        put("customer", server.findOrNull(c, "customer", int("customerId"))?.let { Parties(server, c).customer(it) })
        put("paymentTerm", server.findOrNull(c, "payment_term", int("paymentTermId")))
        put("representative", server.findOrNull(c, "representative", int("representativeId")))
        put("location", locationView(server, c, int("locationId")))
        put("salesTax", tax)
        val lines = arr("salesOrderItemList").map { it.asJsonObject }
        lines.forEach { line ->
            line.put("item", server.findOrNull(c, "item", line.int("itemId"))?.let { Items(server, c).view(it) })
            line.put("uom", server.findOrNull(c, "uom", line.int("uomId")))
            line.put("pickLocation", locationView(server, c, line.int("pickLocationId")))
            line.put("total", lineTotal(line))
        }
        val (taxLines, saleLines) = lines.filter { it.str("salesOrderItemType") != "Note" }.partition { it.str("salesOrderItemType") == "Flat Rate Tax" }
        val subtotal = saleLines.fold(BigDecimal.ZERO) { sum, line -> sum + lineTotal(line) }
        val rate = BigDecimal(tax?.num("rate") ?: 0.0)
        val taxTotal = (subtotal * rate + taxLines.fold(BigDecimal.ZERO) { sum, line -> sum + lineTotal(line) }).setScale(2, java.math.RoundingMode.HALF_UP)
        put("subtotal", subtotal)
        put("discountTotal", saleLines.fold(BigDecimal.ZERO) { sum, line -> sum + BigDecimal(line.num("quantity") * line.num("price") * line.num("discount")) }.setScale(2, java.math.RoundingMode.HALF_UP))
        put("taxRate", rate)
        put("taxTotal", taxTotal)
        put("grandTotal", subtotal + taxTotal)
        put("paymentTotal", arr("paymentList").fold(BigDecimal.ZERO) { sum, payment -> sum + payment.asJsonObject.decimal("amount")!! })
    }

    fun save(body: JsonObject): JsonObject {
        val existing = body.int("id")?.let { server.find(c, "sales_order", it) }
        val customer = server.findOrNull(c, "customer", body.int("customerId")) ?: throw ApiException(400, "A customer is required")
        if (server.findOrNull(c, "location", body.int("locationId")) == null) throw ApiException(400, "A location is required")
        if (server.findOrNull(c, "payment_term", body.int("paymentTermId")) == null) throw ApiException(400, "Payment terms are required")
        val order = existing ?: JsonObject().put("salesOrderItemList", JsonArray()).put("paymentList", JsonArray())
        listOf("number", "customerId", "customerPONumber", "paymentTermId", "salesTaxId", "locationId", "notes", "representativeId",
            "emails", "dateDue", "salesOrderStatus", "useCustomerBillTo", "useCustomerShipTo").forEach { order.add(it, body[it]) }
        if (order.str("salesOrderStatus") == null) order.put("salesOrderStatus", "Quote")
        if (order.str("number").isNullOrBlank()) order.put("number", c.settings.str("nextSONumber"))
        order.str("number")?.toIntOrNull()?.let { number ->
            if (number >= (c.settings.str("nextSONumber")?.toIntOrNull() ?: 0)) c.settings.put("nextSONumber", "${number + 1}")
        }
        listOf("BillTo", "ShipTo").forEach { side ->
            val address = if (body.str("useCustomer$side") == "true") customer.obj("address$side")?.deepCopy() else body.obj("address$side")
            order.put("address$side", (address ?: JsonObject()).apply { remove("id"); put("id", server.nextId()).put("version", 1) })
        }
        val lines = order.arr("salesOrderItemList")
        body.arr("salesOrderItemList").map { it.asJsonObject }.forEach { sent ->
            val line = lines.map { it.asJsonObject }.firstOrNull { sent.int("id") != null && it.int("id") == sent.int("id") }
            when {
                sent.str("deleted") == "true" -> lines.remove(line)
                line != null -> sent.entrySet().forEach { (key, value) -> if (key != "quantityFulfilled") line.add(key, value) }
                else -> lines.add(server.stamp(sent.deepCopy().put("id", null)).put("quantityFulfilled", 0).put("deleted", false).apply {
                    if (str("salesOrderItemStatus") in listOf(null, "NONE", "None")) put("salesOrderItemStatus", "Unfulfilled")
                })
            }
        }
        server.stamp(order)
        lines.forEach { it.asJsonObject.put("salesOrderId", order.int("id")) }
        if (existing == null) c.table("sales_order").add(order)
        return view(order)
    }

    private fun moveStock(line: JsonObject, sent: BigDecimal, logs: JsonArray, sign: Int) {
        val item = server.findOrNull(c, "item", line.int("itemId")) ?: return
        val location = line.int("pickLocationId") ?: return
        val itemId = item.int("id")!!
        val qty = inDefaultUnit(item, line.int("uomId"), sent)
        inDefaultUnit(item, line.int("uomId"), logs)
        when (item.str("itemType")) {
            "Inventory" -> c.stock.change(itemId, location, qty.multiply(BigDecimal(sign)), logs, "Ship")
            "Kit" -> item.arr("kitItemList").map { it.asJsonObject }.filter { it.str("deleted") != "true" }.forEach { kitItem ->
                c.stock.change(kitItem.int("itemId")!!, location, qty * (kitItem.decimal("quantity") ?: BigDecimal.ONE) * BigDecimal(sign), JsonArray(), "Ship")
            }
        }
    }

    /**
     * PUT v1/sales_order/fulfill: records the quantities, takes the sold stock (and puts returns back) at each
     * line's pick location, and moves the lines' and the order's status on.
     */
    fun fulfill(body: JsonObject): JsonObject {
        val order = server.find(c, "sales_order", body.int("orderId") ?: throw ApiException(400, "An order is required"))
        val lines = order.arr("salesOrderItemList").map { it.asJsonObject }
        body.arr("orderItemList").map { it.asJsonObject }.forEach { fulfilment ->
            val line = lines.firstOrNull { it.int("id") == fulfilment.int("orderItemId") } ?: throw ApiException(400, "No such order line")
            val qty = fulfilment.decimal("qtyToFulfill") ?: BigDecimal.ZERO
            val done = line.decimal("quantityFulfilled") ?: BigDecimal.ZERO
            if (qty.signum() <= 0) return@forEach
            if (done + qty > (line.decimal("quantity") ?: BigDecimal.ZERO) && line.str("salesOrderItemType") != "Note") {
                throw ApiException(400, "Line ${line.int("lineNumber")} has less left to fulfill")
            }
            when (line.str("salesOrderItemType")) {
                "Sale" -> moveStock(line, qty, fulfilment.arr("trackingLogList"), -1)
                "Credit Return" -> moveStock(line, qty, fulfilment.arr("trackingLogList"), 1)
            }
            line.put("quantityFulfilled", done + qty)
        }
        lines.forEach { line ->
            val done = line.decimal("quantityFulfilled") ?: BigDecimal.ZERO
            line.put("salesOrderItemStatus", when {
                done >= (line.decimal("quantity") ?: BigDecimal.ONE) -> "Fulfilled"
                done.signum() > 0 -> "Partial"
                else -> "Unfulfilled"
            })
        }
        order.put("salesOrderStatus", when {
            lines.all { it.str("salesOrderItemStatus") == "Fulfilled" } -> "Fulfilled"
            else -> "Partial"
        })
        body.str("dateToFulfill")?.let { order.put("dateFulfilled", it) }
        server.stamp(order)
        return JsonObject()
    }

    fun markAsFulfilled(order: JsonObject): JsonObject {
        order.arr("salesOrderItemList").forEach { it.asJsonObject.put("salesOrderItemStatus", "Fulfilled") }
        order.put("salesOrderStatus", "Fulfilled").put("dateFulfilled", StubServer.formatDate(Date()))
        return view(server.stamp(order))
    }

    fun pay(body: JsonObject): JsonObject {
        val order = server.find(c, "sales_order", body.int("salesOrderId") ?: throw ApiException(400, "An order is required"))
        if ((body.decimal("amount") ?: BigDecimal.ZERO).signum() <= 0) throw ApiException(400, "The amount must be more than zero")
        val payment = body.deepCopy().put("id", server.nextId()).put("date", StubServer.formatDate(Date()))
        order.arr("paymentList").add(payment)
        server.stamp(order)
        return payment
    }
}

class Stats(private val c: Company) {
    private fun locations() = c.table("location")

    /**
     * The ids of a location and the locations under it; the company-wide location holds them all.
     */
    private fun within(location: JsonObject): List<Int> {
        val path = location.str("path")!!
        return locations().filter { location.str("companyWide") == "true" || it.str("path") == path || it.str("path")!!.startsWith("$path/") }
            .map { it.int("id")!! }
    }

    private fun onHand(itemId: Int, location: JsonObject) = within(location).fold(BigDecimal.ZERO) { sum, it -> sum + c.stock.onHand(itemId, it) }

    private fun stillOpen(lines: List<JsonObject>) =
        lines.fold(BigDecimal.ZERO) { sum, line -> sum + (line.decimal("quantity") ?: BigDecimal.ZERO) - (line.decimal("quantityFulfilled") ?: BigDecimal.ZERO) }

    private fun openOnOrders(itemId: Int) = stillOpen(c.table("sales_order").filter { it.str("salesOrderStatus") != "Fulfilled" }
        .flatMap { it.arr("salesOrderItemList").map { line -> line.asJsonObject } }
        .filter { it.int("itemId") == itemId && it.str("salesOrderItemType") == "Sale" })

    /**
     * What open purchase orders still bring of an item to a location and the locations under it.
     */
    private fun onPurchaseOrders(itemId: Int, location: JsonObject) = within(location).let { ids ->
        stillOpen(c.table("purchase_order").filter { it.str("purchaseOrderStatus") in PURCHASE_OPEN && it.int("locationId") in ids }
            .flatMap { it.arr("purchaseOrderItemList").map { line -> line.asJsonObject } }.filter { it.int("itemId") == itemId })
    }

    /**
     * Every reorder point whose location holds less of its item than the point's minimum.
     */
    private fun belowMinimum() = c.table("item").flatMap { item ->
        item.arr("reorderPointList").map { it.asJsonObject }.mapNotNull { point ->
            val location = locations().firstOrNull { it.int("id") == point.int("locationId") } ?: return@mapNotNull null
            val onHand = onHand(item.int("id")!!, location)
            if (onHand < (point.decimal("min") ?: BigDecimal.ZERO)) Triple(item, point, location) to onHand else null
        }
    }

    fun reorder() = JsonObject().apply {
        val counts = belowMinimum().groupingBy { it.first.third.str("displayName")!! }.eachCount()
        put("totalReorderCount", counts.values.sum())
        put("reorderCounts", JsonArray().apply {
            counts.toSortedMap().forEach { (name, count) -> add(JsonObject().put("locationName", name).put("reorderCount", count)) }
        })
    }

    fun reorderItems(locationId: Int) = JsonArray().apply {
        belowMinimum().filter { it.first.third.int("id") == locationId }.forEach { (found, onHand) ->
            val (item, point) = found
            val max = point.decimal("max") ?: BigDecimal.ZERO
            add(JsonObject().put("itemId", item.int("id")).put("itemName", item.str("name")).put("itemDescription", item.str("description"))
                .put("uomId", item.int("defaultUom_id")).put("uomName", item.obj("defaultUom")?.str("name"))
                .put("onHand", onHand).put("onPO", onPurchaseOrders(item.int("id")!!, found.third)).put("onSO", openOnOrders(item.int("id")!!))
                .put("min", point.decimal("min")).put("max", max).put("qty", (max - onHand).max(BigDecimal.ZERO)).put("locationId", locationId))
        }
    }

    /**
     * The count of a table's orders in each open status (quoteStatusCount for Quote ...) and of all of them.
     */
    private fun statusCounts(table: String, field: String, open: List<String>) = JsonObject().apply {
        val byStatus = c.table(table).groupingBy { it.str(field) }.eachCount()
        open.forEach { put("${it.lowercase()}StatusCount", byStatus[it] ?: 0) }
        put("allOpenStatusCount", open.sumOf { byStatus[it] ?: 0 })
    }

    fun salesOrders() = statusCounts("sales_order", "salesOrderStatus", listOf("Quote", "Accepted", "Partial"))

    /**
     * Purchase orders are made only in the web app: only tests put them in (StubServer.purchaseOrders).
     */
    fun purchaseOrders() = statusCounts("purchase_order", "purchaseOrderStatus", PURCHASE_OPEN)

    private companion object {
        val PURCHASE_OPEN = listOf("Open", "Partial")
    }
}

class Reports(private val server: StubServer, private val c: Company) {
    /**
     * The report as a one-page PDF of the order: the invoice with prices and totals, the pick ticket with the
     * pick locations.
     */
    fun pdf(report: JsonObject, number: String): ByteArray {
        val order = c.table("sales_order").firstOrNull { it.str("number") == number }?.let { SalesOrders(server, c).view(it) }
            ?: throw ApiException(404, "No such sales order: $number")
        val invoice = report.str("name") == "Sales Order Invoice"
        val lines = mutableListOf("${report.str("name")} - Sales Order ${order.str("number")}", "Customer: ${order.obj("customer")?.str("displayName")}", "")
        order.arr("salesOrderItemList").map { it.asJsonObject }.forEach { line ->
            val name = line.obj("item")?.str("name") ?: line.str("description")
            lines += if (invoice) "${line.str("lineNumber")}. $name  ${line.str("quantity")} x ${line.str("price")} = ${line.str("total")}"
                else "${line.str("lineNumber")}. $name  ${line.str("quantity")}  at ${line.obj("pickLocation")?.str("displayName") ?: "-"}"
        }
        if (invoice) lines += listOf("", "Subtotal: ${order.str("subtotal")}", "Tax: ${order.str("taxTotal")}", "Total: ${order.str("grandTotal")}",
            "Paid: ${order.str("paymentTotal")}")
        return bytesOf { out ->
            PDDocument().use { document ->
                val page = PDPage()
                document.addPage(page)
                PDPageContentStream(document, page).use { text ->
                    text.beginText()
                    text.setFont(PDType1Font.HELVETICA, 11f)
                    text.setLeading(14f)
                    text.newLineAtOffset(50f, 740f)
                    lines.forEach { text.showText(it.replace("|", " / ")); text.newLine() }
                    text.endText()
                }
                document.save(out)
            }
        }
    }
}
