/*
 * Drives Stomp with no network by calling its socket callbacks onMessage and onClosing with SockJS
 * frames written by hand. "o" opens the session, and "a[...]" carries an array of STOMP frames.
 * FakeSocket records every text frame Stomp sends and the code it closes with, so each test
 * asserts on the exact wire text. Stomp.log is shared across instances, so it is put back after
 * each test.
 */
package eu.prilavik.corax.stomp

import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Socket that keeps what Stomp sends and the code it closes with.
 */
class FakeSocket : WebSocket {
    /**
     * Frames are kept in send order, and send always reports success because adding to a list
     * returns true.
     */
    val sent = mutableListOf<String>()
    /**
     * Stays null until Stomp closes the socket.
     */
    var closedWith: Int? = null

    override fun request(): Request = throw UnsupportedOperationException()
    override fun queueSize() = 0L
    override fun send(text: String): Boolean = sent.add(text)
    override fun send(bytes: ByteString) = false
    override fun close(code: Int, reason: String?): Boolean {
        closedWith = code
        return true
    }
    override fun cancel() {}
}

/**
 * Server frames fed to Stomp.onMessage directly, and the calls that depend on CONNECTED.
 */
class OnMessageTest {
    /**
     * JUnit builds a new instance for each test, so each test starts with its own socket, recorder
     * and Stomp.
     */
    private val socket = FakeSocket()
    private val recorder = Recorder()
    private val stomp = Stomp().apply { listeners.add(recorder) }
    private val logged = mutableListOf<String>()
    private val defaultLog = Stomp.log

    @AfterEach
    fun restoreLog() {
        Stomp.log = defaultLog
    }

    /**
     * The open frame makes Stomp send CONNECT, and the CONNECTED frame then moves it to Connected;
     * together these put exactly one frame in sent.
     */
    private fun connect() {
        stomp.onMessage(socket, "o")
        stomp.onMessage(socket, """a["CONNECTED\nversion:1.2\nheart-beat:0,0\n\n\u0000"]""")
    }

    @Test
    fun openSendsConnectAndConnectedConnectsThroughStompLog() {
        Stomp.log = object : LogWrapper {
            override fun info(msg: String) { logged.add(msg) }
            override fun debug(msg: String) {}
            override fun warn(msg: String, t: Throwable?) {}
            override fun error(msg: String, e: Throwable?) {}
        }
        connect()
        val connect = """["CONNECT\naccept-version:1.2,1.1,1.0\nheart-beat:0,10000\nhost:*\n\n\u0000"]"""
        assertEquals(listOf(connect), socket.sent)
        // No "Connecting" event comes first, because connect on Stomp was never called; feeding
        // frames directly reports only Connected.
        assertEquals("Connected {}", recorder.next())
        assertTrue("Sent command $connect" in logged, logged.toString())
    }

    @Test
    fun messageGivesDestinationHeadersAndUnescapedBody() {
        // A frame that holds just a newline gives no listener event, since the next event recorded
        // is the message.
        stomp.onMessage(socket, """a["\n"]""")
        stomp.onMessage(socket,
            """a["MESSAGE\ndestination:/topic/a\nsubscription:sub-1\n\n{\"s\":\"a\\\\b\"}\n\nend\u0000"]""")
        // The JSON escapes are undone, so the JSON text a\\\\b becomes a\\b. Only the first blank
        // line ends the headers, so the body keeps its own blank line before "end".
        assertEquals("""message /topic/a sub-1 {"s":"a\\b"}""" + "\n\nend", recorder.next())
    }

    @Test
    fun closeFromTheServerIsAnswered() {
        // The server closes with 1002, and Stomp answers with the normal code 1000.
        stomp.onClosing(socket, 1002, "")
        assertEquals(1000, socket.closedWith)
    }

    @Test
    fun onlyTheDefaultReceiptCloses() {
        connect()
        assertTrue(stomp.disconnect("mine"))
        assertEquals("""["DISCONNECT\nreceipt:mine\n\n\u0000"]""", socket.sent.last())
        // A receipt for the caller's own id leaves the socket open.
        stomp.onMessage(socket, """a["RECEIPT\nreceipt-id:mine\n\n\u0000"]""")
        assertNull(socket.closedWith)
        // Only the receipt id "close-please" makes Stomp close.
        stomp.onMessage(socket, """a["RECEIPT\nreceipt-id:close-please\n\n\u0000"]""")
        assertEquals(1000, socket.closedWith)
    }

    @Test
    fun callsFailBeforeConnectedOrWhenNothingChanges() {
        // All four calls return false before Connected and send nothing.
        assertFalse(stomp.subscribe("/topic/a"))
        assertFalse(stomp.unsubscribe("/topic/a"))
        assertFalse(stomp.sendMesage("/topic/a", "x"))
        assertFalse(stomp.disconnect())
        connect()
        assertTrue(stomp.subscribe("/topic/a"))
        // A second subscribe to the same destination returns false, and unsubscribing a
        // destination never subscribed also returns false.
        assertFalse(stomp.subscribe("/topic/a"))
        assertFalse(stomp.unsubscribe("/topic/b"))
        // The two frames are CONNECT and the one SUBSCRIBE.
        assertEquals(2, socket.sent.size)
    }
}
