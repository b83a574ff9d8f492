/*
 * Asks the Worker to email a code and returns a signed challenge (id, expiry, signature);
 * verifyCode then posts that challenge back together with the code the user typed. sendCode must
 * run first, since its Challenge is the only state passed between the two calls.
 */
package net.melsavo.app.data

import net.melsavo.app.config.AppConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Both calls use execute(), which blocks, and these are not suspend functions, so the view model
 * runs them on Dispatchers.IO.
 */
class EmailCodeRepository(
    private val client: OkHttpClient = OkHttpClient(),
) {
    data class Challenge(
        val email: String,
        val challengeId: String,
        val expiresAt: Long,
        val signature: String,
    )

    /**
     * Throws on a non-2xx status or when challengeId, expiresAt or signature is missing; the email
     * is stored trimmed so that verifyCode sends the same address.
     */
    fun sendCode(email: String): Challenge {
        val payload = JSONObject().put("email", email.trim()).toString()
        val request = Request.Builder()
            .url(AppConfig.EMAIL_CODE_SEND_URL)
            .post(payload.toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("No se pudo enviar el código: ${response.code}")
            val json = JSONObject(response.body?.string().orEmpty())
            return Challenge(email.trim(), json.getString("challengeId"), json.getLong("expiresAt"), json.getString("signature"))
        }
    }

    /**
     * Returns false on a non-2xx status or when the reply lacks a true "ok", so a wrong code and a
     * server error look the same to the caller.
     */
    fun verifyCode(challenge: Challenge, code: String): Boolean {
        val payload = JSONObject()
            .put("email", challenge.email)
            .put("code", code.trim())
            .put("challengeId", challenge.challengeId)
            .put("expiresAt", challenge.expiresAt)
            .put("signature", challenge.signature)
            .toString()
        val request = Request.Builder()
            .url(AppConfig.EMAIL_CODE_VERIFY_URL)
            .post(payload.toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            val json = JSONObject(response.body?.string().orEmpty())
            return json.optBoolean("ok", false)
        }
    }
}
