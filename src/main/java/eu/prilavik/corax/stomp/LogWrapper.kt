package eu.prilavik.corax.stomp

/**
 * Logging used by Stomp through Stomp.log; JdkLogger is the default.
 */
interface LogWrapper {
    fun info(msg: String)

    fun debug(msg: String)

    fun warn(msg: String, t: Throwable? = null)

    fun error(msg: String, e: Throwable?)
}
