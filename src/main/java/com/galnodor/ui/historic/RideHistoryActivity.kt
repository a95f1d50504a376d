/*
 * Shows the user's ride history as a paged list that grows while the user scrolls. The presenter
 * delivers rides through its rideList LiveData. The observer adds each batch to the adapter. A
 * scroll listener asks the presenter for the next page once the last row is fully visible, and
 * listIsLoading lets only one page request run at a time. A full-screen overlay blocks touches
 * until the first rides arrive or the presenter calls showNoResultMessage or showConnectionError.
 * Tapping a ride opens its details by object id.
 */
package com.galnodor.ui.historic

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.mobapps.client.carvip.R
import com.galnodor.models.Ride
import com.galnodor.util.ParseKeys
import com.galnodor.utils.hide
import com.galnodor.utils.show
import com.galnodor.ui.adapter.OnItemClickListener
import com.galnodor.ui.adapter.RideAdapter
import com.galnodor.ui.ridedetails.SingleRaceHistoric

class RideHistoryActivity : AppCompatActivity(), RideHistoryViewable, OnItemClickListener<Ride?> {

    /**
     * Must be assigned before initList runs, because initList observes presenter.rideList and
     * starts the first load.
     */
    private lateinit var presenter: RideHistoryPresenter
    private var rideAdapter: RideAdapter? = null
    /**
     * Set by the scroll listener when a page is requested, and reset by the observer or by a
     * failed next page.
     */
    private var listIsLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate:")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_history)
        presenter = RideHistoryPresenter(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_arrow)
        }

        initList()
    }

    private fun initList() {
        Log.d(TAG, "InitList")
        rideAdapter = RideAdapter(this)
        // Observing with the activity as lifecycle owner ties delivery to the activity being
        // started, and stops it on destroy.
        presenter.rideList.observe(this, Observer {
            run {
                // The scroll listener turned the adapter's loading indicator on, so it is switched
                // off here first. A page that brings no more rides ends the list: the flag then
                // stays set, so no further page is requested.
                if (listIsLoading) {
                    rideAdapter?.toggleLoadingStatus()
                    listIsLoading = it.size == rideAdapter?.itemCount
                }

                // A null or empty list adds nothing and leaves the full-screen overlay as it is.
                if (!it.isNullOrEmpty()) {
                    hideLoading()
                    rideAdapter?.let { adapter -> adapter.addRides(it) }
                }
            }
        })
        val rideRecyclerView = findViewById<RecyclerView>(R.id.rideRecyclerView)
        rideAdapter?.let { rideRecyclerView.adapter = it }
        rideRecyclerView.layoutManager = LinearLayoutManager(this)
        rideRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val adapter = recyclerView.adapter

                if (layoutManager != null && adapter != null) {
                    // Request the next page once the last item is fully visible
                    val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()
                    // With 20 rows, the last index is 19, so the request fires only when row 19 is
                    // fully on screen.
                    if (lastVisible == adapter.itemCount - 1) {
                        if (!listIsLoading) {
                            listIsLoading = true
                            rideAdapter?.toggleLoadingStatus()
                            Log.d(TAG, "RecyclerView onScrolled to finish count:" + adapter.itemCount)
                            // The adapter item count, less the loading row just added, is the
                            // starting position for the next page.
                            presenter.loadRides(adapter.itemCount - 1)
                        }
                    }
                }
            }
        })
        // The overlay goes up before the first request, so touches are blocked until a callback or
        // the first rides remove it.
        showLoading()
        presenter.loadRides()
    }

    override fun showNoResultMessage() {
        Log.d(TAG, "showNoResultMessage:")
        val viewFlipper = this.findViewById<ViewFlipper>(R.id.viewStatus)
        // Moves the flipper on to its next child, away from the list, then picks the text over the
        // animation.
        viewFlipper.showNext()

        val noRaceAlert = this.findViewById<TextView>(R.id.noRaceAlert)
        noRaceAlert.show()
        val connectionErrorView = this.findViewById<LottieAnimationView>(R.id.connectionErrorAnimation)
        connectionErrorView.hide()
        hideLoading()
    }

    override fun showConnectionError() {
        Log.d(TAG, "showMessage:")
        // A next page that fails keeps the list: its loading row goes, and a later scroll asks again.
        if (listIsLoading) {
            rideAdapter?.toggleLoadingStatus()
            listIsLoading = false
            Toast.makeText(this, R.string.activity_ride_history_connection_error, Toast.LENGTH_SHORT).show()
            return
        }
        // Only a failed first load gets here: the status view replaces the list, and the error
        // animation plays.
        val viewFlipper = this.findViewById<ViewFlipper>(R.id.viewStatus)
        viewFlipper.showNext()

        val noRaceAlert = this.findViewById<TextView>(R.id.noRaceAlert)
        noRaceAlert.hide()
        val connectionErrorView = this.findViewById<LottieAnimationView>(R.id.connectionErrorAnimation)
        connectionErrorView.show()
        connectionErrorView.playAnimation()
        hideLoading()
    }

    override fun onItemClick(item: Ride?) {
        Log.d(TAG, "onItemClicked:")
        item?.let {
            // Keeps the ride in the local datastore, since only its object id travels in the
            // intent.
            it.pinInBackground()
            val intent = Intent(this, SingleRaceHistoric::class.java)
            intent.putExtra(ParseKeys.RIDE_OBJECT_ID, item.objectId)
            // FLAG_ACTIVITY_NEW_TASK with SINGLE_TOP means an existing top instance of the details
            // screen is reused, not stacked again.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    private fun hideLoading() {
        Log.d(TAG, "hideLoading:")
        val loadingRaces = findViewById<RelativeLayout>(R.id.containerLoadingRaces)
        loadingRaces?.let {
            it.hide()
            // Undoes the touch block that showLoading set, so the list can be scrolled and tapped
            // again.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }

    }

    private fun showLoading() {
        Log.d(TAG, "showLoading:")
        val loadingRaces = findViewById<RelativeLayout>(R.id.containerLoadingRaces)
        loadingRaces?.let {
            it.show()
            // FLAG_NOT_TOUCHABLE makes the whole window ignore touches while the overlay shows. If
            // the container is missing, no flag is set.
            window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    companion object {
        private const val TAG = "RideHistoricActivity"
    }
}
