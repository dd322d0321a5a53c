/*
 * Checks the exact text that the frame classes write. Each STOMP frame is one JSON string inside a
 * SockJS array, made of the command, its headers in declaration order, a blank line, the body and
 * a NUL. The tests also cover body escaping and the characters of a generated session id.
 */
package eu.prilavik.corax.stomp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The client frames as written on the wire: SockJS-wrapped, JSON-escaped STOMP.
 */
class FramingTest {
    @Test
    fun commandsLeaveOutNullHeadersAndEscapeTheBody() {
        // Connect built from only a version and a heart-beat writes no host line, while the
        // CONNECT that Stomp sends in OnMessageTest carries host:*.
        assertEquals("""["CONNECT\naccept-version:1.2\nheart-beat:0,0\n\n\u0000"]""", Connect("1.2", "0,0").doWrite())
        assertEquals("""["SUBSCRIBE\nid:sub-3\ndestination:/q\nack:client-individual\n\n\u0000"]""",
            Subscribe("sub-3", "/q", Ack.client_individual).doWrite())
        assertEquals("""["UNSUBSCRIBE\nid:sub-3\n\n\u0000"]""", Unsubscribe("sub-3").doWrite())
        assertEquals("""["DISCONNECT\n\n\u0000"]""", Disconnect().doWrite())
        assertEquals("""["SEND\ndestination:/q\ncontent-type:text/plain\nack:client\nreceipt:r\n\nsay \"hi\"\u0000"]""",
            Send("/q", "text/plain", "say \"hi\"", "r", Ack.client).doWrite())
    }

    @Test
    fun escapeStompBodyEscapesQuoteBackslashAndControlCharacters() {
        assertEquals("""a\"b\nc\rd\\e\u0009f""", escapeStompBody("a\"b\nc\rd\\e\tf"))
        val plain = "nothing to escape"
        // assertSame proves that a body with nothing to escape comes back as the very same
        // instance.
        assertSame(plain, escapeStompBody(plain))
    }

    @Test
    fun sessionIdTakesItsLengthFromTheAlphabet() {
        val id = Stomp.generateRandomSessionId(8, 0)
        assertEquals(8, id.length)
        // The id is passed as the failure message, so a failed check shows the whole id.
        assertTrue(id.all { it in Stomp.randomStringChars }, id)
    }
}
