package net.melsavo.app

import android.app.Application

/**
 * MelsaVoApp: clase que extiende Application (una clase base de Android).
 * Extenderla sin cambiar nada es una forma de decirle a Android:
 * "quiero un punto de entrada propio para la app completa".
 */
class MelsaVoApp : Application()
