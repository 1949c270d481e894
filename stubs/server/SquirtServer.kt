/*
 * Stand-in for the Squirt Soccer / football-sessions API server (the app's backend, which can't be had here).
 * It answers the calls the app makes (accounts by e-mail, PIN sign-in, token auth, devices, favourites, profile,
 * media files) in memory, on the JDK's HttpServer at 127.0.0.1 and a free port. In place of the verification
 * e-mail it prints each PIN and its link on the console; a test reads it with pinFor(). Media files come from
 * stubs/server/media/ (or the folder in the system property `stub.media`). It grants no free access by itself.
 */
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.DateFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.zip.GZIPOutputStream

object SquirtServer {
    private const val DATE_PATTERN = "MMM d, yyyy hh:mm:ss aaa"

    private class Device(val appId: String, var title: String, var updatedAt: Date)

    private class Account(val email: String) {
        var name = ""
        var termsRead = false
        var marketingOptIn = false
        var pin: String? = null          // the last PIN issued: it signs in until the next one replaces it
        val devices = LinkedHashMap<String, Device>()
        val favourites = TreeMap<Int, Date>()
        var freePackage = ""
        val profile = LinkedHashMap<String, String>()   // the text fields saved by POST profile
        var dob: Date? = null
        var photoUrl = ""
    }

    private class Token(val email: String, val appId: String)

    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, Token>()
    private val photos = HashMap<String, Pair<ByteArray, Long>>()   // media name -> (JPEG, saved at)
    private val random = SecureRandom()
    private val gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null

    /** When true, every request is dropped unanswered, as with no connection. */
    @Volatile
    var offline = false

    /** When true, every media request answers 500. */
    @Volatile
    var failMedia = false

    /** Starts the server once (later calls return the same address); returns its base URL, ending in "/". */
    @Synchronized
    fun start(): String {
        val running = server
        if (running != null) return baseUrl(running)
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                if (exchange.responseCode == -1) detail(exchange, 500, "Server error.")
            } finally {
                exchange.close()
            }
        }
        s.executor = null
        s.start()
        server = s
        return baseUrl(s)
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The last PIN issued for [email], or null. */
    @Synchronized
    fun pinFor(email: String): String? = accounts[key(email)]?.pin

    /** Grants [email]'s account the free package [pkg] (a package title); the only way free access is given. */
    @Synchronized
    fun setFreePackage(email: String, pkg: String) {
        account(email).freePackage = pkg
    }

    /** Creates (or replaces) the account of [email]. */
    @Synchronized
    fun addUser(email: String, name: String, termsRead: Boolean) {
        accounts[key(email)] = Account(email.trim()).also { it.name = name; it.termsRead = termsRead }
    }

    /** Registers device [device] with id [appId] for [email] (creating the account if needed) and returns a valid token. */
    @Synchronized
    fun tokenFor(email: String, appId: String, device: String): String = signIn(account(email), appId, device)

    /** Accounts, tokens, favourites, photos back to empty; media answers again. */
    @Synchronized
    fun reset() {
        accounts.clear()
        tokens.clear()
        photos.clear()
        failMedia = false
        offline = false
    }

    private fun baseUrl(s: HttpServer) = "http://127.0.0.1:${s.address.port}/"

    private fun key(email: String) = email.trim().lowercase(Locale.ROOT)

    private fun account(email: String) = accounts.getOrPut(key(email)) { Account(email.trim()) }

    private fun signIn(account: Account, appId: String, device: String): String {
        tokens.values.removeIf { it.email == key(account.email) && it.appId == appId }
        val device0 = account.devices[appId]
        if (device0 == null) account.devices[appId] = Device(appId, device, Date())
        else { device0.title = device; device0.updatedAt = Date() }
        var token: String
        do {
            val bytes = ByteArray(20).also(random::nextBytes)
            token = bytes.joinToString("") { "%02x".format(it) }
        } while (tokens.containsKey(token))
        tokens[token] = Token(key(account.email), appId)
        return token
    }

    // ---- dispatch -----------------------------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod.uppercase(Locale.ROOT)
        if (offline) return
        when {
            path.startsWith("/media/") -> if (method == "GET") media(ex, path.removePrefix("/media/"))
                else detail(ex, 405, "Method \"$method\" not allowed.")
            path.startsWith("/api/rv2/") -> synchronized(this) { api(ex, method, path.removePrefix("/api/rv2/")) }
            else -> detail(ex, 404, "Not found.")
        }
    }

    private fun api(ex: HttpExchange, method: String, endpoint: String) {
        val query = params(ex.requestURI.rawQuery)
        val form = if (method == "POST" || method == "PUT") params(String(ex.requestBody.readBytes(), Charsets.UTF_8)) else emptyMap()
        when (endpoint) {
            "user/" -> when (method) {
                "GET" -> userCheck(ex, query)
                else -> notAllowed(ex, method)
            }
            "login/" -> when (method) {
                "POST" -> register(ex, form)
                "GET" -> login(ex, query)
                else -> notAllowed(ex, method)
            }
            "ping/", "devices/", "ss_favourite/", "profile/" -> {
                val auth = ex.requestHeaders.getFirst("Authorization")
                val token = if (auth != null && auth.startsWith("Token ")) tokens[auth.removePrefix("Token ").trim()] else null
                val account = token?.let { accounts[it.email] }
                if (token == null || account == null) return detail(ex, 401, "Invalid token.")
                when (endpoint to method) {
                    "ping/" to "GET", "ping/" to "POST" -> detail(ex, 200, "Token valid.")
                    "devices/" to "GET" -> devices(ex, account)
                    "devices/" to "PUT" -> touchDevice(ex, account, form)
                    "devices/" to "POST" -> logoutDevice(ex, account, form)
                    "ss_favourite/" to "GET" -> favourites(ex, account)
                    "ss_favourite/" to "POST" -> mergeFavourites(ex, account, form)
                    "profile/" to "GET" -> send(ex, 200, profile(account))
                    "profile/" to "POST" -> saveProfile(ex, account, form)
                    else -> notAllowed(ex, method)
                }
            }
            else -> detail(ex, 404, "Not found.")
        }
    }

    // ---- accounts and sign-in -----------------------------------------------------------------------------------

    private fun userCheck(ex: HttpExchange, query: Map<String, String>) {
        val account = accounts[key(query["email"] ?: "")]
            ?: return detail(ex, 404, "No account for this e-mail address.")
        send(ex, 200, JsonObject().apply {
            addProperty("detail", "Account found.")
            addProperty("terms_read", account.termsRead)
        })
    }

    private fun register(ex: HttpExchange, form: Map<String, String>) {
        val email = form["email"]?.trim() ?: ""
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return detail(ex, 400, "Enter a valid email address.")
        val account = account(email)
        form["name"]?.trim()?.takeIf { it.isNotEmpty() && it != "null" }?.let { account.name = it }
        account.marketingOptIn = form["marketing_opt_in"] == "true"
        if (form["terms_policy_agree"] == "true") account.termsRead = true
        val used = accounts.values.mapNotNull { it.pin }.toSet()
        var pin: String
        do pin = "%06d".format(random.nextInt(1_000_000)) while (pin in used)
        account.pin = pin
        println("PIN for ${account.email}: $pin  link: squirtsoccer://login/$pin")
        detail(ex, 200, "A PIN has been sent to ${account.email}.")
    }

    private fun login(ex: HttpExchange, query: Map<String, String>) {
        val pin = query["pin"]?.trim() ?: ""
        val appId = query["app_id"]?.trim() ?: ""
        val account = accounts.values.firstOrNull { pin.isNotEmpty() && it.pin == pin }
        if (appId.isEmpty()) return detail(ex, 400, "app_id is required.")
        if (account == null) return detail(ex, 401, "Invalid PIN.")
        val token = signIn(account, appId, query["device"] ?: "")
        send(ex, 200, JsonObject().apply {
            addProperty("token", token)
            addProperty("player_email", account.email)
            addProperty("detail", "Signed in.")
        })
    }

    // ---- devices ------------------------------------------------------------------------------------------------

    private fun devices(ex: HttpExchange, account: Account) {
        val list = JsonArray()
        account.devices.values.forEach { d ->
            list.add(JsonObject().apply {
                addProperty("app_id", d.appId)
                addProperty("title", d.title)
                addProperty("updated_at", format(d.updatedAt))
            })
        }
        send(ex, 200, JsonObject().apply {
            addProperty("detail", "${list.size()} device(s).")
            add("devices", list)
        })
    }

    private fun touchDevice(ex: HttpExchange, account: Account, form: Map<String, String>) {
        val device = account.devices[form["app_id"] ?: ""] ?: return detail(ex, 404, "Device not found.")
        device.updatedAt = Date()
        detail(ex, 200, "Device updated.")
    }

    private fun logoutDevice(ex: HttpExchange, account: Account, form: Map<String, String>) {
        val appId = form["app_id"] ?: ""
        account.devices.remove(appId) ?: return detail(ex, 404, "Device not found.")
        tokens.values.removeIf { it.email == key(account.email) && it.appId == appId }
        detail(ex, 200, "Device logged out.")
    }

    // ---- favourites ---------------------------------------------------------------------------------------------

    private fun favouriteIds(account: Account) = JsonArray().apply {
        account.favourites.forEach { (pk, date) ->
            add(JsonObject().apply {
                addProperty("drill_pk", pk)
                addProperty("date", format(date))
                addProperty("delete", false)
                addProperty("new", false)
            })
        }
    }

    private fun favourites(ex: HttpExchange, account: Account) {
        send(ex, 200, JsonObject().apply {
            addProperty("detail", "${account.favourites.size} favourite(s).")
            add("ids", favouriteIds(account))
        })
    }

    private fun mergeFavourites(ex: HttpExchange, account: Account, form: Map<String, String>) {
        fun ids(name: String) = JsonParser().parse(form[name]?.takeIf { it.isNotBlank() } ?: "[]").asJsonArray.map { it.asJsonObject }
        val uploaded = try {
            ids("download_ids")   // what the app asks to download: every answer carries all the account's ids
            ids("uploaded_objects")
        } catch (e: Exception) {
            return detail(ex, 400, "download_ids and uploaded_objects must be JSON arrays of ids.")
        }
        for (item in uploaded) {
            val pk = item["drill_pk"]?.takeIf { !it.isJsonNull }?.asInt ?: continue
            val date = item["date"]?.let(::parseDate) ?: Date(0)
            val delete = item["delete"]?.takeIf { !it.isJsonNull }?.asBoolean ?: false
            val stored = account.favourites[pk]
            if (stored != null && stored.after(date)) continue   // the newer date wins
            if (delete) account.favourites.remove(pk) else account.favourites[pk] = date
        }
        send(ex, 200, JsonObject().apply { add("detail", favouriteIds(account)) })
    }

    // ---- profile ------------------------------------------------------------------------------------------------

    private val profileText = listOf("telephone", "preferred_position", "cur_club", "fav_team", "qualification", "goal")

    private fun profile(account: Account) = JsonObject().apply {
        addProperty("name", account.name)
        addProperty("photo_url", account.photoUrl)
        addProperty("fav_team", account.profile["fav_team"] ?: "")
        addProperty("cur_club", account.profile["cur_club"] ?: "")
        addProperty("main_club", "")
        addProperty("free_user_package", account.freePackage)
        addProperty("qualification", account.profile["qualification"] ?: "")
        addProperty("preferred_position", account.profile["preferred_position"] ?: "")
        addProperty("photo", "")
        addProperty("goal", account.profile["goal"] ?: "")
        addProperty("dob", account.dob?.let(::format))
        addProperty("marketingOptIn", account.marketingOptIn)
        addProperty("termsPolicyAgree", account.termsRead)
        addProperty("telephone", account.profile["telephone"] ?: "")
        addProperty("email", account.email)
    }

    private fun saveProfile(ex: HttpExchange, account: Account, form: Map<String, String>) {
        val dob = form["dob"]?.trim()
        val dobDate = if (dob.isNullOrEmpty()) null else parseDate(com.google.gson.JsonPrimitive(dob))
            ?: return detail(ex, 400, "dob: date has wrong format, use \"$DATE_PATTERN\".")
        val photo = form["photo"]?.trim()
        val photoBytes = if (photo.isNullOrEmpty()) null else try {
            Base64.getMimeDecoder().decode(photo)
        } catch (e: IllegalArgumentException) {
            return detail(ex, 400, "photo: not a Base64 image.")
        }
        form["name"]?.trim()?.let { account.name = it }
        profileText.forEach { field -> form[field]?.let { account.profile[field] = it.trim() } }
        if (dob != null) account.dob = dobDate
        if (photoBytes != null && photoBytes.isNotEmpty()) {
            val name = "photos/${hash(photoBytes).take(16)}.jpg"
            photos[name] = photoBytes to System.currentTimeMillis()
            account.photoUrl = "media/$name"
        }
        send(ex, 200, profile(account))
    }

    // ---- media --------------------------------------------------------------------------------------------------

    private fun mediaDir() = File(System.getProperty("stub.media") ?: "stubs/server/media")

    private fun media(ex: HttpExchange, name: String) {
        if (failMedia) return detail(ex, 500, "Media unavailable.")
        val dir = mediaDir().canonicalFile
        val stored = synchronized(this) { photos[name] }
        val file = File(dir, name).canonicalFile
        val inside = file.path.startsWith(dir.path + File.separator)
        val bytes: ByteArray
        val modified: Long
        when {
            stored != null -> { bytes = stored.first; modified = stored.second }
            inside && file.isFile -> { bytes = file.readBytes(); modified = file.lastModified() }
            inside && name.endsWith(".json.gz") && File(dir, name.removeSuffix(".gz")).isFile -> {
                val source = File(dir, name.removeSuffix(".gz"))
                val out = ByteArrayOutputStream()
                GZIPOutputStream(out).use { it.write(source.readBytes()) }
                bytes = out.toByteArray()
                modified = source.lastModified()
            }
            else -> return detail(ex, 404, "Not found.")
        }
        val etag = "\"${hash(bytes)}\""
        ex.responseHeaders.apply {
            add("Content-Type", contentType(name))
            add("ETag", etag)
            add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atOffset(ZoneOffset.UTC)))
        }
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun contentType(name: String) = when (name.substringAfterLast('.').lowercase(Locale.ROOT)) {
        "gz" -> "application/gzip"
        "json" -> "application/json"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "pdf" -> "application/pdf"
        else -> "application/octet-stream"
    }

    // ---- helpers ------------------------------------------------------------------------------------------------

    private fun hash(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun format(date: Date): String = SimpleDateFormat(DATE_PATTERN, Locale.US).format(date)

    /** Dates as the app writes them: the server pattern, Gson's default (before and after Java 9), ISO 8601 or epoch ms. */
    private fun parseDate(value: JsonElement): Date? {
        if (value.isJsonNull) return null
        val primitive = value.asJsonPrimitive
        if (primitive.isNumber) return Date(primitive.asLong)
        val text = primitive.asString.replace('\u202f', ' ').replace('\u00a0', ' ').trim()
        val formats = listOf(
            SimpleDateFormat(DATE_PATTERN, Locale.US),
            DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US),
            SimpleDateFormat("MMM d, yyyy, h:mm:ss a", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") },
        )
        for (f in formats) {
            val position = ParsePosition(0)
            val date = f.parse(text, position)
            if (date != null && position.index == text.length) return date
        }
        return null
    }

    private fun params(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            val value = if ('=' in pair) pair.substringAfter('=') else ""
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }

    private fun notAllowed(ex: HttpExchange, method: String) = detail(ex, 405, "Method \"$method\" not allowed.")

    private fun detail(ex: HttpExchange, code: Int, message: String) =
        send(ex, code, JsonObject().apply { addProperty("detail", message) })

    private fun send(ex: HttpExchange, code: Int, body: JsonObject) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
