// Stand-in for the IoT API server that the app's BASE_URL names, which can't be reached here.
// It serves the endpoints of src/main/java/.../api/ApiService.kt with the JSON field names of the api
// classes and keeps users, tokens, devices, topics and messages in memory. Messages come from
// devices through POST mqtt/publish (device_id, password, topic_name, message), stamped with the time.
// Tests start it in-process; README.md tells how to run it alone.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID

class IotApiServer(port: Int = 0) {
    private class User(val name: String, val password: String) {
        val devices = mutableListOf<Device>()
        val topics = mutableListOf<String>()
    }
    private class Device(val id: String, val name: String, val password: String, val owner: User) {
        val topics = mutableListOf<String>()
    }

    private val gson = Gson()
    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, User>()
    // Full topic -> its messages, oldest first, each as {topic, timestamp, message}.
    private val messages = HashMap<String, MutableList<Map<String, String>>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun reply(code: Int, message: String) = code to mapOf("message" to message)

    // A topic's full name; the app shows its last "/" segment.
    private fun fullTopic(user: User, topicName: String) = "users/${user.name}/$topicName"

    /** A device's message on one of its linked topics; answers the HTTP status. */
    @Synchronized
    fun publish(deviceId: String, password: String, topicName: String, text: String): Int {
        val device = users.values.flatMap { it.devices }.find { it.id == deviceId && it.password == password } ?: return 401
        val topic = fullTopic(device.owner, topicName)
        if (topic !in device.topics) return 403
        messages.getOrPut(topic) { mutableListOf() }
            .add(mapOf("topic" to topic, "timestamp" to Instant.now().toString(), "message" to text))
        return 200
    }

    @Synchronized
    private fun route(method: String, path: String, query: Map<String, String>, body: JsonObject, auth: String?): Pair<Int, Any> {
        fun field(name: String) = query[name] ?: body.get(name)?.takeUnless { it.isJsonNull }?.asString
        when ("$method $path") {
            "POST /auth/register" -> {
                val name = field("username").orEmpty().trim()
                val password = field("password").orEmpty()
                if (name.isEmpty() || "/" in name || password.isEmpty() || name in users) return reply(400, "Usuario en uso o datos inválidos")
                users[name] = User(name, password)
                return login(name, password, "Usuario registrado")
            }
            "POST /auth/login" -> return login(field("username").orEmpty(), field("password").orEmpty(), "Sesión iniciada")
            "POST /mqtt/publish" -> {
                val code = publish(field("device_id").orEmpty(), field("password").orEmpty(), field("topic_name").orEmpty(), field("message").orEmpty())
                return reply(code, if (code == 200) "Mensaje publicado" else "Mensaje rechazado")
            }
        }
        val user = tokens[auth?.removePrefix("Bearer ")] ?: return reply(401, "Token inválido o expirado")
        val topicName = field("topic_name").orEmpty().trim()
        return when ("$method $path") {
            "POST /devices/add_device" -> {
                val name = field("name").orEmpty().trim()
                val password = field("password").orEmpty()
                if (name.isEmpty() || password.isEmpty() || user.devices.any { it.name == name }) return reply(400, "Nombre en uso o datos inválidos")
                val device = Device(UUID.randomUUID().toString(), name, password, user)
                user.devices.add(device)
                200 to mapOf("message" to "Dispositivo '$name' creado", "device_id" to device.id)
            }
            "GET /devices/my_devices" -> 200 to user.devices.map { mapOf("device_id" to it.id, "name" to it.name, "topics" to it.topics) }
            "POST /topics/add_topic" -> {
                val topic = fullTopic(user, topicName)
                if (topicName.isEmpty() || "/" in topicName || topic in user.topics) return reply(400, "El topic ya existe o nombre inválido")
                user.topics.add(topic)
                reply(200, "Topic '$topicName' creado")
            }
            "GET /topics/my_topics" -> 200 to user.topics
            "POST /topics/assign_topic" -> {
                val device = user.devices.find { it.id == field("device_id") }
                val topic = fullTopic(user, topicName)
                when {
                    device == null || topic !in user.topics -> reply(404, "Dispositivo o topic no encontrado")
                    topic in device.topics -> reply(400, "El topic ya está asignado")
                    else -> {
                        device.topics.add(topic)
                        200 to mapOf("message" to "Topic asignado", "topic" to topic)
                    }
                }
            }
            "GET /mqtt/logs/last_message", "POST /mqtt/logs/last_message" ->
                messages[fullTopic(user, topicName)]?.lastOrNull()?.let { 200 to it } ?: reply(404, "Sin mensajes")
            "GET /mqtt/logs/history" -> {
                val limit = field("limit")?.toIntOrNull() ?: 50
                200 to messages[fullTopic(user, topicName)].orEmpty().asReversed().take(limit)
            }
            else -> reply(404, "No encontrado")
        }
    }

    private fun login(name: String, password: String, message: String): Pair<Int, Any> {
        val user = users[name]?.takeIf { it.password == password } ?: return reply(401, "Usuario o contraseña incorrectos")
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return 200 to mapOf("message" to message, "access_token" to token)
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
        val (code, answer) = route(exchange.requestMethod, exchange.requestURI.path, query, body, exchange.requestHeaders.getFirst("Authorization"))
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Runs the stand-in alone, on the port given (a free one when none), and prints its address. */
fun main(args: Array<String>) {
    val server = IotApiServer(args.firstOrNull()?.toInt() ?: 0)
    println("IoT API stand-in listening on ${server.url}")
}
