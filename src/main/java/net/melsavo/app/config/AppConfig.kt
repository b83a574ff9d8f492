package net.melsavo.app.config

/**
 * AppConfig: guarda en un solo lugar todas las "llaves" y direcciones
 * que conectan esta app con servicios en la nube (Firebase y Cloudflare).
 *
 * "object" en Kotlin = "clase de un solo elemento": no se puede crear
 * varias instancias, sirve solo para guardar constantes (valores fijos).
 */
object AppConfig {
    // Correo del admin principal de MelsaVo. "const val" significa que el
    // valor es fijo y se conoce en tiempo de compilación (al construir la
    // app), no cuando el usuario la abre.
    const val ADMIN_EMAIL = "admin@melsavo.example"

    // Propietario de la app.
    const val APP_OWNER = "owner"

    // Tamaños máximos (en MB) que dejamos subir.
    const val MAX_AVATAR_SIZE_MB = 20
    /**
     * Sizes are in megabytes. These are only constants, so any code that uploads must compare the
     * file size against them itself.
     */
    const val MAX_POST_MEDIA_SIZE_MB = 25

    // URL pública del bucket de R2 donde se guardan fotos y videos.
    const val R2_PUBLIC_MEDIA_BASE_URL = "https://media-public.melsavo.example"

    // Base del Worker de Cloudflare. La propiedad del sistema "melsavo.worker.url" la cambia
    // (pruebas y arranque local la apuntan al Worker de stubs/ en esta máquina).
    val WORKER_URL: String get() = System.getProperty("melsavo.worker.url", "https://media.melsavo.example")

    // Endpoint del Worker de Cloudflare que emite URLs firmadas para
    // SUBIR archivos.
    val R2_SIGNED_UPLOAD_URL get() = "$WORKER_URL/media/upload-url"

    // Endpoints del mismo Worker para enviar y verificar códigos por email.
    val EMAIL_CODE_SEND_URL get() = "$WORKER_URL/auth/send-code"
    /**
     * The verify endpoint expects back the challengeId, expiresAt and signature that send-code
     * returned, plus the code the user typed.
     */
    val EMAIL_CODE_VERIFY_URL get() = "$WORKER_URL/auth/verify-code"
}
