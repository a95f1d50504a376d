/*
 * Address picker backed by Google Places autocomplete: text longer than four characters filters
 * the PlaceSuggestionAdapter inside bounds around the origin, and tapping a suggestion fetches its
 * coordinates and returns them. The lower list shows stored favorites with extra rows in
 * destination mode, or ride history in origin mode. One autocomplete session token is shared by
 * the adapter's queries and the final fetch; it is created lazily, kept across recreation and
 * released on destroy unless a fetch has used it. The adapter reports through onResultsUpdated and
 * onSearchFailed, which switch the visible lists on the UI thread.
 */
package com.galnodor.ui.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.mobapps.client.carvip.R;
import com.galnodor.data.PlaceResults;
import com.galnodor.ui.BaseActivity;
import com.galnodor.ui.adapter.PlaceSuggestionAdapter;
import com.galnodor.util.AppUtils;
import com.galnodor.util.ParseKeys;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchAddressActivity extends BaseActivity implements View.OnClickListener, PlaceResults.PlaceAdapter.Listener, PlaceSuggestionAdapter.PlaceSuggestionListener {
    Context context;

    private LinearLayout emptyResultsLayout;
    private RecyclerView resultsList;
    private RecyclerView favoritesList;
    /**
     * Defaults to a zero-size box at (0, 0) until origin extras exist; it must be final before
     * initViews, since the adapter takes it at construction.
     */
    private RectangularBounds searchBounds = RectangularBounds.newInstance(new LatLng(0, 0), new LatLng(0, 0));
    LinearLayoutManager layoutManager;
    EditText searchEditText;
    ImageView clearButton;
    PlaceSuggestionAdapter placeAdapter;
    PlaceResults.PlaceAdapter favoritesAdapter;
    /**
     * Static, so an instance recreated from saved state reuses the client built when there was no
     * saved state; in a new process it is built again.
     */
    public static PlacesClient placesClient;
    private AutocompleteSessionToken sessionToken;
    /**
     * Cleared once a place fetch has used the session token, so onDestroy leaves that session
     * alone.
     */
    private boolean shouldReleaseSession = true;
    private LatLng origin;
    private boolean isOriginRequest = false;
    private static String logTag = SearchAddressActivity.class.getName();

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.search_activity);
        setupToolbar();

        // Builds the client on a fresh start, or when the static field was lost with the process.
        if (savedInstanceState == null || placesClient == null) {
            placesClient = Places.createClient(getBaseContext());
        }

        context = this;

        if (getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
            origin = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
            // A box from AppUtils.getBounds with 30000 around the origin; it is passed to the
            // suggestion adapter.
            searchBounds = AppUtils.getBounds(origin, 30000);
        }

        if (getIntent().hasExtra("requestCode") && getIntent().getIntExtra("requestCode", 0) == 189) {
            setTitle(R.string.search_search_origin);
            isOriginRequest = true;
        } else {
            setTitle(R.string.search_search_destiny);
        }

        // Runs after bounds and mode are set, since initViews reads both.
        initViews();
    }

    private void initViews() {
        emptyResultsLayout = findViewById(R.id.emptyResults);
        resultsList = findViewById(R.id.list_search);
        layoutManager = new LinearLayoutManager(context);
        resultsList.setLayoutManager(layoutManager);

        searchEditText = findViewById(R.id.search_et);
        clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(this);

        placeAdapter = new PlaceSuggestionAdapter(this, R.layout.view_placesearch, searchBounds);
        resultsList.setAdapter(placeAdapter);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text of four characters or fewer changes nothing and leaves earlier results on
                // screen: "Av P" is ignored while "Av Pa" filters.
                if (!s.toString().isEmpty() && s.length() > 4) {
                    // One token per screen, reused by every later keystroke and by the final
                    // fetch.
                    if (sessionToken == null) {
                        sessionToken = AutocompleteSessionToken.newInstance();
                    }

                    placeAdapter.setSessionToken(sessionToken);
                    placeAdapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        favoritesList = findViewById(R.id.list_favoritos);
        favoritesList.setHasFixedSize(true);
        favoritesList.setLayoutManager(new LinearLayoutManager(context));

        findViewById(R.id.btAddManualmente).setOnClickListener(v -> onManualButtonClicked(v));

        if (!isOriginRequest) {
            loadDefaultSuggestions();
        } else {
            loadFavorites();
        }
    }

    private void onManualButtonClicked(View view) {
        openMapPicker();
    }

    @Override
    public void onClick(View view) {
        // Clearing the text fires onTextChanged with empty text, which does nothing, so results
        // are cleared here explicitly.
        if (view == clearButton) {
            searchEditText.setText("");

            if (placeAdapter != null) {
                placeAdapter.clearResults();
            }
        }
    }

    @Override
    public void onPlaceSelected(ArrayList<PlaceSuggestionAdapter.PlaceSuggestion> suggestions, int position) {
        // Requests only the coordinates of the tapped suggestion, under the same session token as
        // the autocomplete queries.
        if (suggestions != null) {
            FetchPlaceRequest request = FetchPlaceRequest.builder(String.valueOf(suggestions.get(position).placeId),
                    Arrays.asList(Place.Field.LAT_LNG))
                    .setSessionToken(sessionToken)
                    .build();

            shouldReleaseSession = false;
            placesClient.fetchPlace(request).addOnSuccessListener(response -> onPlaceFetched(suggestions, position, response)).addOnFailureListener(exception -> SearchAddressActivity.logPlaceError(exception));
        }
    }

    /**
     * The suggestion's primary text becomes the place name and its full text the address.
     */
    private void onPlaceFetched(ArrayList<PlaceSuggestionAdapter.PlaceSuggestion> suggestions, int position, FetchPlaceResponse response) {
        Place place = response.getPlace();
        returnResult(new LatLng(place.getLatLng().latitude, place.getLatLng().longitude),
                suggestions.get(position).primaryText.toString(),
                suggestions.get(position).fullText.toString());
    }

    /**
     * Only ApiException is logged; other failures are silent, and in both cases the screen stays
     * open.
     */
    private static void logPlaceError(Exception exception) {
        if (exception instanceof ApiException) {
            Log.e(logTag, "Place not found: " + exception.getMessage());
        }
    }

    @Override
    public void onMapRequestedAt(int position) {
        openMapPicker();
    }

    @Override
    public void onSearchFailed() {
        // Wrapped in runOnUiThread so the adapter may report from any thread.
        runOnUiThread(() -> showEmptyState());
    }

    private void showEmptyState() {
        resultsList.setVisibility(View.GONE);
        emptyResultsLayout.setVisibility(View.VISIBLE);

        if (favoritesList != null) {
            favoritesList.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The session is released only if it was started and no fetch has used it.
        if (sessionToken != null && shouldReleaseSession) {
            placeAdapter.releaseSession();
        }
    }

    public void returnResult(LatLng place, String placeName, String address) {
        Intent intent = new Intent();
        Bundle resultBundle = new Bundle();
        resultBundle.putParcelable(ParseKeys.KEY_LOCATION, place);
        resultBundle.putString(ParseKeys.KEY_PLACE_NAME, placeName);
        resultBundle.putString(ParseKeys.KEY_ADDRESS, address);
        intent.putExtra(ParseKeys.KEY_RESULT, resultBundle);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return true;
    }

    /**
     * Example with stored entries and no required destination: [nearest entries..., later, map];
     * with none stored it is [later, map], or just [map] when a destination is required.
     */
    public void loadDefaultSuggestions() {
        PlaceResults predefinedSuggestions = getMobAppsApplication().getDataManager().getFavoriteEntries();
        ArrayList<PlaceResults.PlaceItem> items = new ArrayList<>();
        PlaceResults.PlaceItem noPlaceItem = new PlaceResults.PlaceItem(getString(R.string.search_inform_destiny_later), "", 0D, 0D, 0D, 0D);
        PlaceResults.PlaceItem inMapItem = new PlaceResults.PlaceItem(getString(R.string.item_search_in_map_define_place), "", 0D, 0D, 0D, 0D);

        if (predefinedSuggestions != null) {
            items = predefinedSuggestions.getNearestFive(origin);
            if (!getMobAppsApplication().getConfig().isDestinationRequired()) {
                items.add(noPlaceItem);
            }
            items.add(inMapItem);
        } else {
            if (!getMobAppsApplication().getConfig().isDestinationRequired()) {
                items.add(0, noPlaceItem);
                items.add(1, inMapItem);
            } else {
                items.add(0, inMapItem);
            }
        }

        favoritesAdapter = new PlaceResults.PlaceAdapter(this, items);
        favoritesList.setAdapter(favoritesAdapter);
        favoritesAdapter.notifyDataSetChanged();
    }

    /**
     * With no ride history stored, no adapter is set and the list stays empty.
     */
    public void loadFavorites() {
        PlaceResults predefinedSuggestions = getMobAppsApplication().getDataManager().getRideHistory();
        if (predefinedSuggestions != null) {
            favoritesAdapter = new PlaceResults.PlaceAdapter(this, predefinedSuggestions.getNearestFive(origin));
            favoritesList.setAdapter(favoritesAdapter);
            favoritesAdapter.notifyDataSetChanged();
        }
    }

    public void showFavoritesList() {
        favoritesList.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
    }

    /**
     * Lets callers on other threads switch to the results view safely.
     */
    public void showResultsAsync() {
        runOnUiThread(() -> showResults());
    }

    private void showResults() {
        if (favoritesList != null) {
            favoritesList.setVisibility(View.GONE);
        }

        resultsList.setVisibility(View.VISIBLE);
        emptyResultsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPlaceItemSelected(PlaceResults.PlaceItem suggestion) {
        // The item's placeId is passed as the place name and its label as the address.
        returnResult(new LatLng(suggestion.latitude, suggestion.longitude), suggestion.placeId, suggestion.label);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDefinePlaceClicked() {
        openMapPicker();
    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT with finish sends MapDestinoActivity's result straight to this
     * activity's caller; it reads origin for the map start.
     */
    public void openMapPicker() {
        Intent intent = new Intent(SearchAddressActivity.this, MapDestinoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("latitude", origin.latitude);
        intent.putExtra("longitude", origin.longitude);
        SearchAddressActivity.this.startActivity(intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the session token across recreation so the next keystrokes continue the same
        // autocomplete session.
        if (sessionToken != null) {
            outState.putParcelable("token", sessionToken);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the restored token reaches the adapter with the next qualifying
        // keystroke.
        if (savedInstanceState.containsKey("token")) {
            sessionToken = savedInstanceState.getParcelable("token");
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResultsUpdated() {
        showResultsAsync();
    }
}
