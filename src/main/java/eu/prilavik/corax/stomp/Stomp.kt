/*
 * Connects to a SockJS endpoint with OkHttp and speaks STOMP over the WebSocket that results.
 * connect first fetches the server's /info JSON and, if websockets are enabled, opens a socket
 * with this instance as its listener. The SockJS open frame triggers CONNECT, and the CONNECTED
 * reply stores the socket; until then subscribe, unsubscribe, sendMesage and disconnect return
 * false. MESSAGE frames are parsed and handed to every registered StompListener, while a close or
 * failure resets to Disconnected and drops all subscriptions and ids.
 */
package eu.prilavik.corax.stomp

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.security.SecureRandom
import java.util.BitSet
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Stomp client
 */
class Stomp(
    client: OkHttpClient? = null,
    val gson: Gson = Gson(),
    debug: Boolean = true
) : WebSocketListener() {

    /**
     * Set only when CONNECTED arrives and cleared on Disconnected; whether it is null is what the
     * sending methods check.
     */
    private var webSocket : WebSocket? = null
    /**
     * Maps each destination to its subscription id "sub-<bit>", one entry per destination, so a
     * second subscribe to the same destination is refused.
     */
    private var subscriptions = HashMap<String, String>()
    /**
     * Marks which numeric subscription ids are in use, and the lowest free one is reused: with
     * sub-0 and sub-1 taken and sub-0 then unsubscribed, the next subscribe gets sub-0 again.
     */
    private val ids = BitSet(12)
    /**
     * Used only to pick the SockJS server number in connect.
     */
    private val random = Random()

    /**
     * Invoked synchronously on the thread that delivers the event, which for incoming frames is
     * OkHttp's socket thread.
     */
    val listeners = arrayListOf<StompListener>()
    /**
     * Sent as the host header of CONNECT; connect replaces it with the endpoint's "host:port".
     */
    var host = "*"
    var stompState = StompState.Disconnected
        private set

    /**
     * Without a supplied client a new one is built, and with debug it logs whole request and
     * response bodies through log.
     */
    val client = client ?: OkHttpClient.Builder().apply {
        if (debug) {
            addInterceptor(HttpLoggingInterceptor(HttpLoggingInterceptor.Logger {
                log.info(it)
            }).apply {
                level = HttpLoggingInterceptor.Level.BODY
            })
        }
    }.build()

    companion object {
        // Shared by all instances and replaceable before use.
        var log : LogWrapper = JdkLogger(Stomp::class)
        init {
            // Close every open socket when the JVM exits
            Runtime.getRuntime().addShutdownHook(Thread {
                // The copy-on-write list lets this loop run while socket callbacks add or remove
                // entries.
                openWS.forEach { it.close(1000, "Go bye") }
                println("Bye!")
            })
        }
        // Holds sockets from onOpen until onClosed, across all Stomp instances.
        private val openWS = CopyOnWriteArrayList<WebSocket>()

        // Each of the numChars characters is drawn uniformly from randomStringChars by
        // SecureRandom; with 32 symbols every character carries 5 bits, so 8 characters give 40
        // bits.
        fun generateRandomSessionId(numChars: Int, entropy: Int): String =
            SecureRandom().let { rand ->
                CharArray(numChars).let { buff ->
                    for (i in 0..numChars - 1) {
                        buff[i] = randomStringChars[rand.nextInt(randomStringChars.length)]
                    }
                    String(buff)
                }
            }

        val randomStringChars = "abcdefghijklmnopqrstuvwxyz012345"
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        log.info("onMessage: $text")
        // First character is the SockJS frame type: 'o' = open, 'a' = array of messages
        when(text[0]) {
            'o' -> {
                // This is sent only after the SockJS open frame. The server's reply is handled
                // below as CONNECTED. The client sends no heart-beats, so it offers none and asks
                // the server for one every 10 s.
                val connect = Connect("1.2,1.1,1.0",
                    "0,10000", host)
                sendCommand(webSocket, connect)
            }
            'a' -> {
                // Drops the type character, bracket and opening quote at the front and the closing
                // quote and bracket at the end, so the array is read as one string: a["ABC"]
                // yields ABC, still JSON-escaped.
                val data = text.subSequence(3, text.lastIndex - 1)

                // The command line ends at the first NL.
                val headEnd = data.indexOf(NL)
                val bodyStart = data.indexOf(NBODY)
                // A heart-beat is a bare newline: it has no blank line and is no frame.
                if (bodyStart < 0) return

                val cmd = data.subSequence(0, headEnd)
                // Header lines without a colon are dropped, each value is only the text between
                // the first and second colon, and a repeated key keeps its last value.
                val headers = data.subSequence(headEnd+2, bodyStart)
                    .split(NL).filter { it.contains(':') }
                    .map { line -> line.split(":").let { Pair(it[0], it[1]) } }.toMap()


                // Storing the socket here is what enables subscribe, unsubscribe, sendMesage and
                // disconnect.
                if (cmd == "CONNECTED") {
                    this.webSocket = webSocket
                    changeState(StompState.Connected)
                }
                if (cmd == "MESSAGE") {
                    // A missing destination header becomes the string "null".
                    val destination = headers["destination"].toString()
                    // The body runs from after the first escaped blank line to the escaped NUL
                    // terminator. Its JSON escapes are then undone, so an escaped quote becomes a
                    // plain quote and an escaped newline a line break.
                    val body = gson.fromJson("\"" + data.subSequence(bodyStart + 4, data.indexOf(EOM)) + "\"", String::class.java)
                    log.debug("Got message $body for $destination")
                    // Every listener receives the same Message instance.
                    listeners.forEach {
                        it.onMessage(destination, StompListener.Message(headers, body))
                    }
                }
                if (cmd == "RECEIPT") {
                    val id = headers["receipt-id"]
                    // Matches the default receipt of disconnect, so a plain disconnect() ends with
                    // this side closing the socket once the server confirms.
                    if (id == "close-please") {
                        webSocket.close(1000, "bye now :)")
                    }
                }

            }
            else -> {

            }
        }
    }

    /**
     * Listeners see the new state before the cleanup, so inside stateChanged the old subscriptions
     * still exist; after that each one is reported as unsubscribed.
     */
    private fun changeState(stompState: StompState, headers : Map<String, String> = mapOf())
    {
        val oldState = this.stompState
        this.stompState = stompState
        listeners.forEach {
            it.stateChanged(oldState, stompState, headers)
        }
        if (stompState == StompState.Disconnected) {
            webSocket = null;
            subscriptions.forEach { destination, _ ->
                listeners.forEach {
                    it.subscribeState(false, destination)
                }
            }
            subscriptions.clear()
            // Clearing the bits makes ids start again at sub-0 on the next connection.
            ids.clear()
        }

    }

    fun isSubscribed(destination: String) = subscriptions.containsKey(destination)


    /**
     * Locked on this, as unsubscribe is, so taking a bit and updating the map happen together;
     * returns true only for a new subscription.
     */
    fun subscribe(destination: String) : Boolean =
        synchronized(this) {
            (webSocket ?: return false).let { wsRef ->
                if (!subscriptions.containsKey(destination)) {
                    ids.nextClearBit(0).let { bit ->
                        ids.set(bit, true)
                        Subscribe(
                            id = "sub-$bit",
                            destination = destination
                        )
                    }.also { subscribe ->
                        subscriptions[subscribe.destination] = subscribe.id
                        sendCommand(wsRef, subscribe)
                        listeners.forEach {
                            it.subscribeState(true, destination)
                        }
                        return true
                    }
                } else {
                    log.info("Subscribe: Already subscribed to $destination!")
                }
            }
            return false
        }



    /**
     * Frees the bit parsed from the stored id and returns true only if a subscription existed and
     * a socket is stored.
     */
    fun unsubscribe(destination: String) : Boolean =
        synchronized(this) {
            (webSocket ?: return false).let { wsRef ->
                subscriptions.remove(destination)?.let { subscription ->
                    // Subscription ids have the form "sub-<bit>"
                    subscription.substring(4).toInt().let { bit ->
                        ids.clear(bit)
                        sendCommand(wsRef, Unsubscribe(subscription))
                        listeners.forEach {
                            it.subscribeState(false, destination)
                        }
                    }
                    return true
                } ?: run {
                    log.info("Unsubscribe: Not subscribed to $destination!")
                }
            }
            return false
        }

    /**
     * Sends one SEND frame with the message as its body and returns true once it is handed to the
     * socket.
     */
    fun sendMesage(destination: String, message : String, contentType: String = "application/json") : Boolean
    {
        (webSocket ?: return false).let { wsRef ->
            sendCommand(wsRef, Send(destination, contentType, message))
            return true
        }
    }

    /**
     * With the default receipt the socket is closed when the server's RECEIPT arrives; force
     * closes at once without waiting. A custom receipt without force leaves closing to the server.
     */
    fun disconnect(receipt: String? = null, force: Boolean = false) : Boolean
    {
        (webSocket ?: return false).let { wsRef->
            Disconnect(receipt ?: "close-please")
                .let {
                    sendCommand(wsRef, it)
                    if (force)
                        wsRef.close(1000, "user disconnect")
                }
            return true
        }
    }

    private fun sendCommand(webSocket: WebSocket, clientStompCommand: ClientStompCommand) =
        sendCommand(webSocket, clientStompCommand.doWrite())

    /**
     * WebSocket.send only queues the text for OkHttp to write.
     */
    private fun sendCommand(webSocket: WebSocket, command: String) {
        webSocket.send(command)
        log.info("Sent command $command")
    }

     /**
      * Tracked so the shutdown hook can close it.
      */
     override fun onOpen(webSocket: WebSocket, response: Response?) {
        log.info("onOpen $response")
         openWS.add(webSocket)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        log.info("onClosed code=$code reason=$reason")
        // The close code and reason reach listeners as headers.
        changeState(StompState.Disconnected, mapOf("close" to code.toString(), "reason" to reason))
        openWS.remove(webSocket)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        log.info("onClosing code=$code reason=$reason")
        // OkHttp reports onClosed only once this side has closed too.
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
         log.warn("onFailure response=$response!", t)
        // Without an HTTP response the error header is the string "null".
        changeState(StompState.Disconnected, mapOf("error" to response?.code().toString()))
    }

    /**
     * Returns at once; the /info request and the socket are both set up asynchronously.
     */
    fun connect(endpoint : String, sessionId: String? = null) {
        HttpUrl.parse(endpoint).let { url ->
            host = url.host() + ":" + url.port()
            // The millisecond timestamp makes each info URL distinct.
            Request.Builder().url("${url.toString()}/info?t=${System.currentTimeMillis()}").build().let { request ->
                log.info("Connecting...")
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException?) {
                        log.error("Failed call ${call.request().url()}", e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The /info body must contain the keys websocket and entropy.
                        gson.fromJson(response.body().string(), JsonObject::class.java).let {
                            log.info("Server Info $it")
                            val websockets = it["websocket"].asBoolean
                            log.info("Websockets enabled? $websockets")
                            val entropy = it["entropy"].asInt
                            if (websockets) {
                                changeState(StompState.Connecting)
                                (url.host() + ":" + url.port() + url.encodedPath()).let { host ->
                                    val server = random.nextInt(1000)
                                    val session = sessionId ?: generateRandomSessionId(8, entropy)
                                    client.newWebSocket(
                                        Request.Builder().url((if (url.isHttps) "wss://" else "ws://")+host+"/${server}/${session}/websocket").build(),
                                        this@Stomp
                                    )
                                }
                            } else {
                                log.warn("Websockets on the server are disabled. Wont try connecting.")
                            }
                        }
                    }

                })
            }
        }
    }

    enum class StompState {
        Connecting, Connected, Disconnected
    }

    /**
     * subscribeState has an empty default, so a listener need only implement stateChanged and
     * onMessage.
     */
    interface StompListener {
        fun stateChanged(oldState: StompState, state: StompState, headers : Map<String, String> = mapOf())
        fun subscribeState(subscribed: Boolean, destination: String) {}
        fun onMessage(destination: String, response : Message)

        data class Message(val headers: Map<String, String>, val body: String)
    }
}
