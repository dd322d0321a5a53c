// Stand-in for the STOMP broker that the library talks to: a Spring Boot application with a SockJS
// STOMP endpoint at /ws and Spring's simple in-memory broker for /topic and /queue. It is not part
// of the library. Port from --server.port, 8080 by default.
package stubs

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.messaging.simp.config.MessageBrokerRegistry
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker
import org.springframework.web.socket.config.annotation.StompEndpointRegistry
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer

@SpringBootApplication
@EnableWebSocketMessageBroker
open class BrokerStub : WebSocketMessageBrokerConfigurer {
    override fun registerStompEndpoints(registry: StompEndpointRegistry) {
        registry.addEndpoint("/ws").withSockJS()
        // A session's frames reach the broker, and its replies the client, in the order sent.
        registry.setPreserveReceiveOrder(true)
    }

    override fun configureMessageBroker(registry: MessageBrokerRegistry) {
        registry.enableSimpleBroker("/topic", "/queue")
        registry.setPreservePublishOrder(true)
    }
}

fun main(args: Array<String>) {
    SpringApplication.run(BrokerStub::class.java, *args)
}
