/*
 * Loads rides page by page inside a coroutine and adds each page to a LiveData list that the view
 * observes. The view is told when there are no rides at all or when a fetch fails.
 */
package com.galnodor.ui.historic

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.galnodor.models.Ride
import com.galnodor.utils.runOnMain
import com.galnodor.core.AppCore
import com.galnodor.core.Presenter
import kotlinx.coroutines.launch

class RideHistoryPresenter(val view: RideHistoryViewable): Presenter() {

    companion object {
        private const val TAG = "RideHistoricPresenter"
    }

    /**
     * This becomes true only when a fetch returns no rides while the list already holds some.
     * After that, every later loadRides call returns at once.
     */
    private var listFinish = false
    val rideList = MutableLiveData<List<Ride>>()
    init {
        rideList.value = listOf()
    }


    fun loadRides(skip: Int = 0) {
        Log.d(TAG, "loadRides skip:$skip")
        if(listFinish) return

        launch {
            try {
                val client = AppCore.instance
                val fetchedRides = Ride().fetchRides(skip, client)



                // An empty first page shows the no-result message and leaves listFinish false, so
                // a later call can try again.
                if(rideList.value.isNullOrEmpty() && fetchedRides.isNullOrEmpty()) {
                    runOnMain { view.showNoResultMessage() }
                } else {
                    listFinish = fetchedRides.isEmpty()

                    // This appends the new page to what is already shown. For example, 20 held
                    // rides plus 20 fetched ones give a list of 40.
                    val newList = rideList.value.let { if(it.isNullOrEmpty()) {
                        fetchedRides
                    } else {
                        it + fetchedRides
                    }
                    }

                    rideList.postValue(newList)
                }

            } catch (e: Exception) {
                // Any exception during the fetch leaves the list and listFinish as they were.
                e.printStackTrace()
                runOnMain { view.showConnectionError() }
            }
        }
    }

}
