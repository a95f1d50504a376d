/*
 * Calls go in order: open the connection, create the consumer on it, then subscribe per routing
 * key. Use checkBindKey to avoid binding a key twice. requestConnection returns the service
 * itself, so the calls can chain.
 */
package com.galnodor.services.realtime

import org.json.JSONObject

/**
 * A connection to the real-time broker: one consumer queue bound to routing keys, whose messages
 * go to the RealTimeService observers, and a producer for outgoing messages.
 */
interface ServiceRealTime {

    /** Opens the connection the params name (SERVER_URL_KEY, CONNECTION_NAME) unless one is open. */
    suspend fun requestConnection(params: HashMap<String, String?>?): ServiceRealTime

    /** Declares the consumer queue under the name, on the open connection. */
    suspend fun createConsumer(name: String)

    fun publishMessage(message: JSONObject)

    /** Binds the consumer queue to the routing key and starts consuming. */
    fun subscribe(bindKey: String)

    /** True when the routing key is already bound. */
    fun checkBindKey(bindKey: String): Boolean

    /**
     * Suspends like the opening calls, so it must be called from a coroutine.
     */
    suspend fun closeConnection()
}
