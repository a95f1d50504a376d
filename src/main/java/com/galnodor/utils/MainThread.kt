package com.galnodor.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the block on the main thread and returns when it is done. Presenters call it inside their
 * coroutines, which run on a background dispatcher, to reach the view.
 */
suspend fun runOnMain(block: () -> Unit) = withContext(Dispatchers.Main) { block() }
