/*
 * Describes an UNSUBSCRIBE frame whose only header is the id.
 */
package eu.prilavik.corax.stomp

data class Unsubscribe(val id: String) : ClientStompCommand {
    override fun commandName() = "UNSUBSCRIBE"

    override fun headers(): Map<String, String?> = mapOf("id" to id)
}
