/*
 * Replacement for the app's REST backend, which can't be had here: a small working server on 127.0.0.1 that
 * keeps its data in memory and answers the endpoints DalmetroAPIService and SalesOrderShowActivity call. Each
 * company registered here starts from company.json beside this file. Like a billing service it answers unpaid:
 * every company has the FREE access level, and only code among the tests raises it (company(...)), marks a
 * user as an executor (makeExecutor) or changes its tables (table), as the purchase orders that only the web
 * app makes.
 */
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

class ApiException(val status: Int, message: String, val objectValue: String = "") : Exception(message)

class Account(val json: JsonObject, val password: String, val company: Company, var executor: Boolean = false)

/**
 * One tenant: its company record, its tables and its stock.
 */
class Company(val json: JsonObject) {
    val tables = HashMap<String, MutableList<JsonObject>>()
    val stock = Stock()
    lateinit var settings: JsonObject
    fun table(name: String) = tables.getOrPut(name) { ArrayList() }
}

class Request(val method: String, val path: List<String>, val query: Map<String, String>, val body: String, val token: String?) {
    val json: JsonElement by lazy { JsonParser.parseString(body.ifBlank { "null" }) }
    val obj: JsonObject get() = json as? JsonObject ?: throw ApiException(400, "A JSON object is required")
}

class StubServer(port: Int = Integer.getInteger("stub.server.port", 0)) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val template = JsonParser.parseReader(javaClass.getResourceAsStream("/company.json")!!.reader()).asJsonObject
    private val accounts = ArrayList<Account>()
    private val tokens = HashMap<String, Account>()
    private val images = ArrayList<ByteArray>()
    private var lastId = 0
    val outbox = ArrayList<JsonObject>()
    val gson = GsonBuilder().serializeNulls().create()

    val url: String get() = "http://127.0.0.1:${http.address.port}/api/"

    fun start() = apply {
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange -> respond(exchange) }
        http.start()
    }

    fun stop() = http.stop(0)

    fun nextId() = ++lastId

    /**
     * The company of the user with this email, for tests to change its plan or expiry.
     */
    fun company(email: String) = account(email).company.json

    fun makeExecutor(email: String) {
        account(email).executor = true
    }

    /**
     * A table of the user's company, for tests to put in what only the web app makes (purchase orders) or to
     * change what the app has no screen for (locations, units, reports).
     */
    fun table(email: String, name: String) = account(email).company.table(name)

    /**
     * As when the EULA changes: the user must accept it again at the next login.
     */
    fun newEula(email: String) = account(email).json.addProperty("eulaAccepted", false)

    private fun account(email: String) = synchronized(this) { accounts.first { it.json.str("email") == email } }

    private fun respond(exchange: HttpExchange) {
        var status = 200
        var type = "application/json"
        val bytes = try {
            val request = Request(exchange.requestMethod, exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() },
                parseQuery(exchange.requestURI.rawQuery), exchange.requestBody.readBytes().toString(Charsets.UTF_8),
                exchange.requestHeaders.getFirst("Api-Token"))
            when (val result = synchronized(this) { route(request) }) {
                is ByteArray -> result.also { type = if (request.path.first() == "images") "image/jpeg" else "application/pdf" }
                else -> gson.toJson(result).toByteArray()
            }
        } catch (e: ApiException) {
            status = e.status
            error(e.status, e.message ?: "", e.objectValue)
        } catch (e: Exception) {
            e.printStackTrace()
            status = 500
            error(500, e.toString(), "")
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(status: Int, message: String, objectValue: String) = gson.toJson(JsonObject().apply {
        addProperty("errorCodeValue", status)
        addProperty("errorObject", "")
        addProperty("errorCode", "")
        addProperty("errorMessage", message)
        addProperty("errorObjectValue", objectValue)
    }).toByteArray()

    private fun parseQuery(raw: String?): Map<String, String> = raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
        val (key, value) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    } ?: emptyMap()

    private fun route(r: Request): Any {
        val p = r.path
        if (p.first() == "images") return images.getOrNull(p[1].toInt() - 1) ?: throw ApiException(404, "No such image")
        val route = p.drop(1).joinToString("/").removePrefix("v1/")
        when (route) {
            "util/country_list" -> return template["countries"]
            "authenticate" -> return authenticate(r.obj)
            "register" -> return register(r.obj)
            "eula" -> if (r.method == "GET") return JsonObject().apply { add("eula", template["eula"]) }
        }
        val user = r.token?.let { tokens[it] } ?: throw ApiException(401, "Please log in")
        val c = user.company
        val id = p.last().toIntOrNull()
        val resource = if (id != null) route.substringBeforeLast('/') else route
        return when ("${r.method} $resource") {
            "PUT eula" -> JsonObject().also { user.json.addProperty("eulaAccepted", r.json.asBoolean) }
            "GET company" -> companyView(c)
            "GET company/tag" -> list(c.table("item").flatMap { it.arr("tagList").map { tag -> tag.asJsonObject["name"].asString } }
                .distinct().sorted().map { JsonObject().apply { addProperty("name", it) } }, emptyMap())
            "GET location" -> if (id != null) locationView(this, c, id) ?: find(c, "location", id)
                else list(c.table("location").filter { r.query.containsKey("displayName") || it.str("companyWide") != "true" }
                    .map { locationView(this, c, it.int("id"))!! }, r.query)
            "GET uom", "GET tax", "GET payment_term", "GET representative", "GET report" -> list(c.table(resource), r.query)
            "GET report/view_report" -> Reports(this, c).pdf(find(c, "report", id!!), r.query["salesOrderNumber"] ?: "")
            "GET user_global" -> executorOnly(user).let {
                if (id != null) userGlobal(accounts.first { it.json.int("id") == id }) else list(accounts.map(::userGlobal), r.query)
            }
            "POST user_global/sign_in_as" -> executorOnly(user).let {
                authResponse(accounts.firstOrNull { it.json.int("id") == r.obj.int("userId") } ?: throw ApiException(404, "No such user"))
            }
            "GET stats/sales_order" -> Stats(c).salesOrders()
            "GET stats/purchase_order" -> Stats(c).purchaseOrders()
            "GET stats/reorder" -> Stats(c).reorder()
            "GET purchase_order/auto_order" -> Stats(c).reorderItems(id!!)
            "GET item" -> if (id != null) Items(this, c).view(find(c, "item", id)) else list(c.table("item").map { Items(this, c).view(it) }, r.query)
            "POST item", "PUT item" -> Items(this, c).save(r.obj)
            "DELETE item" -> delete(c, "item", r.json.asInt)
            "GET inventory" -> list(c.stock.lastEvents(this, c, r.query), r.query)
            "POST inventory" -> c.stock.post(this, c, r.obj)
            "GET customer" -> if (id != null) Parties(this, c).customer(find(c, "customer", id)) else list(c.table("customer").map { Parties(this, c).customer(it) }, r.query)
            "POST customer", "PUT customer" -> Parties(this, c).saveCustomer(r.obj)
            "DELETE customer" -> delete(c, "customer", r.json.asInt)
            "GET vendor" -> if (id != null) Parties(this, c).vendor(find(c, "vendor", id)) else list(c.table("vendor").map { Parties(this, c).vendor(it) }, r.query)
            "POST vendor", "PUT vendor" -> Parties(this, c).saveVendor(r.obj)
            "DELETE vendor" -> delete(c, "vendor", r.json.asInt)
            "GET sales_order/settings" -> c.settings
            "GET sales_order" -> if (id != null) SalesOrders(this, c).view(find(c, "sales_order", id)) else list(c.table("sales_order").map { SalesOrders(this, c).view(it) }, r.query)
            "POST sales_order", "PUT sales_order" -> SalesOrders(this, c).save(r.obj)
            "DELETE sales_order" -> delete(c, "sales_order", r.json.asInt)
            "PUT sales_order/fulfill" -> SalesOrders(this, c).fulfill(r.obj)
            "PUT sales_order/mark_as_fulfilled" -> SalesOrders(this, c).markAsFulfilled(find(c, "sales_order", id!!))
            "POST sales_order/payment" -> SalesOrders(this, c).pay(r.obj)
            "POST sales_order/send_email" -> JsonObject().also { outbox.add(r.obj); it.addProperty("success", true) }
            else -> throw ApiException(404, "No such endpoint: ${r.method} ${r.path.joinToString("/")}")
        }
    }

    private fun executorOnly(user: Account) {
        if (!user.executor) throw ApiException(403, "Executors only")
    }

    private fun authResponse(account: Account) = JsonObject().apply {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        addProperty("apitoken", token)
        add("user", account.json.deepCopy().apply { remove("eulaAccepted") })
        addProperty("executor", account.executor)
        addProperty("eulaAccepted", account.json.str("eulaAccepted") == "true")
    }

    private fun authenticate(body: JsonObject): JsonObject {
        val account = accounts.firstOrNull { it.json.str("email").equals(body.str("username"), true) }
        if (account == null || account.password != body.str("password")) throw ApiException(408, "Invalid username or password")
        return authResponse(account)
    }

    private fun register(body: JsonObject): JsonObject {
        listOf("nameFirst", "nameLast", "email", "password", "companyName").forEach {
            if (body.str(it).isNullOrBlank()) throw ApiException(400, "$it is required")
        }
        if (accounts.any { it.json.str("email").equals(body.str("email"), true) }) throw ApiException(409, "This email is already registered")
        val company = Company(stamp(JsonObject().apply {
            addProperty("name", body.str("companyName"))
            addProperty("mainPhone", body.str("companyPhone"))
            addProperty("country", body.str("country"))
            addProperty("accessLevel", 1)
            addProperty("trialUsed", true)
            addProperty("maxUsers", 1)
            addProperty("enableScanning", true)
        }))
        seed(company)
        val user = stamp(JsonObject().apply {
            listOf("email", "nameFirst", "nameLast").forEach { addProperty(it, body.str(it)) }
            addProperty("initials", "${body.str("nameFirst")!!.first()}${body.str("nameLast")!!.first()}")
            add("defaultLocation", company.json["defaultLocation"])
            addProperty("registered", true)
            addProperty("deleted", false)
            addProperty("admin", true)
            addProperty("defaultContact", true)
            add("timezone", JsonObject().apply { addProperty("displayName", java.util.TimeZone.getDefault().id) })
            addProperty("eulaAccepted", body.str("eulaAccepted") == "true")
        })
        accounts.add(Account(user, body.str("password")!!, company))
        return JsonObject()
    }

    private fun seed(c: Company) {
        listOf("uoms" to "uom", "taxes" to "tax", "paymentTerms" to "payment_term", "salesReps" to "representative", "reports" to "report")
            .forEach { (key, table) -> template.arr(key).forEach { c.table(table).add(stamp(it.asJsonObject.deepCopy())) } }
        fun addLocation(spec: JsonObject, parent: JsonObject?) {
            val location = stamp(JsonObject().apply {
                addProperty("name", spec.str("name"))
                addProperty("displayName", listOfNotNull(parent?.str("displayName"), spec.str("name")).joinToString("|"))
                addProperty("depth", (parent?.int("depth") ?: -1) + 1)
                addProperty("parentLocationId", parent?.int("id"))
                addProperty("companyWide", spec.str("companyWide") == "true")
                addProperty("deleted", false)
                addProperty("description", "")
            })
            location.addProperty("path", listOfNotNull(parent?.str("path"), "${location.int("id")}").joinToString("/"))
            c.table("location").add(location)
            if (spec.str("default") == "true") c.json.addProperty("defaultLocationId", location.int("id"))
            spec.arr("children").forEach { addLocation(it.asJsonObject, location) }
        }
        template.arr("locations").forEach { addLocation(it.asJsonObject, null) }
        c.json.add("defaultLocation", find(c, "location", c.json.int("defaultLocationId")!!))
        c.json.add("salesTax", c.table("tax").first())
        c.json.addProperty("salesTaxId", c.table("tax").first().int("id"))
        c.settings = template["salesOrderSettings"].asJsonObject.deepCopy()
    }

    private fun companyView(c: Company): JsonObject {
        val expires = c.json.str("expirationDate")?.let { parseDate(it) }
        if (expires != null && expires.before(Date())) throw ApiException(405, "Your account has expired.")
        return c.json
    }

    private fun userGlobal(account: Account) = JsonObject().apply {
        listOf("id", "version", "dateCreated", "dateLastModified", "email", "nameFirst", "nameLast", "initials", "deleted").forEach { add(it, account.json[it]) }
        addProperty("loggedIn", tokens.values.contains(account))
        add("company", account.company.json)
    }

    /**
     * Gives a new record its id, version and dates, or moves an existing one's version and modified date on.
     */
    fun stamp(obj: JsonObject) = obj.apply {
        if (int("id") == null) {
            addProperty("id", nextId())
            addProperty("version", 0)
            addProperty("dateCreated", formatDate(Date()))
        }
        addProperty("version", (int("version") ?: 0) + 1)
        addProperty("dateLastModified", formatDate(Date()))
    }

    fun find(c: Company, table: String, id: Int) = c.table(table).firstOrNull { it.int("id") == id } ?: throw ApiException(404, "No such $table: $id")

    fun findOrNull(c: Company, table: String, id: Int?) = id?.let { c.table(table).firstOrNull { row -> row.int("id") == it } }

    private fun delete(c: Company, table: String, id: Int) = JsonObject().also { c.table(table).remove(find(c, table, id)) }

    /**
     * Stores an uploaded image and gives its address on this server.
     */
    fun storeImage(dataUri: String): String {
        images.add(Base64.getMimeDecoder().decode(dataUri.substringAfter("base64,")))
        return "http://127.0.0.1:${http.address.port}/images/${images.size}"
    }

    fun image(url: String) = images.getOrNull(url.substringAfterLast('/').toInt() - 1)

    /**
     * The app's list form: filters from the query, then orderby / orderdescending, then page (0 or 1 is the first)
     * and pagesize. One text sent in several [contains] filters matches any of them; a value a|b|c matches
     * itself, or else any of a, b and c; empty values filter nothing.
     */
    fun list(rows: List<JsonObject>, query: Map<String, String>): JsonObject {
        var result = rows.asSequence()
        query.filterKeys { it.endsWith("[contains]") }.entries.groupBy({ it.value }, { it.key.removeSuffix("[contains]") })
            .filterKeys { it.isNotEmpty() }.forEach { (text, fields) ->
                result = result.filter { row -> fields.any { field -> values(row, field).any { it.contains(text, true) } } }
            }
        query.filterValues { it.isNotEmpty() }.forEach { (key, value) ->
            val field = key.substringBefore('[').let { ALIASES[it] ?: it }
            when {
                key.endsWith("[min]") -> result = result.filter { row -> values(row, field).any { compare(it, value) >= 0 } }
                key.endsWith("[max]") -> result = result.filter { row -> values(row, field).any { compare(it, value) <= 0 } }
                key.contains('[') || key in RESERVED -> Unit
                else -> {
                    val whole = result.filter { row -> values(row, field).any { it.equals(value, true) } }.toList()
                    result = if (whole.isNotEmpty()) whole.asSequence()
                        else result.filter { row -> values(row, field).any { v -> value.split('|').any { it.equals(v, true) } } }
                }
            }
        }
        var sorted = result.toList()
        query["orderby"]?.takeIf { it.isNotEmpty() }?.let { field ->
            sorted = sorted.sortedWith { a, b -> compare(values(a, field).firstOrNull(), values(b, field).firstOrNull()) }
            if (query["orderdescending"] == "true") sorted = sorted.reversed()
        }
        val size = query["pagesize"]?.toIntOrNull() ?: sorted.size.coerceAtLeast(1)
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return JsonObject().apply {
            addProperty("maxResults", sorted.size)
            add("resultList", JsonArray().apply { sorted.drop((page - 1) * size).take(size).forEach { add(it) } })
        }
    }

    private fun values(element: JsonElement?, path: String): List<String> = when {
        element == null || element is JsonNull -> emptyList()
        element is JsonArray -> element.flatMap { values(it, path) }
        path.isEmpty() -> listOf(element.asString)
        element is JsonObject -> values(element[path.substringBefore('.')], path.substringAfter('.', ""))
        else -> emptyList()
    }

    /**
     * Numbers compare by value, other text by its start: "2026-12-17T10:00:00Z" lies within a max of "2026-12-17".
     */
    private fun compare(a: String?, b: String?): Int {
        if (a == null || b == null) return compareValues(a, b)
        val x = a.toBigDecimalOrNull()
        val y = b.toBigDecimalOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.take(b.length).compareTo(b, true)
    }

    companion object {
        private val RESERVED = setOf("page", "pagesize", "orderby", "orderdescending", "lastEventForItemAndLocation")
        private val ALIASES = mapOf("tag" to "tagList.name")
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        fun formatDate(date: Date): String = SimpleDateFormat(DATE_FORMAT).format(date)
        fun parseDate(text: String): Date = SimpleDateFormat(DATE_FORMAT).parse(text)!!

        /**
         * Starts the server at the port the stub.server.port property gives (0 picks a free one) and prints its
         * address, for the app's serverUrl setting.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            println(StubServer().start().url)
        }
    }
}

fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
fun JsonObject.int(key: String): Int? = get(key)?.takeUnless { it.isJsonNull }?.asInt
fun JsonObject.num(key: String): Double = get(key)?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0
fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.arr(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
fun JsonObject.put(key: String, value: Any?) = apply {
    when (value) {
        null -> add(key, JsonNull.INSTANCE)
        is JsonElement -> add(key, value)
        is Number -> addProperty(key, value)
        is Boolean -> addProperty(key, value)
        else -> addProperty(key, value.toString())
    }
}
fun bytesOf(write: (ByteArrayOutputStream) -> Unit) = ByteArrayOutputStream().also(write).toByteArray()
