/*
 * Checks how saved places are merged, ranked and picked, running on Robolectric so the stores and
 * views work without a device. Each test starts from a new PreferenceManager over the application
 * context. The history and favourite tests write entries through that manager and read back a
 * PlaceResults. The nearest-place test builds a PlaceResults directly. The last test drives
 * PlaceResults.PlaceAdapter by hand, creating one row and binding it to several positions in turn.
 */
package com.galnodor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContextWrapper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.mobapps.client.carvip.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaceResultsTest {
    private PreferenceManager prefs;

    @Before
    public void newStore() {
        prefs = new PreferenceManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds an item whose first text is the label plus " St" and passes lat and lng twice. The
     * second text is the bare label, which the merging tests group on.
     */
    private static PlaceResults.PlaceItem place(String label, double lat, double lng) {
        return new PlaceResults.PlaceItem(label + " St", label, lat, lng, lat, lng);
    }

    private static List<String> labels(List<PlaceResults.PlaceItem> places) {
        List<String> labels = new ArrayList<>();
        // Joins label and rank as "label:rank", so one list assertion checks both the order and
        // the counts.
        for (PlaceResults.PlaceItem p : places) labels.add(p.label + ":" + p.rank);
        return labels;
    }

    @Test
    public void historyMergesRepeatedLabelsAndRanksByCount() {
        // The two "Work" entries have different coordinates. They must collapse into one item
        // ranked 2 that keeps both coordinate points, ahead of "Home" ranked 1.
        prefs.addHistoryEntry(place("Home", -23.55, -46.63));
        prefs.addHistoryEntry(place("Work", -23.56, -46.65));
        prefs.addHistoryEntry(place("Work", -23.57, -46.66));

        PlaceResults history = prefs.getRideHistory();
        assertEquals(Arrays.asList("Work:2", "Home:1"), labels(history.getPlaces()));
        assertEquals(2, history.getPlaces().get(0).coordinates.size());
    }

    @Test
    public void favouritesRankRepeatsAndClear() {
        prefs.addFavoriteEntry(place("Gym", -23.50, -46.60));
        prefs.addFavoriteEntry(place("Mall", -23.51, -46.61));
        prefs.addFavoriteEntry(place("Mall", -23.52, -46.62));

        PlaceResults favourites = prefs.getFavoriteEntries();
        assertEquals(Arrays.asList("Mall:2", "Gym:1"), labels(favourites.getPlaces()));
        // Unlike history, the merged favourite keeps a single coordinate point, even though the
        // two "Mall" entries were added at different places.
        assertEquals(1, favourites.getPlaces().get(0).coordinates.size());

        prefs.clearFavoriteEntries();
        // After clearing, the getter returns null rather than an empty result.
        assertNull(prefs.getFavoriteEntries());
    }

    @Test
    public void nearestPlacesToAPointComeByRank() {
        PlaceResults results = new PlaceResults();
        ArrayList<PlaceResults.PlaceItem> places = new ArrayList<>();
        places.add(place("Far", -22.90, -43.17));
        places.add(place("Near", -23.551, -46.634));
        places.add(place("Middle", -23.60, -46.70));
        places.add(place("Close", -23.56, -46.64));
        // Gives "Close" rank 5. It is expected first even though "Near" is about ten times closer
        // to the query point, so rank comes before distance, and distance only orders equal ranks
        // ("Near" before "Middle").
        places.get(3).rank = 5;
        results.setPlaces(places);

        assertEquals(Arrays.asList("Close:5", "Near:0", "Middle:0"),
                labels(results.getNearestThree(new LatLng(-23.55, -46.633))));
        // Four places go in and only three come back, although five are allowed. The "Far" place,
        // roughly three degrees away, is left out by distance and not by count.
        assertEquals(3, results.getNearestFive(new LatLng(-23.55, -46.633)).size());

        // An item built with the no-argument constructor, with only its coordinates set, almost on
        // the query point; getNearestFive still returns both items.
        PlaceResults.PlaceItem pinned = new PlaceResults.PlaceItem();
        pinned.latitude = -23.55;
        pinned.longitude = -46.63;
        results.setPlaces(new ArrayList<>(Arrays.asList(place("Near", -23.551, -46.634), pinned)));
        assertEquals(2, results.getNearestFive(new LatLng(-23.55, -46.633)).size());
    }

    /** The list the search screens show: a row reused from a hidden or a one-line row shows a place whole. */
    @Test
    public void aReusedRowShowsThePlaceWhole() {
        ArrayList<PlaceResults.PlaceItem> places = new ArrayList<>(Arrays.asList(
                new PlaceResults.PlaceItem("Informar depois", "", 0D, 0D, 0D, 0D), place("Home", -23.55, -46.63)));
        PlaceResults.PlaceAdapter adapter = new PlaceResults.PlaceAdapter(new Picker(), places);
        // One holder is created for the view type of position 2 and then rebound to every
        // position, the way a RecyclerView recycles rows.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(2));
        adapter.onBindViewHolder(row, 2); // the row the adapter appends, hidden
        // Position 0 has an empty second text and zero coordinates. Binding it before position 1
        // means the last bind must restore whatever the two earlier binds hid.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.predictedRow).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.secondary).getVisibility());
    }

    /**
     * Both a Context over the application and a listener that ignores selections, so it can be
     * handed to the adapter as both.
     */
    private static class Picker extends ContextWrapper implements PlaceResults.PlaceAdapter.Listener {
        Picker() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onPlaceItemSelected(PlaceResults.PlaceItem place) {
        }

        @Override
        public void onDefinePlaceClicked() {
        }
    }
}
