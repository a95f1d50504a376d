/*
 * Keeps the signed-in client and the device's push token in one process-wide object. loadClient
 * queries the client row whose "user" is the current Parse user and stores it in instance.
 * awaitInstance runs that load on the IO dispatcher when nothing is loaded yet, and refresh then
 * saves the token on that row.
 */
package com.galnodor.core

import com.galnodor.models.Client
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The signed-in client: refreshes the Parse session, loads the client's row and registers the
 * device's push token on it. Blocking calls throw ParseException; callers run them off the main
 * thread.
 */
object AppCore {

    /** The push token of this device, once Firebase has given it. */
    private var token: String? = null

    /** The client loaded by loadClient(). */
    lateinit var instance: Client

    fun setToken(token: String) {
        this.token = token
    }

    fun getToken(): String? = token

    /** The client, loaded first if it isn't yet. */
    suspend fun awaitInstance(): AppCore {
        // Loads only once per process. Later calls return at once, even if the row has changed on
        // the server since.
        if (!::instance.isInitialized) withContext(Dispatchers.IO) { loadClient() }
        return this
    }

    /** Fetches the signed-in user again, then its client; a user deleted on the server throws OBJECT_NOT_FOUND. */
    @Throws(ParseException::class)
    fun refreshSession() {
        ParseUser.getCurrentUser().fetch()
        loadClient()
    }

    /** Loads the client row of the signed-in user from the server. */
    @Throws(ParseException::class)
    fun loadClient(): Client {
        // getFirst throws OBJECT_NOT_FOUND when no row matches, which leaves any earlier instance
        // in place.
        instance = ParseQuery.getQuery(Client::class.java)
            .whereEqualTo("user", ParseUser.getCurrentUser())
            .first
        return instance
    }

    /** Registers the push token on the client's row. */
    fun refresh() {
        // Needs loadClient to have run first; an uninitialized instance throws.
        instance.registerToken()
    }
}
