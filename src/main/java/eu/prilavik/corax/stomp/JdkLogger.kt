/*
 * Adapts LogWrapper to java.util.logging through a logger named after the given class; info maps
 * to INFO, debug to FINE, warn to WARNING and error to SEVERE.
 */
package eu.prilavik.corax.stomp

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class JdkLogger(type: KClass<*>) : LogWrapper {
    private val logger: Logger

    init {
        logger = Logger.getLogger(type.java.name)
    }

    override fun info(msg: String) {
        logger.info(msg)
    }

    override fun debug(msg: String) {
        logger.fine(msg)
    }

    override fun warn(msg: String, t: Throwable?) {
        logger.log(Level.WARNING, msg, t)
    }

    override fun error(msg: String, e: Throwable?) {
        logger.log(Level.SEVERE, msg, e)
    }
}
