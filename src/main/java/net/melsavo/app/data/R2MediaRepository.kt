package net.melsavo.app.data

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.melsavo.app.config.AppConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * R2MediaRepository: se encarga de SUBIR fotos/videos al bucket de R2
 * (el "disco duro" en la nube de este proyecto).
 *
 * El flujo, paso por paso:
 * 1) Pedirle al Worker de Cloudflare un "ticket" → una URL ya firmada
 *    para subir el archivo y la URL pública donde quedará.
 * 2) Mandar los bytes del archivo directo a esa URL firmada.
 * 3) Devolver la URL pública del ticket.
 */
class R2MediaRepository(private val client: OkHttpClient = OkHttpClient()) {
    /** Subida de avatar/foto de perfil. */
    suspend fun uploadProfileMedia(
        bytes: ByteArray,
        contentType: String,
        userId: String,
        fileName: String,
    ): String {
        // The ticket request blocks, so it runs on the IO dispatcher.
        val ticket = withContext(Dispatchers.IO) {
            requestUploadTicket(ownerId = userId, fileName = fileName, contentType = contentType)
        }
        uploadWithSignedUrl(bytes = bytes, contentType = contentType, signedUrl = ticket.uploadUrl)
        // Returns the public URL from the ticket. The stripped signed URL that uploadWithSignedUrl
        // returns is not used here.
        return ticket.publicUrl
    }

    private fun requestUploadTicket(ownerId: String, fileName: String, contentType: String): UploadTicket {
        val payload = JSONObject()
            .put("userId", ownerId)
            .put("fileName", fileName)
            .put("contentType", contentType)
            .toString()
        val request = Request.Builder()
            .url(AppConfig.R2_SIGNED_UPLOAD_URL)
            .post(payload.toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("R2 ticket failed: ${response.code}")
            // An empty body becomes "", and JSONObject("") throws JSONException. A missing
            // uploadUrl or publicUrl also throws.
            val json = JSONObject(response.body?.string().orEmpty())
            return UploadTicket(uploadUrl = json.getString("uploadUrl"), publicUrl = json.getString("publicUrl"))
        }
    }

    /**
     * Manda los bytes a la URL ya firmada usando PUT (solo datos + tipo)
     * y devuelve esa URL sin la parte de query.
     */
    suspend fun uploadWithSignedUrl(
        bytes: ByteArray,
        contentType: String,
        signedUrl: String,
    ): String {
        val request = Request.Builder()
            .url(signedUrl)
            .put(bytes.toRequestBody(contentType.toMediaType()))
            .build()
        // execute() blocks, so the PUT runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("R2 upload failed: ${response.code}")
            }
        }
        return Uri.parse(signedUrl).buildUpon().clearQuery().build().toString()
    }

    data class UploadTicket(
        val uploadUrl: String,
        val publicUrl: String,
    )
}
