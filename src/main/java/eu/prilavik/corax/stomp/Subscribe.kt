/*
 * Describes a SUBSCRIBE frame whose ack header holds ack's safeName, or null when no ack is given.
 */
package eu.prilavik.corax.stomp

data class Subscribe(val id: String, val destination: String, val ack: Ack? = null) : ClientStompCommand {
    override fun commandName() = "SUBSCRIBE"

    override fun headers(): Map<String, String?> = mapOf("id" to id, "destination" to destination, "ack" to ack?.safeName)
}
