/*
 * Shows rides in a RecyclerView, where a null entry stands for a loading row. getItemViewType
 * picks the row type by whether the entry is null, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills only ride rows through RideViewHolder.bind. addRides replaces
 * the list whole, and toggleLoadingStatus appends or removes a trailing null; both refresh every
 * row. Taps on a ride row go to the listener given at construction.
 */
package com.galnodor.ui.adapter

import android.location.Address
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.mobapps.client.carvip.R
import com.galnodor.data.RideStatusRefs
import com.galnodor.models.Ride
import com.galnodor.utils.Utils
import com.galnodor.utils.show
import com.galnodor.utils.hide
import com.parse.ParseObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException

class RideAdapter(itemClickListener: OnItemClickListener<Ride?>) : RecyclerView.Adapter<RideAdapter.RideViewHolder>() {
    /**
     * Null until addRides gets a non-null list; while null there are zero rows and
     * toggleLoadingStatus keeps it null.
     */
    private var rideList: List<Ride?>? = null
    private val itemClickListener: OnItemClickListener<Ride?>

    init {
        this.itemClickListener = itemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RideViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(if (viewType == RIDE_VIEW_TYPE) R.layout.race_item_list else R.layout.item_loading, parent, false)
        return RideViewHolder(view)
    }

    override fun onBindViewHolder(holder: RideViewHolder, position: Int) {
        // Loading rows have nothing to bind, so only ride rows reach bind and get a click
        // listener.
        if (getItemViewType(position) == RIDE_VIEW_TYPE) {
            if (rideList != null) {
                val ride: Ride? = rideList!![position]
                if (ride != null) {
                    holder.bind(ride)
                    holder.itemView.setOnClickListener(View.OnClickListener { view -> itemClickListener.onItemClick(ride) })
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return if (rideList != null) rideList!!.size else 0
    }

    fun toggleLoadingStatus() {
        // a null item at the end is shown as the loading row: added when absent, removed when present
        rideList = if (rideList?.lastOrNull() != null) rideList?.plus(null) else rideList?.dropLast(1)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // getItemCount is 0 for a null list, so this is only asked for positions that exist.
        return if (rideList?.get(position) != null) RIDE_VIEW_TYPE else VIEW_TYPE_LOADING
    }

    /**
     * Replaces the current list, including any trailing loading row, rather than appending; a null
     * argument is ignored and triggers no refresh.
     */
    fun addRides(rides: List<Ride?>?) {
        if (rides != null) {
            rideList = rides
            notifyDataSetChanged()
        }
    }

    class RideViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(ride: Ride?) {
            // date
            if (ride != null) {
                val createdAt: Date? = ride.getCreatedAt()
                if (createdAt != null) {
                    val date: TextView = itemView.findViewById(R.id.date)
                    val formatter = SimpleDateFormat("dd/MM/yy 'às' HH:mm", Locale.getDefault())
                    date.text = formatter.format(createdAt)
                }
            }
            // origin
            if (ride != null) {
                val origin: String? = ride.getOriginAddress()
                if (origin != null) {
                    val originText: TextView = itemView.findViewById(R.id.origin)
                    originText.text = origin
                }
            }
            // status
            if (ride != null) {
                val status: ParseObject? = ride.getStatus()
                if (status != null) {
                    val rideStatus: TextView = itemView.findViewById(R.id.status)
                    // Status ids not matched below leave this empty, which also clears text left
                    // from a recycled row.
                    var text: String = ""
                    when (status.objectId) {
                        RideStatusRefs.CANCELED_BY_CLIENT, RideStatusRefs.CANCELED_BY_DRIVER -> text = itemView.getContext().getString(R.string.races_historic_canceled)
                        RideStatusRefs.FINISHED -> {
                            val price = ride.getPrice()
                            if (price != null) {
                                val currencyFormat: NumberFormat = NumberFormat.getCurrencyInstance()
                                // The price is formatted as currency for the device's default
                                // locale, then inserted into the finished-status string.
                                text = itemView.getContext().getString(R.string.races_historic_ended, currencyFormat.format(price))
                            } else {
                                text = itemView.getContext().getString(R.string.activity_ride_historic_status_finish)
                            }
                        }
                    }
                    rideStatus.text = text
                }
            }
            // destination
            val destination: String = getDestiny(ride?.getDestinationAddress(), ride?.getDestinyLatLng())
            if (!destination.isBlank()) {
                val destiny: TextView = itemView.findViewById(R.id.destiny)
                destiny.text = destination
                val containerDestiny: LinearLayout = itemView.findViewById(R.id.containerDestiny)
                // Shown or hidden on every bind, since the holder may be reused for a ride with a
                // different destination.
                containerDestiny.show()
            } else {
                val containerDestiny: LinearLayout = itemView.findViewById(R.id.containerDestiny)
                containerDestiny.hide()
            }
        }

        // the destination is stored either as plain text or as latitude + longitude
        private fun getDestiny(destinationString: String?, destinationLatLng: JSONArray?): String {
            if (destinationString != null && !destinationString.isBlank()) {
                return destinationString
            } else if (destinationLatLng != null) {
                return try {
                    // Index 0 is read as latitude and 1 as longitude; a missing or non-numeric
                    // entry throws JSONException and yields an empty string.
                    val latLng: LatLng = LatLng(destinationLatLng.getDouble(0), destinationLatLng.getDouble(1))
                    val geocoded: Address = Utils.convertLatLngToAddress(latLng, itemView.getContext())
                    geocoded.getAddressLine(0)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    ""
                }
            }
            return ""
        }
    }

    companion object {
        /**
         * The two values only need to differ; getItemViewType and onCreateViewHolder compare
         * against them.
         */
        private const val RIDE_VIEW_TYPE: Int = 1
        private const val VIEW_TYPE_LOADING: Int = 2
    }
}
