/*
 * Builds the SEND frame; linkedMapOf keeps header order, and doWrite drops a null ack or receipt
 * and escapes the body.
 */
package eu.prilavik.corax.stomp

data class Send(
    val destination: String,
    val contentType: String,
    val body: String,
    val receipt: String? = null,
    val ack: Ack? = null
) : ClientStompCommand {
    override fun commandName(): String {
        return "SEND"
    }

    override fun headers(): Map<String, String?> {
        return linkedMapOf(
            Pair("destination", destination),
            Pair("content-type", contentType),
            Pair("ack", ack?.safeName),
            Pair("receipt", receipt)
        )
    }

    override fun body(): String? {
        return body
    }
}
