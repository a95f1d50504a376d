package com.galnodor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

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

    private static PlaceResults.PlaceItem place(String label, double lat, double lng) {
        return new PlaceResults.PlaceItem(label + " St", label, lat, lng, lat, lng);
    }

    private static List<String> labels(List<PlaceResults.PlaceItem> places) {
        List<String> labels = new ArrayList<>();
        for (PlaceResults.PlaceItem p : places) labels.add(p.label + ":" + p.rank);
        return labels;
    }

    @Test
    public void historyMergesRepeatedLabelsAndRanksByCount() {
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
        assertEquals(1, favourites.getPlaces().get(0).coordinates.size());

        prefs.clearFavoriteEntries();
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
        places.get(3).rank = 5;
        results.setPlaces(places);

        assertEquals(Arrays.asList("Close:5", "Near:0", "Middle:0"),
                labels(results.getNearestThree(new LatLng(-23.55, -46.633))));
        assertEquals(3, results.getNearestFive(new LatLng(-23.55, -46.633)).size());
    }
}
