/*
 * Lets the user pick a trip origin or destination and returns its coordinates, label and address
 * to the calling screen as a RESULT_OK bundle. Typed text goes to an AutocompleteAdapter, which
 * reports back through onResultsFound or onNoResults; a tapped prediction's full text is geocoded
 * by the Parse cloud function "geocodeSimpleSearch" before returning. Before any search, a second
 * list shows nearby places: favorites plus fixed options when choosing a destination, or ride
 * history when choosing an origin. Those visibility changes switch between the results list, the
 * empty view and that list. Manual add, the last result item and "define place" all hand off to
 * the map screen, which returns its result straight to this screen's caller.
 */
package com.galnodor.ui.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.mobapps.client.carvip.R;
import com.galnodor.util.AppUtils;
import com.galnodor.util.ParseKeys;
import com.galnodor.core.Analytics;
import com.galnodor.data.PlaceResults;
import com.galnodor.ui.BaseActivity;
import com.galnodor.ui.adapter.AutocompleteAdapter;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleSearchActivity extends BaseActivity implements PlaceResults.PlaceAdapter.Listener, AutocompleteAdapter.AutocompleteListener {

    private static String TAG = SimpleSearchActivity.class.getName();

    /**
     * Static, so it outlives this activity; onCreate only builds a new client when there is no
     * saved state or none exists yet.
     */
    public static PlacesClient placesClient;

    Context activityContext;

    LinearLayoutManager layoutManager;
    PlaceResults.PlaceAdapter favoritesAdapter;
    AutocompleteAdapter searchAdapter;

    EditText searchEditText;
    EditText numberEditText;
    private RecyclerView resultsList;
    private RecyclerView favoritesList;
    private LinearLayout emptyResultsView;

    private LatLng initialLatLng;

    private Button searchButton;

    /**
     * Used only when the intent carries no "lat"/"lng"; otherwise onCreate replaces it before
     * initViews hands it to the adapter.
     */
    private RectangularBounds searchBounds = RectangularBounds.newInstance(new LatLng(0,0), new LatLng(0,0));

    /**
     * Set when the request code is 189; chooses ride history over favorites for the second list.
     */
    private boolean searchingOrigin = false;

    /**
     * Counts distinct searches sent; once it reaches 5, every later click goes straight to the
     * empty state.
     */
    private int searchClickCount = 0;

    /**
     * Compared case-insensitively with each new query, so resubmitting the same text costs no
     * search.
     */
    private String lastSearchQuery = "";

    /**
     * Held between a prediction tap and the asynchronous geocode result that returns them.
     */
    private String placeName;
    private String placeDescription;

    private ProgressBar searchProgress;

    private ProgressDialog geocodingDialog;
    /**
     * Blocks further prediction taps while a geocode runs; only the failure path clears it,
     * because success finishes the activity.
     */
    private boolean isGeocoding = false;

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

        setContentLayout(R.layout.activity_simple_search);
        setupToolbar();

        if(savedInstanceState == null || placesClient == null) {
            placesClient = Places.createClient(getBaseContext());
        }
        activityContext = this;

        // initialLatLng stays null unless both extras are present.
        if(getIntent().hasExtra("lat") && getIntent().hasExtra("lng")){
            initialLatLng = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
            searchBounds = AppUtils.getBounds(initialLatLng, 30000);
        }

        // A request code of 189 means origin search; a missing extra or any other value means
        // destination.
        if(getIntent().hasExtra("requestCode") && getIntent().getIntExtra("requestCode", 0 ) == 189){
            setTitle(R.string.search_search_origin);
            searchingOrigin = true;
        }else{
            setTitle(R.string.search_search_destiny);
        }

        // Must run after searchBounds and searchingOrigin are set, because initViews reads both.
        initViews();
    }

    private void initViews() {

        emptyResultsView = findViewById(R.id.emptyResults);
        resultsList = findViewById(R.id.list_search);
        layoutManager = new LinearLayoutManager(activityContext);
        resultsList.setLayoutManager(layoutManager);
        searchEditText = findViewById(R.id.search_et);
        numberEditText = findViewById(R.id.number_edit);
        searchProgress = findViewById(R.id.searchLoading);

        // Receives the bounds worked out in onCreate, or the default ones when no position was
        // passed.
        searchAdapter = new AutocompleteAdapter(this, R.layout.view_placesearch, searchBounds);

        resultsList.setAdapter(searchAdapter);

        // Seta a lista de favoritos
        favoritesList = findViewById(R.id.list_favoritos);
        favoritesList.setHasFixedSize(true);
        favoritesList.setLayoutManager(new LinearLayoutManager(activityContext));

        searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(this::onSearchClick);
        findViewById(R.id.btAddManualmente).setOnClickListener(this::onManualAddClick);

        // Chama a funcao de lista de favoritos de acordo com o parametro searchingOrigin

        if(!searchingOrigin){
            showDefaultPlaces();
        }else{
            showSavedPlaces();
        }

    }

    private void onSearchClick(View view){
        // Example: after five distinct searches, the sixth click shows the empty state without
        // querying.
        if(searchClickCount < 5) {

            // Requires at least 5 characters: "Rua" (3) is rejected, "Rua A" (5) is accepted.
            if(searchEditText.getText().toString().isEmpty() || searchEditText.getText().length() <= 4){
                Toast.makeText(SimpleSearchActivity.this, getString(R.string.simple_search_less_than), Toast.LENGTH_SHORT).show();
            }else{
                String query;
                if(numberEditText.getText().toString().isEmpty()){
                    query = searchEditText.getText().toString();
                }else{
                    // Example: street "Av Paulista" with number "1000" gives the query "Av
                    // Paulista,1000".
                    query = searchEditText.getText().toString() + "," + numberEditText.getText().toString();
                }

                // Only a new query is counted, logged and filtered; a repeat just shows a toast.
                if (!query.equalsIgnoreCase(lastSearchQuery)) {
                    searchClickCount++;

                    HashMap<String, String> clicksMap = new HashMap<>();
                    clicksMap.put("clicks", "" + searchClickCount);
                    Analytics.AnalyticsTracker.logEvent("SearchClick", clicksMap, null);

                    lastSearchQuery = query;

                    // The spinner replaces the button until onResultsFound or onNoResults puts the
                    // button back.
                    searchProgress.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);

                    // The adapter runs the lookup and later calls onResultsFound or onNoResults.
                    searchAdapter.getFilter().filter(query);
                } else {
                    Toast.makeText(SimpleSearchActivity.this, getString(R.string.simple_search_same_address), Toast.LENGTH_SHORT).show();

                }
            }
        }else{
            onNoResults();
        }
    }

    private void onManualAddClick(View view){
        openMapDestination();
    }

    /**
     * Puts the screen back in its pre-search state with a rebuilt place list, logs a "GeoCoding"
     * error event and shows a red message.
     */
    private void showGeocodingError() {

        if(favoritesList != null) {
            favoritesList.setVisibility(View.VISIBLE);
        }
        resultsList.setVisibility(View.GONE);
        emptyResultsView.setVisibility(View.GONE);

        if(!searchingOrigin){
            showDefaultPlaces();
        }else{
            showSavedPlaces();
        }

        HashMap<String, String> clicksMap = new HashMap<>();
        clicksMap.put("status", "error");
        Analytics.AnalyticsTracker.logEvent("GeoCoding", clicksMap, null);

        AppUtils.showMessage(this, getString(R.string.simple_search_geoconding_error), ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap), ContextCompat.getColor(getBaseContext(), R.color.black));

    }

    @Override
    public void onPredictionClicked(ArrayList<AutocompleteAdapter.PredictionItem> resultList, int position) {

        // Ignored while a geocode is in flight, so a double tap cannot start two calls.
        if(resultList != null && !isGeocoding) {

            placeName = resultList.get(position).primaryText.toString();
            placeDescription = resultList.get(position).fullText.toString();

            isGeocoding = true;

            geocodingDialog = ProgressDialog.show(SimpleSearchActivity.this, getString(R.string.simple_search_loading), getString(R.string.simple_search_getting_place), true);

            HashMap<String, Object> params = new HashMap<>();
            params.put("descricao", placeDescription);

            // The raw ArrayList cast is needed because the cloud function result is untyped.
            ParseCloud.callFunctionInBackground("geocodeSimpleSearch", params, (FunctionCallback<ArrayList>) (results, e) -> onGeocodeResult(results, e));
        }

    }

    /**
     * A successful result is read as [latitude, longitude] Doubles and returned; on failure the
     * flag is cleared so the user can tap again. The dialog is dismissed in both cases.
     */
    private void onGeocodeResult(ArrayList results, ParseException e){
        if(e == null && results != null){
            returnResult(new LatLng((Double) results.get(0), (Double) results.get(1)), placeName, placeDescription);
        }else{
            showGeocodingError();
            isGeocoding = false;
        }
        if(geocodingDialog != null) {
            geocodingDialog.dismiss();
        }
    }

    @Override
    public void onLastItemClicked(int position) {
        openMapDestination();
    }

    @Override
    public void onNoResults() {
        // Wrapped in runOnUiThread so the view changes run on the main thread whichever thread the
        // adapter calls from.
        runOnUiThread(this::showEmptyState);
    }

    @Override
    public void onResultsFound() {
        showResults();
    }

    private void showEmptyState(){
        searchProgress.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
        emptyResultsView.setVisibility(View.VISIBLE);
        if(favoritesList != null) {
            favoritesList.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Packs the three values into a nested Bundle under EXTRA_RESULT, sets RESULT_OK and closes
     * the screen.
     */
    public void returnResult(LatLng latLng, String label, String address){
        Intent resultIntent = new Intent();
        Bundle result = new Bundle();
        result.putParcelable(ParseKeys.EXTRA_LATLNG, latLng);
        result.putString(ParseKeys.EXTRA_LABEL, label);
        result.putString(ParseKeys.EXTRA_ADDRESS, address);

        resultIntent.putExtra(ParseKeys.EXTRA_RESULT, result);

        setResult(Activity.RESULT_OK, resultIntent);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only Up/Home is handled, yet every item reports itself handled by returning true.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return true;
    }




    // Exibe a lista de sugestoes de destinos
    public void showDefaultPlaces(){

        PlaceResults defaultPlacesDb = getMobAppsApplication().getDataManager().getFavoriteEntries();
        ArrayList<PlaceResults.PlaceItem> items = new ArrayList<>();

        // These fixed options carry zero coordinates and no place id.
        PlaceResults.PlaceItem noDestinyItem = new PlaceResults.PlaceItem(getString(R.string.search_inform_destiny_later),
                "", 0.0, 0.0, 0.0, 0.0);

        // Opção para definir no mapa
        PlaceResults.PlaceItem inMapItem = new PlaceResults.PlaceItem(getString(R.string.item_search_in_map_define_place),
                "", 0.0, 0.0, 0.0, 0.0);

        if(defaultPlacesDb != null){
            // Replaces the empty list, so the fixed options are appended after the nearest
            // entries.
            items = defaultPlacesDb.getNearestFive(initialLatLng);

            if(!getMobAppsApplication().getConfig().isDestinationRequired()){
                items.add(noDestinyItem);
            }
            items.add(inMapItem);
        } else {
            if(!getMobAppsApplication().getConfig().isDestinationRequired()){
                items.add(0, noDestinyItem);
                items.add(1, inMapItem);
            }else{
                items.add(0, inMapItem);
            }
        }
        favoritesAdapter = new PlaceResults.PlaceAdapter(this, items);
        favoritesList.setAdapter(favoritesAdapter);
        favoritesAdapter.notifyDataSetChanged();
    }

    public void showSavedPlaces(){
        PlaceResults savedPlaces = getMobAppsApplication().getDataManager().getRideHistory();
        // With no history, the list keeps whatever adapter it had; at creation that means none.
        if(savedPlaces != null) {
            favoritesAdapter = new PlaceResults.PlaceAdapter(this, savedPlaces.getNearestFive(initialLatLng));
            favoritesList.setAdapter(favoritesAdapter);
            favoritesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the place list in place of search results.
     */
    public void showFavoritesList(){
        favoritesList.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
    }

    public void showResults(){
        runOnUiThread(this::setResultsVisible);
    }

    /**
     * Restores the search button hidden by onSearchClick and swaps the place list and empty view
     * for the results.
     */
    private void setResultsVisible(){
        searchProgress.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        if(favoritesList != null) {
            favoritesList.setVisibility(View.GONE);
        }
        resultsList.setVisibility(View.VISIBLE);
        emptyResultsView.setVisibility(View.GONE);
    }

    @Override
    public void onPlaceItemSelected(PlaceResults.PlaceItem placeItem) {
        // Passes the item's placeId as the label and its label as the address.
        returnResult(new LatLng(placeItem.latitude, placeItem.longitude ), placeItem.placeId, placeItem.label);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDefinePlaceClicked() {
        openMapDestination();
    }

    public void openMapDestination(){
        // Abre a pagina de definicao do destino
        Intent intent = new Intent(this, MapDestinoActivity.class);
        // FORWARD_RESULT makes the map screen's result go to whoever started this one, which is
        // why this activity can finish right away.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("latitude", initialLatLng.latitude);
        intent.putExtra("longitude", initialLatLng.longitude);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

}
