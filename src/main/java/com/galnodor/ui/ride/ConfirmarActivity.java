/*
 * Confirms a ride request. The screen shows the route on a map, asks the "fareEstimateNew" cloud
 * function for prices per service, lets the user pick a service and a payment method, then saves a
 * new race and polls it until a driver takes it. Control runs from onCreate and handleIntent into
 * requestFareEstimate, whose callback fills the services pager and draws the route. The continue
 * button first reveals the address step; on the second press validateRequest, createRaceOrMerge
 * and requestRace start CreateRaceTask, which saves the race and schedules RaceStatusTask. Search
 * state lives in the data manager, which survives restarts, and in static timer fields that every
 * instance of the activity shares. The search ends by opening the ride-in-progress or rating
 * screen, going back to the main screen, or by a client cancel or a ten-minute timeout that marks
 * the race expired.
 */
package com.galnodor.ui.ride;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.maps.android.PolyUtil;
import com.mobapps.client.carvip.R;
import com.galnodor.MobAppsApplication;
import com.galnodor.core.Analytics;
import com.galnodor.data.CardBrand;
import com.galnodor.data.PaymentMethodLabels;
import com.galnodor.data.RideStatusRefs;
import com.galnodor.data.VehicleInfo;
import com.galnodor.data.mode.Category;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.models.Card;
import com.galnodor.data.PlaceResults;
import com.galnodor.models.Ride;
import com.galnodor.ui.adapter.OnItemClickListener;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.payment.PagamentoActivity;
import com.galnodor.ui.ride.rating.RatingActivity;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.galnodor.ui.wallet.WalletActivity;
import com.galnodor.util.AppUtils;
import com.galnodor.util.CpfValidator;
import com.galnodor.utils.DpUtil;
import com.galnodor.utils.Mask;
import com.galnodor.utils.MarkerBuilder;
import com.galnodor.util.ParseKeys;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Being an OnMapReadyCallback lets the map fragment hand the GoogleMap back through onMapReady.
 * Being an OnItemClickListener gives onItemClick, which stores the chosen VehicleInfo as
 * selectedService; onContinueClick and buildRaceFromInput both depend on that value.
 */
public class ConfirmarActivity extends FragmentActivity implements OnMapReadyCallback, OnItemClickListener<VehicleInfo> {
    /**
     * Request code that onActivityResult matches in order to read a destination bundle out of the
     * returned intent.
     */
    public static final int REQUEST_DESTINATION = 1;
    public static final int REQUEST_CODE_OTHER = 189;
    /**
     * Passed by openWallet and compared in onActivityResult. Its value differs from
     * REQUEST_DESTINATION (1) and REQUEST_PAYMENT (2), so each result goes to its own branch.
     */
    public static int REQUEST_WALLET = 3;
    private static final String TAG = "ConfirmarActivity";
    /**
     * Static, so a poll scheduled by one instance can still be seen and cancelled by a later,
     * recreated instance. startSearchTimer and CreateRaceTask cancel any previous task before
     * making a new one, and cancelRaceTasks sets it back to null. setupServices reads null as "no
     * search running".
     */
    private static RaceStatusTask raceStatusTask = null;
    /**
     * Drives raceStatusTask. It is replaced, not reused, on every start, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private static Timer raceStatusTimer;
    /**
     * Static route estimates: -1 means unknown. handleIntent resets them to -1 for a fresh request
     * and onFareEstimated fills them from the cloud reply. When both are known,
     * requestFareEstimate sends them back so the server can reuse them.
     */
    private static double estimatedDistance;
    private static double estimatedTime;
    /**
     * Encoded route from the fare reply. It is kept so onMapLoaded can draw it when the reply
     * arrived before the map finished loading.
     */
    private static String overviewPolyline = null;
    /**
     * Origin address parts, filled by fillAddress or copied by fillRaceFromObject.
     * buildRaceFromInput reads them to write the race's neighborhood, city and state and to
     * compose the origin address text.
     */
    public static String originStreet;
    public static String neighborhood;
    public static String city;
    public static String state;
    public static String streetNumber;
    public static String observation;
    public static String destinationName;
    /**
     * Card used to pay a pending debit. It starts as the default card in displayPendingPayment and
     * is replaced by loadSelectedCard after a wallet result. onCardButtonClick will not go on
     * without it.
     */
    private Card selectedCard;
    /**
     * Service-mode configuration from the app config. It supplies the multi-variant strings used
     * in alerts and the notification, and the notification's small icon.
     */
    private Category resourceProvider;
    private View.OnClickListener continueClickListener;
    private View.OnClickListener paymentClickListener;
    private View.OnClickListener cardClickListener;
    /**
     * Refs
     **/
    private LinearLayout paymentMethodLayout;
    private ImageView paymentIcon;
    private TextView paymentMethodText, paymentLabel;
    private LinearLayout cancelButtonLayout;
    private LinearLayout cancelSearchLayout;
    private LinearLayout continueRideLayout;
    private LottieAnimationView searchAnimation;
    private Button continueButton;
    /**
     * Used both to post and to cancel the ongoing "searching" notification, which uses
     * R.drawable.ic_notification as its id.
     */
    private NotificationManager notificationManager;
    private ProgressBar servicesProgressBar;
    private CardView servicesCard;
    private TextView addressText;
    private LinearLayout continueLayout;
    private SlidingUpPanelLayout slidingPanel;
    private Button backButton;
    private LinearLayout servicesLayout;
    private ProgressDialog createRaceDialog;
    private ProgressDialog cancelProgressDialog;
    private Address originAddress;
    private String originText;
    private String destinationText;
    private TextInputEditText complementInput, numberInput, whatToGetInput, whatToLeaveInput;
    private TextInputLayout whatToGetLayout, whatToLeaveLayout;
    /**
     * Short animation time from the platform, read in hideOptionalViews and used by every fade
     * between the services, continue and card panels.
     */
    private int animationDuration;
    /**
     * Services
     **/
    private ViewPager2 servicesPager;
    private TabLayout servicesTabs;
    private ServicesPagerAdapter servicesAdapter;
    private Chronometer searchChronometer;
    private TextView debitText;
    private AlertDialog dialog;
    /**
     * When true, promotion must be non-null, because requestFareEstimate and onSaveInstanceState
     * call promotion.getObjectId() without checking.
     */
    private boolean hasPromotion = false;
    /**
     * True when this instance picked up a search started earlier, from stored state or
     * verifyLastRace, instead of creating one. After an expiry or cancel it decides between going
     * back to main and resetting this screen.
     */
    private boolean hasActiveRace = false;
    /**
     * Set only by onMapLoaded. Fare replies that arrive earlier store the route and leave the
     * drawing to that callback.
     */
    private boolean isMapLoaded = false;
    /**
     * Both the first delay and the period of RaceStatusTask: the first status check runs 30000 ms
     * after scheduling and then every 30000 ms.
     */
    private int pollIntervalMs = 30000;
    private LatLng origin;
    private LatLng destination;
    private MobAppsApplication app;
    private VehicleInfo selectedService;
    private GoogleMap googleMap;
    public ParseObject client;
    private ParseObject promotion = null;
    /**
     * Request code for PagamentoActivity. onActivityResult also makes the payment row clickable
     * again when this code comes back.
     */
    private int REQUEST_PAYMENT = 2;
    /**
     * elapsedRealtime of the last race request, used by the 20000 ms throttle in requestRace.
     * onPendingPaymentCaptured puts it back to 0 so a retry right after paying is not blocked.
     */
    private long lastRequestTime = 0;
    /**
     * Promotion discount, saved and restored only while hasPromotion is true and it is not -1.
     */
    private double discount;
    private ArrayList<VehicleInfo> services;
    /**
     * Payment method id. It is sent to the fare estimate as methodPaymentID and stored on the race
     * as the object id of a payment-method pointer.
     */
    private String paymentMethod = PaymentMethodLabels.MONEY;
    /**
     * Extra service ids returned by the payment screen. Later results are appended to the list,
     * not swapped in, and the list is saved on the race.
     */
    private ArrayList<String> selectedServiceIds = new ArrayList<>();
    /**
     * Pending debit. displayPendingPayment parses it from errorMessage after CreateRaceTask fails
     * with code 666; it goes back to 0 once the debt is captured.
     */
    private double pendingAmount;
    /**
     * Set by fillAddress when the address has no thoroughfare and the whole first address line
     * stands in for the street. buildRaceFromInput then skips adding neighborhood, city and state
     * to the origin text.
     */
    private boolean useAddressLine = false;
    /**
     * Filled in CreateRaceTask's catch block and read in onPostExecute to pick the error path.
     * Because it is never reset, a later run that returns false without an exception sees the
     * previous code.
     */
    private int errorCode = 0;
    private String errorMessage;
    /**
     * The ride being created or watched. It is either built fresh, copied from an intent extra, or
     * a pointer rebuilt from the stored race id.
     */
    private Ride race;
    private String voucherCode = null;
    /**
     * Taken from the intent, "0" by default, and carried through saved instance state.
     */
    private String expectedTime;
    /**
     * Receiver
     **/
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        // Registered in onCreate for "racingAccepted" and ACTION_MEETING_REQUEST and removed in
        // onDestroy. It sends the broadcast action through the same path as onNewIntent.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "broadcastReceiver:");
            String action = intent.getAction();

            handleIntentAction(action);
        }
    };
    /**
     * Route points from the "points" key of the fare reply, drawn by drawRoutePoints.
     */
    private List<LatLng> routePoints;
    /**
     * Rounded elapsed search time at which the last repeat push was sent. onSearchTick uses it so
     * each two-minute mark sends only one push.
     */
    private double lastAlertMinute;
    /**
     * True only when the chosen service type is delivery. buildRaceFromInput and
     * fillRaceFromObject then store the what-to-get, what-to-leave and delivery-number fields.
     */
    private boolean showAddressFields = false;
    /**
     * False after handleIntent copied a race from the intent, so CreateRaceTask saves that
     * prefilled race instead of building one from the form. Cancel, expiry and a driver cancel set
     * it back to true.
     */
    private boolean shouldCreateRace = true;
    /**
     * Set by openWallet. setupServices reads it once to keep the continue button hidden after the
     * wallet returns, then clears it.
     */
    private boolean returnedFromWallet = false;

    /**
     * The three listeners are created here so each forwards to a named method. onCreate and
     * displayPendingPayment attach them to their views.
     */
    public ConfirmarActivity() {
        continueClickListener = view -> onContinueClick(view);
        paymentClickListener = view -> onPaymentClick(view);
        cardClickListener = view -> onCardButtonClick(view);
    }

    /**
     * NEW_TASK lets callers without an activity context start the screen. SINGLE_TOP makes an
     * instance already on top receive onNewIntent instead of a new copy. An action is set only
     * when non-empty, and handleIntentAction ignores null or empty actions anyway.
     */
    public static Intent newIntent(Context context, String broadcastAction){
        Intent intent = new Intent(context, ConfirmarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (broadcastAction != null && !broadcastAction.isEmpty()) {
            intent.setAction(broadcastAction);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate:");
        setContentView(R.layout.confirmar_pedido);

        // Logs the "start" event. onContinueClick logs "success" under the same event name once
        // the request passes validation.
        HashMap<String, String> confirmParams = new HashMap<>();
        confirmParams.put("status", "start");
        Analytics.AnalyticsTracker.logEvent("confirm_ride_request", confirmParams, null);

        app = (MobAppsApplication) getApplication();
        resourceProvider = app.getConfig().getServiceMode();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.confirmMapFragment);
        // The map loads asynchronously; onMapReady and then onMapLoaded handle the camera and
        // drawing when it is ready.
        mapFragment.getMapAsync(this);
        MapsInitializer.initialize(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        findViews();

        paymentMethodLayout.setOnClickListener(paymentClickListener);
        continueButton.setOnClickListener(continueClickListener);

        if (ParseUser.getCurrentUser() != null) {
            app.getDataManager().setUserId(ParseUser.getCurrentUser().getObjectId());
        }

        // Flips the spinner and pager visibility: whichever of the two is visible after the call,
        // the other is hidden.
        toggleServicesLoading();
        hideOptionalViews();

        // A voucher stored as the last method is turned back into money. A voucher is applied only
        // when the current intent carries a voucher code, through applyVoucher.
        if (app.getDataManager().getPaymentMethod() != null) {
            paymentMethod = app.getDataManager().getPaymentMethod();
            if (paymentMethod.equalsIgnoreCase(PaymentMethodLabels.VOUCHER)) {
                paymentMethod = PaymentMethodLabels.MONEY;
            }
        } else {
            paymentMethod = PaymentMethodLabels.MONEY;
        }

        updatePaymentIcon(paymentMethod);
        // Three cases: no stored client id and no logged-in user shows the user-not-found dialog;
        // no id but a user queries the client record by user; a known id becomes a pointer with no
        // fetched fields.
        String userId = app.getDataManager().getClientId();
        if (userId.equalsIgnoreCase("") && ParseUser.getCurrentUser() == null) {
            showUserNotFound();
        }else if (userId.equalsIgnoreCase("")) {
            ParseQuery<ParseObject> userQuery = ParseQuery.getQuery(ParseKeys.CLASS_CLIENT);
            userQuery.whereEqualTo("user", ParseUser.getCurrentUser());
            userQuery.getFirstInBackground((user, exception) -> onClientLoaded(user, exception));
        } else {
            client = ParseObject.createWithoutData(ParseKeys.CLASS_CLIENT, userId);
        }

        Intent intent = getIntent();
        // Only on a fresh start. After recreation onRestoreInstanceState restores the fields and
        // asks for a new estimate itself.
        if (intent != null && savedInstanceState == null) {
            handleIntent(intent);
            requestFareEstimate();
        }
        // False when handleIntent copied a race from the intent; that branch already called
        // createRaceOrMerge.
        if (shouldCreateRace) {
            // Verify if the user reopened the app when the RideStatusRefs.TRYING_SAVE status is set
            if (app.getDataManager().getRaceStatus().equals(RideStatusRefs.TRYING_SAVE)) {
                hasActiveRace = true;
                verifyLastRace();
            } else {
                // Check if there is a previously active race
                if (app.getDataManager().isSearchingRace() && savedInstanceState == null) {
                    hasActiveRace = true;
                    String raceId = app.getDataManager().getRaceId();
                    race = (Ride) ParseObject.createWithoutData(ParseKeys.CLASS_RACE, raceId);
                    startSearchTimer();
                }
            }
        }

        if ("exampleflavor".equals("")) {
            showSpecialCaseDialog();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("racingAccepted");
        filter.addAction(ParseKeys.ACTION_MEETING_REQUEST);
        // Local broadcasts only, so updates reach this screen only while it is registered, between
        // onCreate and onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);

        createNotificationChannel(this);

        backButton.setOnClickListener(view -> onBackClick(view));

        Log.d(TAG, "isMeeetingRequest:" + app.getDataManager().isMeetingRequest() + " Status:" + app.getDataManager().getRaceStatus());
        // A stored meeting request whose status is accepted, in progress or driver arrived jumps
        // straight to the ride screen. A finished one goes to rating. Both rebuild the race
        // pointer from the stored id first.
        if (app.getDataManager().isMeetingRequest() && (app.getDataManager().getRaceStatus().equalsIgnoreCase(RideStatusRefs.ACCEPTED) ||
                app.getDataManager().getRaceStatus().equalsIgnoreCase(RideStatusRefs.IN_PROGRESS) || app.getDataManager().getRaceStatus().equalsIgnoreCase(RideStatusRefs.DRIVER_ARRIVED))) {
            Log.d(TAG, "Ride In Progress go to Traffic");
            race = (Ride) Ride.createWithoutData(ParseKeys.CLASS_RACE, app.getDataManager().getRaceId());
            startTrafficActivity();

        } else if (app.getDataManager().isMeetingRequest() && app.getDataManager().getRaceStatus().equalsIgnoreCase(RideStatusRefs.FINISHED)) {
            race = (Ride) Ride.createWithoutData(ParseKeys.CLASS_RACE, app.getDataManager().getRaceId());
            startRatingActivity();
        }
    }

    /**
     * On failure the client stays null, and buildRaceFromInput falls back to a pointer made from
     * the stored client id.
     */
    private void onClientLoaded(ParseObject user, ParseException exception) {
        if (exception == null) {
            app.getDataManager().setClientId(user.getObjectId());
            client = ParseObject.createWithoutData(ParseKeys.CLASS_CLIENT, user.getObjectId());
        }
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: action=" + intent.getAction());
        handleIntentAction(intent.getAction());
    }

    /**
     * Shared by onNewIntent and the broadcast receiver. Race updates fetch the race and may move
     * on to the ride screen; a meeting request moves on only if the data manager still flags one.
     */
    private void handleIntentAction(String action) {
        Log.d(TAG, "handleIntentAction:" + action);
        if (action != null && !action.isEmpty()) {
            if (action.equals("racingAccepted") || action.equals(ParseKeys.ACTION_RACE_UPDATE)) {
                if (race == null) {
                    // Rebuilt from the stored race id when this instance was started without
                    // creating or resuming a race.
                    race = (Ride) ParseObject.createWithoutData(ParseKeys.CLASS_RACE, app.getDataManager().getRaceId());
                }
                race.fetchInBackground((object, exception) -> onRaceFetched(object, exception));
            } else if (action.equals(ParseKeys.ACTION_MEETING_REQUEST)) {
                Log.d(TAG, "isMeetingRequest:" + app.getDataManager().isMeetingRequest());
                if (app.getDataManager().isMeetingRequest()) {
                    startTrafficActivity();
                }
            }
        }
    }

    /**
     * Moves on only when a driver is set and the status is not cancelled by driver. The fetched
     * race must have a status pointer, since its object id is read without a null check.
     */
    private void onRaceFetched(ParseObject object, ParseException exception) {
        if (exception == null && object != null) {
            String statusId = object.getParseObject(ParseKeys.RACE_STATUS).getObjectId();
            Log.d(TAG, "currentRace.fetchInBackground: " + " Status:" + statusId);
            if (object.getParseObject(ParseKeys.RACE_DRIVER) != null) {
                if (!statusId.equals(RideStatusRefs.CANCELED_BY_DRIVER)) {
                    startTrafficActivity();
                }
            }
        }
    }

    /**
     * Hide optional layout
     **/
    private void hideOptionalViews() {
        // Reading the duration here means it is set before any fade runs, because onCreate calls
        // this right after findViews.
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        continueLayout.setVisibility(View.GONE);
        whatToLeaveLayout.setVisibility(View.GONE);
        whatToGetLayout.setVisibility(View.GONE);
    }

    /**
     * Must run before any listener or text is set in onCreate. It also builds createRaceDialog,
     * which CreateRaceTask and payPendingOrCreate show.
     */
    private void findViews() {
        paymentMethodText = findViewById(R.id.methodPayment);
        backButton = findViewById(R.id.btBack);
        debitText = findViewById(R.id.debitText);
        cancelButtonLayout = findViewById(R.id.cancelar_button);
        cancelSearchLayout = findViewById(R.id.cancel_search);
        continueRideLayout = findViewById(R.id.continue_layout);
        searchAnimation = findViewById(R.id.newRaceAnimation);
        searchChronometer = findViewById(R.id.time_searching);
        paymentLabel = findViewById(R.id.methPayment);
        slidingPanel = findViewById(R.id.container);
        createRaceDialog = new ProgressDialog(this);
        createRaceDialog.setTitle(R.string.confirm_request_wait);
        createRaceDialog.setMessage(getString(R.string.confirm_request_creating_race));
        paymentMethodLayout = findViewById(R.id.linearMethodPay);
        paymentIcon = findViewById(R.id.iconPayment);
        continueButton = findViewById(R.id.btnContinue);
        continueLayout = findViewById(R.id.continueLayout);
        servicesLayout = findViewById(R.id.ServicesLayout);
        complementInput = findViewById(R.id.txtComplementInput);
        numberInput = findViewById(R.id.txtNumberInput);
        whatToGetInput = findViewById(R.id.txtWhatToGetInput);
        whatToLeaveInput = findViewById(R.id.txtWhatToLeaveInput);
        whatToGetLayout = findViewById(R.id.txtWhatToGetLayout);
        whatToLeaveLayout = findViewById(R.id.txtWhatToLeaveLayout);
        servicesProgressBar = findViewById(R.id.progressbarServices);
        servicesCard = findViewById(R.id.cardServices);
        servicesPager = findViewById(R.id.pagerServices);
        servicesTabs = findViewById(R.id.tab_layout);
        addressText = findViewById(R.id.txtAddress);
        setupFocusListeners();
    }

    /**
     * Each hint shows only while its field has focus and is cleared when focus leaves.
     */
    private void setupFocusListeners() {
        whatToGetInput.setOnFocusChangeListener((view, hasFocus) -> updateWhatToGetHint(view, hasFocus));
        whatToLeaveInput.setOnFocusChangeListener((view, hasFocus) -> updateWhatToLeaveHint(view, hasFocus));
        complementInput.setOnFocusChangeListener((view, hasFocus) -> updateComplementHint(view, hasFocus));
    }

    private void updateWhatToGetHint(View view, boolean hasFocus) {
        whatToGetInput.setHint(hasFocus ? getString(R.string.activity_confirm_what_to_get_hint) : "");
    }

    private void updateWhatToLeaveHint(View view, boolean hasFocus) {
        whatToLeaveInput.setHint(hasFocus ? getString(R.string.activity_confirm_what_to_leave) : "");
    }

    private void updateComplementHint(View view, boolean hasFocus) {
        complementInput.setHint(hasFocus ? getString(R.string.confirma_pedido_complement_hint) : "");
    }

    /**
     * Runs after each successful fare estimate with the parsed services and replaces the whole
     * adapter.
     */
    private void setupServices(ArrayList<VehicleInfo> servicesList) {
        services = servicesList;

        servicesAdapter = new ServicesPagerAdapter(this);
        servicesAdapter.addServiceGroups(servicesList);
        servicesPager.setAdapter(servicesAdapter);
        // Turning saving off keeps the pager from restoring old fragments after recreation; it is
        // rebuilt from the next estimate.
        servicesPager.setSaveEnabled(false);

        servicesPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // The first drag turns off swipe input and nothing shown here turns it back on, so
                // after that only the tabs change pages.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING){
                    servicesPager.setUserInputEnabled(false);
                }
            }
        });

        // Tabs appear only for two or more groups. getTabTitle has titles for positions 0 and 1
        // and returns null for any other position.
        if (servicesAdapter.getFragmentCount() >= 2) {
            servicesTabs.setVisibility(View.VISIBLE);

            new TabLayoutMediator(servicesTabs, servicesPager, (tab, position) -> configureTab(tab, position)).attach();
        } else {
            servicesTabs.setVisibility(View.GONE);
        }

        // The continue button reappears only when no status poll is running and the screen is not
        // coming back from the wallet; the wallet flag is used once here.
        if ((raceStatusTask == null) && (!returnedFromWallet)) {
            continueButton.setVisibility(View.VISIBLE);
        }
        returnedFromWallet = false;
    }

    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(getTabTitle(position));
    }

    /**
     * Maps the tab position to its string resource; positions past 1 get a null title.
     */
    private String getTabTitle(int position) {
        if (position == 0) {
            return getString(R.string.confirma_pedido_tab_title_1);
        } else if (position == 1) {
            return getString(R.string.confirma_pedido_tab_title_2);
        }
        return null;
    }

    /**
     * Three paths: resume a stored search, copy a race passed in the "race" extra and submit it at
     * once, or read a fresh request's coordinates, texts, voucher and promotion from the extras.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra(ParseKeys.EXTRA_RESUME_SEARCH) && intent.getBooleanExtra(ParseKeys.EXTRA_RESUME_SEARCH, false)) {
            String raceId = app.getDataManager().getRaceId();
            race = (Ride) ParseObject.createWithoutData(ParseKeys.CLASS_RACE, raceId);
            startSearchTimer();
        } else {
            if (intent.hasExtra("race")) {
                shouldCreateRace = false;
                ParseObject raceObject = intent.getParcelableExtra("race");
                fillRaceFromObject(raceObject);
                createRaceOrMerge();
            } else {

                // Clears the static estimates left by an earlier request so requestFareEstimate
                // does not send stale time and distance.
                estimatedDistance = -1;
                estimatedTime = -1;
                overviewPolyline = null;

                origin = intent.getParcelableExtra("origemLatLng");

                // Only logged. buildRaceFromInput and requestFareEstimate still read origin, and
                // requestFareEstimate skips the request when it is null.
                if (origin == null) {
                    com.crashlytics.android.Crashlytics.log(10, "OrigemLatLngNull", "Origem nula");
                }

                if (intent.hasExtra("destinoLatLng")) {
                    LatLng parcelableExtra = intent.getParcelableExtra("destinoLatLng");
                    // A destination is accepted only when both coordinates are non-zero; for
                    // example (0.0, -46.6) is dropped and destination stays null.
                    if (parcelableExtra.longitude != 0.0 && parcelableExtra.latitude != 0.0) {
                        destination = parcelableExtra;
                    }
                }

                if (intent.hasExtra(ParseKeys.VOUCHER_CODE)) {
                    voucherCode = intent.getStringExtra(ParseKeys.VOUCHER_CODE);
                    applyVoucher();
                }

                // Defaults to "0" so saved state never carries a null.
                if (intent.hasExtra("expectedTime")) {
                    expectedTime = intent.getStringExtra("expectedTime");
                } else {
                    expectedTime = "0";
                }

                originAddress = intent.getParcelableExtra("addressOrigem");

                // With a geocoded address the street becomes the origin text; otherwise the text
                // stored by an earlier request is reused.
                if (originAddress != null) {
                    fillAddress(originAddress);
                    originText = originStreet;
                } else {
                    originText = app.getDataManager().getOriginText();
                }

                if (intent.hasExtra("destinoText")) {
                    destinationText = intent.getStringExtra("destinoText");
                } else {
                    destinationText = app.getDataManager().getDestinationText();
                }

                if (intent.hasExtra(ParseKeys.DESTINATION_NAME)) {
                    destinationName = intent.getStringExtra(ParseKeys.DESTINATION_NAME);
                }

                // The promotion is a pointer built from the id; its label is set by
                // applyPromotionCode.
                if (intent.hasExtra(ParseKeys.PROMOTION_ID)) {
                    hasPromotion = true;
                    applyPromotionCode(intent.getStringExtra(ParseKeys.PROMOTION_ID));
                }
            }
        }
    }

    /**
     * Informational dialog that only closes itself.
     */
    private void showSpecialCaseDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_request_attent)
                .setMessage(getString(R.string.confirm_request_special_case))
                .setNeutralButton(getString(R.string.confirm_request_ok),(di,which) -> dismissNoticeDialog(di,which))
                .create().show();
    }

    private static void dismissNoticeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Only a non-empty code switches the method to voucher. onRestoreInstanceState passes "" when
     * none was saved, which leaves the current method alone.
     */
    private void applyVoucher() {
        if (voucherCode != null && !voucherCode.isEmpty()) {
            paymentMethod = PaymentMethodLabels.VOUCHER;
            updatePaymentIcon(paymentMethod);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Keeps the bottom 270 dp free so camera fits keep markers and routes above the bottom
        // panel.
        setMapPadding(this.googleMap, this);
        this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_maps));

        // Centers on the origin right away; fitting the route waits for onMapLoaded.
        if (origin != null) {
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(origin));
        }

        this.googleMap.setOnMapLoadedCallback(() -> onMapLoaded());
        googleMap.setOnMarkerClickListener(marker -> onMarkerClick(marker));
    }

    /**
     * When a polyline came before the map loaded it is drawn, which also adds the markers;
     * drawRoute then adds markers again.
     */
    private void onMapLoaded() {
        isMapLoaded = true;
        if (overviewPolyline != null && origin != null) {
            drawPolyline(overviewPolyline);
        }
        if (origin != null) {
            drawRoute();
        }
    }

    /**
     * Returning true consumes the click, so the map's default marker handling is skipped and only
     * the info window opens.
     */
    private static boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        return true;
    }

    /**
     * Top, left and right stay 0; only the bottom inset is converted from dp.
     */
    public static void setMapPadding(GoogleMap map, Context context) {
        int left = DpUtil.dpToPx(0, context);
        int top = DpUtil.dpToPx(0, context);
        int right = DpUtil.dpToPx(0, context);
        int bottom = DpUtil.dpToPx(270, context);
        map.setPadding(left, top, right, bottom);
    }

    /**
     * With a destination, both markers are drawn and the camera fits both. Without one, only the
     * origin marker is drawn.
     */
    private void drawRoute() {

        if (destination != null) {
            drawRouteMarkers();

        } else {
            drawOriginMarker();
        }
    }

    /**************************************************************************************
     * MARKER
     **************************************************************************************/

    public void drawOriginMarker() {

        // Places the origin marker, fits the camera to that single point, and once the animation
        // finishes zooms out 0.8 levels from wherever the camera ended up.
        MarkerOptions markerOrigem = new MarkerOptions()
                .position(this.origin)
                .title(getString(R.string.confirm_request_you_are_here));

        markerOrigem.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_local));
        this.googleMap.addMarker(markerOrigem);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(this.origin);

        LatLngBounds bounds = builder.build();
        int padding = 50;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {

            public void onCancel() {
            }

            public void onFinish() {
                CameraUpdate zout = CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom - 0.8f);
                googleMap.animateCamera(zout);
            }
        });
    }

    /**************************************************************************************
     * DRAW
     **************************************************************************************/

    public void drawRouteMarkers() {
        // Draws origin and destination markers through MarkerBuilder, fits both in the camera,
        // then zooms out 0.8 levels. drawPolyline and onBackPressed call it again to restore
        // markers.
        MarkerOptions markerOrigem = new MarkerOptions()
                .position(this.origin)
                .title(getString(R.string.confirm_request_you_are_here));

        markerOrigem.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_local));

        if (this.originText != null && this.originText.length() > 0)
            markerOrigem.snippet(this.originText);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(this.origin);

        Marker markerOrigemMap = this.googleMap.addMarker(new MarkerBuilder(this)
                .position(this.origin)
                .title(this.originText)
                .icon(R.drawable.icon_local)
                .build());

        if (this.destination != null) {

            // The destination title is the text before the first comma: "Av. Paulista, 1000, City"
            // becomes "Av. Paulista". With empty text no marker is added, but the point still
            // counts for the camera bounds.
            if (this.destinationText != null && this.destinationText.length() > 0)
                this.googleMap.addMarker(new MarkerBuilder(this)
                        .position(this.destination)
                        .title(this.destinationText.split(",")[0])
                        .icon(R.drawable.ic_destiny_24dp)
                        .build());

            builder.include(this.destination);
        }

        // Opens the origin info window so the pickup address shows without a tap.
        markerOrigemMap.showInfoWindow();
        LatLngBounds bounds = builder.build();
        int padding = 50;

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
            public void onCancel() {
            }

            public void onFinish() {
                CameraUpdate zout = CameraUpdateFactory.zoomTo(googleMap.getCameraPosition().zoom - 0.8f);
                googleMap.animateCamera(zout);
            }
        });
    }

    /**
     * Decodes the encoded route, clears the map, draws the line, fits the camera to every point
     * with 10 px padding, and then redraws the markers, which starts a second camera fit.
     */
    public void drawPolyline(String encodedPolyline) {
        List<LatLng> pontosRota = PolyUtil.decode(encodedPolyline);

        PolylineOptions polylineOption = new PolylineOptions();
        polylineOption.color(ContextCompat.getColor(this, R.color.newPrimary));
        polylineOption.width(5);
        polylineOption.addAll(pontosRota);

        // Clearing removes any earlier markers and lines, so the markers have to be added again at
        // the end.
        this.googleMap.clear();
        this.googleMap.addPolyline(polylineOption);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng point : pontosRota) {
            builder.include(point);
        }

        // An empty decoded list would make build() throw, so the encoded string must hold at least
        // one point.
        LatLngBounds bounds = builder.build();
        int padding = 10;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        googleMap.animateCamera(cu);
        drawRouteMarkers();

    }

    /**
     * Same steps as drawPolyline but for routePoints. The list must be non-empty for the bounds
     * builder.
     */
    public void drawRoutePoints() {

        PolylineOptions polylineOption = new PolylineOptions();
        polylineOption.color(ContextCompat.getColor(this, R.color.newPrimary));
        polylineOption.width(5);
        polylineOption.addAll(routePoints);

        this.googleMap.clear();
        this.googleMap.addPolyline(polylineOption);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng point : routePoints) {
            builder.include(point);
        }

        LatLngBounds bounds = builder.build();
        int padding = 10;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        googleMap.animateCamera(cu);
        drawRouteMarkers();

    }

    /**
     * Two-step button. The first press, with a service chosen, reveals the address form; the
     * second validates and submits. With no service it only shows a toast.
     */
    private void onContinueClick(View view) {

        if (selectedService != null) {

            // A visible continue layout means the form is already open, so this press is the
            // submit.
            if (continueLayout.getVisibility() == View.VISIBLE) {
                if (validateRequest()) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("status", "success");
                    Analytics.AnalyticsTracker.logEvent("confirm_ride_request", hashMap, null);
                    createRaceOrMerge();

                }
            } else {
                showContinueStep();
                // The type is upper-cased before comparing, so "delivery" and "DELIVERY" both turn
                // on the delivery fields.
                if (selectedService != null && selectedService.getType().toUpperCase().equals(ParseKeys.SERVICE_TYPE_DELIVERY)) {
                    showAddressFields = true;
                    whatToGetLayout.setVisibility(View.VISIBLE);
                    whatToLeaveLayout.setVisibility(View.VISIBLE);
                } else {
                    showAddressFields = false;
                    whatToGetLayout.setVisibility(View.GONE);
                    whatToLeaveLayout.setVisibility(View.GONE);
                }

            }

        } else {
            Toast.makeText(getBaseContext(), "Selecione um Servi\u00e7o!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Zooms to the origin at level 15 over 1000 ms, fades the address form in and the services
     * list out. The services list is set to GONE only when its fade ends.
     */
    private void showContinueStep() {

        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(origin, 15);

        continueButton.setText(R.string.activity_confirm_continue_btn_label_step2);
        addressText.setText(originText);
        googleMap.animateCamera(cu, 1000, null);
        continueLayout.setAlpha(0f);
        continueLayout.setVisibility(View.VISIBLE);

        continueLayout.animate()
                .alpha(1f)
                .setDuration(animationDuration)
                .setListener(null);

        servicesLayout.animate()
                .alpha(0f)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        servicesLayout.setVisibility(View.GONE);

                    }
                });
    }

    /**************************************************************************************
     * BUTTON PAYMENT CLICK LISTENER
     **************************************************************************************/
    private void onPaymentClick(View view) {
        openMethodPayment(view);
    }

    /**
     * Checks run in order and the first failure stops with false: network, empty form, a required
     * but missing CPF, in-app payment with a manual price, and then in-app payment, which hands
     * off to payPendingOrCreate. Only then may creation go on.
     */
    private boolean validateRequest() {

        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showMessage(this, getString(R.string.confirm_request_no_connection)
                    , ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap)
                    , ContextCompat.getColor(getBaseContext(), R.color.black));
            return false;
        }

        if (isFormEmpty()) {
            Toast.makeText(getBaseContext(), getString(R.string.confirm_request_please_fill_infos), Toast.LENGTH_LONG).show();
            return false;
        }

        if (app.getConfig().isCpfRequired() && !app.getDataManager().hasCpf()) {
            showCpfDialog();
            return false;
        }

        if (paymentMethod.equals(PaymentMethodLabels.PAY_IN_APP) && selectedService.isManualPrice()) {
            Toast.makeText(getBaseContext(), getString(R.string.confirm_request_valid_price), Toast.LENGTH_LONG).show();
            return false;
        }

        // In-app payment starts creation itself through payPendingOrCreate; returning false keeps
        // onContinueClick from calling createRaceOrMerge a second time.
        if (paymentMethod.equals(PaymentMethodLabels.PAY_IN_APP)) {
            payPendingOrCreate();
            return false;
        }

        // A visible search panel means a race is already being searched, so another one is
        // refused.
        if (!(this.findViewById(R.id.continue_layout).getVisibility() == View.VISIBLE)) {
            return true;
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.activity_confirm_request_ride_in_progress_message), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Blocks submission only when both fields are empty; a number alone or a complement alone is
     * enough.
     */
    private boolean isFormEmpty() {

        boolean complementEmpty = complementInput.getText().toString().isEmpty();
        boolean numberEmpty = numberInput.getText().toString().isEmpty();

        return complementEmpty && numberEmpty;
    }

    /**
     * Handles the two buttons of the pending-debit panel. Continue pays with the selected card;
     * the other button hides the debit panel and shows the services card and continue button
     * again.
     */
    private void onCardButtonClick(View view) {

        if (view.getId() == R.id.continuar_pagamento) {
            if (selectedCard != null) {
                payPendingOrCreate();

            } else {
                Toast.makeText(this, R.string.activity_confirm_no_card_select_message, Toast.LENGTH_LONG).show();
            }

        } else {
            findViewById(R.id.continue_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.cardServices).setVisibility(View.VISIBLE);
            findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);
            findViewById(R.id.continue_layout).setVisibility(View.GONE);
            findViewById(R.id.layout_debit).setVisibility(View.GONE);
        }
    }

    /**
     * The debt is captured only when an amount is pending and the debit panel is on screen;
     * otherwise the race is requested straight away.
     */
    private void payPendingOrCreate() {

        if (pendingAmount > 0 && findViewById(R.id.layout_debit).getVisibility() == View.VISIBLE) {
            createRaceDialog.show();

            HashMap<String, Object> params = new HashMap<>();
            params.put("clientId", client.getObjectId());
            ParseCloud.callFunctionInBackground("capturePaymentPendent", params
                    , (result, exception) -> onPendingPaymentCaptured(result, exception));
        } else {
            createRaceOrMerge();
        }
    }

    /**
     * A successful capture clears the debt, brings back the services UI and retries creation. Code
     * 667 shows the server's own message; any other error shows a generic one.
     */
    private void onPendingPaymentCaptured(Object result, ParseException exception) {
        createRaceDialog.dismiss();
        if (exception == null) {

            pendingAmount = 0;
            findViewById(R.id.layout_debit).setVisibility(View.GONE);
            servicesCard.setVisibility(View.VISIBLE);
            findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);
            // The failed save that reported the debt stamped lastRequestTime moments ago, so
            // without this reset requestRace would refuse the retry for 20 seconds.
            lastRequestTime = 0;
            createRaceOrMerge();
        } else {
            if (exception.getCode() == 667) {
                Toast.makeText(this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.activity_confirm_capture_payment_pendent_message_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**************************************************************************************
     * CREATE RACE
     **************************************************************************************/
    private void startSearchTimer() {

        // Puts the screen into search mode, then replaces any running poll so only one
        // RaceStatusTask checks the race. The first check comes after pollIntervalMs.
        showSearchingState();

        if (raceStatusTask != null) {
            raceStatusTask.cancel();
            raceStatusTask = null;
        }

        raceStatusTask = new RaceStatusTask();
        if (raceStatusTimer != null) raceStatusTimer.cancel();
        raceStatusTimer = new Timer();
        raceStatusTimer.schedule(raceStatusTask, pollIntervalMs, pollIntervalMs);

    }

    /**
     * A client with a non-empty "taxistaId" must confirm the account-merge dialog once before
     * requesting; after confirmation the data manager remembers it. Every other case goes straight
     * to requestRace.
     */
    private void createRaceOrMerge() {

        // A client made with createWithoutData has no fields loaded, so this branch applies only
        // to a fetched client.
        if (client != null && client.containsKey("taxistaId")) {
            if (!client.getString("taxistaId").isEmpty()) {

                if (!app.getDataManager().isAccountMergeConfirmed()) {
                    new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                            .setTitle(R.string.activity_confirm_has_merge_account_dialog_title)
                            .setMessage(R.string.activity_confirm_has_merge_account_dialog_message)
                            .setPositiveButton(R.string.master_ok, (dialog, which) -> onMergeConfirmed(dialog, which))
                            .setCancelable(false)
                            .show();
                } else {
                    requestRace();
                }
            } else {
                requestRace();
            }

        } else {
            requestRace();
        }
    }

    private void onMergeConfirmed(DialogInterface dialog, int which) {

        app.getDataManager().confirmAccountMerge();
        requestRace();
    }

    /**
     * Throttles to one request per 20000 ms of elapsedRealtime. For example, requests at 100000
     * and 115000 are 15000 apart, so the second only shows the wait toast. A stamp of 0 compares
     * against device uptime.
     */
    private void requestRace() {

        if (SystemClock.elapsedRealtime() - lastRequestTime < 20000) {
            Toast.makeText(getBaseContext(), getString(R.string.confirm_request_wait_to_create_race), Toast.LENGTH_LONG).show();
        } else {
            lastRequestTime = SystemClock.elapsedRealtime();

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("status", "started");
            Analytics.AnalyticsTracker.logEvent("request_race", hashMap, null);

            new CreateRaceTask().execute();
        }
    }

    /**
     * Asks for the CPF in a masked numeric field, strips the mask, validates it, and saves it on
     * the client. The user must then press continue again, since validateRequest already returned
     * false.
     */
    private void showCpfDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        EditText inputCpf = new EditText(this);
        inputCpf.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputCpf.setHint(getString(R.string.confirm_request_cpf_hint));
        dialog.setMessage(getString(R.string.confirm_request_request_cpf));
        dialog.setTitle(getString(R.string.confirm_request_inform_cpf));
        dialog.setView(inputCpf);
        inputCpf.addTextChangedListener(Mask.insert(inputCpf, ""));

        dialog.setPositiveButton(getString(R.string.confirm_request_bt_confirm), (di, which) -> {

            String cpf = Mask.unmask(inputCpf.getText().toString());
            if (!CpfValidator.isValid(cpf)) {

                AppUtils.showMessage(this, getString(R.string.main_inform_valid_cpf)
                        , ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap)
                        , ContextCompat.getColor(getBaseContext(), R.color.black));
            } else {

                // Falls back to the profile object when the client was not resolved in onCreate.
                if (client == null) {
                    client = app.getUserProfile();
                }

                client.put(ParseKeys.CLIENT_CPF, cpf);

                client.saveInBackground(exception -> onCpfSaved(di, exception));
            }
        });

        dialog.setNegativeButton(getString(R.string.confirm_request_cancel_request), (di, which) -> dismissCpfDialog(di, which));
        dialog.show();
    }

    /**
     * Success records that a CPF exists, so the next validateRequest skips the dialog; failure
     * shows an error message.
     */
    private void onCpfSaved(DialogInterface di, ParseException exception) {
        if (exception == null) {
            app.getDataManager().setHasCpf(true);
            di.dismiss();
        } else {
            AppUtils.showMessage(this, getString(R.string.main_cant_save_cpf)
                    , ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap)
                    , ContextCompat.getColor(getBaseContext(), R.color.black));
        }

    }

    private static void dismissCpfDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**************************************************************************************
     * CONTROL PAINEL SEARCH ANIM
     **************************************************************************************/

    private void toggleServicesCard() {

        // Hiding also hides the continue button at once and sets the card to GONE only after its
        // fade-out; showing makes both visible before fading the card in.
        if (servicesCard.getVisibility() == View.VISIBLE) {
            continueButton.setVisibility(View.GONE);

            servicesCard.animate()
                    .alpha(0f)
                    .setDuration(animationDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            servicesCard.setVisibility(View.GONE);

                        }
                    });

        } else {
            continueButton.setVisibility(View.VISIBLE);
            servicesCard.setVisibility(View.VISIBLE);

            servicesCard.animate()
                    .alpha(1f)
                    .setDuration(animationDuration)
                    .setListener(null);
        }
    }

    /**
     * The first call hides the back button, shows the cancel row and animation, and hides the
     * services card. The visibility guard keeps later calls from toggling the card back. The
     * chronometer base is reset on every call, so search time counts from the latest call.
     */
    private void showSearchingState(){

        if(searchAnimation.getVisibility()!=View.VISIBLE) {
            backButton.setVisibility(View.GONE);
            cancelSearchLayout.setVisibility(View.VISIBLE);
            searchAnimation.setVisibility(View.VISIBLE);
            toggleServicesCard();
        }

        // The panel is collapsed and enabled with a grey fade while searching; cancelRaceTasks
        // hides and disables it again.
        slidingPanel.setEnabled(true);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        slidingPanel.setCoveredFadeColor(AppUtils.adjustAlpha(Color.GRAY,0.4f));

        searchChronometer.setBase(SystemClock.elapsedRealtime());
        searchChronometer.start();
        searchChronometer.setOnChronometerTickListener(chronometer -> onSearchTick(chronometer));

        cancelButtonLayout.setOnClickListener(view -> showCancelDialog(view));


    }

    /**
     * Runs once per chronometer tick. Five or more digits of elapsed time means at least 10000 ms.
     * The time is floored to 10 s steps, and a step that is a multiple of 120000 ms sends one
     * repeat push. For example 120345 ms becomes 120000, which sends once, and lastAlertMinute
     * blocks repeats until 240000.
     */
    private void onSearchTick(Chronometer chronometer){
        long timeRunning = SystemClock.elapsedRealtime() - chronometer.getBase();
        if (String.valueOf(timeRunning).length() >= 5) {

            // Alert Again 2min(120000ms)
            double alertTimeFrequency = 10 * 1000.0;
            // time multiple of 2min(120000ms)
            double timeInTenSecondsRounded = Math.floor(timeRunning / alertTimeFrequency) * alertTimeFrequency;

            if (timeInTenSecondsRounded % (2 * 60 * 1000) == 0 && timeInTenSecondsRounded != lastAlertMinute) {
                lastAlertMinute = timeInTenSecondsRounded;
                HashMap<String, String> params = new HashMap<>();
                // race must be set here; every path that starts the chronometer sets it first.
                params.put("corridaId", race.getObjectId());
                Log.d("push", "sendingPushAgain");
                ParseCloud.callFunctionInBackground("sendRacePush", params, null);
            }
        }

        //TIMEOUT 10 MINUTOS
        if (timeRunning >= 10 * 60 * 1000) {

            Log.d(TAG, "timeInMilis>600000");

            // At 600000 ms the search stops and the services card comes back. The expiry dialog
            // and refetch run only when race is still the stored race id.
            cancelRaceTasks();
            toggleServicesCard();
            if (race != null && race.getObjectId().equalsIgnoreCase(app.getDataManager().getRaceId())) {
                AppUtils.showAlert(this, getString(R.string.confirm_request_try_again),
                        resourceProvider.getMultiString(R.array.confirm_request_try_again_message_multi));
                race.fetchInBackground((object, exception) -> onRaceRefetched(object, exception));

            }

        }

    }

    /**
     * A driver that took the race in the meantime, and has not cancelled it, wins: the screen
     * moves on to the ride. Otherwise the race is marked expired, limited to the current user
     * through its ACL and saved. Only a resumed search then returns to main.
     */
    private void onRaceRefetched(ParseObject object, ParseException exception) {
        shouldCreateRace = true;
        if (exception == null && object != null) {
            String statusId = object.getParseObject(ParseKeys.RACE_STATUS).getObjectId();

            if (object.getParseObject(ParseKeys.RACE_DRIVER) != null) {
                if (!statusId.equals(RideStatusRefs.CANCELED_BY_DRIVER) && !statusId.equals(RideStatusRefs.CANCELED_BY_CLIENT)) {

                    String cantCancelMessage = resourceProvider.getMultiString(R.array.confirm_request_cant_cancel_multi);

                    Toast.makeText(getBaseContext(), cantCancelMessage, Toast.LENGTH_LONG).show();
                    Log.d(TAG, "statusID:" + statusId);
                    startTrafficActivity();
                    return;
                }
            }

            race.setACL(new ParseACL(ParseUser.getCurrentUser()));

            race.put("status", RideStatusRefs.getExpiredStatus());

            race.saveInBackground(saveError -> {
                app.getDataManager().setSearchingRace(false);
                app.getDataManager().setRaceStatus(RideStatusRefs.EXPIRED);
                if (hasActiveRace) {

                    goToMain();
                }
            });
        }

    }

    /**************************************************************************************
     * CANCELAR CORRIDA DIALOG
     **************************************************************************************/
    private void showCancelDialog(View view) {

        // Not cancellable by tapping outside. The positive button keeps searching and the negative
        // one cancels.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(R.string.confirm_request_cancel_title));
        alertDialog.setMessage(
                getString(R.string.confirm_request_cancel_body));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_request_continue_bt),
                (di, which) -> dismissRetryDialog(di,which));

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_request_cancel_bt),
                (di, which) -> onCancelConfirmed(di, which));

        alertDialog.show();
    }

    private static void dismissRetryDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Rebuilds race from the stored id when needed. The cancel status is saved only when race
     * matches the stored id; otherwise the progress dialog closes and nothing is sent.
     */
    private void onCancelConfirmed(DialogInterface di, int which) {

        if (di != null) {
            Log.d(TAG, "Cancel Request:");

            if (race == null) {
                restoreRaceFromId();
            }

            cancelProgressDialog = ProgressDialog.show(this,
                    getString(R.string.confirm_request_wait),
                    getString(R.string.confirm_request_canceling_request));

            if (race != null && app.getDataManager().getRaceId().equalsIgnoreCase(race.getObjectId())) {
                race.put("status", RideStatusRefs.getCanceledByClientStatus());
                race.saveInBackground(exception -> onCancelSaved(exception));
            } else {
                dismissCancelProgress();
            }
            di.dismiss();
        }
    }

    /**
     * Success and codes 267 and 270 all stop the poll. Success then refetches the race to see
     * whether a driver got it first. Code 267 records a driver cancel and resets the screen, 270
     * moves on to the ride screen, and any other code shows a network error.
     */
    private void onCancelSaved(ParseException exception) {
        Log.d(TAG, "currentRace.saveInBackground:");
        shouldCreateRace = true;
        // The progress dialog is closed only while the activity is alive, so a finishing activity
        // does not touch its window.
        if(!this.isFinishing())
            dismissCancelProgress();

        if (exception == null || exception.getCode() == 267 || exception.getCode() == 270)
            cancelRaceTasks();

        if (exception == null) {
            race.fetchInBackground((object, exception1) -> onCancelRaceFetched(object, exception1));

        } else {
            if (exception.getCode() == 267) {
                Log.d(TAG, "error code:267");

                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("status", "cancel_by_driver");
                Analytics.AnalyticsTracker.logEvent("confirm_request", hashMap, null);
                app.getDataManager().setSearchingRace(false);
                app.getDataManager().setRaceStatus(RideStatusRefs.CANCELED_BY_DRIVER);

                Toast.makeText(getBaseContext(), getString(R.string.confirm_request_successful_cancel), Toast.LENGTH_LONG).show();
                toggleServicesCard();

                return;

            } else if (exception.getCode() == 270) {

                Log.d(TAG, "error code:270");

                String status = resourceProvider.getMultiString(R.array.confirm_request_cant_cancel_multi);

                Toast.makeText(getBaseContext(), status, Toast.LENGTH_LONG).show();

                startTrafficActivity();

            } else {
                Toast.makeText(getBaseContext(), getString(R.string.activity_cancel_ride_network_error_message), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * A driver that is present, with status other than cancelled by driver or finished, means the
     * race cannot be cancelled, so the ride screen opens. A finished race opens rating. After that
     * the client-cancel status is stored, and a resumed search goes to main while a new one resets
     * this screen.
     */
    private void onCancelRaceFetched(ParseObject object, ParseException e) {
        if (object != null) {
            String statusId = object.getParseObject(ParseKeys.RACE_STATUS).getObjectId();

            if (object.getParseObject(ParseKeys.RACE_DRIVER) != null) {
                if (!statusId.equals(RideStatusRefs.CANCELED_BY_DRIVER) && !statusId.equals(RideStatusRefs.FINISHED)) {

                    String cantCancelMessage = resourceProvider.getMultiString(R.array.confirm_request_cant_cancel_multi);

                    Toast.makeText(getBaseContext(), cantCancelMessage, Toast.LENGTH_LONG).show();
                    Log.d(TAG, "statusID:" + statusId);
                    startTrafficActivity();
                    return;
                }
            }

            if (object.getParseObject(ParseKeys.RACE_DRIVER) != null) {
                if (statusId.equals(RideStatusRefs.FINISHED)) {

                    startRatingActivity();
                }
            }
        }

        app.getDataManager().setSearchingRace(false);
        app.getDataManager().setRaceStatus(RideStatusRefs.CANCELED_BY_CLIENT);
        if (hasActiveRace) {

            goToMain();
        } else {
            cancelRaceTasks();
            // Limits the race to the current user through its ACL and saves it again, on top of
            // the status already saved in onCancelConfirmed.
            race.setACL(new ParseACL(ParseUser.getCurrentUser()));
            race.saveInBackground();

            Toast.makeText(getBaseContext(), getString(R.string.confirm_request_successful_cancel), Toast.LENGTH_LONG).show();
            toggleServicesCard();


            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("status", "not_started");
            Analytics.AnalyticsTracker.logEvent("confirm_request", hashMap, null);

        }

    }

    /**************************************************************************************
     * OPTIONS
     **************************************************************************************/

    public void openMethodPayment(View view) {
        // The row stays unclickable until onActivityResult sees REQUEST_PAYMENT, so a double tap
        // cannot open two payment screens. onSaveInstanceState keeps that state.
        paymentMethodLayout.setClickable(false);
        Intent nIntent = new Intent(this, PagamentoActivity.class);
        nIntent.putExtra(ParseKeys.VOUCHER_CODE, voucherCode);
        nIntent.putExtra(ParseKeys.PAYMENT_METHOD, paymentMethod);
        nIntent.putExtra(ParseKeys.ORIGIN_LOCATION, origin);

        // The promotion object is added to the extras only while a promotion is active.
        if (hasPromotion)
            nIntent.putExtra(ParseKeys.PROMOTION_ID, promotion);

        startActivityForResult(nIntent, REQUEST_PAYMENT);
    }

    public void openWallet() {
        Intent intent = new Intent(this, WalletActivity.class);
        intent.putExtra("payment_pendent", true);
        // Set before launching so the next setupServices keeps the continue button hidden while
        // the debit flow is still open.
        returnedFromWallet = true;
        startActivityForResult(intent, REQUEST_WALLET);
    }

    /**************************************************************************************
     * LIFECYCLE
     **************************************************************************************/

    @Override
    protected void onResume() {
        // Removes the searching notification once the screen is visible again; it uses the same id
        // as showRideNotification.
        super.onResume();
        notificationManager.cancel(R.drawable.ic_notification);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An ongoing notification is posted only while a search is active, so the user can come
        // back to the screen.
        if (app.getDataManager().isSearchingRace()) {
            showRideNotification();
        }
    }

    @Override
    protected void onDestroy() {
        // The cancel progress dialog is closed before the window goes away.
        dismissCancelProgress();

        // The poll is stopped only when a search is active; otherwise the static task and timer
        // are left as they are.
        if (app.getDataManager().isSearchingRace()) {

            cancelRaceTasks();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Race id and resume flag are written only during a search; onRestoreInstanceState reads
        // the id from the data manager instead.
        if (app.getDataManager().isSearchingRace()) {
            outState.putBoolean(ParseKeys.RACE_IN_PROGRESS, true);
            if (race != null) {
                outState.putString(ParseKeys.RACE_ID, race.getObjectId());
            }
            outState.putBoolean(ParseKeys.HAS_ACTIVE_RACE, hasActiveRace);
        }

        // Keeps whether the payment screen is open, which decides on restore whether a new
        // estimate is requested.
        outState.putBoolean("isClickMethodPay", paymentMethodLayout.isClickable());
        outState.putBoolean("PAYMENT_CARD_ACTIVITY", returnedFromWallet);
        //OTIMIZACAO DE ESTIMATIVA
        outState.putDouble(ParseKeys.DISTANCE, estimatedDistance);
        outState.putDouble(ParseKeys.TIME, estimatedTime);
        //Payment
        outState.putString(ParseKeys.PAYMENT_METHOD, paymentMethod);

        if (origin != null) {
            outState.putDouble(ParseKeys.ORIGIN_LAT, origin.latitude);
            outState.putDouble(ParseKeys.ORIGIN_LNG, origin.longitude);
        }
        if (destination != null) {
            outState.putDouble(ParseKeys.DESTINATION_LAT, destination.latitude);
            outState.putDouble(ParseKeys.DESTINATION_LNG, destination.longitude);
        }

        outState.putString(ParseKeys.DESTINATION_NAME, destinationName);
        outState.putString(ParseKeys.DESTINATION_TEXT, destinationText);
        outState.putString(ParseKeys.ORIGIN_TEXT, originText);
        outState.putParcelable(ParseKeys.ORIGIN_ADDRESS, originAddress);

        // Only the promotion id is kept, since onRestoreInstanceState rebuilds the object as a
        // pointer.
        if (hasPromotion) {
            outState.putBoolean(ParseKeys.HAS_PROMOTION, true);
            outState.putString(ParseKeys.PROMOTION_ID, promotion.getObjectId());
            if (discount != -1) {
                outState.putDouble("desconto", discount);
            }
        }
        outState.putString(ParseKeys.VOUCHER_CODE, voucherCode);
        outState.putString("expectedTime", expectedTime);

        outState.putStringArrayList(ParseKeys.SELECTED_SERVICES, selectedServiceIds);
        outState.putDouble("pendencia", pendingAmount);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.d(TAG, "onRestoreInstanceState:");
        hasPromotion = savedInstanceState.getBoolean(ParseKeys.HAS_PROMOTION);
        paymentMethod = savedInstanceState.getString(ParseKeys.PAYMENT_METHOD);
        returnedFromWallet = savedInstanceState.getBoolean("PAYMENT_CARD_ACTIVITY", false);
        if (paymentMethod != null) {
            paymentLabel.setText(PaymentMethodLabels.labelFor(this, paymentMethod));
        }

        estimatedDistance = savedInstanceState.getDouble(ParseKeys.DISTANCE);
        estimatedTime = savedInstanceState.getDouble(ParseKeys.TIME);

        if (hasPromotion) {
            promotion = ParseObject.createWithoutData(ParseKeys.PROMOTION, savedInstanceState.getString(ParseKeys.PROMOTION_ID));
            String labelPayment = PaymentMethodLabels.labelFor(this, paymentMethod);
            paymentLabel.setText(getString(R.string.confirm_request_promotion_in_app, labelPayment));

            if (savedInstanceState.containsKey("desconto")) {
                discount = savedInstanceState.getDouble("desconto");
            }
        }

        // The destination comes back only when both keys were written, which happens only when it
        // was non-null.
        if (savedInstanceState.containsKey(ParseKeys.DESTINATION_LAT) && savedInstanceState.containsKey(ParseKeys.DESTINATION_LNG)) {
            destination = new LatLng(savedInstanceState.getDouble(ParseKeys.DESTINATION_LAT),
                    savedInstanceState.getDouble(ParseKeys.DESTINATION_LNG));
        }

        // The origin is always rebuilt; if none was saved, getDouble returns 0.0 for both and the
        // origin becomes (0.0, 0.0).
        origin = new LatLng(savedInstanceState.getDouble(ParseKeys.ORIGIN_LAT),
                savedInstanceState.getDouble(ParseKeys.ORIGIN_LNG));
        paymentMethodLayout.setClickable(savedInstanceState.getBoolean("isClickMethodPay", true));

        // Skipped while the payment screen is open, because its result triggers a new estimate
        // anyway.
        if (paymentMethodLayout.isClickable())
            requestFareEstimate();

        originAddress = savedInstanceState.getParcelable(ParseKeys.ORIGIN_ADDRESS);

        if (originAddress != null)
            fillAddress(originAddress);

        destinationName = savedInstanceState.getString(ParseKeys.DESTINATION_NAME, "");
        originText = savedInstanceState.getString(ParseKeys.ORIGIN_TEXT);
        destinationText = savedInstanceState.getString(ParseKeys.DESTINATION_TEXT);
        // Defaults to "" so applyVoucher leaves the method unchanged when no voucher was saved.
        voucherCode = savedInstanceState.getString(ParseKeys.VOUCHER_CODE, "");
        applyVoucher();

        // The saved list is appended to the current ids, which are empty in a recreated instance.
        selectedServiceIds.addAll(savedInstanceState.getStringArrayList(ParseKeys.SELECTED_SERVICES));
        expectedTime = savedInstanceState.getString("expectedTime", "0");
        pendingAmount = savedInstanceState.getDouble("pendencia");

        // A positive debt puts the debit panel back; displayPendingPayment parses errorMessage
        // again only when it is non-null.
        if (pendingAmount > 0) {
            showPendingPayment();
        }

        Log.d(TAG, "isMeetingRequest:" + app.getDataManager().isMeetingRequest() + " status:" + app.getDataManager().getRaceStatus());

        if (app.getDataManager().isMeetingRequest() && app.getDataManager().getRaceStatus().equalsIgnoreCase(RideStatusRefs.ACCEPTED)) {
            race = (Ride) ParseObject.createWithoutData(ParseKeys.CLASS_RACE, app.getDataManager().getRaceId());
            startTrafficActivity();
        }

        // A search still active in the data manager restarts the poll for the stored race id and
        // restores whether it was a resumed search.
        if (app.getDataManager().isSearchingRace()) {
            race = (Ride) ParseObject.createWithoutData(ParseKeys.CLASS_RACE, app.getDataManager().getRaceId());
            hasActiveRace = savedInstanceState.getBoolean(ParseKeys.HAS_ACTIVE_RACE);
            startSearchTimer();
        }
    }

    /**
     * Only a non-empty stored id gives a race pointer; otherwise race stays null and the event is
     * logged.
     */
    private void restoreRaceFromId() {

        String raceId = app.getDataManager().getRaceId();

        // A stored id of "" makes this skip, which leaves race null for the caller.
        if (!raceId.equals("")) {
            race = (Ride) ParseObject.createWithoutData(ParseKeys.CLASS_RACE, raceId);

        } else {
            com.crashlytics.android.Crashlytics.log("Não encontrou o id da corrida ao tentar restaurar");

        }

    }


    /**
     * Resets the search UI and stops the chronometer in every case. The dialog, the poll task, the
     * timer and the notifications are cleared only when the activity is not finishing.
     */
    public void cancelRaceTasks() {
        Log.d(TAG, "cancelTasksRace:");

        backButton.setVisibility(View.VISIBLE);
        cancelSearchLayout.setVisibility(View.GONE);
        continueRideLayout.setVisibility(View.GONE);
        searchAnimation.setVisibility(View.GONE);
        slidingPanel.setCoveredFadeColor(0);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        slidingPanel.setEnabled(false);
        searchChronometer.stop();

        if(isFinishing())
            return;

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        if (raceStatusTask != null) {
            Log.d(TAG, "taskRequestAceitar is not null");
            raceStatusTask.cancel();
            raceStatusTask = null;
        }

        if (raceStatusTimer != null) {
            Log.d(TAG, "scheduleStatusRace is not null");
            // Purging drops cancelled tasks from the queue before the timer is cancelled and
            // released.
            raceStatusTimer.purge();
            raceStatusTimer.cancel();
            raceStatusTimer = null;
        }

        notificationManager.cancelAll();
    }

    /**
     * Joins millisecond time, client id and three random characters; for example 123456, "abc" and
     * "x9Q" give "123456abcx9Q". CreateRaceTask and fillRaceFromObject store it as the request id.
     */
    private String generateRequestId() {
        String timeStamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        String randomStr = AppUtils.randomString(3);

        return timeStamp + app.getDataManager().getClientId() + randomStr;
    }

    /**
     * Builds a new race from the values entered on this screen.
     **/
    private void buildRaceFromInput() {
        Log.d(TAG, "createRace:");
        race = new Ride();

        // Falls back to a pointer from the stored client id when onClientLoaded has not set the
        // client.
        if (client == null) {
            client = ParseObject.createWithoutData(ParseKeys.CLASS_CLIENT, app.getDataManager().getClientId());
        }
        race.put(ParseKeys.RACE_CLIENT, ParseObject.createWithoutData(ParseKeys.CLASS_CLIENT, client.getObjectId()));

        if (hasPromotion && promotion != null) {
            race.put(ParseKeys.RACE_PROMOTION, promotion);
        }

        // Builds the tail of the origin text. With street "Rua A", neighborhood "Centro", city
        // "Cidade" and state "SP" the stored address is "Rua A, Centro, Cidade, SP". With
        // useAddressLine only the street line is kept, because it already holds the full address.
        StringBuilder addressBuilder = new StringBuilder();
        if (neighborhood != null) {
            race.put(ParseKeys.RACE_NEIGHBORHOOD, neighborhood);
            if (!useAddressLine) {
                addressBuilder.append(", ");
                addressBuilder.append(neighborhood);
            }
        }
        if (city != null) {
            race.put(ParseKeys.RACE_CITY, city);
            if (!useAddressLine) {
                addressBuilder.append(", ");
                addressBuilder.append(city);
            }
        }
        if (state != null) {
            race.put(ParseKeys.RACE_STATE, state);
            if (!useAddressLine) {
                addressBuilder.append(", ");
                addressBuilder.append(state);
            }
        }

        String complement = complementInput.getText().toString();
        streetNumber = numberInput.getText().toString();
        if (streetNumber.isEmpty()) {
            streetNumber = "";
        }

        // Delivery services also store what to get, what to leave and the delivery number; other
        // services skip these fields.
        if (showAddressFields) {
            if (whatToGetInput != null && whatToGetInput.length() > 0) {
                race.put(ParseKeys.RACE_WHAT_TO_GET, whatToGetInput.getText().toString());
            }
            if (whatToLeaveInput != null && whatToLeaveInput.length() > 0) {
                String whatToLeave = whatToLeaveInput.getText().toString();
                race.put(ParseKeys.RACE_WHAT_TO_LEAVE, whatToLeave);
            }
            race.put(ParseKeys.RACE_DELIVERY_NUMBER, streetNumber);
        }

        if (!complement.isEmpty()) {
            race.put(ParseKeys.RACE_COMPLEMENT, complement);
        }

        race.put(ParseKeys.RACE_SERVICE, ParseObject.createWithoutData(ParseKeys.CLASS_SERVICE, selectedService.getId()));
        race.put(ParseKeys.RACE_NUMBER, streetNumber);
        race.put(ParseKeys.RACE_ORIGIN_ADDRESS, originStreet + addressBuilder);

        // Manual-price services get no price fields. Otherwise a zero final price is left out, and
        // the price text must parse as a double.
        if (!selectedService.isManualPrice()) {
            if (selectedService.getFinalPrice() != 0.0) {
                race.put(ParseKeys.RACE_PRICE, String.valueOf(selectedService.getFinalPrice()));
            }
            if (selectedService.getPriceText() != null) {
                race.put(ParseKeys.RACE_ESTIMATE, Double.valueOf(selectedService.getPriceText()));
            }
        }

        if (estimatedDistance != -1) {
            race.put(ParseKeys.DISTANCE, estimatedDistance);
        }

        if (destinationName != null && !destinationName.equals("")) {
            race.put(ParseKeys.RACE_DESTINATION_NAME, destinationName);
        }

        // Only logged; origin must be non-null, since the next line reads its coordinates.
        if (origin == null) {
            com.crashlytics.android.Crashlytics.log(10, "OrigemLatLngNullCreateRace", "New Race " + shouldCreateRace);
        }
        race.put(ParseKeys.ORIGIN_LOCATION, new ParseGeoPoint(origin.latitude, origin.longitude));

        // Stores the origin and destination as places in the data manager; the destination place
        // also carries the origin coordinates.
        PlaceResults originPlace = new PlaceResults(originText, originText, origin.latitude,
                origin.longitude, origin.latitude, origin.longitude);
        app.getDataManager().setOrigin(originPlace);

        if (destination != null) {
            PlaceResults destinationPlace = new PlaceResults(destinationText, destinationName, destination.latitude,
                    destination.longitude, origin.latitude, origin.longitude);
            // The destination goes in as a [lat, lng] pair appended to the destinations array,
            // matching what fillRaceFromObject reads back at index 0.
            race.add(ParseKeys.RACE_DESTINATIONS, Arrays.asList(destination.latitude, destination.longitude));
            app.getDataManager().setDestination(destinationPlace);
        }

        // Every new race starts pending, with the chosen payment method as a pointer.
        race.put(ParseKeys.RACE_STATUS, RideStatusRefs.getPendingStatus());
        race.put(ParseKeys.PAYMENT_METHOD, ParseObject.createWithoutData(ParseKeys.CLASS_PAYMENT_METHOD, paymentMethod));
        race.put(ParseKeys.RACE_DETAIL, ParseObject.createWithoutData(ParseKeys.CLASS_RACE_DETAIL, ""));
        race.put(ParseKeys.SELECTED_SERVICES, selectedServiceIds);
        race.put(ParseKeys.RACE_REQUEST_ID, generateRequestId());
    }

    /**
     * Builds a new race copying the values of a previous race.
     **/
    private void fillRaceFromObject(ParseObject raceObject) {
        // Copies a previous race into a new Ride and mirrors some values into the form and the
        // static address fields. When called from handleIntent during onCreate, showAddressFields
        // still holds its initial false, so the non-delivery branch runs.
        race = new Ride();

        if (client == null) {
            client = ParseObject.createWithoutData(ParseKeys.CLASS_CLIENT, app.getDataManager().getClientId());
        }
        race.put(ParseKeys.RACE_CLIENT, ParseObject.createWithoutData(ParseKeys.CLASS_CLIENT, client.getObjectId()));

        promotion = raceObject.getParseObject(ParseKeys.RACE_PROMOTION);
        if (promotion != null) {
            hasPromotion = true;
            race.put(ParseKeys.RACE_PROMOTION, promotion);
        }

        neighborhood = raceObject.getString(ParseKeys.RACE_NEIGHBORHOOD);
        if (neighborhood != null) {
            race.put(ParseKeys.RACE_NEIGHBORHOOD, neighborhood);
        }

        city = raceObject.getString(ParseKeys.RACE_CITY);
        if (city != null) {
            race.put(ParseKeys.RACE_CITY, city);
        }

        state = raceObject.getString(ParseKeys.RACE_STATE);
        if (state != null) {
            race.put(ParseKeys.RACE_STATE, state);
        }

        if (showAddressFields) {
            String whatToGet = raceObject.getString(ParseKeys.RACE_WHAT_TO_GET);
            if (whatToGet != null) {
                whatToGetInput.setText(whatToGet);
                race.put(ParseKeys.RACE_WHAT_TO_GET, whatToGet);
            }

            String number = raceObject.getString(ParseKeys.RACE_NUMBER);
            if (number != null) {
                numberInput.setText(number);
                race.put(ParseKeys.RACE_NUMBER, number);
            }

            observation = raceObject.getString(ParseKeys.RACE_WHAT_TO_LEAVE);
            if (observation != null) {
                race.put(ParseKeys.RACE_WHAT_TO_LEAVE, observation);
            }

            streetNumber = raceObject.getString(ParseKeys.RACE_DELIVERY_NUMBER);
            if (streetNumber != null) {
                race.put(ParseKeys.RACE_DELIVERY_NUMBER, streetNumber);
            }
        } else {
            // In the non-delivery branch what-to-get is shown in the complement field and the
            // number in the number field, so the form shows the copied values.
            observation = raceObject.getString(ParseKeys.RACE_WHAT_TO_GET);
            streetNumber = raceObject.getString(ParseKeys.RACE_NUMBER);

            if (observation != null && !observation.isEmpty()) {
                complementInput.setText(observation);
                race.put(ParseKeys.RACE_WHAT_TO_GET, observation);
            }

            if (streetNumber != null && streetNumber.isEmpty()) {
                streetNumber = "";
            }

            if (streetNumber != null) {
                numberInput.setText(streetNumber);
                race.put(ParseKeys.RACE_NUMBER, streetNumber);
            }
        }

        String originAddressText = raceObject.getString(ParseKeys.RACE_ORIGIN_ADDRESS);
        if (originAddressText != null) {
            originText = originAddressText;
            race.put(ParseKeys.RACE_ORIGIN_ADDRESS, originAddressText);
        }

        String price = raceObject.getString(ParseKeys.RACE_PRICE);
        if (price != null) {
            race.put(ParseKeys.RACE_PRICE, price);
        }

        // The stored Number is converted through its text; a value of -1.0 is read but not written
        // to the new race.
        if (raceObject.getNumber(ParseKeys.DISTANCE) != null) {
            estimatedDistance = Double.valueOf(raceObject.getNumber(ParseKeys.DISTANCE).toString());
            if (estimatedDistance != -1.0) {
                race.put(ParseKeys.DISTANCE, estimatedDistance);
            }
        }

        if (raceObject.getNumber(ParseKeys.RACE_ESTIMATE) != null) {
            String estimate = raceObject.getNumber(ParseKeys.RACE_ESTIMATE).toString();
            race.put(ParseKeys.RACE_ESTIMATE, Double.valueOf(estimate));
        }

        destinationName = raceObject.getString(ParseKeys.RACE_DESTINATION_NAME);
        if (destinationName != null && !destinationName.equals("")) {
            destinationText = destinationName;
            race.put(ParseKeys.RACE_DESTINATION_NAME, destinationName);
        }

        if (raceObject.getParseGeoPoint(ParseKeys.ORIGIN_LOCATION) != null) {
            origin = new LatLng(raceObject.getParseGeoPoint(ParseKeys.ORIGIN_LOCATION).getLatitude(),
                    raceObject.getParseGeoPoint(ParseKeys.ORIGIN_LOCATION).getLongitude());
            race.put(ParseKeys.ORIGIN_LOCATION, raceObject.getParseGeoPoint(ParseKeys.ORIGIN_LOCATION));
        }

        // Only the first destination pair is read, with index 0 as latitude and 1 as longitude. A
        // JSON error is printed and leaves destination unchanged.
        if (raceObject.getJSONArray(ParseKeys.RACE_DESTINATIONS) != null) {
            try {
                JSONArray destinationArray = raceObject.getJSONArray(ParseKeys.RACE_DESTINATIONS).getJSONArray(0);
                destination = new LatLng(destinationArray.getDouble(0), destinationArray.getDouble(1));
                race.add(ParseKeys.RACE_DESTINATIONS, Arrays.asList(destination.latitude, destination.longitude));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ParseObject paymentObject = raceObject.getParseObject(ParseKeys.PAYMENT_METHOD);
        if (paymentObject != null) {
            race.put(ParseKeys.PAYMENT_METHOD, paymentObject);
        }

        JSONArray servicesArray = raceObject.getJSONArray(ParseKeys.SELECTED_SERVICES);
        if (servicesArray != null) {
            race.put(ParseKeys.SELECTED_SERVICES, servicesArray);
        }

        // The service pointer is copied as it is and the status is reset to pending, so the copy
        // is searched as a new request.
        race.put(ParseKeys.RACE_SERVICE, raceObject.getParseObject(ParseKeys.RACE_SERVICE));
        race.put(ParseKeys.RACE_STATUS, RideStatusRefs.getPendingStatus());
        race.put(ParseKeys.RACE_DETAIL, ParseObject.createWithoutData(ParseKeys.CLASS_RACE_DETAIL, ""));
        race.put(ParseKeys.RACE_REQUEST_ID, generateRequestId());
    }

    /**
     * Runs on the Timer's thread every pollIntervalMs. It starts a background query for the race's
     * status and driver; the outcome is handled in onRaceStatusFetched.
     */
    class RaceStatusTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "TaskRequestAceitar:");

            ParseQuery<ParseObject> currentRaceQuery = ParseQuery.getQuery(ParseKeys.CLASS_RACE);
            // Only the status and driver fields are fetched, which is all the callback reads.
            currentRaceQuery.selectKeys(Arrays.asList(ParseKeys.RACE_STATUS, ParseKeys.RACE_DRIVER));
            currentRaceQuery.whereEqualTo("objectId", race.getObjectId());

            currentRaceQuery.getFirstInBackground((object, exception) -> onRaceStatusFetched(object, exception));
        }

        private void onRaceStatusFetched(ParseObject object, ParseException exception) {
            Log.d(TAG, "getFirstInBackground:");

            if (exception == null && object != null) {
                String statusId = object.getParseObject(ParseKeys.RACE_STATUS).getObjectId();

                Log.d(TAG, "Driver:" + object.getParseObject(ParseKeys.RACE_DRIVER) + " status:" + statusId + " idRide:" + race.getObjectId());
                // A driver with a status other than cancelled by driver or by client opens the
                // ride screen. A driver cancel logs the event, clears the search, drops race and
                // asks again; shouldCreateRace makes CreateRaceTask build a new race from the
                // current form. Any other status keeps polling.
                if (object.getParseObject(ParseKeys.RACE_DRIVER) != null && !statusId.equals(RideStatusRefs.CANCELED_BY_DRIVER)
                        && !statusId.equals(RideStatusRefs.CANCELED_BY_CLIENT)) {
                    startTrafficActivity();

                } else if (statusId.equals(RideStatusRefs.CANCELED_BY_DRIVER)) {
                    Log.d(TAG, "statusID:" + statusId + " next step->recreate race");

                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("status", "cancel_by_driver");
                    Analytics.AnalyticsTracker.logEvent("confirm_request", hashMap, null);
                    app.getDataManager().setSearchingRace(false);
                    app.getDataManager().setRaceStatus(RideStatusRefs.CANCELED_BY_DRIVER);
                    race = null;
                    shouldCreateRace = true;
                    // requestRace's 20000 ms throttle applies here too, so a driver cancel within
                    // 20 s of the last request only shows the wait toast.
                    requestRace();
                }
            }
        }

    }

    /**************************************************************************************
     * ASYNC TASK CREATE_RIDE
     **************************************************************************************/
    private class CreateRaceTask extends AsyncTask<String, Integer, Boolean> {


        /**
         * Shows the blocking "creating" dialog on the UI thread before the save begins.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            createRaceDialog.show();
        }

        /**
         * Saves the race synchronously on the worker thread and, on success, records search state
         * and schedules the status poll. It returns false without saving when a search is already
         * active; onPostExecute then takes the errorCode left by the last failure, and 0 falls to
         * verifyLastRace.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            Log.d(TAG, "doInBackground:");

            if (!app.getDataManager().isSearchingRace()) {

                if (shouldCreateRace) {
                    buildRaceFromInput();
                }

                // TRYING_SAVE is stored before the blocking save, so if the process dies mid-save,
                // the next onCreate sees it and calls verifyLastRace to find out what reached the
                // server.
                app.getDataManager().setRaceStatus(RideStatusRefs.TRYING_SAVE);

                try {
                    race.save();
                    // State is written only after save() returns, since the race id exists only
                    // then.
                    app.getDataManager().setCurrentRideService(selectedService);
                    app.getDataManager().setRaceStatus(RideStatusRefs.SEARCHING);
                    app.getDataManager().setRaceId(race.getObjectId());
                    app.getDataManager().setSearchingRace(true);
                    app.getDataManager().setOriginText(originText);
                    app.getDataManager().setDestinationText(destinationText);

                    if (raceStatusTask != null) {
                        raceStatusTask.cancel();
                        raceStatusTask = null;
                    }

                    raceStatusTask = new RaceStatusTask();
                    if (raceStatusTimer != null) raceStatusTimer.cancel();
                    raceStatusTimer = new Timer();
                    raceStatusTimer.schedule(raceStatusTask, pollIntervalMs, pollIntervalMs);
                    createRaceDialog.dismiss();

                    return true;
                } catch (ParseException e) {
                    // The code and message are kept for onPostExecute; for code 666 the message is
                    // later parsed as the pending amount.
                    errorCode = e.getCode();
                    errorMessage = e.getMessage();
                    createRaceDialog.dismiss();
                    com.crashlytics.android.Crashlytics.logException(e);
                    app.getDataManager().setSearchingRace(false);
                    app.getDataManager().setRaceStatus(RideStatusRefs.SAVE_FAILURE);

                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean creationResult) {
            super.onPostExecute(creationResult);
            // Success enters search mode. Failures branch on the saved code: 255 shows a promotion
            // snackbar, an invalid session shows the user-not-found dialog, 269 and 266 show error
            // dialogs, 666 shows the debit panel, and anything else checks the last race.
            if (creationResult) {
                showSearchingState();
            } else {
                switch (errorCode) {

                    case 255:
                        runOnUiThread(() -> {
                            Snackbar.make(findViewById(R.id.container), getString(R.string.confirm_request_promotion_not_valid), Snackbar.LENGTH_LONG).show();
                        });

                        break;
                    case ParseException.INVALID_SESSION_TOKEN:
                        showUserNotFound();
                        break;
                    case 269:
                        showErrorDialog(getString(R.string.activity_confirm_payment_reproved));
                        break;
                    case 266:
                        showErrorDialog(getString(R.string.activity_confirm_user_block_message)+app.getConfig().getSupportEmail());

                        break;

                    case 666:
                        showPendingPayment();

                        break;

                    default:
                        verifyLastRace();
                }
            }
        }
    }

    /*************************************************************************************
     * CREATE ERROR DIALOG
     ************************************************************************************/
    private void showErrorDialog(String message) {
        // One-button dialog that cannot be cancelled and closes only through OK.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.activity_confirm_error_request_race))
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.confirm_request_ok), null);

        AlertDialog msgbox = dialog.create();
        msgbox.show();
    }

    @Override
    public void onItemClick(VehicleInfo obj) {
        selectedService = obj;
    }

    /**************************************************************************************
     * PENDING PAYMENT
     **************************************************************************************/

    private void showPendingPayment() {

        // Posts the work to the UI thread; when already on it, runOnUiThread runs it at once.
        runOnUiThread(() -> displayPendingPayment());
    }

    /**
     * Hides continue, parses the debt from errorMessage, binds both debit buttons, loads the
     * default card or shows the add-card option, and writes the amount. errorMessage must hold a
     * number, or parseDouble throws.
     */
    private void displayPendingPayment() {
        findViewById(R.id.btnContinue).setVisibility(View.GONE);

        if (errorMessage != null) {
            pendingAmount = Double.parseDouble(errorMessage);
        }

        Button cancelPayment = findViewById(R.id.cancelar_pagamento);
        Button continuePayment = findViewById(R.id.continuar_pagamento);
        cancelPayment.setOnClickListener(cardClickListener);
        continuePayment.setOnClickListener(cardClickListener);

        selectedCard = AppRoomDatabase.getInstance(this).cardDao().getDefaultCard();

        if (selectedCard != null) {
            findViewById(R.id.noCardContainer).setVisibility(View.GONE);
            findViewById(R.id.addCardButton).setVisibility(View.VISIBLE);
            fillSelectedCard();
        } else {
            findViewById(R.id.addCardButton).setVisibility(View.GONE);
            findViewById(R.id.noCardContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.addCardBtn).setOnClickListener(view -> onAddCardClick(view));
        }

        // Two decimals with the default locale's separator, then the pt-BR currency symbol in
        // front; 12.5 becomes "12.50" or "12,50" with the symbol prefixed.
        String priceValue = new DecimalFormat("0.00").format(pendingAmount);
        String price = formatPrice(priceValue);
        String pendingMessage = getString(R.string.confirm_request_pending_payment, price);
        debitText.setText(pendingMessage);
        findViewById(R.id.continue_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.cardServices).setVisibility(View.GONE);
        findViewById(R.id.layout_debit).setVisibility(View.VISIBLE);
    }

    private void onAddCardClick(View view) {
        openWallet();
    }

    /**
     * Fills the card row from selectedCard, which must be non-null. The brand comes from the first
     * four digits, only the last four are shown, and every brand other than Visa gets the
     * Mastercard icon.
     */
    private void fillSelectedCard() {


        CardHolder cardHolder = new CardHolder();
        CardBrand brand = CardBrand.fromDigits(selectedCard.getFourFirstDigits());
        cardHolder.cardNumberText.setText(selectedCard.getFourLastDigits());

        if (brand == CardBrand.VISA) {

            cardHolder.cardBrandIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_visa));
        } else if (brand == CardBrand.MASTERCARD) {

            cardHolder.cardBrandIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_master));
        } else {

            cardHolder.cardBrandIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_master));
        }
        cardHolder.cardContainer.setOnClickListener(view -> onCardClick(view));
    }

    private void onCardClick(View view) {
        openWallet();
    }

    private void dismissCancelProgress() {

        if (cancelProgressDialog != null && cancelProgressDialog.isShowing()) {
            cancelProgressDialog.dismiss();
        }
    }

    /**
     * Stops the search, clears the meeting flag and opens rating for this race with CLEAR_TOP,
     * then finishes. Nothing happens when race is null.
     */
    private void startRatingActivity() {
        Log.d(TAG, "startRatingActivity:");


        cancelRaceTasks();

        if (race != null) {
            MobAppsApplication app = (MobAppsApplication) getApplicationContext();
            if (app != null) {

                app.getDataManager().setMeetingRequest(false);
                Intent intent = new Intent(this, RatingActivity.class);
                intent.putExtra("idCorrida", race.getObjectId());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

        }
    }

    /**
     * Stops polling, finishes a ride screen already open, marks the race accepted, and pins it
     * locally before launching the ride screen from the pin callback.
     */
    public void startTrafficActivity() {
        Log.d(TAG, "startTrafficActivity:");
        cancelRaceTasks();

        if (TrafficCorrida.isActive) {
            TrafficCorrida.instance.finish();
        }

        if (race != null) {
            app.getDataManager().setSearchingRace(false);
            app.getDataManager().setMeetingRequest(true);
            app.getDataManager().setRaceStatus(RideStatusRefs.ACCEPTED);

            // The ride screen opens only after the pin completes, so it can read the race locally.
            race.pinInBackground(exception -> onRacePinned(exception));
        }
    }

    /**
     * Launches the ride screen whether or not pinning failed, then finishes this screen.
     */
    private void onRacePinned(ParseException exception) {
        FlurryAgent.logEvent("confirm_ride_request_racing_accept");
        Intent intent = new Intent(this, TrafficCorrida.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("idCorrida", race.getObjectId());
        startActivity(intent);
        finish();
    }

    /**************************************************************************************
     * UTILS
     **************************************************************************************/
    private void goToMain() {

        // Stops any search work before clearing back to the main screen.
        cancelRaceTasks();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void createNotificationChannel(Context context) {
        // Channels exist only from API 26; earlier versions return here and post without a
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
// Create the NotificationChannel
        CharSequence name = "Channel name";
        String description = "Channel description";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // The id "default" must match the channel that showRideNotification passes to
        // NotificationCompat.Builder.
        NotificationChannel channel = new NotificationChannel("default", name, importance);
        channel.setDescription(description);
// Register the channel with the system; you can't change the importance
// or other notification behaviors after this
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Cannot be dismissed by tapping outside; its only button ends the session.
     */
    private void showUserNotFound() {

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.confirm_request_ops));
        alertDialog.setCancelable(false);
        alertDialog.setMessage(
                getString(R.string.confirm_request_dialog_msg_error_user_not_find));

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.confirm_request_ok),
                (di, which) -> onUserNotFoundConfirmed(di, which));

        alertDialog.show();
    }

    /**
     * Logs the error, closes the dialog, clears session and preferences, and logs out through the
     * data manager.
     */
    private void onUserNotFoundConfirmed(DialogInterface dialog, int which) {

        if (dialog != null) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("status", "error");
            Analytics.AnalyticsTracker.logEvent("UserNotFoundRequestRace", hashMap, null);
            dialog.dismiss();

            AppUtils.clearSession(getBaseContext());
            AppUtils.clearPreferences(getBaseContext());

            app.getDataManager().logout();
        }
    }

    /*******************************************************************************************
     * NOTIFICATION
     ******************************************************************************************/

    public void showRideNotification() {
        // Tapping the notification brings back the existing instance through CLEAR_TOP and
        // SINGLE_TOP. onNewIntent then gets a null action, which handleIntentAction ignores.
        Intent intent = new Intent(getBaseContext(), ConfirmarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        builder.setContentTitle(resourceProvider.getMultiString(R.array.confirm_request_searching_drivers_multi));
        builder.setContentText(resourceProvider.getMultiString(R.array.confirm_request_searching_drivers_message_multi));
        builder.setSmallIcon(resourceProvider.getNotificationIcon());
        builder.setContentIntent(pending);
        // Ongoing, so the user cannot swipe it away; onResume and cancelRaceTasks remove it.
        builder.setOngoing(true);
        Notification notification = builder.build();
        // The drawable id doubles as the notification id, which onResume cancels with the same
        // value.
        notificationManager.notify(R.drawable.ic_notification, notification);
    }

    /**
     * Flips the progress bar and gives the pager the opposite visibility; nothing happens when the
     * bar is missing from the layout.
     */
    private void toggleServicesLoading() {
        if (servicesProgressBar != null) {
            servicesProgressBar.setVisibility(servicesProgressBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

            if (servicesProgressBar.getVisibility() == View.VISIBLE) {
                servicesPager.setVisibility(View.GONE);
            } else {
                servicesPager.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends origin, optional destination, optional promotion, client id and payment method to
     * "fareEstimateNew". Known time and distance are passed back for reuse. Without an origin, no
     * request is made and continue is hidden.
     */
    public void requestFareEstimate() {
        if (origin != null) {
            toggleServicesLoading();
            HashMap<String, Object> params = new HashMap<>();
            params.put("lat1", origin.latitude);
            params.put("lng1", origin.longitude);

            if (destination != null) {
                params.put("lat2", destination.latitude);
                params.put("lng2", destination.longitude);
            }
            if (hasPromotion) {
                params.put("cupomId", promotion.getObjectId());
            }
            params.put("clienteId", app.getDataManager().getClientId());
            params.put("methodPaymentID", paymentMethod);

            if (estimatedTime != -1 && estimatedDistance != -1) {
                params.put("time", estimatedTime);
                params.put("distance", estimatedDistance);

                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("status", "reuseTime");
                Analytics.AnalyticsTracker.logEvent("fareEstimate", hashMap, null);
            }
            ParseCloud.callFunctionInBackground("fareEstimateNew", params
                    , (FunctionCallback<HashMap>) (result, exception) -> onFareEstimated(result, exception));

        } else {
            continueButton.setVisibility(View.GONE);
        }
    }

    /**
     * A reply with no error and a non-empty price fills the services, stores distance and time,
     * and draws the route: "points" first, then "overviewPolyline", then whatever was stored
     * before. Any failure hides continue; the spinner is toggled at the end either way.
     */
    private void onFareEstimated(HashMap result, ParseException exception) {

        // The reply must contain "price", since toString() is called on its value.
        if (exception == null && org.apache.commons.lang3.StringUtils.isNotEmpty(result.get("price").toString())) {

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("status", "success");
            Analytics.AnalyticsTracker.logEvent("fareEstimate", hashMap, null);

            if (result.containsKey("services")) {
                ArrayList<Object> servicesArray = (ArrayList<Object>) result.get("services");
                parseServices(servicesArray);
            }

            if (result.get("distance") != null) {
                estimatedDistance = Double.valueOf(result.get("distance").toString());
            }

            if (result.get("time") != null) {
                estimatedTime = Double.valueOf(result.get("time").toString());
            }

            if (result.containsKey("points")) {

                // These points are drawn only if the map has already loaded; onMapLoaded draws
                // only the stored polyline or the markers.
                routePoints = AppUtils.toLatLngList((ArrayList<Object>) result.get("points"));
                if (routePoints != null && isMapLoaded && googleMap != null) {
                    drawRoutePoints();
                }
            } else if (result.containsKey("overviewPolyline")) {
                // Stored even when the map is not ready, so onMapLoaded can draw it later.
                if (result.get("overviewPolyline") != null) {
                    overviewPolyline = result.get("overviewPolyline").toString();
                    if (isMapLoaded && googleMap != null) {
                        drawPolyline(overviewPolyline);
                    }
                }
            } else {
                if (isMapLoaded && googleMap != null) {
                    if (overviewPolyline != null) {
                        drawPolyline(overviewPolyline);
                    } else {
                        drawRoute();
                    }
                }
            }
        } else {
            continueButton.setVisibility(View.GONE);
        }
        toggleServicesLoading();
    }

    /*******************************************************************************************
     * PARSE SERVICES
     ******************************************************************************************/
    private void parseServices(ArrayList<Object> servicesArray) {

        // Each entry is a map holding a "service" ParseObject plus price fields. Its "tipo" value
        // is a map holding "tipo" and "veiculo". A "manual" key marks manual pricing; otherwise
        // the final price may come as an Integer or as text, and "price" must be a String.
        ArrayList<VehicleInfo> servicesList = new ArrayList<>();

        for (int i = 0; i < servicesArray.size(); i++) {

            VehicleInfo service = new VehicleInfo();
            HashMap<String, Object> params = (HashMap<String, Object>) servicesArray.get(i);
            ParseObject parseService = (ParseObject) params.get("service");

            // The icon file's URL is stored only when the service has an "icone" field.
            if (parseService.has("icone")) {
                service.setIconUrl(parseService.getParseFile("icone").getUrl());

            }

            if (parseService.containsKey("iconBase64")) {
                service.setIconBase64(parseService.getString("iconBase64"));

            }

            if (parseService.containsKey("mapIcon") && parseService.getString("mapIcon") != "") {
                service.setMapIcon(parseService.getString("mapIcon"));
            }

            service.setName(parseService.getString("nome"));
            service.setActive(parseService.getBoolean("ativo"));

            HashMap<String, String> type = (HashMap<String, String>) parseService.get("tipo");

            service.setType(type.get("tipo"));
            service.setVehicle(type.get("veiculo"));

            if (!params.containsKey("manual")) {

                if (params.get("finalPrice") != null) {

                    // An Integer is passed as it is; other numeric types go through their text to
                    // a Double.
                    if (params.get("finalPrice") instanceof Integer) {

                        service.setFinalPrice((Integer) params.get("finalPrice"));
                    } else {
                        service.setFinalPrice(Double.valueOf(params.get("finalPrice").toString()));
                    }
                }

                if (params.get("") != null) {
                    service.setPriceText(params.get("").toString());
                }

                service.setPrice(Double.valueOf((String) params.get("price")));

            } else {
                service.setManualPrice(true);
            }

            service.setId(parseService.getObjectId());

            servicesList.add(service);
        }

        // The built list replaces the pager contents and may bring back the continue button.
        setupServices(servicesList);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Payment results always make the payment row clickable again, even when cancelled; data
        // is read only when present.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PAYMENT) {
            paymentMethodLayout.setClickable(true);
            if (data != null) {
                onPaymentReturned(data);
            }
        } else if (requestCode == REQUEST_DESTINATION) {
            // Only an OK result with data updates the destination and its text.
            if (resultCode == RESULT_OK && data != null) {
                Bundle bundle = data.getParcelableExtra(ParseKeys.EXTRA_DESTINATION);
                destination = bundle.getParcelable(ParseKeys.DESTINATION_LOCATION);
                destinationText = bundle.getString(ParseKeys.DESTINATION_TEXT);
            }
        } else if (requestCode == REQUEST_WALLET && data != null) {
            // A missing "card_id" defaults to 0.
            loadSelectedCard(data.getIntExtra("card_id", 0));
        }
    }

    /**
     * Shows the debit panel first, which sets selectedCard to the default card, then swaps in the
     * card whose id matches. When none matches, the default stays, and fillSelectedCard redraws
     * the row.
     */
    private void loadSelectedCard(int cardId) {
        showPendingPayment();

        AppRoomDatabase roomDatabase = AppRoomDatabase.getInstance(this);
        List<Card> userCards = roomDatabase.cardDao().getAll();

        for (Card card : userCards) {
            if (card.getId() == cardId) {
                selectedCard = card;
                break;
            }
        }
        fillSelectedCard();
    }

    private void updatePaymentIcon(String method) {
        // The label first reads "Pagamento em" plus the method label; the in-app branch may
        // replace it.
        paymentLabel.setText("Pagamento em " + PaymentMethodLabels.labelFor(this, method));
        AppRoomDatabase db = AppRoomDatabase.getInstance(this);
        Card nCard = db.cardDao().getCard();

        // In-app payment without a stored card falls back to money and tells the user. With a card
        // whose first digits are missing the icon is hidden; otherwise a Visa card shows the Visa
        // icon and every other brand shows the Mastercard icon.
        if (method.equals(PaymentMethodLabels.PAY_IN_APP)) {

            if (nCard == null) {
                paymentMethod = PaymentMethodLabels.MONEY;
                paymentLabel.setText(PaymentMethodLabels.labelFor(this, paymentMethod));
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_money));
                paymentIcon.setVisibility(View.VISIBLE);
                Toast.makeText(this, getString(R.string.confirm_request_couldnt_get_card), Toast.LENGTH_LONG).show();
            } else {

                String cardNumber = nCard.getFourFirstDigits();

                if (cardNumber == null || cardNumber.isEmpty()) {
                    paymentIcon.setVisibility(View.GONE);

                } else {

                    CardBrand cardBrand = CardBrand.fromDigits(cardNumber);
                    if (cardBrand == CardBrand.VISA) {
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_visa));

                    } else if (cardBrand == CardBrand.MASTERCARD) {
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_master));

                    } else {
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_master));

                    }
                    paymentIcon.setVisibility(View.VISIBLE);

                }
            }
        } else {

            // Money, debit or credit and voucher each get their own icon; any other method leaves
            // the icon as it was.
            if (method.equals(PaymentMethodLabels.MONEY)) {
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_money));
                paymentIcon.setVisibility(View.VISIBLE);

            } else if (method.equals(PaymentMethodLabels.DEBIT) || method.equals(PaymentMethodLabels.CREDIT)) {
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_maquina));
                paymentIcon.setVisibility(View.VISIBLE);

            } else if (method.equals(PaymentMethodLabels.VOUCHER)) {
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_voucher));
                paymentIcon.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * A new method, or no services loaded yet, or an active promotion triggers a new estimate. The
     * returned service ids are appended, and the extra must be present because addAll needs a
     * non-null list.
     */
    private void onPaymentReturned(Intent data) {

        boolean changeService = false;

        String nMethod = data.getStringExtra(ParseKeys.PAYMENT_METHOD);
        if (!paymentMethod.equalsIgnoreCase(nMethod) || services == null) {
            paymentMethod = nMethod;
            changeService = true;
        }

        updatePaymentIcon(paymentMethod);

        // A PROMOTION_ID takes priority over a PROMOTION_CODE; both values are used as the
        // promotion's object id.
        if (data.hasExtra(ParseKeys.HAS_PROMOTION) && data.getBooleanExtra(ParseKeys.HAS_PROMOTION, false)) {
            hasPromotion = true;
            applyPromotionCode(data.getStringExtra(ParseKeys.PROMOTION_ID));
        } else if (data.hasExtra(ParseKeys.PROMOTION_CODE)) {
            hasPromotion = true;
            applyPromotionCode(data.getStringExtra(ParseKeys.PROMOTION_CODE));
        }

        if (hasPromotion && promotion != null) {
            paymentLabel.setText(getString(R.string.confirm_request_promotion_in_app, PaymentMethodLabels.labelFor(this, paymentMethod)));
            changeService = true;
        }

        if (changeService) {
            requestFareEstimate();
        }

        selectedServiceIds.addAll(data.getStringArrayListExtra(ParseKeys.EXTRA_SELECTED_SERVICES));

    }

    private void applyPromotionCode(String objectId) {
        // Only builds a pointer; the server checks the promotion when the race is saved.
        promotion = ParseObject.createWithoutData(ParseKeys.PROMOTION, objectId);
        paymentLabel.setText(getString(R.string.confirm_request_promotional_code, PaymentMethodLabels.labelFor(this, paymentMethod)));
    }

    /**
     * Fetches the newest race of this client; onLastRaceFound decides where the screen goes.
     */
    private void verifyLastRace() {
        Log.d(TAG, "verifyLastRace:");
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.CLASS_RACE);
        query.whereEqualTo(ParseKeys.RACE_CLIENT, ParseObject.createWithoutData(ParseKeys.CLASS_CLIENT, app.getDataManager().getClientId()));
        query.setLimit(1);
        query.orderByDescending("createdAt");

        query.getFirstInBackground((object, exception) -> onLastRaceFound(object, exception));
    }

    /**
     * The race is used only when it was created today. An accepted, arrived or in-progress status
     * opens the ride screen, and a searching status restarts the poll. Any other status of today's
     * race changes nothing on screen; no race from today records a failed save and returns to
     * main.
     */
    private void onLastRaceFound(ParseObject object, ParseException exception) {
        Log.d(TAG, "getFirstInBackground:");
        if (exception == null && object != null && DateUtils.isToday(object.getCreatedAt().getTime())) {

            race = (Ride) object;
            String statusId = ((ParseObject) race.getParseObject(ParseKeys.RACE_STATUS)).getObjectId();
            app.getDataManager().setRaceStatus(statusId);
            Log.d(TAG, "status:" + statusId);

            if (statusId.equalsIgnoreCase(RideStatusRefs.ACCEPTED) || statusId.equalsIgnoreCase(RideStatusRefs.DRIVER_ARRIVED) || statusId.equalsIgnoreCase(RideStatusRefs.IN_PROGRESS)) {

                startTrafficActivity();

            } else if (statusId.equals(RideStatusRefs.SEARCHING)) {

                startSearchTimer();
            }
        } else {
            app.getDataManager().setRaceStatus(RideStatusRefs.SAVE_FAILURE);
            app.getDataManager().setSearchingRace(false);
            goToMain();
        }
    }

    /**
     * Puts the pt-BR currency symbol in front of the already formatted amount.
     */
    private String formatPrice(String priceAux) {
        return Currency.getInstance(new Locale("pt", "BR")).getSymbol() + priceAux;
    }

    /**
     * Both callers pass originAddress, so reading the field for the thoroughfare gives the same
     * value as the parameter. A missing thoroughfare uses the first address line and sets
     * useAddressLine, which stays true for the rest of this instance.
     */
    private void fillAddress(Address address) {
        if (address.getThoroughfare() != null) {
            originStreet = originAddress.getThoroughfare();
        } else {
            originStreet = address.getAddressLine(0);
            useAddressLine = true;
        }

        state = address.getAdminArea();
        city = address.getSubAdminArea();
        neighborhood = address.getSubLocality();
        streetNumber = address.getSubThoroughfare();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while a search is active; leaving goes through the cancel dialog.
        if (app.getDataManager().isSearchingRace()) return;

        // On the services step with no debit panel, back returns to main. On the address step it
        // goes back to the services list and redraws the markers. With the debit panel open it
        // hides the panel and shows the services card again.
        if ((servicesLayout.getVisibility() == View.VISIBLE) && !(findViewById(R.id.layout_debit).getVisibility() == View.VISIBLE)) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("status", "finished");
            Analytics.AnalyticsTracker.logEvent("main_back", hashMap, null);
            goToMain();

        } else if ((continueLayout.getVisibility() == View.VISIBLE) && !(findViewById(R.id.layout_debit).getVisibility() == View.VISIBLE)) {


            continueButton.setText(R.string.acativity_confirm_continue_btn_label_step1);

            drawRouteMarkers();
            continueLayout.setVisibility(View.GONE);
            servicesLayout.setVisibility(View.VISIBLE);

            servicesLayout.animate()
                    .alpha(1f)
                    .setDuration(animationDuration)
                    .setListener(null);

            servicesPager.setVisibility(View.VISIBLE);

        } else if (findViewById(R.id.layout_debit).getVisibility() == View.VISIBLE) {
            findViewById(R.id.continue_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.cardServices).setVisibility(View.VISIBLE);
            findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);
            findViewById(R.id.continue_layout).setVisibility(View.GONE);
            findViewById(R.id.layout_debit).setVisibility(View.GONE);
        }
    }

    /**
     * An inner class whose field initializers call the activity's findViewById, so a CardHolder
     * may be created only after setContentView, while the debit panel's card views are in the
     * layout.
     */
    public class CardHolder {
        final TextView cardNumberText = findViewById(R.id.labelCardFinalNumber);
        final ImageView cardBrandIcon = findViewById(R.id.iconCard);
        final CardView cardContainer = findViewById(R.id.cardContainer);

        CardHolder() {
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
