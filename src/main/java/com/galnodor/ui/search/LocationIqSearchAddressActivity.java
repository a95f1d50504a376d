/*
 * Lets the user pick an address from stored places or from a Mapbox text search, and returns the
 * choice to the caller as a result bundle. onCreate reads the request code and optional origin
 * coordinates from the intent and turns the origin into a bounding-box string. initViews then
 * wires the list, text field and buttons, and fills the lower list with suggestions or ride
 * history. The keyboard's search action and the search button both validate the text, refuse a
 * repeat of the previous query and call performSearch, whose callback turns Mapbox features into
 * AddressResponse rows. Tapping a row or a stored place ends the activity; the map option ends it
 * by handing the pick to MapDestinoActivity.
 */
package com.galnodor.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.mobapps.client.carvip.R;
import com.galnodor.data.PlaceResults;
import com.galnodor.services.connect.geocoding.AddressResponse;
import com.galnodor.services.connect.mapbox.MapboxApi;
import com.galnodor.services.connect.mapbox.MapboxResponse;
import com.galnodor.ui.BaseActivity;
import com.galnodor.ui.adapter.SearchResultsAdapter;
import com.galnodor.util.AppUtils;
import com.galnodor.util.ParseKeys;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Taps in the stored-place list and in the search result list come back through the two listener
 * interfaces and all end in returnResult or the map picker.
 */
public class LocationIqSearchAddressActivity extends BaseActivity implements PlaceResults.PlaceAdapter.Listener, SearchResultsAdapter.SearchResultListener {
    /**
     * Set in onCreate only when both lat and lng extras exist; performSearch and
     * onDefinePlaceClicked read its coordinates.
     */
    private LatLng originLocation;
    private PlaceResults.PlaceAdapter adapter;
    /**
     * Bounding box sent with each search, as "swLng,swLat,neLng,neLat"; it stays null when the
     * intent carries no origin.
     */
    private String searchBounds;
    /**
     * Text of the last search actually sent, null until the first one; an attempt with identical
     * text is refused instead of searched again.
     */
    private String lastQuery = null;
    /**
     * Refreshed by validateQuery on every attempt, even a rejected one, and read by performSearch.
     */
    private String currentQuery;

    private LinearLayout emptyResultsLayout;
    private RecyclerView searchResultsList;
    private RecyclerView favoritesList;
    private EditText searchEditText;
    /**
     * True when requestCode is 189; it picks the title, the content of the lower list, and whether
     * a response with no features still shows the results list.
     */
    private boolean isOriginRequest = false;

    /**
     * Shared by the search button so a tap and the keyboard search action follow the same
     * validate-then-search path.
     */
    private View.OnClickListener searchClickListener = (v -> onSearchClicked(v));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_location_iq_search_address);
        setupToolbar();

        // A missing extra reads as 0, so without it the screen opens in destination mode.
        if (getIntent().hasExtra("requestCode") && getIntent().getIntExtra("requestCode", 0) == 189) {
            setTitle(R.string.loc_iq_search_search_origin);
            isOriginRequest = true;
        } else {
            setTitle(R.string.loc_iq_search_search_destiny);
        }

        if (getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
            originLocation = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
            // Example: southwest (-23.6, -46.8) and northeast (-21.8, -44.9) give
            // "-46.8,-23.6,-44.9,-21.8", longitude before latitude at each corner.
            RectangularBounds bounds = AppUtils.getBounds(originLocation, 200000);
            searchBounds = bounds.getSouthwest().longitude + "," + bounds.getSouthwest().latitude + "," + bounds.getNortheast().longitude + "," + bounds.getNortheast().latitude;
        }

        // Runs after isOriginRequest is set, because initViews chooses the lower list's content
        // from that flag.
        initViews();
    }

    private void initViews() {
        emptyResultsLayout = findViewById(R.id.emptyResults);
        Button addManualButton = findViewById(R.id.btAddManualmente);

        searchResultsList = findViewById(R.id.list_search);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        searchResultsList.setLayoutManager(layoutManager);
        searchEditText = findViewById(R.id.search_et);
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            return onEditorAction(v, actionId, event);
        });

        favoritesList = findViewById(R.id.list_favoritos);
        favoritesList.setHasFixedSize(true);
        favoritesList.setLayoutManager(new LinearLayoutManager(this));

        addManualButton.setOnClickListener(v -> onManualButtonClicked(v));

        // Destination mode shows stored favorites plus the fixed extra rows; origin mode shows
        // ride history.
        if(!isOriginRequest) {
            showDefaultSuggestions();
        }else {
            showFavorites();
        }

        findViewById(R.id.btnSearchAddress).setOnClickListener(searchClickListener);

        ProgressBar progressBar = findViewById(R.id.loadingView);
        // Both branches tint the indeterminate spinner with the primary color; before Lollipop the
        // drawable is wrapped to take a tint, later a SRC_IN color filter is applied directly.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(this, R.color.primary));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,R.color.primary), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only the search action is handled, and false is returned every time, so the event is never
     * marked consumed and the editor's default handling still runs.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (validateQuery()) {
                searchEditText.setError(null);

                // Same duplicate check as onSearchClicked, but with its own inline message.
                if (lastQuery != null && lastQuery.equals(currentQuery)) {
                    showError("Esta busca já foi realizada. Insira algo diferente para melhorar o resultado.");
                } else {
                    lastQuery = currentQuery;
                    performSearch();
                }
            } else {
                showError(getString(R.string.loc_iq_search_insert_a_valid_address));
            }
        }

        return false;
    }

    private void onManualButtonClicked(View view) {
        onDefinePlaceClicked();
    }

    /**
     * Builds the destination list: the stored entries getNearestFive returns for the origin, then
     * the "inform later" row unless a destination is required, then the "define on map" row.
     * Without stored entries the list is [later, map], or just [map] when a destination is
     * required. The two extra rows carry empty ids and zero coordinates.
     */
    public void showDefaultSuggestions() {
        PlaceResults predefinedSuggestions = getMobAppsApplication().getDataManager().getFavoriteEntries();
        ArrayList<PlaceResults.PlaceItem> items = new ArrayList<>();
        PlaceResults.PlaceItem noPlaceItem = new PlaceResults.PlaceItem(getString(R.string.search_inform_destiny_later), "", 0D, 0D, 0D, 0D);
        PlaceResults.PlaceItem inMapItem = new PlaceResults.PlaceItem(getString(R.string.item_search_in_map_define_place), "", 0D, 0D, 0D, 0D);

        if (predefinedSuggestions != null) {
            // The list returned here replaces the empty one, and the extra rows are appended to
            // it.
            items = predefinedSuggestions.getNearestFive(originLocation);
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

        adapter = new PlaceResults.PlaceAdapter(this, items);
        favoritesList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Ride history for origin mode; when none is stored, no adapter is set and the list stays
     * empty.
     */
    public void showFavorites() {
        PlaceResults predefinedSuggestions = getMobAppsApplication().getDataManager().getRideHistory();
        if(predefinedSuggestions != null) {
            adapter = new PlaceResults.PlaceAdapter(this, predefinedSuggestions.getNearestFive(originLocation));
            favoritesList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    private void onSearchClicked(View view) {
        if (validateQuery()) {
            searchEditText.setError(null);

            if (lastQuery != null && lastQuery.equals(currentQuery)) {
                showError(getString(R.string.loc_iq_search_already_search));
            } else {
                lastQuery = currentQuery;
                performSearch();
            }
        } else {
            showError(getString(R.string.loc_iq_search_insert_a_valid_address));
        }
    }

    private void showError(String error) {
        searchEditText.setError(error);
        searchEditText.requestFocus();
    }

    /**
     * Accepts five or more characters: "Rua" (3) is rejected and "Rua A" (5) is accepted.
     */
    private boolean validateQuery() {
        currentQuery = searchEditText.getText().toString();
        return currentQuery.length() > 4;
    }

    /**
     * Shows the spinner in place of the search button and hides the keyboard before the request.
     * The query goes out with ".json" appended, the origin as "longitude,latitude" and the bounds
     * string. The callback restores the button on every outcome.
     */
    private void performSearch() {
        showLoading();
        AppUtils.hideKeyboard(this);

        MapboxApi.create(getString(R.string.mapbox_token)).searchMapBox(currentQuery + ".json", true, "br", "pt", 5, originLocation.longitude + "," + originLocation.latitude, searchBounds).enqueue(new Callback<MapboxResponse>() {
            @Override
            public void onResponse(Call<MapboxResponse> call, Response<MapboxResponse> response) {
                hideLoading();

                // In origin mode an answer without features is shown too, as an empty list.
                if (response.isSuccessful() && response.body() != null && (response.body().features.size() != 0 || isOriginRequest)) {
                    // Each feature becomes one row; fullAddress fills both the full and the
                    // formatted address.
                    List<AddressResponse> results = new ArrayList<>();

                    for (MapboxResponse.MapboxFeature feature : response.body().features) {
                        AddressResponse addressResponse = new AddressResponse();
                        addressResponse.name = feature.placeName;
                        addressResponse.fullAddress = feature.fullAddress;
                        addressResponse.formattedAddress = feature.fullAddress;
                        // Coordinates come as [longitude, latitude]
                        addressResponse.latitude = feature.coordinates.get(1).doubleValue();
                        addressResponse.longitude = feature.coordinates.get(0).doubleValue();
                        results.add(addressResponse);
                    }

                    // A new adapter per response replaces the previous results entirely.
                    searchResultsList.setAdapter(new SearchResultsAdapter(results, LocationIqSearchAddressActivity.this));
                    searchResultsList.setVisibility(View.VISIBLE);
                    emptyResultsLayout.setVisibility(View.GONE);
                    return;
                }

                // Reached on an unsuccessful status, a null body, or zero features in destination
                // mode.
                showEmptyState();
            }

            @Override
            public void onFailure(Call<MapboxResponse> call, Throwable t) {
                hideLoading();
                showEmptyState();
                Toast.makeText(LocationIqSearchAddressActivity.this, getString(R.string.loc_iq_search_load_address_error_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The feature's placeName becomes the place name and its fullAddress-derived formattedAddress
     * the address.
     */
    @Override
    public void onAddressSelected(AddressResponse response) {
        LatLng place = new LatLng(response.latitude, response.longitude);
        returnResult(place, response.name, response.formattedAddress);
    }

    /**
     * Callers read the location, place name and address from the bundle stored under KEY_RESULT;
     * the activity finishes right after setting RESULT_OK.
     */
    private void returnResult(LatLng place, String placeName, String address) {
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
    public void onPlaceItemSelected(PlaceResults.PlaceItem place) {
        // The item's placeId is passed as the place name and its label as the address.
        returnResult(new LatLng(place.latitude, place.longitude), place.placeId, place.label);
    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT plus finish lets MapDestinoActivity's result go straight to
     * this activity's caller. The origin coordinates become the map's starting point.
     */
    @Override
    public void onDefinePlaceClicked() {
        Intent intent = new Intent(LocationIqSearchAddressActivity.this, MapDestinoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("latitude", originLocation.latitude);
        intent.putExtra("longitude", originLocation.longitude);
        LocationIqSearchAddressActivity.this.startActivity(intent);
        finish();
    }

    /**
     * Spinner and search button swap places, so no second search can be started from the button
     * while one is pending.
     */
    private void showLoading() {
        findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
        findViewById(R.id.btnSearchAddress).setVisibility(View.GONE);
    }

    private void hideLoading() {
        findViewById(R.id.loadingView).setVisibility(View.GONE);
        findViewById(R.id.btnSearchAddress).setVisibility(View.VISIBLE);
    }

    /**
     * Re-runs initViews when any of the three view fields is missing, then hides both lists behind
     * the empty-results layout.
     */
    private void showEmptyState() {
        if (emptyResultsLayout == null || searchResultsList == null || favoritesList == null) {
            initViews();
        }

        emptyResultsLayout.setVisibility(View.VISIBLE);
        searchResultsList.setVisibility(View.GONE);
        favoritesList.setVisibility(View.GONE);
    }
}
