/*
 * Builds the DISCONNECT frame, whose only header is receipt, left out when null.
 */
package eu.prilavik.corax.stomp

data class Disconnect(
    val receipt: String? = null
) : ClientStompCommand {
    override fun commandName(): String {
        return "DISCONNECT"
    }

    override fun headers(): Map<String, String?> {
        return mapOf(
            Pair("receipt", receipt)
        )
    }
}
