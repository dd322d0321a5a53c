/*
 * Defines client-to-server STOMP frames: each implementation supplies a command name, headers and
 * an optional body, and doWrite renders them into one string.
 */
package eu.prilavik.corax.stomp

/**
 * Messages send from client to server
 */
interface ClientStompCommand {
    fun commandName(): String

    fun headers(): Map<String, String?>

    fun body(): String? {
        return null
    }

    fun doWrite(): String {
        val rawBody = body()
        val body: String
        var headers = ""
        if (rawBody != null) {
            body = escapeStompBody(rawBody)
        } else {
            body = ""
        }
        headers().entries
            .filter { (_, value) -> value != null }
            .forEach { (key, value) -> headers += "$key:$value$NL" }
        // Renders the frame as a one-element JSON array string, with NL and EOM as escape text and
        // null-valued headers skipped.
        return """["${commandName()}${NL}${headers}${NL}${body}${EOM}"]"""
    }
}
