/*
 * Gives each presenter its own coroutine scope and a shared session check. Work launched in the
 * scope runs on the IO dispatcher under a SupervisorJob, so one failed child does not cancel the
 * others. requestSessionStatus fetches the current user there and posts the result to the main
 * thread.
 */
package com.galnodor.core

import com.parse.ParseException
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Base of the screens' presenters: a coroutine scope on a background dispatcher, since the
 * presenters make blocking Parse calls inside launch and reach their views through the main thread.
 */
open class Presenter : CoroutineScope {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    enum class Error { SUCCESS, INVALID_SESSION_TOKEN, CONNECTION_ERROR }

    /** Asks the server whether the signed-in user's session still holds; the answer comes on the main thread. */
    fun requestSessionStatus(callback: (Error) -> Unit) {
        launch {
            val status = try {
                // With no signed-in user nothing is fetched, and the answer is SUCCESS.
                ParseUser.getCurrentUser()?.fetch()
                Error.SUCCESS
            } catch (e: ParseException) {
                // Only an invalid session token counts as a lost session. Any other Parse error,
                // such as having no network, is reported as CONNECTION_ERROR.
                if (e.code == ParseException.INVALID_SESSION_TOKEN) Error.INVALID_SESSION_TOKEN else Error.CONNECTION_ERROR
            }
            withContext(Dispatchers.Main) { callback(status) }
        }
    }
}
