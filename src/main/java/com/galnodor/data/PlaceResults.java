/*
 * Holds place search results, trims them to the few places nearest a given origin, and supplies
 * the RecyclerView adapter and view holder that list them. getNearestFive and getNearestThree
 * store the origin in a field and then call keepNearest, whose comparators read that field, so the
 * origin must be set before any sort runs. keepNearest replaces the places list with a new,
 * shorter list ordered by rank. PlaceAdapter shows the items, appends a trailing entry for
 * defining a place, and reports clicks to a Listener that the hosting Context implements.
 */
package com.galnodor.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.mobapps.client.carvip.R;
import com.galnodor.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class PlaceResults implements Serializable
{
    /**
     * keepNearest sorts this list in place by distance before replacing it with a new list, so a
     * list obtained earlier from getPlaces ends up reordered but not trimmed.
     */
    private ArrayList<PlaceItem> places = new ArrayList<>();

    /**
     * Read by compareByDistance and compareByOrigin; only getNearestFive and getNearestThree set
     * it.
     */
    private LatLng origin;

    public PlaceResults() {
    }

    /**
     * A result holding the one place that PlaceItem's constructor of the same arguments makes.
     */
    public PlaceResults(String id, String label, Double latitude, Double longitude, Double coordinateLatitude, Double coordinateLongitude) {
        places.add(new PlaceItem(id, label, latitude, longitude, coordinateLatitude, coordinateLongitude));
    }

    public ArrayList<PlaceItem> getPlaces()
    {
        return places;
    }

    /**
     * Returns the new list keepNearest builds, which also becomes the places field; for example,
     * eight places give the five nearest, ordered by rank.
     */
    public ArrayList<PlaceItem> getNearestFive(LatLng pOrigin){
        origin = pOrigin;

        keepNearest(5);

        return places;
    }

    /**
     * Same as getNearestFive with a limit of three; if there are fewer places, all of them are
     * kept.
     */
    public ArrayList<PlaceItem> getNearestThree(LatLng pOrigin){
        origin = pOrigin;

        keepNearest(3);

        return places;
    }

    public void setPlaces(ArrayList<PlaceItem> pPlaces)
    {
        this.places = pPlaces;
    }

    /**
     * Each place's coordinate pairs are sorted nearest first, so the first pair is its nearest
     * point; places are then sorted by that point, the first toKeepMax are taken, and the result
     * is sorted by rank. Example: with toKeep 3 and places at 4, 1, 7 and 2 km, the places at 1, 2
     * and 4 km are kept.
     */
    public void keepNearest(int toKeep){
        ArrayList<PlaceItem> newList = new ArrayList<>();

        int toKeepMax = 0;

        // Caps the count at the list size so the copy loop never indexes past the end; for
        // example, 2 places with toKeep 5 keep both.
        if(places.size() < toKeep) {
            toKeepMax = places.size();
        }
        else
            toKeepMax = toKeep;

        //sort by origin(closest) to furthest
        for(PlaceItem item : places)
            if (item.coordinates != null)
                Collections.sort(item.coordinates, (lhs, rhs) -> compareByDistance(lhs, rhs));

        // Must run after the per-place sort above, because each place is compared by its first
        // coordinate pair.
        Collections.sort(places, (lhs, rhs) -> compareByOrigin(lhs, rhs));

        //keep the toKeepMax places closest to origin
        for(int i=0; i<toKeepMax; i++)
            newList.add(places.get(i));

        //order by rank, from highest to lowest rank
        Collections.sort(newList, (lhs, rhs) -> compareByRank(lhs,rhs));

        //update current list
        places = newList;
    }

    //ascending by distance to origin: closest first
    private int compareByDistance(Double[] lhs, Double[] rhs){
        // lhs[0] and lhs[1] are read as latitude and longitude, the pair order the PlaceItem
        // constructor stores.
        double distanceLhs = AppUtils.distance(origin.latitude, origin.longitude, lhs[0], lhs[1]);
        double distanceRhs = AppUtils.distance(origin.latitude, origin.longitude, rhs[0], rhs[1]);
        // Negating the swapped comparison gives ascending order: lhs at 2 km and rhs at 5 km gives
        // -compare(5, 2) = -1, so lhs sorts first.
        return -Double.compare(distanceRhs, distanceLhs);
    }

    private int compareByOrigin(PlaceItem lhs, PlaceItem rhs){

        // Missing coordinates or a missing origin make the pair compare equal instead of throwing;
        // a non-null coordinates list must still hold at least one pair, because get(0) is read.
        if (lhs.coordinates == null || rhs.coordinates == null || origin == null)
            return 0;

        //compares the first coordinate pair of each place, ascending by distance to origin
        double distanceLhs = AppUtils.distance(origin.latitude, origin.longitude,
                lhs.coordinates.get(0)[0],
                lhs.coordinates.get(0)[1]);
        double distanceRhs = AppUtils.distance(origin.latitude, origin.longitude,
                rhs.coordinates.get(0)[0],
                rhs.coordinates.get(0)[1]);

        return -Double.compare(distanceRhs, distanceLhs);
    }

    /**
     * Descending by rank: ranks 3 and 1 return -1, so rank 3 goes first.
     */
    private static int compareByRank(PlaceItem lhs, PlaceItem rhs){
        if (lhs.rank < rhs.rank)
            return 1;
        else if (lhs.rank > rhs.rank)
            return -1;
        else
            //ranks are identical
            return 0;
    }

    /**
     * Holds the row views looked up by id in both layouts that createPlaceViewHolder inflates; an
     * id missing from a layout leaves its field null.
     */
    static class PlaceViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        TextView address;
        TextView secondary; //epithet
        ImageView icon;

        PlaceViewHolder(View itemView) {
            super(itemView);
            row = itemView.findViewById(R.id.predictedRow);
            address = itemView.findViewById(R.id.address);
            secondary = itemView.findViewById(R.id.secondary);
            icon = itemView.findViewById(R.id.icPlace);
        }
    }

    public static class PlaceItem implements Serializable
    {
        public Double latitude;
        public Double longitude;
        public ArrayList<Double[]> coordinates; //sorted closest to origin first by keepNearest
        public String placeId;
        public String label;
        /**
         * Read here only by compareByRank; it is 0 unless assigned.
         */
        public int rank;

        public PlaceItem(){
        }

        //do not use this contructor unless you intend to keep just one pair of coordinates
        public PlaceItem(String id, String label,
                         Double latitude, Double longitude,
                         Double coordinateLatitude, Double coordinateLongitude) {
            // coordinates is always null at this point in a new object, so a fresh list is made to
            // hold this single pair.
            if(this.coordinates==null)
                this.coordinates = new ArrayList<>();

            coordinates.add(new Double[]{coordinateLatitude, coordinateLongitude});
            this.latitude = latitude;
            this.longitude = longitude;
            placeId = id;
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    public static class PlaceAdapter extends RecyclerView.Adapter {

        Context context;
        private ArrayList<PlaceItem> items;

        private PlaceAdapter.Listener listener;
        /**
         * Id of the entry the constructor appends; bindItem sends clicks on rows with this id to
         * onDefinePlaceClicked.
         */
        private static String addItemKey = "-1";

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PlaceViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createPlaceViewHolder(parent, viewType);
        }

        public interface Listener
        {
            void onPlaceItemSelected(PlaceItem place);

            void onDefinePlaceClicked();
        }

        public PlaceAdapter(Context context, ArrayList<PlaceItem> places) {
            this.context = context;
            items = places;
            // Appends to the caller's own list, not a copy, so the caller sees the extra entry; it
            // has a null label and a coordinate pair of nulls.
            items.add(new PlaceItem(addItemKey,null, null,null,null,null));
            // The Context must implement Listener, otherwise this cast throws ClassCastException.
            listener = (PlaceAdapter.Listener) context;
        }

        public PlaceViewHolder createPlaceViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view;
            // View type 0 comes from getItemViewType for an item whose label equals addItemKey.
            if (viewType == 0) {
                view = li.inflate(R.layout.last_item_searchactivity, parent, false);
            } else {
                view = li.inflate(R.layout.view_placesearch, parent, false);
            }
            return new PlaceViewHolder(view);
        }

        public void bindItem(final PlaceViewHolder holder, final int position) {

            final String id = items.get(position).placeId;
            // Rows lacking a label or id, including the appended entry whose label is null, are
            // collapsed and skip the binding below.
            if (items.get(position).label == null || id==null) {
                //this might be undesired behavior about making items invsible, we will see
                holder.row.setVisibility(View.GONE);
                return;
            }
            // a holder hidden for such a row may come back for a place
            holder.row.setVisibility(View.VISIBLE);

            // Rows carrying addItemKey as their id open the define-place action instead of
            // selecting a place.
            if (id.equals(addItemKey)) {
                holder.row.setOnClickListener(view -> onDefinePlaceClick(view));
            } else {
                // The place id is shown as the main text and the label as the secondary line.
                holder.address.setText(items.get(position).placeId);
                holder.secondary.setText(items.get(position).label);
                if (items.get(position).label.matches("")) {
                    holder.secondary.setVisibility(View.GONE);
                } else {
                    holder.secondary.setVisibility(View.VISIBLE);
                }

                holder.icon.setImageDrawable(holder.address.getContext().getResources().getDrawable(R.drawable.ic_shortcut_history));
                // The lambda keeps the position from bind time, which onItemClick uses to look the
                // item up again.
                holder.row.setOnClickListener(view -> onItemClick(position, view));
            }
        }

        private void onDefinePlaceClick(final View v) {
            listener.onDefinePlaceClicked();
        }

        private void onItemClick(final int position, final View v) {
            // A place whose id equals the define-place string resource, ignoring case, also
            // triggers the define-place action.
            if (items.get(position).placeId.equalsIgnoreCase(context.getString(R.string.item_search_in_map_define_place))) {
                listener.onDefinePlaceClicked();
            } else {
                listener.onPlaceItemSelected(items.get(position));
            }
        }

        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(final int position) {
            // Returns type 0 only for a label equal to addItemKey; a null label or any other label
            // gives 1, the regular row layout.
            if (items.get(position).label == null) return 1;
            if (items.get(position).label.equals(addItemKey)) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
