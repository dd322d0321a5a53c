/*
 * Runs Stomp over a real SockJS connection against the BrokerStub Spring Boot application. One
 * broker on a free port serves the whole class, started before all tests and closed after them.
 * Each test gets a fresh Recorder, and its events are taken one by one in the order the listener
 * heard them. connected() connects and consumes the Connecting and Connected events, so each test
 * then sees only the events it causes.
 */
package eu.prilavik.corax.stomp

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.boot.SpringApplication
import org.springframework.context.ConfigurableApplicationContext
import stubs.BrokerStub

/**
 * Listener that keeps what it hears, one line an event, for the test to take in order.
 */
class Recorder : Stomp.StompListener {
    /**
     * A blocking queue is used because listener calls come from the socket's thread while the test
     * reads from its own thread.
     */
    private val events = LinkedBlockingQueue<String>()

    override fun stateChanged(oldState: Stomp.StompState, state: Stomp.StompState, headers: Map<String, String>) {
        // The headers use Map's toString, for example "Disconnected {close=1000, reason=user
        // disconnect}".
        events.add("$state $headers")
    }

    override fun subscribeState(subscribed: Boolean, destination: String) {
        events.add((if (subscribed) "subscribed " else "unsubscribed ") + destination)
    }

    override fun onMessage(destination: String, response: Stomp.StompListener.Message) {
        // The subscription header is kept so that tests can see which subscription id carried the
        // message.
        events.add("message $destination ${response.headers["subscription"]} ${response.body}")
    }

    /**
     * Returns null after ten seconds without an event, so a missing event fails an assertion
     * instead of hanging the test.
     */
    fun next(): String? = events.poll(10, TimeUnit.SECONDS)
}

/**
 * The jobs, through Stomp as a caller uses it, against the stand-in broker of stubs/.
 */
class StompTest {
    companion object {
        private lateinit var broker: ConfigurableApplicationContext

        /**
         * Port 0 lets the server choose a free port, which connected() reads back from
         * local.server.port.
         */
        private fun startBroker(): ConfigurableApplicationContext =
            SpringApplication.run(BrokerStub::class.java, "--server.port=0")

        @JvmStatic
        @BeforeAll
        fun start() {
            broker = startBroker()
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            broker.close()
        }
    }

    private val recorder = Recorder()

    /**
     * By default each call builds a new Stomp with the recorder attached; passing an existing
     * Stomp reconnects that same client.
     */
    private fun connected(to: ConfigurableApplicationContext = broker,
                          stomp: Stomp = Stomp().apply { listeners.add(recorder) }): Stomp {
        stomp.connect("http://localhost:${to.environment.getProperty("local.server.port")}/ws")
        assertEquals("Connecting {}", recorder.next())
        assertEquals("Connected {}", recorder.next())
        return stomp
    }

    @Test
    fun connectReachesConnected() {
        assertEquals(Stomp.StompState.Connected, connected().stompState)
    }

    @Test
    fun subscribedMessageReachesTheListener() {
        val stomp = connected()
        assertTrue(stomp.subscribe("/topic/a"))
        assertTrue(stomp.isSubscribed("/topic/a"))
        assertEquals("subscribed /topic/a", recorder.next())
        assertTrue(stomp.sendMesage("/topic/a", """{"s":"a\"b"}"""))
        // The first subscription is sub-0, and the escaped quote in the JSON body survives the
        // round trip unchanged.
        assertEquals("""message /topic/a sub-0 {"s":"a\"b"}""", recorder.next())
    }

    @Test
    fun unsubscribeStopsMessagesAndFreesItsId() {
        val stomp = connected()
        stomp.subscribe("/topic/u1")
        stomp.subscribe("/topic/u2")
        assertTrue(stomp.unsubscribe("/topic/u1"))
        // After u1 (sub-0) and u2 (sub-1) are subscribed, u1 is dropped, so u3 takes the freed
        // sub-0.
        stomp.subscribe("/topic/u3")
        stomp.sendMesage("/topic/u1", "lost")
        stomp.sendMesage("/topic/u3", "kept")
        assertEquals("subscribed /topic/u1", recorder.next())
        assertEquals("subscribed /topic/u2", recorder.next())
        assertEquals("unsubscribed /topic/u1", recorder.next())
        assertEquals("subscribed /topic/u3", recorder.next())
        // Nothing is subscribed to /topic/u1 any more, so the next event is u3's "kept", carried
        // on sub-0.
        assertEquals("message /topic/u3 sub-0 kept", recorder.next())
    }

    @Test
    fun disconnectClosesOnTheReceipt() {
        assertTrue(connected().disconnect())
        // Disconnected comes only after the broker's receipt, with the close code and reason as
        // headers.
        assertEquals("Disconnected {close=1000, reason=bye now :)}", recorder.next())
    }

    @Test
    fun forcedDisconnectClosesAtOnce() {
        assertTrue(connected().disconnect(force = true))
        // A forced disconnect sends no receipt request and reports the reason "user disconnect".
        assertEquals("Disconnected {close=1000, reason=user disconnect}", recorder.next())
    }

    @Test
    fun lostConnectionReportsEachSubscriptionGone() {
        // A separate broker is used so that closing it leaves the shared one running for other
        // tests.
        val lost = startBroker()
        val stomp = connected(lost)
        stomp.subscribe("/topic/a")
        assertEquals("subscribed /topic/a", recorder.next())
        lost.close()
        // Only the prefix is checked, because the headers of a lost connection are not fixed.
        assertTrue(recorder.next()!!.startsWith("Disconnected "))
        // Each subscription is reported as gone after Disconnected.
        assertEquals("unsubscribed /topic/a", recorder.next())
        // The same client reconnects to the shared broker, and subscribing to /topic/a works again
        // as sub-0, since the lost subscriptions were cleared.
        assertTrue(connected(stomp = stomp).subscribe("/topic/a"))
        stomp.sendMesage("/topic/a", "again")
        assertEquals("subscribed /topic/a", recorder.next())
        assertEquals("message /topic/a sub-0 again", recorder.next())
    }
}
