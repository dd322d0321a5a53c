/*
 * Lists STOMP ack modes; safeName writes underscores as hyphens, e.g. client-individual.
 */
package eu.prilavik.corax.stomp

enum class Ack {
    auto,
    client,
    client_individual;

    val safeName: String
        get() {
            return name.replace("_", "-")
        }
}
