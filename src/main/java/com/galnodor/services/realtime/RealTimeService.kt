/*
 * A single RabbitMQ client that connects to a broker, receives JSON messages on one queue and
 * publishes JSON messages through a separate channel. `init(context)` must run first, because the
 * broker's default host, user and password are read from the app's resources. After that,
 * `requestConnection` opens the connection, `createConsumer` declares the queue and `subscribe`
 * binds routing keys to it and starts consuming. Each delivery is parsed into a `JSONObject` and
 * passed to every registered observer. `publishMessage` sends on its own channel, using the
 * exchange and routing key found in the params given to the latest `requestConnection`.
 */
package com.galnodor.services.realtime

import android.content.Context
import android.content.res.Resources
import android.util.Log
import com.rabbitmq.client.AMQP
import com.rabbitmq.client.Address
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.Consumer
import com.rabbitmq.client.Envelope
import com.rabbitmq.client.ShutdownSignalException
import com.mobapps.client.carvip.R
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RealTimeService private constructor() : ServiceRealTime {
    var connection: Connection? = null
    var consumerChannel: Channel? = null
    private var producerChannel: Channel? = null
    var consumerQueue: AMQP.Queue.DeclareOk? = null
    private var factory: ConnectionFactory? = null
    private var params: HashMap<String, String?>? = null
    /**
     * Set while `openConnection` runs, so a second `requestConnection` does not start a parallel
     * attempt. It is cleared on both success and failure.
     */
    private var tryOpenConnection = false
    private var tryCreateConsumer = false
    /**
     * Routing keys already bound to the consumer queue. `subscribe` skips duplicates, and
     * `closeConnection` empties the list so the keys can be bound again later.
     */
    private val bindKeys = ArrayList<String>()

    companion object {
        private const val TAG = "MessageClient"
        // Read on every access. Touching it before `init(context)` throws, because `settings` is
        // lateinit.
        private val URL_SERVER get() = settings.getString(R.string.real_time_server)
        private const val DEFAULT_EXCHANGE = "amq.topic"

        const val EXCHANGE_KEY = "EXCHANGE_KEY"
        const val ROUTING_KEY = "ROUTING_KEY"
        const val CONNECTION_NAME = "CONNECTION_NAME"
        const val SERVER_URL_KEY = "SERVER_URL_KEY"

        // One host on three ports. The client tries these addresses until one accepts the
        // connection.
        private val addressCluster get() = arrayOf(
            Address(URL_SERVER, 5672),
            Address(URL_SERVER, 5673),
            Address(URL_SERVER, 5674)
        )

        private var instance: ServiceRealTime? = null
        // Notification loops iterate over a snapshot of this list. Registering or unregistering an
        // observer during a notification therefore never throws `ConcurrentModificationException`.
        private val observers = CopyOnWriteArrayList<RealTimeObserver>()

        /** The app's settings: the broker's default address, its user and password. */
        private lateinit var settings: Resources

        /** Keeps the app's settings, which the connection reads, and makes the instance. */
        @JvmStatic
        fun init(context: Context) {
            settings = context.applicationContext.resources
            init()
        }

        // Creates the instance without setting `settings`, so anything that reads the resources
        // still needs `init(context)` first.
        fun init() {
            if (instance == null) {
                instance = RealTimeService()
            }
        }

        // Runs under the companion's lock and creates the instance on first use.
        @Synchronized
        fun getInstance(): ServiceRealTime {
            init()
            return instance as ServiceRealTime
        }

        fun registerObserver(realTimeObserver: RealTimeObserver) {
            observers.add(realTimeObserver)
        }

        fun unregisterObserver(realTimeObserver: RealTimeObserver) {
            observers.remove(realTimeObserver)
        }
    }

    interface RealTimeObserver {
        suspend fun onReceived(routingKey: String, json: JSONObject)
        suspend fun connectionLost()
    }

    /**
     * Passed to `basicConsume` by `subscribe`. The lifecycle callbacks only log; `handleDelivery`
     * carries the messages.
     */
    class SubscriptionConsumer() : Consumer {
        override fun handleConsumeOk(consumerTag: String?) {
            Log.d(TAG, "handleConsumeOk: consumerTag:" + consumerTag)
        }

        override fun handleCancelOk(consumerTag: String?) {
            Log.d(TAG, "handleCancelOk: consumerTag:" + consumerTag)
        }

        override fun handleCancel(consumerTag: String?) {
            Log.d(TAG, "handleCancel: consumerTag:" + consumerTag)
        }

        override fun handleShutdownSignal(consumerTag: String?, sig: ShutdownSignalException?) {
            Log.d(TAG, "handleShutdownSignal: consumerTag:" + consumerTag)
        }

        override fun handleRecoverOk(consumerTag: String?) {
            Log.d(TAG, "handleRecoverOk: consumerTag:" + consumerTag)
        }

        override fun handleDelivery(
            consumerTag: String?,
            envelope: Envelope?,
            properties: AMQP.BasicProperties?,
            body: ByteArray?
        ) {
            // A delivery that lacks an envelope, a routing key or a body is dropped without
            // notifying anyone.
            if (envelope == null) return
            val routingKey = envelope.routingKey ?: return
            if (body == null) return
            Log.d(TAG, "Received:")
            // The body is decoded with the platform default charset, which is UTF-8 on Android,
            // and must be a JSON object text.
            val message = String(body, Charset.defaultCharset())
            Log.d(TAG, "routingKey:$routingKey body:$message")
            val jsonObject = JSONObject(message)
            // Each delivery gets its own coroutine and `handleDelivery` returns at once. Observers
            // run in list order within one delivery, but the notifications of two deliveries may
            // overlap.
            CoroutineScope(Dispatchers.IO).launch {
                for (realTimeObserver in observers) {
                    realTimeObserver.onReceived(routingKey, jsonObject)
                }
            }

        }
    }

    override suspend fun requestConnection(params: HashMap<String, String?>?): ServiceRealTime {
        Log.d(TAG, "requestConnection:")
        this.params = params
        // The params are stored even when no connection is opened, so later sends and
        // subscriptions use the newest exchange and routing key.
        if ((connection == null || connection!!.isOpen.not()) && tryOpenConnection.not()) {
            openConnection()
        }
        return this
    }

    private suspend fun openConnection() {
        Log.d(TAG, "openConnection:")
        tryOpenConnection = true
        try {
            factory = ConnectionFactory()
            factory!!.username = settings.getString(R.string.real_time_user)
            factory!!.password = settings.getString(R.string.real_time_password)
            var newConnection: Connection? = null
            // For example, the params `{SERVER_URL_KEY: "h"}` give the addresses h:5672, h:5673
            // and h:5674. The connection name comes from `CONNECTION_NAME`.
            val serverUrl: String? = params?.get(SERVER_URL_KEY)
            if (params != null && serverUrl != null) {
                newConnection = factory!!.newConnection(
                    arrayOf(
                        Address(serverUrl, 5672),
                        Address(serverUrl, 5673),
                        Address(serverUrl, 5674)
                    ), params?.get(CONNECTION_NAME)
                )
            }
            // Fall back to the default cluster when no server URL is given
            if (newConnection == null) {
                // `newConnection` returns a connection or throws. If a server URL is given and
                // connecting fails, control goes to the catch block and the default cluster is not
                // tried.
                newConnection =
                    factory!!.newConnection(addressCluster, params?.get(CONNECTION_NAME))
            }
            connection = newConnection
            Log.d(TAG, "Connection Open!")
            tryOpenConnection = false
        } catch (e: Exception) {
            // Clearing the flag lets the next `requestConnection` retry. Every observer then hears
            // `connectionLost`.
            tryOpenConnection = false
            for (realTimeObserver in observers) {
                realTimeObserver.connectionLost()
            }
            Log.d(TAG, "Error:" + e.message)
            e.printStackTrace()
        }
    }

    override suspend fun createConsumer(name: String) {
        // Does nothing until an open connection exists.
        if (connection == null || connection!!.isOpen.not()) return

        // A channel is created when none exists, or when the old one has closed and no creation is
        // already running.
        if (consumerChannel == null || (consumerChannel!!.isOpen.not() && tryCreateConsumer.not())) {
            tryCreateConsumer = true
            Log.d(TAG, "try create new Consumer!")
            consumerChannel = connection?.createChannel()
            // The queue is neither durable nor exclusive, and the broker deletes it once its last
            // consumer goes away.
            consumerQueue = consumerChannel?.queueDeclare(
                name,  /*durable*/false,  /*exclusive*/false,  /*autoDelete*/true,
                null
            )
            Log.d(TAG, "New Consumer create!")
            tryCreateConsumer = false
        }
    }

    /**
     * Sends without waiting for the result. Any exception from `send` is only logged.
     */
    override fun publishMessage(message: JSONObject) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                send(message)
            } catch (e: Exception) {
                Log.d(TAG, "Error:" + e.message)
                e.printStackTrace()
            }
        }
    }

    private suspend fun send(message: JSONObject) = withContext(Dispatchers.IO) {
        Log.d(TAG, "send message:$message")
        val json = message.toString()
        // With no open connection, the message is dropped silently.
        if (connection != null && connection!!.isOpen) {
            // The producer channel is reused and recreated only when it is missing or closed.
            if (producerChannel == null) {
                producerChannel = connection?.createChannel()
            } else if (producerChannel != null && producerChannel!!.isOpen.not()) {
                producerChannel = connection?.createChannel()
            }
            // The exchange defaults to `amq.topic`. The routing key comes only from `ROUTING_KEY`
            // in the params and may be null.
            val exchange: String = params?.get(EXCHANGE_KEY) ?: DEFAULT_EXCHANGE
            val routingKey = params?.get(ROUTING_KEY)
            val msgBytes = json.toByteArray()
            producerChannel?.basicPublish(exchange, routingKey, null, msgBytes)
        }
    }

    /**
     * Needs `createConsumer` to have run first, otherwise only the "Consumer null" line is logged.
     */
    override fun subscribe(bindKey: String) {
        Log.d(TAG, "try subscribe bindKey:$bindKey")
        if (bindKeys.contains(bindKey)) {
            Log.d(TAG, "bindKey:$bindKey exist")
            return
        }
        val channel = consumerChannel
        if (channel != null) {
            val queue = consumerQueue?.queue
            val exchange: String = params?.get(EXCHANGE_KEY) ?: DEFAULT_EXCHANGE
            // The key is recorded only after `queueBind` returns, so a failed bind can be retried.
            channel.queueBind(queue, exchange, bindKey)
            bindKeys.add(bindKey)
            Log.d(TAG, "bindKey:$bindKey")
            val consumerTag =
                channel.basicConsume(consumerQueue?.queue, true, SubscriptionConsumer())
            if (consumerTag != null) return
        }
        Log.d(TAG, "subscribe: Consumer null")
    }

    override fun checkBindKey(bindKey: String): Boolean {
        return bindKeys.contains(bindKey)
    }

    /**
     * Closes the consumer channel, then the producer channel, then the connection. An exception
     * stops the remaining closes. The fields keep their objects, but `isOpen` becomes false, so
     * `requestConnection` will open a new connection.
     */
    override suspend fun closeConnection() {
        Log.d(TAG, "closeConnection:")
        try {
            bindKeys.clear()
            consumerChannel?.close()
            producerChannel?.close()
            connection?.close()
        } catch (e: Exception) {
            Log.d(TAG, "closeConnection Error:" + e.message)
            e.printStackTrace()
        }
    }


}
