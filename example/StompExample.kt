/*
 * Connects a Stomp client to the URL given as the first argument, or to a localhost default, and
 * waits up to ten seconds for the Connected state. It then turns each line of standard input into
 * a subscribe, unsubscribe, send or disconnect call and prints what the call returns. A listener
 * prints every state change, subscription change and message it hears. A latch that is counted
 * down on Connected hands that state from the listener's thread to main.
 */
package example

import eu.prilavik.corax.stomp.Stomp
import eu.prilavik.corax.stomp.Stomp.StompState
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Command-line caller of Stomp. Reads "sub DEST", "unsub DEST", "send DEST TEXT...", "quit" and
 * "quit force" from standard input.
 */
fun main(args: Array<String>) {
    val connected = CountDownLatch(1)
    val stomp = Stomp()
    stomp.listeners.add(object : Stomp.StompListener {
        override fun stateChanged(oldState: StompState, state: StompState, headers: Map<String, String>) {
            println("state $oldState -> $state $headers")
            if (state == StompState.Connected) connected.countDown()
        }

        override fun subscribeState(subscribed: Boolean, destination: String) {
            println((if (subscribed) "subscribed " else "unsubscribed ") + destination)
        }

        override fun onMessage(destination: String, response: Stomp.StompListener.Message) {
            println("message $destination ${response.body}")
        }
    })
    stomp.connect(args.firstOrNull() ?: "http://localhost:8080/ws")
    // The result of await is ignored, so a timeout still starts the input loop; commands issued
    // before Connected then print false.
    connected.await(10, TimeUnit.SECONDS)
    for (line in generateSequence(::readLine)) {
        // The limit of 3 keeps spaces inside the text, so "send /q hello there" splits into
        // "send", "/q" and "hello there". Blank lines and unknown words match no branch and are
        // skipped.
        val words = line.trim().split(" ", limit = 3)
        when (words[0]) {
            "sub" -> println(stomp.subscribe(words[1]))
            "unsub" -> println(stomp.unsubscribe(words[1]))
            "send" -> println(stomp.sendMesage(words[1], words.getOrElse(2) { "" }, "text/plain"))
            "quit" -> {
                // Only "quit force" closes at once; any other second word waits for the server's
                // receipt.
                println(stomp.disconnect(force = words.getOrNull(1) == "force"))
                break
            }
        }
    }
    // The socket's reader runs on the dispatcher, so this waits until Disconnected has been heard.
    stomp.client.dispatcher().executorService().run {
        shutdown()
        awaitTermination(5, TimeUnit.SECONDS)
    }
    // The process exits with status 0 even if the executor did not finish within five seconds.
    exitProcess(0)
}
