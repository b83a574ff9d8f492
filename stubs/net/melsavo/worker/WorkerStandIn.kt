// Stand-in for the project's Cloudflare Worker (not in this repo): a small HTTP server on this
// machine with its routes auth/send-code, auth/verify-code and media/upload-url, the signed PUT
// and the public GET of what was uploaded. Codes are "mailed" to an in-memory outbox and the log.
package net.melsavo.worker

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object WorkerStandIn {
    // Codes and signed upload URLs last ten minutes.
    private const val TTL_MILLIS = 10 * 60 * 1000L
    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)
    private val outbox = ConcurrentHashMap<String, String>()
    private val media = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private var baseUrl: String? = null

    /** Starts the server once on 127.0.0.1 and returns its base URL. */
    @Synchronized
    fun start(): String = baseUrl ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).let { server ->
        val url = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { exchange ->
            runCatching { route(exchange, url) }.onFailure { runCatching { exchange.reply(400, "${it.message}") } }
            exchange.close()
        }
        server.start()
        println("[worker] escuchando en $url")
        url.also { baseUrl = it }
    }

    /** The last code mailed to this address, as the person would read it in their inbox. */
    fun lastCode(email: String): String? = outbox[email]

    private fun route(exchange: HttpExchange, url: String) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "POST" && path == "/auth/send-code" -> {
                val email = exchange.json().getString("email")
                val code = "%06d".format(random.nextInt(1_000_000))
                val challengeId = UUID.randomUUID().toString()
                val expiresAt = System.currentTimeMillis() + TTL_MILLIS
                outbox[email] = code
                println("[worker] correo a $email: tu código de MelsaVo es $code")
                exchange.reply(200, JSONObject().put("challengeId", challengeId).put("expiresAt", expiresAt)
                    .put("signature", sign(email, code, challengeId, expiresAt)).toString())
            }
            exchange.requestMethod == "POST" && path == "/auth/verify-code" -> {
                val body = exchange.json()
                val expiresAt = body.getLong("expiresAt")
                val expected = sign(body.getString("email"), body.getString("code"), body.getString("challengeId"), expiresAt)
                val ok = System.currentTimeMillis() < expiresAt &&
                    MessageDigest.isEqual(expected.toByteArray(), body.getString("signature").toByteArray())
                exchange.reply(200, JSONObject().put("ok", ok).toString())
            }
            exchange.requestMethod == "POST" && path == "/media/upload-url" -> {
                val body = exchange.json()
                val key = "${body.getString("userId")}/${UUID.randomUUID()}-${body.getString("fileName")}"
                val expiresAt = System.currentTimeMillis() + TTL_MILLIS
                val query = "expires=$expiresAt&signature=${sign("PUT", key, expiresAt)}"
                exchange.reply(200, JSONObject().put("uploadUrl", "$url/upload/$key?$query").put("publicUrl", "$url/public/$key").toString())
            }
            exchange.requestMethod == "PUT" && path.startsWith("/upload/") -> {
                val key = path.removePrefix("/upload/")
                val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
                    it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                }
                val expiresAt = query["expires"]?.toLongOrNull() ?: 0L
                val signed = MessageDigest.isEqual(sign("PUT", key, expiresAt).toByteArray(), query["signature"].orEmpty().toByteArray())
                if (!signed || System.currentTimeMillis() >= expiresAt) return exchange.reply(403, "firma no válida")
                val type = exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
                media[key] = type to exchange.requestBody.readBytes()
                exchange.reply(200, "")
            }
            exchange.requestMethod == "GET" && path.startsWith("/public/") -> {
                val (type, bytes) = media[path.removePrefix("/public/")] ?: return exchange.reply(404, "no existe")
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            else -> exchange.reply(404, "no existe")
        }
    }

    private fun sign(vararg parts: Any): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        val message = parts.joinToString("\n") { URLEncoder.encode(it.toString(), "UTF-8") }
        return mac.doFinal(message.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun HttpExchange.json() = JSONObject(requestBody.readBytes().decodeToString())

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/plain")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }
}
