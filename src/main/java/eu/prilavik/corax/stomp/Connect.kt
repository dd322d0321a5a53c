/*
 * Builds the CONNECT frame with accept-version and heart-beat headers; host is optional and, when
 * null, doWrite leaves it out.
 */
package eu.prilavik.corax.stomp

data class Connect(
    val acceptVersion: String,
    val heartBeat: String,
    val host: String? = null,
) : ClientStompCommand {
    override fun commandName(): String {
        return "CONNECT"
    }

    override fun headers(): Map<String, String?> {
        return mapOf(
            Pair("accept-version", acceptVersion),
            Pair("heart-beat", heartBeat),
            Pair("host", host)
        )
    }

}
