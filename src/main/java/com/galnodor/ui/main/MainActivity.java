/*
 * Drives the main map screen. The map's center is tracked as the pickup origin and turned into a
 * street name. The screen shows nearby driver markers, favorite places, rotating driver ads and a
 * one-time promotion dialog, and it opens the search and confirmation screens. Control flows from
 * onMapReady through the location permission, enableMyLocation and the Google API client to
 * fetchLastLocation, which moves the camera and calls updateOrigin; most later camera stops also
 * call updateOrigin, which geocodes on a background thread and then asks MainPresenter for drivers
 * around currentLatLng. Fields such as currentLatLng, currentAddress and streetName are written
 * from these callbacks and read when the confirmation Intent is built. Timers are created in
 * onResume or once ads are loaded, and cancelled in onPause and onDestroy.
 */
package com.galnodor.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.mobapps.client.carvip.BuildConfig;
import com.mobapps.client.carvip.R;
import com.galnodor.MobAppsApplication;
import com.galnodor.core.Analytics.AnalyticsTracker;
import com.galnodor.data.ObjectStore;
import com.galnodor.data.PlaceResults;
import com.galnodor.data.RideStatusRefs;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.mode.Category;
import com.galnodor.services.connect.ConnectServiceFactory;
import com.galnodor.services.connect.model.AddressResponse;
import com.galnodor.ui.BaseActivity;
import com.galnodor.ui.account.LoginActivity;
import com.galnodor.ui.payment.PagamentoActivity;
import com.galnodor.ui.ride.ConfirmarActivity;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.galnodor.ui.search.LocationIqSearchAddressActivity;
import com.galnodor.ui.search.SearchAddressActivity;
import com.galnodor.ui.search.SimpleSearchActivity;
import com.galnodor.util.AppUtils;
import com.galnodor.util.CpfValidator;
import com.galnodor.utils.Mask;
import com.galnodor.util.ParseKeys;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.snappydb.SnappydbException;
import com.styled.dialog.StyledDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity passes itself to MainPresenter as its view in onCreate, and OnMapReadyCallback lets
 * the map fragment deliver the GoogleMap to onMapReady.
 */
public class MainActivity extends BaseActivity implements OnMapReadyCallback, MainViewCallbacks {
    /**
     * Fine and coarse permissions are requested together, but hasLocationPermission and
     * onRequestPermissionsResult look only at the fine one, which is index 0 of the results.
     */
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * onRequestPermissionsResult matches this code, so results of any other permission request go
     * straight to the superclass.
     */
    private final int permissionRequestCode = 12;
    private static String mapFragmentTag = "MapFragment";
    private GoogleMap map;
    @Nullable
    private GoogleApiClient apiClient;
    @Nullable
    private Location lastKnownLocation;
    /**
     * Baseline for updateLocationIfMoved; it is set on the first call and replaced only after a
     * move of more than 20 km.
     */
    private Location lastSavedLocation;
    private CardView currentLocationCard, locationErrorCard;
    private View destinoCard;
    /**
     * Pickup origin shared by most of the screen. It stays null until the first device location,
     * camera stop, search result or state restore, and canProceed blocks most actions while it is
     * null.
     */
    private LatLng currentLatLng;
    private Address currentAddress;
    private TextView currentLocationText, versionNameText;
    private LinearLayout gpsDisabledCard, favoritesList,
            favorite1Layout, favorite2Layout, favorite3Layout, goneMapLayout;
    private RelativeLayout progressLayout;
    private FloatingActionButton fastRaceFab;
    private String streetName, expectedTime, promotionObjectId;
    /**
     * Created on the main thread along with the activity, so the runnables that updateOrigin's
     * background thread posts through it can touch views.
     */
    private Handler handler = new Handler();
    /**
     * Once set, this list stays non-null, so updateOrigin calls refreshFavorites only the first
     * time and the nearest three are chosen against that first origin.
     */
    private ArrayList<PlaceResults.PlaceItem> favorites;
    /**
     * skipNextCameraIdle swallows exactly one camera-idle event after an origin search.
     * manualDestinationSet stops onResume from re-running updateGpsState once a destination was
     * picked. canShowPromotions lets queryPromotions run at most once per activity instance, and
     * driversQueried lets the ads query go out once.
     */
    private boolean driversQueried, gpsDisabled = false, restoredFromState = false, skipNextCameraIdle = false,
            manualDestinationSet = false, noDriverAvailable, canShowPromotions = true;
    private MobAppsApplication app;
    private ImageView adsImage;
    private Category markerIconProvider;
    /**
     * lastAdId lets showDriverAd avoid showing the same ad twice in a row, and nearestPlaceId is
     * cached so the place lookup runs only until it first succeeds.
     */
    private String adsLink, lastAdId, selectedAddressId, nearestPlaceId;
    private ArrayList<ParseObject> nearbyDrivers;
    /**
     * refreshTimer reloads drivers every 45 seconds and driversTimer rotates ads every 10 seconds;
     * both are nulled when stopped, so onResume knows to recreate them.
     */
    private Timer refreshTimer, driversTimer;
    @Nullable
    private Marker selectedMarker;//Mantem referencia ao marcador selecionado no mapa
    private LatLng pendingLatLng;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ParseObject userObject;
    private AlertDialog updateDialog, sessionDialog;
    private TimerTask refreshTask;
    private MainPresenter mainPresenter;
    private StyledDialog promotionDialog;
    private int googlePlayStatus;

    /**
     * Handles three in-app broadcasts; it is registered in onCreate and unregistered in onDestroy,
     * so it only fires while this activity exists.
     */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction != null) {
                if (intentAction.equals(ParseKeys.ACTION_USER_UPDATED)) {
                    // The config is refreshed before the menu is rebuilt because
                    // refreshNavigationMenu reads the wallet, phone and share settings from it.
                    getMobAppsApplication().getConfig().refresh();
                    if (ParseUser.getCurrentUser() != null) {
                        refreshNavigationMenu();
                    }
                } else if (intentAction.equals(ParseKeys.ACTION_CHECK_UPDATE)) {
                    checkAppUpdate();
                } else if (intentAction.equals(ParseKeys.ACTION_RIDE_STARTED)) {
                    // Leaves for the ride screen only when the data manager reports an active
                    // meeting; finish removes this screen so Back does not return to the map.
                    if (app.getDataManager().isMeetingRequest()) {
                        Intent i = new Intent(MainActivity.this, TrafficCorrida.class);
                        i.putExtra(ParseKeys.EXTRA_RIDE_IN_PROGRESS, true);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        MainActivity.this.finish();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_main);

        RelativeLayout mToolbarContainer = findViewById(R.id.customMainToolbar);
        app = getMobAppsApplication();
        // Supplies the default marker icon for drivers whose own icon is missing or cannot be
        // decoded.
        markerIconProvider = app.getConfig().getServiceMode();
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showMessage(this, getString(R.string.main_no_connection_resources),
                    ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap), ContextCompat.getColor(getBaseContext(), R.color.black));
        }
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // The status is kept because showNearbyDrivers checks it again and draws no markers unless
        // Play services reported success.
        googlePlayStatus = googleAPI.isGooglePlayServicesAvailable(MainActivity.this);
        if (googlePlayStatus != ConnectionResult.SUCCESS) {
            // Only user-resolvable errors get the system dialog; other failures fall through and
            // the screen keeps loading.
            if (googleAPI.isUserResolvableError(googlePlayStatus)) {
                googleAPI.getErrorDialog(MainActivity.this, googlePlayStatus, 2404).show();
            }
        }
        // finish() inside the redirect does not abort onCreate, so the rest of this method still
        // runs even when the activity is leaving.
        redirectIfRideInProgress();
        MapsInitializer.initialize(this.getApplicationContext());
        // Remembered so that the API client's onConnected does not fetch the last location and
        // overwrite the origin restored in onRestoreInstanceState.
        if (savedInstanceState != null) {
            restoredFromState = true;
        }
        // Leftover ride and request data is cleared on every creation unless a meeting is in
        // progress, which is the case redirectIfRideInProgress sends to the ride screen.
        if (!getMobAppsApplication().getDataManager().isMeetingRequest()) {
            getMobAppsApplication().getDataManager().resetRide();
            getMobAppsApplication().getDataManager().resetRideRequest();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ParseKeys.ACTION_USER_UPDATED);
        intentFilter.addAction(ParseKeys.ACTION_RIDE_STARTED);
        intentFilter.addAction(ParseKeys.ACTION_CHECK_UPDATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, intentFilter);
        adsImage = findViewById(R.id.adsMap);
        currentLocationText = findViewById(R.id.textCurrentLocation);
        currentLocationCard = findViewById(R.id.cardCurrentLocationinfo);
        destinoCard = findViewById(R.id.cardDestino);
        ImageButton menuButton = findViewById(R.id.btOpenMenu);
        locationErrorCard = findViewById(R.id.locationErrorCardView);
        gpsDisabledCard = findViewById(R.id.gpsDisabledCardView);
        favoritesList = findViewById(R.id.listFavoritos);
        favorite1Layout = findViewById(R.id.fav1);
        favorite2Layout = findViewById(R.id.fav2);
        favorite3Layout = findViewById(R.id.fav3);
        goneMapLayout = findViewById(R.id.goneMap);
        progressLayout = findViewById(R.id.progressBase);
        versionNameText = findViewById(R.id.txtVersionName);
        versionNameText.setText(getString(R.string.version_number, BuildConfig.VERSION_NAME));
        adsImage.setOnClickListener(adsClickListener);
        fastRaceFab = findViewById(R.id.fabFastRace);
        // Stays hidden until updateOrigin shows it for a logged-in user, and only when the
        // fast-race feature is not disabled in the config.
        fastRaceFab.hide();
        fastRaceFab.setOnClickListener(v -> {
            if (canProceed(fastRaceFab.getId())) {
                HashMap<String, String> analyticsMap = new HashMap<>();
                analyticsMap.put("status", "started");
                AnalyticsTracker.logEvent("FastRaceMainActivity", analyticsMap, null);
                // Fast race opens the confirmation screen with no destination; openConfirmScreen
                // skips the destination extras when the last flag is true.
                openConfirmScreen(null, "", null, true);
            }
        });
        SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        if (smf != null) {
            // The map arrives asynchronously in onMapReady; if the fragment is not found, map
            // stays null and onMapReadyInternal never runs.
            smf.getMapAsync(this);
        }
        providersReceiver = new LocationProvidersReceiver();
        // Android sends this broadcast when location providers are switched on or off; the
        // receiver re-runs updateGpsState, so the GPS cards follow the setting live.
        registerReceiver(providersReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        adjustZoomControls();
        //Setando Listeners
        menuButton.setOnClickListener(v -> openDrawer());
        // apiClient exists only after enableMyLocation has run, so this card does nothing until
        // location permission has been granted.
        locationErrorCard.setOnClickListener(v -> {
            if (apiClient != null) {
                checkLocationSettings(apiClient, this);
            }
        });
        // Passing the card's own id exempts the origin card from the origin and
        // driver-availability checks in canProceed, so a user without a location can still search
        // for an origin.
        currentLocationCard.setOnClickListener(v -> {
            if (canProceed(currentLocationCard.getId())) {
                mainPresenter.openOrigin();
            }
        });
        destinoCard.setOnClickListener(v -> {
            if (canProceed(destinoCard.getId())) {
                // When the pin sits more than 50 (in AppUtils.distance units) from the last device
                // location, the user must confirm the moved origin before choosing a destination.
                if (isFarFromCurrentLocation()) {
                    confirmOriginChange(false, null);//Confirmando ponto de origem
                } else {
                    mainPresenter.openDestination();
                }
            }
        });
        gpsDisabledCard.setOnClickListener(v -> {
            if (apiClient != null) {
                checkLocationSettings(apiClient, this);
            }
        });
        if (getMobAppsApplication().getDataManager().hasPendingAction()) {
            handlePendingAction();
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        refreshNavigationMenu();
        // Toolbar visibility is set from the config only on a fresh start, not on recreation.
        if (savedInstanceState == null) {
            if (getMobAppsApplication().getConfig().isToolbarEnabled() || "carvip".equals("motoleva")) {
                mToolbarContainer.setVisibility(View.VISIBLE);
            } else {
                mToolbarContainer.setVisibility(View.GONE);
            }
        }
        // Created last, with the app config, the Room database and the data manager; the click
        // listeners that call it cannot run before onCreate returns.
        mainPresenter = new MainPresenter(this, app.getConfig(), AppRoomDatabase.getInstance(this), app.getDataManager());
    }

    /**
     * Runs the guards that every user action passes through, in this order: network, GPS enabled,
     * login, known origin, driver availability, then CPF. The first failure shows its own message
     * and returns false. An originSource equal to the origin card's id skips the origin and driver
     * checks, while 0 (used by favorites and the confirm dialog) applies them all. Example: with
     * noDriverAvailable true, a tap on the destination card shows the no-driver alert, but a tap
     * on the origin card still reaches the CPF check.
     */
    private boolean canProceed(int originSource) {
        if (!AppUtils.isNetworkAvailable(this)) {//Se está sem internet
            AppUtils.showMessage(this, getString(R.string.main_no_connection),
                    ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap), ContextCompat.getColor(getBaseContext(), R.color.black));
            return false;
        }
        if (gpsDisabled) {
            shakeGpsHint();
            return false;
        }
        if (getMobAppsApplication().getDataManager().getUser() != null &&
                ParseUser.getCurrentUser() != null) {
            if (currentLatLng == null && originSource != currentLocationCard.getId()) {
                AppUtils.showMessage(this, getString(R.string.main_cant_locate),
                        ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap), ContextCompat.getColor(getBaseContext(), R.color.black));
                return false;
            }
            if (noDriverAvailable && originSource != currentLocationCard.getId()) {
                AppUtils.showAlert(this, getString(R.string.main_no_driver_available_title), getString(R.string.main_no_driver_available));
                return false;
            }
            if (getMobAppsApplication().getDataManager().getUser() == null || ParseUser.getCurrentUser() == null) {
                Toast.makeText(this, getString(R.string.main_login_required), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, LoginActivity.class));
                return false;
            } else {
                // A missing CPF opens the CPF dialog and cancels the action, so the user has to
                // repeat the tap after saving.
                if (app.getConfig().isCpfRequired() && !app.getDataManager().hasCpf()) {
                    showCpfDialog();
                    return false;
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.main_login_required), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return false;
        }
        return true;
    }

    /**
     * Confirm re-runs canProceed(0) and then continues to the destination search or the chosen
     * favorite. Cancel calls the my-location handler, which re-runs updateGpsState; when GPS is
     * on, permission is granted and the client is connected, this recenters the camera on the
     * device and resets the origin there.
     */
    private void confirmOriginChange(boolean favorite, PlaceResults.PlaceItem selectedFav) {
        new StyledDialog.Builder(
                MainActivity.this, 3)//Mostra um dialogo confirmando os dados
                .setTitle(getString(R.string.main_moved_pin, streetName))
                .setMessage(getString(R.string.main_diferent_origin))
                .setConfirmText(getString(R.string.main_confirm_bt))
                .setCancelText(getString(R.string.main_cancel_bt))
                .setConfirmListener(dialog -> {
                    if (canProceed(0)) {
                        if (!favorite) {
                            mainPresenter.openDestination();
                        } else {
                            openFavoriteConfirm(selectedFav);
                        }
                    }
                    dialog.dismiss();
                })
                .setCancelListener(dialog -> {
                    myLocationButtonListener.onMyLocationButtonClick();
                    dialog.dismiss();
                })
                .build()
                .show();
    }

    /**
     * Returns false when there is no device location, so the confirmation is skipped. It reads
     * currentLatLng without a null check and relies on canProceed having rejected a null origin
     * first. Example: a pin dragged to 200 from the device location gives 200 > 50, so the
     * moved-origin dialog appears.
     */
    private boolean isFarFromCurrentLocation() {
        if (lastKnownLocation == null) {
            return false;
        }
        return AppUtils.distance(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), currentLatLng.latitude, currentLatLng.longitude) > 50;
    }

    /**
     * The first promotion's id is later attached to the confirmation Intents, and the full list
     * goes into PagamentoActivity's static fields for the payment screen.
     */
    private void queryPromotions() {
        if (canShowPromotions) {
            if (promotionDialog == null || !promotionDialog.isShowing()) {
                if (ParseUser.getCurrentUser() != null && !noDriverAvailable) {
                    // Cleared before the client id and origin are checked. The updateOrigin calls
                    // that follow start no new queries, and an empty client id or null origin on
                    // this first attempt means no promotions for this instance.
                    canShowPromotions = false;
                    String clientObjectId = getMobAppsApplication().getDataManager().getClientId();
                    if (clientObjectId != null && !clientObjectId.equalsIgnoreCase("")) {
                        if (currentLatLng != null) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("lat", currentLatLng.latitude);
                            map.put("lng", currentLatLng.longitude);
                            map.put("cliente_id", clientObjectId);
                            ParseCloud.callFunctionInBackground("queryPromotions", map, (FunctionCallback<List>) (promotions, e) -> {
                                // The reply can arrive after the user has left, so a finishing
                                // activity ignores it.
                                if (!isFinishing()) {
                                    if (e == null) {
                                        PagamentoActivity.promotionsLoaded = true;
                                        PagamentoActivity.canQueryPromotions = false;
                                        if (promotions != null && promotions.size() > 0) {
                                            PagamentoActivity.promotions = promotions;
                                            ParseObject object = (ParseObject) promotions.get(0);
                                            promotionObjectId = object.getObjectId();
                                            // Only the first promotion is announced, and only if
                                            // it has a message field; an empty message falls back
                                            // to the default body text.
                                            boolean hasTextMessage = object.has(ParseKeys.PROMOTION_MESSAGE);
                                            if (hasTextMessage) {
                                                String messageBody = object.getString(ParseKeys.PROMOTION_MESSAGE);
                                                if (messageBody == null || messageBody.equalsIgnoreCase("")) {
                                                    messageBody = getString(R.string.main_promotions_available_body);
                                                }
                                                promotionDialog = new StyledDialog.Builder(MainActivity.this, 4)
                                                        .setTitle(getString(R.string.main_promotions_available_title))
                                                        .setMessage(messageBody)
                                                        .setConfirmText(getString(R.string.main_ok))
                                                        .setConfirmListener(Dialog::dismiss)
                                                        .build();
                                                if (!isFinishing()) {
                                                    // BadTokenException is caught because the window can
                                                    // go away between the finishing check and show().
                                                    try {
                                                        promotionDialog.show();
                                                    } catch (WindowManager.BadTokenException ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills up to three favorite rows with the entries nearest currentLatLng. When placeId is null
     * it is overwritten with label, so both the row and, later, the confirmation screen show the
     * label. Rows are made visible only up to the list size: with two favorites, the list and the
     * second row appear and the third row is left as it was. The card behind gets square bottom
     * corners when favorites exist and a fully rounded background otherwise.
     */
    private void refreshFavorites() {
        PlaceResults placeResults = getMobAppsApplication().getDataManager().getFavoriteEntries();
        if (placeResults != null) {
            favorites = placeResults.getNearestThree(currentLatLng);
        }
        if (favorites != null) {//Pegando os 3 favoritos mais próximos do usuário
            findViewById(R.id.card_view).setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.rounded_not_bottom));
            if (favorites.size() > 0) {
                favoritesList.setVisibility(View.VISIBLE);
                TextView favorite1 = findViewById(R.id.address1);
                if (favorites.get(0).placeId == null) {
                    favorites.get(0).placeId = favorites.get(0).label;
                }
                favorite1.setText(favorites.get(0).placeId);
                favorite1Layout.setOnClickListener(view -> openFavorite(favorites.get(0)));
                if (favorites.size() > 1) {
                    favorite2Layout.setVisibility(View.VISIBLE);
                    TextView favorite2 = findViewById(R.id.address2);
                    if (favorites.get(1).placeId == null) {
                        favorites.get(1).placeId = favorites.get(1).label;
                    }
                    favorite2.setText(favorites.get(1).placeId);
                    favorite2Layout.setOnClickListener(view -> openFavorite(favorites.get(1)));
                    if (favorites.size() > 2) {
                        favorite3Layout.setVisibility(View.VISIBLE);
                        TextView favorite3 = findViewById(R.id.address3);
                        if (favorites.get(2).placeId == null) {
                            favorites.get(2).placeId = favorites.get(2).label;
                        }
                        favorite3.setText(favorites.get(2).placeId);
                        favorite3Layout.setOnClickListener(view -> openFavorite(favorites.get(2)));
                    }
                }
            }
        } else {
            findViewById(R.id.card_view).setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.shale_white_rounded_bg));
        }
    }

    /**
     * Uses the same gate as the destination card: all canProceed checks first, then the moved-pin
     * confirmation when the origin is far from the device location.
     */
    private void openFavorite(PlaceResults.PlaceItem selectedFav) {//Abre o favorito selecionado
        if (canProceed(0)) {
            if (isFarFromCurrentLocation()) {
                confirmOriginChange(true, selectedFav);
            } else {
                openFavoriteConfirm(selectedFav);
            }
        }
    }

    /**
     * Sends the origin, the address and the favorite's coordinates to the confirmation screen. The
     * favorite's label goes in the destination-number slot and its placeId, possibly replaced by
     * the label in refreshFavorites, goes in as the destination text. The selected-address and
     * promotion ids are attached only when known.
     */
    public void openFavoriteConfirm(PlaceResults.PlaceItem selectedFav) {
        HashMap<String, String> params = new HashMap<>();
        params.put("status", "click");
        AnalyticsTracker.logEvent("Main_Fav_Clicked", params, null);
        Intent i = new Intent(MainActivity.this, ConfirmarActivity.class);
        i.putExtra("origemLatLng", currentLatLng);
        i.putExtra("addressOrigem", currentAddress);
        i.putExtra("destinoLatLng", new LatLng(selectedFav.latitude, selectedFav.longitude));
        i.putExtra(ParseKeys.DESTINATION_NUMBER, selectedFav.label);
        i.putExtra("expectedTime", expectedTime);
        i.putExtra("destinoText", selectedFav.placeId);
        if (selectedAddressId != null) {
            i.putExtra(ParseKeys.SELECTED_ADDRESS, selectedAddressId);
        }
        if (promotionObjectId != null) {
            i.putExtra(ParseKeys.PROMOTION_ID, promotionObjectId);
        }
        startActivity(i);
    }

    /**
     * canProceed calls this instead of showing a message when GPS is off, drawing attention to
     * both hint texts.
     */
    public void shakeGpsHint() {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake_text);
        findViewById(R.id.textPleaseEnableGPS).startAnimation(shake);
        findViewById(R.id.textPleaseEnableGPS2).startAnimation(shake);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }


    /**
     * Compares the installed versionCode with the forced version code, which is stored as a string
     * that must parse as an integer. The update mode picks the dialog: null or "off" shows
     * nothing, "reminder" adds a dismiss button, and any other value leaves a non-cancelable
     * dialog with only the update button. Example: installed 40, stored "42" and mode "reminder"
     * give a prompt the user can dismiss; once the installed code is 42 or more, the mode is reset
     * to "off". Any earlier dialog is dismissed first, so repeated calls from onResume and the
     * broadcast do not stack dialogs.
     */
    private void checkAppUpdate() {
        int jsonVersionCode = 0;
        if (app.getDataManager().getForceUpdateVersionCode() != null) {
            jsonVersionCode = Integer.parseInt(app.getDataManager().getForceUpdateVersionCode());
        }
        String updateMode = app.getDataManager().getUpdateMode();
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null && pInfo.versionCode < jsonVersionCode) {
            final String appPackageName = pInfo.packageName;
            if (updateMode != null && !updateMode.equalsIgnoreCase("off")) {
                updateDialog = new AlertDialog.Builder(MainActivity.this).create();
                updateDialog.setTitle(getString(R.string.main_update_title));
                updateDialog.setMessage(getString(R.string.main_update_body));
                updateDialog.setCancelable(false);
                updateDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.main_update_now),
                        (di, i) -> {
                            try {
                                // Tries the store app first and falls back to the store web page
                                // when no app handles the market scheme.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        });
                if (updateMode.equals("reminder")) {
                    updateDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.main_remind_later),
                            (dialogInterface, i) -> dialogInterface.dismiss());
                }
                updateDialog.show();
            } else if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        } else {
            app.getDataManager().setUpdateMode("off");
        }
    }

    /**
     * Rebuilds the drawer menu from scratch for the current login state. The logged-in branch also
     * sets the wallet and phone items and starts loading the profile header, which is filled in
     * asynchronously.
     */
    private void refreshNavigationMenu() {
        navigationView.getMenu().clear();
        if (ParseUser.getCurrentUser() == null) {
            navigationView.inflateMenu(R.menu.nav_menu_main);
            View headerView = navigationView.getHeaderView(0);
            if (headerView != null && !isFinishing() && !isDestroyed()) {
                ImageView userProfilePhoto = headerView.findViewById(R.id.perfilUser);
                if (!isFinishing() && !isDestroyed()) {
                    Glide.with(this).load(R.drawable.photo_perfil).circleCrop().into(userProfilePhoto);
                }
            }
        } else {
            navigationView.inflateMenu(R.menu.nav_menu_main_loged);
            updateWalletMenu();
            updatePhoneMenu();
            loadUserObject();
            if (ParseUser.getCurrentUser() != null && app.getConfig().isShareAppEnabled()) {
                navigationView.getMenu().findItem(R.id.action_share).setTitle(R.string.nav_menu_main_loged_action_share_app);
            }
        }
        navigationView.getMenu().getItem(0).setChecked(false);
    }

    /**
     * Relies on the wallet being item 1 of the logged-in menu, with an action view that holds
     * action_carteira. Until the stored clicked flag is true, the item carries a bold red "new"
     * badge; a SnappyDB read error leaves walletClicked false and so also shows the badge.
     */
    private void updateWalletMenu() {
        boolean showWallet = getMobAppsApplication().getConfig().isWalletEnabled();
        navigationView.getMenu().getItem(1).setVisible(showWallet);
        if (showWallet) {
            TextView carteira = navigationView.getMenu().getItem(1).getActionView().findViewById(R.id.action_carteira);
            boolean walletClicked = false;
            try {
                walletClicked = ObjectStore.getDatabase(MainActivity.this).getBoolean(getString(R.string.main_wallet_clicked_tag));
            } catch (SnappydbException e) {
            }
            if (!walletClicked) {
                carteira.setText(getString(R.string.main_new));
                carteira.setTextColor(getResources().getColor(R.color.vermelho));
                carteira.setGravity(Gravity.CENTER_VERTICAL);
                carteira.setTypeface(null, Typeface.BOLD);
            }
        }
    }

    /**
     * Falls back to the built-in phone string when the config has none, and makes the phone item
     * visible only if the resulting number is non-empty; this method never hides the item.
     */
    private void updatePhoneMenu() {
        String phoneNumber = getMobAppsApplication().getConfig().getPhoneNumber();
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            phoneNumber = getString(R.string.phone_number);
        }
        if (!phoneNumber.isEmpty()) {
            MenuItem phoneMenuItem = navigationView.getMenu().findItem(R.id.action_phone);
            if (phoneMenuItem != null) {
                phoneMenuItem.setVisible(true);
            }
        }
    }


    /**
     * Runs the update check and the ride redirect on every return to the screen. It skips the GPS
     * refresh once a destination was chosen, because that refresh can fetch the device location
     * and replace the origin the user set. The first refresh tick comes 45 seconds after
     * scheduling, and the ad timer is restarted only if ads were already loaded.
     */
    @Override
    public void onResume() {
        checkAppUpdate();
        if (!manualDestinationSet) {
            updateGpsState();//Verificando mudanças nas configurações de GPS
        }
        redirectIfRideInProgress();
        // the refresh and ads timers start here, and again after onPause stopped them
        if (refreshTimer == null && !getMobAppsApplication().getConfig().isAutoRefreshDisabled()) {
            refreshTask = new LocationUpdateTask();
            refreshTimer = new Timer();
            refreshTimer.schedule(refreshTask, 45000, 45000);
        }
        if (driversTimer == null && nearbyDrivers != null) {
            scheduleDriverAds(nearbyDrivers);
        }
        super.onResume();
    }

    /**
     * A request that is still searching reopens the confirmation screen in resume mode, and an
     * active meeting opens the ride screen; in both cases this activity finishes. getRaceStatus
     * must be non-null whenever isSearchingRace is true, since its result is dereferenced.
     */
    private void redirectIfRideInProgress() {
        if (getMobAppsApplication().getDataManager().isSearchingRace()
                && app.getDataManager().getRaceStatus().equalsIgnoreCase(RideStatusRefs.SEARCHING)) {
            Intent i = new Intent(MainActivity.this, ConfirmarActivity.class);
            i.putExtra(ParseKeys.EXTRA_RESUME_REQUEST, true);
            startActivity(i);
            finish();
        } else if (getMobAppsApplication().getDataManager().isMeetingRequest()) {
            Intent i = new Intent(MainActivity.this, TrafficCorrida.class);
            i.putExtra(ParseKeys.EXTRA_RIDE_IN_PROGRESS, true);
            startActivity(i);
            finish();
        }
    }

    /**
     * With the timers stopped here, drivers and ads are not refreshed while the screen is in the
     * background; onResume recreates them.
     */
    @Override
    public void onPause() {
        stopTimers();
        super.onPause();
    }

    /**
     * Both receivers registered in onCreate are unregistered here so they no longer hold the
     * activity.
     */
    @Override
    public void onDestroy() {
        stopTimers();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        unregisterReceiver(providersReceiver);
        super.onDestroy();

    }

    /**
     * Keeps the map for the rest of the activity; code that touches map checks for null because
     * other callbacks can run before this one.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        onMapReadyInternal();
    }

    /**
     * Only the first grant result, the fine location, is read; a denial shows a toast and leaves
     * the map without the location layer or the API client.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//O usuário concedeu a permissão, mostra a localização.
                enableMyLocation();
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.main_gps_permission_denied), Toast.LENGTH_LONG).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Sets one of three states. With location off system-wide, the GPS card and a cover layer
     * show, map gestures are off, and gpsDisabled makes canProceed refuse every action. With
     * location on but not in high-accuracy mode, the map works and the error card offers the
     * settings check. In either enabled case, a ready map with fine permission and no pending skip
     * re-enables the location layer, which can move the origin back to the device.
     */
    public void updateGpsState() {
        if (!app.isLocationEnabled()) {
            locationErrorCard.setVisibility(View.GONE);
            gpsDisabledCard.setVisibility(View.VISIBLE);
            goneMapLayout.setVisibility(View.VISIBLE);
            gpsDisabled = true;
            if (map != null) {
                map.getUiSettings().setAllGesturesEnabled(false);
            }
        } else {
            gpsDisabledCard.setVisibility(View.GONE);
            goneMapLayout.setVisibility(View.GONE);
            gpsDisabled = false;
            if (map != null) {
                map.getUiSettings().setAllGesturesEnabled(true);
            }
            if (isLocationEnabled()) {
                locationErrorCard.setVisibility(View.GONE);
            } else {
                locationErrorCard.setVisibility(View.VISIBLE);
            }
            if (map != null && hasLocationPermission() && !skipNextCameraIdle) {
                enableMyLocation();
            }
        }
    }

    /**
     * Moves the view found by the numeric id to the parent's bottom, sizes it to 45 dp square and
     * gives it a 100 dp bottom margin; if no such view with RelativeLayout params is found,
     * nothing changes. Example: at a display density of 2.0, 45 dp is 90 px and 100 dp is 200 px.
     */
    public void adjustZoomControls() {
        //Adiciona margin nos botões de zoom do mapa
        View zoomControls = findViewById(Integer.parseInt("2"));
        if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            // zoom control
            int zoomControlSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources()
                    .getDisplayMetrics());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.width = zoomControlSizePx;
            params.height = zoomControlSizePx;
            params.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
        }
    }

    /**
     * Picks the search screen from the config: the address search, else the simple search, else
     * the remaining search activity. A null origin becomes (0,0) so the lat and lng extras can
     * always be filled. Request code 189 is also passed as an extra, and onActivityResult routes
     * that result to onSearchResult.
     */
    @Override
    public void openOriginSearch() {
        if (currentLatLng == null) {
            currentLatLng = new LatLng(0, 0);
        }
        Intent intent;
        if (getMobAppsApplication().getConfig().useSearchAddress()) {
            intent = new Intent(MainActivity.this, SearchAddressActivity.class);
        } else {
            if ("carvip".equals("dev") || getMobAppsApplication().getConfig().useSimpleSearch()) {
                intent = new Intent(MainActivity.this, SimpleSearchActivity.class);
            } else {
                intent = new Intent(MainActivity.this, LocationIqSearchAddressActivity.class);
            }
        }
        HashMap<String, String> analyticsMap = new HashMap<>();
        analyticsMap.put("status", "started");
        AnalyticsTracker.logEvent("OpenOriginActivity", analyticsMap, null);
        intent.putExtra("lat", currentLatLng.latitude);
        intent.putExtra("lng", currentLatLng.longitude);
        intent.putExtra("requestCode", 189);
        startActivityForResult(intent, 189);
    }


    /**
     * Chooses the screen the same way as the origin search but uses request code 1. It reads
     * currentLatLng without a fallback, so it must only be reached after canProceed has rejected a
     * null origin.
     */
    @Override
    public void openDestinySearch() {
        Intent intent;
        if (getMobAppsApplication().getConfig().useSearchAddress()) {
            intent = new Intent(MainActivity.this, SearchAddressActivity.class);
        } else {
            if ("carvip".equals("dev") || getMobAppsApplication().getConfig().useSimpleSearch()) {
                intent = new Intent(MainActivity.this, SimpleSearchActivity.class);
            } else {
                intent = new Intent(MainActivity.this, LocationIqSearchAddressActivity.class);
            }
        }
        HashMap<String, String> analyticsMap = new HashMap<>();
        analyticsMap.put("status", "started");
        AnalyticsTracker.logEvent("openDestinyActivity", analyticsMap, null);
        intent.putExtra("lat", currentLatLng.latitude);
        intent.putExtra("lng", currentLatLng.longitude);
        intent.putExtra("requestCode", 1);
        startActivityForResult(intent, 1);
    }

    /**
     * Cancels the refresh task as well as both timers and purges the timers; nulling the
     * references is what lets onResume and the restore path recreate them.
     */
    private void stopTimers() {
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        if (driversTimer != null) {
            driversTimer.cancel();
            driversTimer.purge();
            driversTimer = null;
        }
    }


    /**
     * GoogleMap.OnMyLocationButtonClickListener
     * Detecta quando o botão de localização é pressionado
     */
    private final GoogleMap.OnMyLocationButtonClickListener myLocationButtonListener =
            this::onMyLocationButtonClicked;

    /**
     * GoogleMap.OnCameraIdleListener
     * Detecta quando a câmera do mapa para de se mover
     */
    private final GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        // Each camera stop becomes the new origin unless GPS is off, the target is not a valid
        // coordinate, or skipNextCameraIdle is set, in which case that one event is consumed.
        // Example: after an origin search, onSearchResult has already set the origin and animates
        // the camera there; the idle event at the end of that animation clears the flag instead of
        // geocoding the same point again.
        @Override
        public void onCameraIdle() {
            if (!gpsDisabled) {
                if (AppUtils.isValidCoordinate(map.getCameraPosition().target)) {
                    if (skipNextCameraIdle) {
                        skipNextCameraIdle = false;
                    } else {
                        updateOrigin(map.getCameraPosition().target);
                    }

                }
            }
        }
    };

    /**
     * ConnectionCallbacks para API Google Client
     */
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        // A restored instance keeps its saved origin instead of jumping to the device's last
        // location.
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Log.d("ApiClient", "Conectado");
            if (!restoredFromState) {
                fetchLastLocation();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log.d("ApiClient", "Conexão suspensa");
        }
    };

    /**
     * OnConnectionFailedListener para API Google Client
     */
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener =
            MainActivity::onConnectionFailed;

    /**
     * Shows at most one non-cancelable dialog at a time. Its only button logs out, opens login and
     * finishes, so the map cannot be used further with an invalid session.
     */
    @Override
    public void showSessionInvalid() {
        if (!isFinishing()) {
            if (sessionDialog == null || !sessionDialog.isShowing()) {
                sessionDialog =
                        new AlertDialog.Builder(this, R.style.AlertDialogTheme).setTitle(getString(R.string.activity_main_session_invalid_dialog_title))
                                .setMessage(getString(R.string.activity_main_session_invalid_dialog_message))
                                .setPositiveButton(getString(R.string.master_ok),
                                        (dialog, which) -> {
                                            app.logout();
                                            startActivity(LoginActivity.newIntent(MainActivity.this));
                                            MainActivity.this.finish();
                                        })
                                .setCancelable(false)
                                .show();
            }
        }
    }

    /**
     * Stores the no-driver flag and the expected time first, so canProceed and the confirmation
     * extras reflect the latest load even if no markers can be drawn. map.clear() removes all old
     * markers; each new marker then uses its own decoded icon or the default icon and gets a
     * random rotation. Example: with three entries where the second icon fails to decode, three
     * markers are drawn and the second uses the default icon.
     */
    @Override
    public void showNearbyDrivers(@Nullable ArrayList<MainPresenter.MarkerData> markerData, boolean noDriverAvailable, @Nullable String expectedTime) {
        this.noDriverAvailable = noDriverAvailable;
        this.expectedTime = expectedTime;
        if (map != null) {
            map.clear();
        }
        // Without working Play services, the error dialog is offered again and no markers are
        // added.
        if (googlePlayStatus != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(googlePlayStatus)) {
                GoogleApiAvailability.getInstance().getErrorDialog(MainActivity.this, googlePlayStatus, 2404).show();
            }
            return;
        }
        if (markerData != null && markerData.size() != 0) {
            BitmapDescriptor markerIcon;
            Random random = new Random();
            for (MainPresenter.MarkerData md : markerData) {
                if (md.getIcon() != null) {
                    try {
                        markerIcon = BitmapDescriptorFactory.fromBitmap(AppUtils.decodeBitmap(md.getIcon()));
                    } catch (Exception e) {
                        markerIcon = BitmapDescriptorFactory.fromResource(markerIconProvider.getMarkerIcon());
                        e.printStackTrace();
                    }
                } else {
                    markerIcon = BitmapDescriptorFactory.fromResource(markerIconProvider.getMarkerIcon());
                }
                try {
                    MarkerOptions mo = new MarkerOptions().icon(markerIcon)
                            .draggable(false)
                            .rotation(random.nextInt())
                            .position(md.getPosition());
                    map.addMarker(mo);
                } catch (Exception npe) {
                    npe.printStackTrace();
                }
            }
        }
    }


    /**
     * Code 1 is the destination search: a result bundle opens the confirmation screen with the
     * chosen point, while an OK result without data opens it like a fast race. Code 189 is the
     * origin search. The result bundle is expected whenever data is non-null, since it is
     * dereferenced directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                manualDestinationSet = true;
                if (data != null) {
                    Bundle dataBundle = data.getParcelableExtra(ParseKeys.EXTRA_RESULT_BUNDLE);
                    String destinationText = dataBundle.getString(ParseKeys.RESULT_TEXT);
                    String destinationNumber = dataBundle.getString(ParseKeys.DESTINATION_NUMBER);
                    openConfirmScreen(dataBundle.getParcelable(ParseKeys.RESULT_LAT_LNG), destinationText, destinationNumber, false);
                } else {
                    openConfirmScreen(null, null, null, true);
                }
            }
        } else if (requestCode == 189) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Set before onSearchResult animates the camera, so the camera-idle event that
                    // follows does not geocode the same point a second time.
                    skipNextCameraIdle = true;
                    onSearchResult(data.getParcelableExtra(ParseKeys.EXTRA_RESULT_BUNDLE));
                }
            }
        }
    }

    /**
     * moveCamera is called with false because updateOrigin has just run for the same point.
     */
    private void onSearchResult(Bundle resultBundle) {
        HashMap<String, String> analyticsMap = new HashMap<>();
        analyticsMap.put("status", "success");
        AnalyticsTracker.logEvent("manual_origin_address", analyticsMap, null);
        currentLatLng = resultBundle.getParcelable(ParseKeys.RESULT_LAT_LNG);
        updateOrigin(currentLatLng);
        moveCamera(currentLatLng, false);
    }

    /**
     * Every displayed street name also reloads drivers around currentLatLng, so each origin change
     * refreshes the markers.
     */
    private void showStreetName(String streetName) {
        currentLocationText.setText(streetName);
        mainPresenter.loadNearbyDrivers(currentLatLng);
    }

    /**
     * Sets the origin at once, then geocodes it on a new background thread. The Android geocoder's
     * thoroughfare, or else its first address line, becomes streetName. If that yields nothing, a
     * blank Address is created, and an HTTP reverse lookup keyed by a string resource fills it in
     * and shows the name when it answers. The thread also posts applyStreetName to the UI thread
     * right away and queryPromotions five seconds later. Example: a display name of "Rua A, 100,
     * Centro" gives the street name "Rua A".
     */
    private void updateOrigin(LatLng position) {
        currentLatLng = position;
        if (ParseUser.getCurrentUser() != null) {
            if (favorites == null) {
                refreshFavorites();
            }
            if (!app.getConfig().isFastRaceDisabled()) {
                fastRaceFab.show();
            }
        }
        new HandlerThread("updateAdress") {
            @Override
            public void run() {
                currentAddress = AppUtils.getAddress(currentLatLng, MainActivity.this);
                if (currentAddress != null) {
                    if (currentAddress.getThoroughfare() != null) {
                        streetName = currentAddress.getThoroughfare();
                    } else {
                        streetName = currentAddress.getAddressLine(0);
                    }
                }
                // applyStreetName is posted without waiting for this network call, so the card can
                // first show the unnamed-road text and later the looked-up name, each time loading
                // drivers.
                if (currentAddress == null || streetName == null) {
                    currentAddress = new Address(Locale.getDefault());
                    ConnectServiceFactory.create(getString(R.string.loc_iq_search_token))
                            .getAddressInfo(currentLatLng.latitude, currentLatLng.longitude)
                            .enqueue(new Callback<AddressResponse>() {
                                @Override
                                public void onResponse(Call<AddressResponse> call, Response<AddressResponse> response) {
                                    if (response.isSuccessful() && response.body() != null) {
                                        AddressResponse addressResponse = response.body();
                                        if (addressResponse.displayName != null) {
                                            streetName = addressResponse.displayName.split(",")[0];
                                            if (addressResponse.addressDetails != null) {
                                                AddressResponse.AddressDetails addressDetails = addressResponse.addressDetails;
                                                currentAddress.setThoroughfare(streetName);
                                                currentAddress.setAdminArea(addressDetails.adminArea);
                                                currentAddress.setSubAdminArea(addressDetails.subAdminArea);
                                                currentAddress.setSubLocality(addressDetails.subLocality);
                                                currentAddress.setSubThoroughfare(addressDetails.subThoroughfare);
                                                currentAddress.setPostalCode(addressDetails.postalCode);
                                            }
                                            if (streetName != null) {
                                                showStreetName(streetName);
                                            } else {
                                                showStreetName(getString(R.string.main_unnamed_road));
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<AddressResponse> call, Throwable t) {
                                    // On failure the origin address still gets a thoroughfare
                                    // text, which the confirmation screen can display.
                                    currentAddress.setThoroughfare(getString(R.string.main_unnamed_road));
                                    showStreetName(getString(R.string.main_unnamed_road));
                                }
                            });
                }
                // The handler was created on the main thread, so both posted runnables run there
                // and can update views.
                handler.post(this::applyStreetName);
                handler.postDelayed(this::queryPromotionsFromThread, 5000);
            }

            // Falls back to the unnamed-road text and, if no Address exists yet, creates one whose
            // thoroughfare is the text currently shown in the origin card.
            private void applyStreetName() {//Atualizar UI
                if (streetName == null || streetName.isEmpty()) {
                    streetName = getString(R.string.main_unnamed_road);
                    if (currentAddress == null) {
                        currentAddress = new Address(Locale.getDefault());
                        currentAddress.setThoroughfare(currentLocationText.getText().toString());
                    }
                }
                showStreetName(streetName);//Avisa o app para mostrar o nome da rua encontrado em vez de coordenadas.
            }

            private void queryPromotionsFromThread() {
                queryPromotions();
            }
        }.start();
    }

    /**
     * Origin, address, destination text and expected time always go to the confirmation screen.
     * Destination coordinates and number are left out for a fast race, so that screen then
     * receives no destination point. The selected-address and promotion ids are added only when
     * known.
     */
    private void openConfirmScreen(LatLng location, String textLocation, String destinationNumber, boolean isFastRidePressed) {
        Intent i = new Intent(MainActivity.this, ConfirmarActivity.class);
        i.putExtra("origemLatLng", currentLatLng);
        i.putExtra("addressOrigem", currentAddress);
        if (!isFastRidePressed) {
            i.putExtra("destinoLatLng", location);
            i.putExtra(ParseKeys.DESTINATION_NUMBER, destinationNumber);
        }
        i.putExtra("destinoText", textLocation);
        i.putExtra("expectedTime", expectedTime);
        if (selectedAddressId != null) {
            i.putExtra(ParseKeys.SELECTED_ADDRESS, selectedAddressId);
        }
        if (promotionObjectId != null) {
            i.putExtra(ParseKeys.PROMOTION_ID, promotionObjectId);
        }
        startActivity(i);
    }

    /**
     * On KitKat and later, only high-accuracy mode counts as enabled, so battery-saving or
     * device-only modes show the error card, and a missing setting counts as disabled. On older
     * versions, any allowed provider counts.
     */
    private Boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getBaseContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            String locationProviders = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Abre diálogo nativo para solicitar uso do GPS
     */
    public void checkLocationSettings(GoogleApiClient mGoogleApiClient, final Activity context) {
        // Asks Play services whether the current settings satisfy a high-accuracy request with a
        // 30 s interval and a 5 s fastest interval. Settings that already satisfy it fetch the
        // last location at once. Settings that need a change show the system dialog with request
        // code 1000. Other status codes, and a dialog that fails to launch, do nothing.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(settingsResult -> {
            final Status status = settingsResult.getStatus();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    //Todas configurações do usuario estão de acordo com as configurações solicitadas.
                    //Atualiza localização
                    fetchLastLocation();
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    //Solicita para o usuário as configurações necessarias (GPS desativado).
                    try {
                        //Mostra o dialog solicitando para o user ativar o gps
                        status.startResolutionForResult(context, 1000);
                    } catch (IntentSender.SendIntentException e) {
                        //Ignora o error.
                    }
                    break;

            }
        });

    }

    /**
     * Busca o lugar mais proximo para consulta de drivers
     */
    private void queryNearestPlace() {
        // Looks up the place nearest the origin, reading only its id and name, and then continues
        // to queryDrivers. An error or empty result leaves nearestPlaceId null, so the next
        // queryDrivers call looks the place up again.
        if (currentLatLng != null) {
            ParseQuery<ParseObject> placesQuery = ParseQuery.getQuery(ParseKeys.PLACE_CLASS);
            placesQuery.whereNear(ParseKeys.LOCATION, new ParseGeoPoint(currentLatLng.latitude, currentLatLng.longitude));
            ArrayList<String> keys = new ArrayList<>();
            keys.add("objectId");
            keys.add("nome");
            placesQuery.selectKeys(keys);
            placesQuery.getFirstInBackground((place, e) -> {
                if (e == null && place != null) {
                    nearestPlaceId = place.getObjectId();
                    queryDrivers();
                }
            });
        }
    }

    /**
     * Faz a busca dos dados dos drivers, é executado apenas uma vez durante o uso do app e permance em cache para as futuras execuções
     */
    private void queryDrivers() {
        // Works in two steps: without a place id it first finds the nearest place, which calls
        // back here. Ads are fetched once per activity: active entries tagged with that place,
        // "all" or no place, in the passenger segment, at most five. driversQueried is set before
        // the reply, so a failed or empty result is not retried; once a query has been sent, the
        // cached list goes straight to the ad timer.
        if (nearestPlaceId == null) {
            queryNearestPlace();
        } else {
            if (nearbyDrivers == null && !driversQueried) {
                driversQueried = true;
                String[] jsonArrayIds = {nearestPlaceId, "all", null};
                ParseQuery<ParseObject> driversQuery = ParseQuery.getQuery(ParseKeys.DRIVER_ADS_CLASS);
                driversQuery.whereEqualTo(ParseKeys.ACTIVE, true);
                driversQuery.whereContainedIn(ParseKeys.PLACES, Arrays.asList(jsonArrayIds));
                driversQuery.setLimit(5);
                driversQuery.whereContains("segmento", "passageiros");
                driversQuery.findInBackground((adDrivers, e) -> {
                    if (e == null && adDrivers != null && adDrivers.size() > 0) {
                        // Copied into an ArrayList because onSaveInstanceState stores it with
                        // putParcelableArrayList.
                        nearbyDrivers = new ArrayList<>(adDrivers);
                        scheduleDriverAds(nearbyDrivers);
                    }
                });
            } else {
                scheduleDriverAds(nearbyDrivers);
            }
        }
    }

    /**
     * Agenda o tempo em que cada anuncio de condutor será mostrado.
     *
     * @param drivers Lista de drivers disponiveis na api do parse.
     */
    private void scheduleDriverAds(List<ParseObject> drivers) {
        // Replaces any running ad timer so only one rotates ads. The first ad appears after 10
        // seconds and then one every 10 seconds, drawn on the UI thread because it updates views.
        if (driversTimer != null) {
            driversTimer.cancel();
        }
        driversTimer = new Timer();
        driversTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> showDriverAd(drivers));
            }
        }, 10000, 10000);
    }

    /**
     * Seleciona e mostra um anuncio dentro da lista de drivers.
     *
     * @param drivers Lista de drivers disponiveis
     */
    private void showDriverAd(List<ParseObject> drivers) {
        // Picks a random ad and draws again when it matches the last one and another ad exists.
        // Example: with three ads, each draw repeats the last one with chance 1/3, so retries stop
        // quickly; with one ad, that ad is shown every time. The click link and last id change
        // even when the ad has no image, in which case the previous image stays on screen.
        if (drivers.size() > 0) {
            ParseObject driver = drivers.get(new Random().nextInt(drivers.size()));

            if (lastAdId != null && driver.getObjectId().equalsIgnoreCase(lastAdId) && drivers.size() > 1) {
                showDriverAd(drivers);
            } else {
                adsLink = driver.getString(ParseKeys.LINK);
                ParseFile file = driver.getParseFile(ParseKeys.IMAGE);
                lastAdId = driver.getObjectId();
                if (file != null) {
                    adsImage.setVisibility(View.VISIBLE);
                    if (!isFinishing() && !isDestroyed()) {
                        Glide.with(this).load(file.getUrl()).into(adsImage);
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //Listener do clique no anuncio
    private View.OnClickListener adsClickListener = new View.OnClickListener() {
        // Does nothing until an ad has set adsLink; after that it opens the link with any app that
        // can view it.
        @Override
        public void onClick(View v) {
            if (adsLink != null) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse(adsLink));
                startActivity(i);
            }
        }
    };

    /**
     * Saves the origin, address, expected time, optional ids and loaded ads so that a recreated
     * activity keeps its state; onRestoreInstanceState reads the same keys back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("currentLatLng", currentLatLng);
        savedInstanceState.putParcelable("addressOrigem", currentAddress);
        savedInstanceState.putString("expectedTime", expectedTime);
        if (selectedAddressId != null) {
            savedInstanceState.putString(ParseKeys.SELECTED_ADDRESS, selectedAddressId);
        }
        if (promotionObjectId != null) {
            savedInstanceState.putString(ParseKeys.PROMOTION_ID, promotionObjectId);
        }
        savedInstanceState.putParcelableArrayList("", nearbyDrivers);
    }

    /**
     * Runs before onResume, so restarting the ad timer here leaves driversTimer set and onResume
     * does not schedule it a second time.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentLatLng = savedInstanceState.getParcelable("currentLatLng");
        currentAddress = savedInstanceState.getParcelable("addressOrigem");
        expectedTime = savedInstanceState.getString("expectedTime");
        if (savedInstanceState.containsKey(ParseKeys.SELECTED_ADDRESS)) {
            selectedAddressId = savedInstanceState.getString(ParseKeys.SELECTED_ADDRESS);
        }
        if (savedInstanceState.containsKey(ParseKeys.PROMOTION_ID)) {
            promotionObjectId = savedInstanceState.getString(ParseKeys.PROMOTION_ID);
        }
        nearbyDrivers = savedInstanceState.getParcelableArrayList("");
        if (nearbyDrivers != null && nearbyDrivers.size() > 0) {
            scheduleDriverAds(nearbyDrivers);
        }
        if (savedInstanceState.containsKey(ParseKeys.PROMOTION_ID)) {
            promotionObjectId = savedInstanceState.getString(ParseKeys.PROMOTION_ID);
        }
    }

    /**
     * Moves the camera to a restored origin if there is one, starts the ad query five seconds
     * later, and applies the map style and listeners. It then either requests location permission,
     * with a rationale dialog when Android asks for one, or enables the location layer right away.
     */
    public void onMapReadyInternal() {

        if (map != null) {
            if (currentLatLng != null) {
                moveCamera(currentLatLng, false);
            }
            new Handler().postDelayed(() -> queryDrivers(), 5000);
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_maps));
            map.setOnCameraIdleListener(cameraIdleListener);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.setOnMyLocationButtonClickListener(myLocationButtonListener);//Registrando evento de clique no bt my location
            map.setOnMarkerClickListener(marker -> onMarkerSelected(marker));
            if (!hasLocationPermission()) {//Pedindo permissão de localização
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showPermissionRationale(getString(R.string.main_gps_permission_question));
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this, locationPermissions, permissionRequestCode);
                }
            } else {
                enableMyLocation();
            }
        } else {
            Toast.makeText(this, getString(R.string.main_cant_load_map), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tapping the selected marker again hides its info window and clears the selection; tapping
     * another marker hides the old window and shows the new one, titled as an available driver.
     * Returning true in both cases stops the map's default marker handling.
     */
    private boolean onMarkerSelected(Marker marker) {
        if (selectedMarker != null) {//Há um marcador ativo no mapa, ele será desclicado
            selectedMarker.hideInfoWindow();
            if (selectedMarker.equals(marker)) {//Marcador clicado é o marcador selecionado
                selectedMarker = null;
                return true;
            }
        }
        marker.setTitle(getString(R.string.main_driver_avaliable));
        marker.showInfoWindow();// Atualiza o marcador
        selectedMarker = marker;
        return true;
    }

    /**
     * Must run only with fine location permission, which each caller checks first; it then
     * connects the API client that supplies the device location.
     */
    private void enableMyLocation() {
        map.setMyLocationEnabled(true);
        connectGoogleApi();
    }

    /**
     * Conecta-sena API Google
     */
    protected synchronized void connectGoogleApi() {
        // Builds the client only once. A client that is not connected connects and fetches the
        // location through onConnected, while a connected one fetches the last location directly.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(MainActivity.this)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .addApi(LocationServices.API)
                    .build();
        }

        if (!apiClient.isConnected()) {
            apiClient.connect();
        } else {
            fetchLastLocation();
        }
    }

    /**
     * A failed connection is only logged; apiClient stays disconnected, so the refresh task, which
     * requires a connected client, never reloads drivers.
     */
    private static void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("ApiClient", "Falha ao conectar");
    }

    /**
     * Returning false keeps the map's default action of centering on the user, and the camera-idle
     * listener then sets the origin there.
     */
    private boolean onMyLocationButtonClicked() {
        updateGpsState();//Verifica se está tudo de acordo com as configs de app.
        return false;
    }

    /**
     * The last known location can be null when the device has no recent reading;
     * onLocationReceived handles that case.
     */
    private void fetchLastLocation() {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getBaseContext());
        client.getLastLocation()
                .addOnSuccessListener(this::onLocationReceived)
                .addOnFailureListener(this::onLocationFailed);
    }

    /**
     * A non-null location moves the camera and sets the origin from it; a null one re-runs
     * updateGpsState so the matching card shows instead.
     */
    private void onLocationReceived(Location location) {
        lastKnownLocation = location;
        if (lastKnownLocation != null) {
            LatLng latLng = new LatLng(lastKnownLocation.getLatitude(),
                    lastKnownLocation.getLongitude());
            moveCamera(latLng, true);
        } else {
            updateGpsState();
        }
    }

    private void onLocationFailed(Exception e) {
        updateGpsState();
        Toast.makeText(MainActivity.this, R.string.main_gps_problem, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true on the first call, and afterwards only when the point is more than 20 km from
     * the saved one, which then becomes the new baseline. Example: distanceTo gives 25,000 m,
     * divided by 1000 that is 25 > 20, so the method returns true; a move of 15,000 m returns
     * false and keeps the old baseline.
     */
    private boolean updateLocationIfMoved(LatLng latLng) {
        //Recupera a ultima localização salva, se não houver salva a localização pegada na coordenada retornada.
        if (lastSavedLocation == null) {
            lastSavedLocation = new Location("");
            lastSavedLocation.setLatitude(latLng.latitude);
            lastSavedLocation.setLongitude(latLng.longitude);
            return true;
        }
        //Comparando a localização atualmente salva com a nova
        Location latest = new Location("");
        latest.setLatitude(latLng.latitude);
        latest.setLongitude(latLng.longitude);
        //Comparando diferença de distancia da anterior para a atual.
        float distance = lastSavedLocation.distanceTo(latest) / 1000;
        if (distance > 20) {
            lastSavedLocation = latest;
            return true;
        }
        return false;
    }

    /**
     * Zooms to level 16; with updateLoc the origin is set at once, and the camera-idle event at
     * the end of the animation sets it again. Nothing happens while map is null.
     */
    private void moveCamera(LatLng latLng, boolean updateLoc) {
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
            if (updateLoc) {
                updateOrigin(latLng);
            }
        }
    }

    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(
                MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A No answer only closes the dialog, leaving the map without the location layer and without
     * the API client.
     */
    private void showPermissionRationale(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_required_permission)
                .setMessage(message)
                .setPositiveButton(getString(R.string.main_yes),
                        (dialog, which) -> {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    locationPermissions,
                                    permissionRequestCode);
                        })
                .setNegativeButton(getString(R.string.main_no),
                        (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * On each 45-second tick, while the API client is connected, drivers are reloaded around the
     * device's last location rather than the pin; the presenter call runs on the UI thread.
     */
    private class LocationUpdateTask extends TimerTask {
        @Override
        public void run() {
            if (apiClient != null && apiClient.isConnected()) {
                runOnUiThread(this::updateLocationOnMap);
            }
        }

        private void updateLocationOnMap() {
            if (lastKnownLocation != null) {
                mainPresenter.loadNearbyDrivers(new LatLng(lastKnownLocation.getLatitude(),
                        lastKnownLocation.getLongitude()));
            }
        }
    }

    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private LocationProvidersReceiver providersReceiver;

    /**
     * Refreshes the GPS cards whenever the provider-change broadcast arrives.
     */
    public class LocationProvidersReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.matches("android.location.PROVIDERS_CHANGED")) {
                updateGpsState();
            }
        }
    }
    /**
     * Flips the progress overlay and blocks touches on the whole window while it shows, so calls
     * must come in pairs; showCpfDialog turns it on at confirm and off again on each outcome.
     */
    private void toggleProgress(){
        progressLayout.setVisibility(progressLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        if(progressLayout.getVisibility() == View.VISIBLE){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
    /**
     * Strips the input mask, validates the CPF and saves it on the user's profile object in the
     * background. Success records hasCpf, so canProceed stops asking for it. Invalid input or a
     * failed save shows a message and clears the overlay.
     */
    private void showCpfDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText cpfInput = new EditText(this);
        cpfInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        cpfInput.setHint(getString(R.string.main_cpf_hint));
        alert.setMessage(getString(R.string.main_request_cpf));
        alert.setTitle(getString(R.string.main_inform_cpf));
        alert.setView(cpfInput);
        cpfInput.addTextChangedListener(Mask.insert(cpfInput, ""));
        alert.setPositiveButton(getString(R.string.main_confirm_bt), (dialog, whichButton) -> {
            toggleProgress();
            String cpf = cpfInput.getText().toString();
            cpf = Mask.unmask(cpf);
            if (!CpfValidator.isValid(cpf)) {
                AppUtils.showMessage(MainActivity.this, getString(R.string.main_inform_valid_cpf),
                        ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap),
                        ContextCompat.getColor(getBaseContext(), R.color.black));
                toggleProgress();
            } else {
                // If the drawer has not loaded the profile yet, it is taken from the app here.
                if(userObject == null){
                    userObject = app.getUserProfile();
                }
                userObject.put(ParseKeys.CPF, cpf);
                userObject.saveInBackground(e -> {
                    if (e == null) {
                        app.getDataManager().setHasCpf(true);
                        dialog.dismiss();
                        toggleProgress();
                    } else {
                        AppUtils.showMessage(MainActivity.this, getString(R.string.main_cant_save_cpf),
                                ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap),
                                ContextCompat.getColor(getBaseContext(), R.color.black));
                        toggleProgress();
                        e.printStackTrace();
                    }
                });
            }
        });
        alert.setNegativeButton(R.string.main_cancel_bt, (dialog, whichButton) -> dialog.dismiss());
        alert.show();
    }

    /**
     * Loads the profile only when a client id is stored; getClientId must not return null because
     * equals is called on its result.
     */
    private void loadUserObject() {
        if (!getMobAppsApplication().getDataManager().getClientId().equals("")) {
            userObject = app.getUserProfile();
            fetchUserFromLocalStore();
        }
    }


    /**
     * Reads the client record from the local datastore first and asks the server only when the
     * local read fails; a server error leaves the header unchanged.
     */
    private void fetchUserFromLocalStore() {
        ParseQuery<ParseObject> profileQuery = ParseQuery.getQuery(ParseKeys.CLIENT_CLASS);
        profileQuery.fromLocalDatastore();
        profileQuery.getInBackground(userObject.getObjectId(), (profile, e) -> {
            if (e == null) {
                showUserHeader(profile);
            } else {
                ParseQuery.getQuery(ParseKeys.CLIENT_CLASS).getInBackground(userObject.getObjectId(), (serverProfile, serverError) -> {
                    if (serverError == null) {
                        showUserHeader(serverProfile);
                    }
                });
            }
        });
    }

    /**
     * Besides filling the header, stores the profile's selected address id, which the confirmation
     * screens receive. Glide loads are skipped once the activity is finishing or destroyed.
     */
    private void showUserHeader(ParseObject profile) {
        ParseObject selectedAddress = profile.getParseObject(ParseKeys.SELECTED_ADDRESS);
        if (selectedAddress != null) {
            selectedAddressId = selectedAddress.getObjectId();
        }
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView userProfilePhoto = headerView.findViewById(R.id.perfilUser);
            TextView userName = headerView.findViewById(R.id.nameUser);
            TextView userPhoneNumber = headerView.findViewById(R.id.phoneNumber);
            userName.setText(profile.getString(ParseKeys.NAME));
            userPhoneNumber.setText(profile.getString(ParseKeys.PHONE));
            userPhoneNumber.setVisibility(View.VISIBLE);
            ParseFile userImageFile = profile.getParseFile(ParseKeys.PHOTO);
            if (!isFinishing() && !isDestroyed()) {
                if (userImageFile != null) {
                    Glide.with(this).load(userImageFile.getUrl()).circleCrop().placeholder(R.drawable.photo_perfil).into(userProfilePhoto);
                } else {
                    Glide.with(this).load(R.drawable.photo_perfil).circleCrop().into(userProfilePhoto);
                }
            }
        }
    }
}
