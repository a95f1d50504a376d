/*
 * Robolectric tests of three address-search screens. Each is opened with the same starting point
 * and request code, and must finish with RESULT_OK and the chosen place in a bundle under
 * ParseKeys.KEY_RESULT. Helpers build that intent, type and submit a query, and force a
 * RecyclerView through measure and layout so its rows exist without a window. Another helper waits
 * for finish and reads the answer bundle. The simple search is also checked on a query that finds
 * nothing and on the label and point keys it answers with.
 */
package com.galnodor.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galnodor.Await;
import com.galnodor.util.ParseKeys;
import com.google.android.gms.maps.model.LatLng;
import com.mobapps.client.carvip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each address search answers its caller with the place chosen: point, name and address. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {

    private static Intent intent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("lat", -23.561414).putExtra("lng", -46.655881).putExtra("requestCode", 1);
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, intent(screen)).setup().get();
    }

    private static void search(SimpleSearchActivity simple, String query) {
        ((EditText) simple.findViewById(R.id.search_et)).setText(query);
        simple.findViewById(R.id.search_button).performClick();
    }

    /** Clicks the row once the list has it. */
    private static void clickRow(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.list_search);
        Await.until(() -> {
            // Rows are only bound after a measure and layout pass, here 1080 px wide and up to
            // 1920 px tall; the pass is repeated on every poll because results may come after the
            // first one.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, 1920);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // The click goes to the predictedRow view inside the row, which is where these screens
        // listen, not to the row itself.
        row.itemView.findViewById(R.id.predictedRow).performClick();
    }

    /** The place the screen answered with (all screens nest it in one bundle). */
    private static Bundle answer(Activity screen) {
        // The result is read only once the screen has called finish, and it must carry RESULT_OK.
        Await.until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getBundleExtra(ParseKeys.KEY_RESULT);
    }

    @Test
    public void mapboxAndPlacesSearchesAnswerWithThePlace() {
        LocationIqSearchAddressActivity mapbox = open(LocationIqSearchAddressActivity.class);
        ((EditText) mapbox.findViewById(R.id.search_et)).setText("Paulista");
        mapbox.findViewById(R.id.btnSearchAddress).performClick();
        RecyclerView results = mapbox.findViewById(R.id.list_search);
        // This screen's list gets its adapter only when results arrive; one layout pass then binds
        // row 0, and the click goes to the row view itself.
        Await.until(() -> results.getAdapter() != null);
        results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        results.layout(0, 0, 1080, 1920);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        Bundle place = answer(mapbox);
        assertEquals("MASP", place.getString(ParseKeys.KEY_PLACE_NAME));
        assertEquals(-23.561414, ((LatLng) place.getParcelable(ParseKeys.KEY_LOCATION)).latitude, 1e-6);

        SearchAddressActivity places = open(SearchAddressActivity.class);
        ((EditText) places.findViewById(R.id.search_et)).setText("Ibirapuera");
        // No search button is pressed here: typing the text alone brings the rows.
        clickRow(places, 0);
        place = answer(places);
        assertEquals("Parque Ibirapuera", place.getString(ParseKeys.KEY_PLACE_NAME));
        assertEquals(-46.657634, ((LatLng) place.getParcelable(ParseKeys.KEY_LOCATION)).longitude, 1e-6);

        // brought back from saved state in a new process, where no places client was made yet
        SearchAddressActivity.placesClient = null;
        SearchAddressActivity restored = Robolectric.buildActivity(SearchAddressActivity.class, intent(SearchAddressActivity.class)).setup(new Bundle()).get();
        ((EditText) restored.findViewById(R.id.search_et)).setText("Ibirapuera");
        clickRow(restored, 0);
        assertEquals("Parque Ibirapuera", answer(restored).getString(ParseKeys.KEY_PLACE_NAME));
    }

    @Test
    public void theSimpleSearchGeocodesThePredictionOnTheBackend() {
        SimpleSearchActivity simple = open(SimpleSearchActivity.class);
        RecyclerView list = simple.findViewById(R.id.list_search);
        search(simple, "Paulista");
        Await.until(() -> list.getAdapter().getItemCount() > 0);
        // a search that finds nothing empties the list, and tells it so
        int[] changes = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        search(simple, "Xyzzy Plugh");
        Await.until(() -> changes[0] == 1);
        assertEquals(0, list.getAdapter().getItemCount());

        search(simple, "Mercado Municipal");
        // The predicted row has no point yet; per the test's name its coordinates come from a
        // backend geocode, and the answer uses EXTRA_LABEL and EXTRA_LATLNG rather than the place
        // keys.
        clickRow(simple, 0);
        Bundle place = answer(simple);
        assertEquals("Mercado Municipal", place.getString(ParseKeys.EXTRA_LABEL));
        assertEquals(-23.54165, ((LatLng) place.getParcelable(ParseKeys.EXTRA_LATLNG)).latitude, 1e-6);
    }
}
