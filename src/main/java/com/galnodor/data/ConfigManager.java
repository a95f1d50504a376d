/*
 * Holds the app's runtime feature switches and texts, filled from a remote config object and an
 * integrations cloud call, plus a small record persisted in the Room database. getInstance must
 * run first, because it stores the context that the constructor, network checks, broadcasts and
 * database calls all read. refresh() starts two independent background requests, whose callbacks
 * write the fields and may arrive in either order. Listeners learn of changes through local
 * ACTION_CONFIG_UPDATED broadcasts: the config path broadcasts only after markBroadcastPending(),
 * while a successful integrations reply always broadcasts. Getters return the latest applied
 * values, or the field defaults before any load.
 */
package com.galnodor.data;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mobapps.client.carvip.R;
import com.galnodor.util.AppUtils;
import com.galnodor.util.ParseKeys;
import com.galnodor.data.mode.Category;
import com.galnodor.data.mode.DeliveryMode;
import com.galnodor.data.mode.FlavorMode;
import com.galnodor.data.mode.RideMode;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.models.AppConfig;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

    /**
     * Static and set once, by the first getInstance call; it is never replaced afterwards.
     */
    private static ConfigManager instance;
    private PreferenceManager preferences;
    /**
     * Captured by the first getInstance call only; contexts passed in later calls are ignored.
     */
    private static Context mContext;
    /**
     * In-memory copy of the persisted AppConfig record; changes reach the database only through
     * saveConfig().
     */
    private static AppConfig config;
    private String welcomeText = "";
    /**
     * Flags stay false until a config sets them. loaded turns true at the end of applyConfig, and
     * sendNewBroadcast decides whether applyConfig announces itself.
     */
    private boolean loaded = false,
            sendNewBroadcast = false,
            enableRoute = false,
            enableMap = false,
            enableCancel = false,
            enableNotification = false,
            enableWhatsapp = false,
            enableCharge = false,
            enableCall = false,
            enableTrip = false,
            enableRate = false,
            enableCash = false,
            enableCard = false,
            enableVoucher = false,
            deliveryEnabled = false,
            enableSchedule = false,
            enableSOS = false,
            enableWallet = false,
            enableCitys = false,
            enablePriority = false,
            enableSMS = false,
            enableSurge = false,
            enableToll = false,
            enablePix = false;
    /**
     * Boxed, and unboxed by isPromoEnabled; it starts as false and is only assigned results of
     * JSONObject.getBoolean, so it is never null.
     */
    private Boolean enablePromo = false;
    /**
     * mapsKey stays null until a config carries a non-empty key. supportEmail is set on every
     * applyConfig, either to the server value or to a string resource.
     */
    private String termsText = "", mapsKey, supportEmail = null;
    private String payInAppId;
    /**
     * Kept in memory only; it is set from outside through setApiToken and is not persisted.
     */
    private String apiToken = null;
    private String appLabel;
    private Category serviceMode;
    /**
     * Public and read directly by callers; it changes only when a config contains
     * showDriveRouteForm.
     */
    public boolean driveRouteForm = false;

    /**
     * realTimeUrl is read only while realTimeActive is true, and it is not cleared when a later
     * config turns realTimeActive off.
     */
    public boolean realTimeActive = false;
    public String realTimeUrl = null;

    // Screen options, read from KEY_CONFIGS under their own names; absent ones keep these values.
    private boolean overwriteVehicleIcon = false,
            destinationRequired = false,
            toolbarEnabled = false,
            shareAppEnabled = false,
            searchAddress = false,
            simpleSearch = false,
            autoRefreshDisabled = false,
            fastRaceDisabled = false,
            cpfRequired = false;
    private String phoneNumber = null;
    // Sign-up and profile options (LoginActivity, ProfilePresenter), read from KEY_CONFIGS as well.
    private boolean photoRequired = false, referrerRequired = false, genderEnabled = true;

    /**
     * Reads the static context, which is why getInstance assigns mContext before calling this
     * constructor.
     */
    private ConfigManager() {
        preferences = new PreferenceManager(mContext);
        if ("tenant00".equals("tenant01")) {
            setEnableNotification(true);
        }

    }

    /**
     * Synchronized so that concurrent first calls build one instance. The AppConfig record is read
     * from Room here; when none is stored, a fresh AppConfig with the pay-in-app notice switched
     * on is used, and it is not written until a later saveConfig().
     */
    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            mContext = context;
            instance = new ConfigManager();
            config = AppRoomDatabase.getInstance(mContext).appConfigDao().getConfig();
            if (config == null) {
                config = new AppConfig();
                config.setShowPayInAppNotice(true);
            }
        }
        return instance;
    }

    /**
     * Both requests run in the background and this method returns at once; their callbacks update
     * state later and independently.
     */
    public void refresh() {
        fetchConfig();
        fetchIntegrations();
    }

    public void fetchConfig() {
        // Se for carregar a config do servidor
        if (AppUtils.isNetworkAvailable(mContext)) {
            // Online, the config row linked to the fixed app pointer is queried from the server.
            // Offline, the copy pinned by onConfigFetched is read instead, so nothing is applied
            // offline until an online fetch has pinned a copy.
            ParseQuery<ParseObject> configQuery = new ParseQuery<>(ParseKeys.CONFIG_CLASS);
            configQuery.whereEqualTo(ParseKeys.KEY_CONFIG_APP, ParseObject.createWithoutData(ParseKeys.APP_CLASS, "UPEhDVcafD"));
            configQuery.getFirstInBackground(this::onConfigFetched);
        } else {
            ParseQuery<ParseObject> configLocalQuery = new ParseQuery<>(ParseKeys.CONFIG_CLASS);
            configLocalQuery.fromPin(ParseKeys.KEY_CONFIG_APP);
            configLocalQuery.getFirstInBackground(this::onCachedConfig);
        }
    }

    /**
     * Applies only a successful, non-null result; on failure every field keeps its previous value
     * and no broadcast is sent.
     */
    private void onConfigFetched(ParseObject configObject, ParseException e) {
        if (e == null && configObject != null) {
            // Pinned under the same label that the offline branch of fetchConfig reads with
            // fromPin. Pin errors are only logged and do not stop the config from being applied.
            configObject.pinInBackground(ParseKeys.KEY_CONFIG_APP, err -> logError(err));
            // Save current date
            preferences.setConfigFetchTime(new Date().getTime());
            applyConfig(configObject);
        }
    }

    private static void logError(ParseException err) {
        if (err != null) {
            err.printStackTrace();
        }
    }

    /**
     * Applied like a server result, but the stored fetch time is left unchanged, so that time
     * reflects the last server fetch only.
     */
    private void onCachedConfig(ParseObject configObject, ParseException e) {
        if (e == null && configObject != null) {
            applyConfig(configObject);
        }
    }

    /**
     * Order matters here. The notification flag is set from the top-level field first and then
     * overridden from KEY_CONFIGS when that object has the key. The top-level flags at the start
     * are assigned on every call, while the KEY_CONFIGS entries change only when present.
     */
    private void applyConfig(ParseObject configObject) {
        welcomeText = configObject.getString(ParseKeys.KEY_WELCOME_TEXT);
        setEnableNotification(configObject.getBoolean(ParseKeys.KEY_ENABLE_NOTIFICATION));
        enableCall = configObject.getBoolean(ParseKeys.KEY_ENABLE_CALL);
        enableTrip = configObject.getBoolean(ParseKeys.KEY_ENABLE_TRIP);
        enableCash = configObject.getBoolean(ParseKeys.KEY_ENABLE_CASH);
        enableCard = configObject.getBoolean(ParseKeys.KEY_ENABLE_CARD);
        enableWallet = configObject.getBoolean(ParseKeys.KEY_ENABLE_WALLET);

        // Realtime
        if (configObject.containsKey("realTime")) {
            try {
                JSONObject realTimeObject = configObject.getJSONObject("realTime");
                if (realTimeObject.has("active")) {
                    realTimeActive = realTimeObject.getBoolean("active");
                }
                // The url is read only when active is true after the check above, so a config with
                // active false keeps any url read earlier.
                if (realTimeActive && realTimeObject.has("url")) {
                    realTimeUrl = realTimeObject.getString("url");
                }
            } catch (Exception error) {
                // Any failure, such as a realTime value that is not an object, is only printed;
                // values assigned before the failure stay.
                error.printStackTrace();
            }
        }


        // deliveryEnabled is only ever set to true here. For example, a categories array of ride
        // and Delivery matches case-insensitively and turns it on, while a later config without
        // DELIVERY leaves it on.
        if (configObject.getJSONArray(ParseKeys.KEY_CATEGORIES) != null) {
            try {
                JSONArray configs = configObject.getJSONArray(ParseKeys.KEY_CATEGORIES);
                for (int i = 0; i < configs.length(); i++) {
                    if (configs.get(i).toString().equalsIgnoreCase("DELIVERY")) {
                        deliveryEnabled = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An absent or empty server value falls back to the bundled contact address resource.
        if (configObject.getString(ParseKeys.KEY_SUPPORT_EMAIL) != null && !configObject.getString(ParseKeys.KEY_SUPPORT_EMAIL).isEmpty()) {
            supportEmail = configObject.getString(ParseKeys.KEY_SUPPORT_EMAIL);
        } else {
            supportEmail = mContext.getString(R.string.email_contact);
        }

        // Drive router request
        if (configObject.containsKey("showDriveRouteForm")) {
            driveRouteForm = configObject.getBoolean("showDriveRouteForm");
        }

        JSONObject configs = configObject.getJSONObject(ParseKeys.KEY_CONFIGS);
        if (configs != null) {
            // All keys share one try block. A value of the wrong type makes getBoolean or
            // getString throw, and every key checked after it then keeps its old value for this
            // apply.
            try {
                if (configs.has(ParseKeys.KEY_ENABLE_ROUTE)) {
                    enableRoute = configs.getBoolean(ParseKeys.KEY_ENABLE_ROUTE);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_MAP)) {
                    enableMap = configs.getBoolean(ParseKeys.KEY_ENABLE_MAP);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_NOTIFICATION)) {
                    setEnableNotification(configs.getBoolean(ParseKeys.KEY_ENABLE_NOTIFICATION));
                }
                if (configs.has(ParseKeys.KEY_ENABLE_CANCEL)) {
                    enableCancel = configs.getBoolean(ParseKeys.KEY_ENABLE_CANCEL);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_WHATSAPP)) {
                    enableWhatsapp = configs.getBoolean(ParseKeys.KEY_ENABLE_WHATSAPP);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_CHARGE)) {
                    enableCharge = configs.getBoolean(ParseKeys.KEY_ENABLE_CHARGE);
                }
                if (configs.has(ParseKeys.KEY_TERMS_TEXT)) {
                    termsText = configs.getString(ParseKeys.KEY_TERMS_TEXT);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_RATE)) {
                    enableRate = configs.getBoolean(ParseKeys.KEY_ENABLE_RATE);
                }
                // An empty key string is ignored, so an earlier non-empty mapsKey survives.
                if (configs.has(ParseKeys.KEY_MAPS_KEY) && !configs.getString(ParseKeys.KEY_MAPS_KEY).equalsIgnoreCase("")) {
                    mapsKey = configs.getString(ParseKeys.KEY_MAPS_KEY);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_VOUCHER)) {
                    enableVoucher = configs.getBoolean(ParseKeys.KEY_ENABLE_VOUCHER);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_SCHEDULE)) {
                    enableSchedule = configs.getBoolean(ParseKeys.KEY_ENABLE_SCHEDULE);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_CITIES)) {
                    enableCitys = configs.getBoolean(ParseKeys.KEY_ENABLE_CITIES);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_PRIORITY)) {
                    enablePriority = configs.getBoolean(ParseKeys.KEY_ENABLE_PRIORITY);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_SURGE)) {
                    enableSurge = configs.getBoolean(ParseKeys.KEY_ENABLE_SURGE);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_TOLL)) {
                    enableToll = configs.getBoolean(ParseKeys.KEY_ENABLE_TOLL);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_PROMO)) {
                    enablePromo = configs.getBoolean(ParseKeys.KEY_ENABLE_PROMO);
                }
                if (configs.has(ParseKeys.KEY_ENABLE_PIX)) {
                    enablePix = configs.getBoolean(ParseKeys.KEY_ENABLE_PIX);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (configs != null) {
            // The current field is passed as fallback, so an absent key keeps the previous setting
            // instead of resetting it. optBoolean also falls back for a value it cannot read as a
            // boolean.
            overwriteVehicleIcon = configs.optBoolean("overwriteVehicleIcon", overwriteVehicleIcon);
            destinationRequired = configs.optBoolean("destinationRequired", destinationRequired);
            toolbarEnabled = configs.optBoolean("toolbar", toolbarEnabled);
            shareAppEnabled = configs.optBoolean("shareApp", shareAppEnabled);
            searchAddress = configs.optBoolean("searchAddress", searchAddress);
            simpleSearch = configs.optBoolean("simpleSearch", simpleSearch);
            autoRefreshDisabled = configs.optBoolean("disableAutoRefresh", autoRefreshDisabled);
            fastRaceDisabled = configs.optBoolean("disableFastRace", fastRaceDisabled);
            cpfRequired = configs.optBoolean("cpfRequired", cpfRequired);
            photoRequired = configs.optBoolean("photoRequired", photoRequired);
            referrerRequired = configs.optBoolean("referrerRequired", referrerRequired);
            genderEnabled = configs.optBoolean("genderEnabled", genderEnabled);
            phoneNumber = configs.optString("phoneNumber", phoneNumber);
        }
        // The pending flag is not cleared here, so once it is set, every later apply broadcasts
        // until clearBroadcastPending() is called.
        if (sendNewBroadcast) {
            Intent i = new Intent(ParseKeys.ACTION_CONFIG_UPDATED);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        }
        // Set after all fields above are written; nothing in this class sets it back to false.
        setLoaded(true);
    }

    public void fetchIntegrations() {
        // Sends the package identifier and the value from AppUtils.getHashKey as parameters; the
        // reply is handled later by onIntegrationsFetched.
        HashMap<String, String> params = new HashMap<>();
        params.put("pacote", "com.mobapps.client.carvip");
        params.put("hashkey", AppUtils.getHashKey(mContext));

        ParseCloud.callFunctionInBackground("getIntegrationsConfig", params, this::onIntegrationsFetched);
    }

    /**
     * smsAPI.active sets enableSMS only when that key is present. payment.player is stored as text
     * and, in that case only, written to the database. Every other path, including a failed call,
     * sets payInApp to null in memory without saving, so the stored record keeps its last saved
     * value until the next save.
     */
    private void onIntegrationsFetched(HashMap response, ParseException error) {
        if (error == null) {
            if (response.containsKey("smsAPI")) {
                HashMap map = (HashMap) response.get("smsAPI");
                if (map.containsKey("active")) {
                    enableSMS = (Boolean) map.get("active");
                }
            }
            if (response.containsKey("payment")) {
                HashMap map = (HashMap) response.get("payment");
                if (map.containsKey("player")) {
                    Object playerId = map.get("player");
                    config.setPayInApp(playerId.toString());
                    saveConfig();
                } else {
                    config.setPayInApp(null);
                }
            } else {
                config.setPayInApp(null);
            }

            // Sent on every successful reply, regardless of sendNewBroadcast.
            Intent i = new Intent(ParseKeys.ACTION_CONFIG_UPDATED);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        } else {
            config.setPayInApp(null);
            error.printStackTrace();
        }
    }

    public String getWelcomeText() {
        return welcomeText;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void markBroadcastPending() {
        sendNewBroadcast = true;
    }

    public void clearBroadcastPending() {
        sendNewBroadcast = false;
    }

    public boolean isRouteEnabled() {
        return enableRoute;
    }

    public boolean isMapEnabled() {
        return enableMap;
    }

    public String getTermsText() {
        return termsText;
    }

    public boolean isCancelEnabled() {
        return enableCancel;
    }

    public boolean isSmsEnabled() {
        return enableSMS;
    }

    public void setSmsEnabled(boolean smsEnabled) {
        this.enableSMS = smsEnabled;
    }

    public boolean isPromoEnabled() {
        return enablePromo;
    }

    public String getPayInApp() {
        // Read from the AppConfig record rather than a field, so it reflects the last integrations
        // result or the stored record.
        return config.getPayInApp();
    }

    public boolean isPriorityEnabled() {
        return enablePriority;
    }

    public void setPriorityEnabled(boolean priorityEnabled) {
        this.enablePriority = priorityEnabled;
    }

    public Boolean isSurgeEnabled() {
        return enableSurge;
    }

    public Boolean isTollEnabled() {
        return enableToll;
    }

    public boolean hasPayInApp() {
        // True only for a non-null, non-empty id, so both null and the empty string yield false.
        // The value is also cached in payInAppId.
        payInAppId = getPayInApp();
        return payInAppId != null && !payInAppId.isEmpty();
    }

    private void saveConfig() {
        // Clears the table before inserting the current record, so the stored data is replaced
        // rather than added to; getInstance reads it back on the next start.
        AppRoomDatabase.getInstance(mContext).appConfigDao().deleteAll();
        AppRoomDatabase.getInstance(mContext).appConfigDao().insert(config);
    }

    public boolean shouldShowPayInAppNotice() {
        return config.showPayInAppNotice();
    }

    public void dismissPayInAppNotice() {
        // Persisted at once, so the notice stays hidden after a restart through the database read
        // in getInstance.
        config.setShowPayInAppNotice(false);
        saveConfig();
    }

    public void setClientCpf(String clientCPF) {
        // The save writes the whole in-memory record, including any payInApp value set since the
        // last save.
        config.setClientCPF(clientCPF);
        saveConfig();
    }

    public String getClientCpf() {
        return config.getClientCPF();
    }

    public boolean isNotificationsEnabled() {
        return enableNotification;
    }


    public void setEnableNotification(boolean enable) {
        this.enableNotification = enable;
    }

    public boolean isWhatsappEnabled() {
        return enableWhatsapp;
    }

    public boolean isChatEnabled() {
        // Backed by enableCharge, which applyConfig reads from KEY_ENABLE_CHARGE.
        return enableCharge;
    }

    public boolean isCallEnabled() {
        return enableCall;
    }

    public boolean isRateEnabled() {
        return enableRate;
    }

    public boolean isCityEnabled() {
        return enableCitys;
    }

    public boolean isCashEnabled() {
        return enableCash;
    }

    public boolean isCardEnabled() {
        return enableCard;
    }

    public boolean isPixEnabled() {
        return enablePix;
    }

    public String getMapsKey() {
        return mapsKey;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public boolean isScheduleEnabled() {
        return enableSchedule;
    }

    public void setScheduleEnabled(boolean isEnabled) {
        enableSchedule = isEnabled;
    }

    public boolean isTripEnabled() {
        return enableTrip;
    }

    public void setTripEnabled(boolean enabled) {
        this.enableTrip = enabled;
    }

    public Category getServiceMode() {
        // Picks the Category through a chain of string comparisons checked in order, and each
        // branch constructs a new instance, so callers get a fresh object on every call.
        // deliveryEnabled, set by applyConfig from the categories array, is consulted only after
        // every comparison fails.
        if ("tenant00".equals("dev") && serviceMode != null) {
            return serviceMode;
        }
        if ("tenant00".equals("tenant02")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant03")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant04")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant05")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant06")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant07")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant08")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant09")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant10")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant11")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant12")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant13")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant14")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant15")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant16")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant17")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant18")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant19")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant20")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant21")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant22")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant23")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant24")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant25")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant26")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant27")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant28")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant29")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant30")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant31")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant32")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant33")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant34")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant35")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant36")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant37")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant38")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant39")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant40")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant41")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant42")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant43")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant44")) {
            return new FlavorMode(mContext);
        } else if ("tenant00".equals("tenant45") || "tenant00".equals("tenant46") ||
                "tenant00".equals("tenant47") || "tenant00".equals("tenant48") ||
                "tenant00".equals("tenant49") ||
                "tenant00".equals("tenant50") ||
                "tenant00".equals("tenant51") ||
                "tenant00".equals("tenant52") || "tenant00".equals("tenant53") ||
                "tenant00".equals("tenant54") || "tenant00".equals("tenant55")
                || "tenant00".equals("tenant56")
                || "tenant00".equals("tenant00")
        ) {
            return new FlavorMode(mContext);
        } else if (deliveryEnabled) {
            return new DeliveryMode(mContext);
        } else {
            return new RideMode(mContext);
        }
    }

    public void setServiceMode(Category category) {
        // Stored only; getServiceMode reads it back solely under its first condition.
        serviceMode = category;
    }

    public boolean isVoucherEnabled() {
        return enableVoucher;
    }

    public boolean isSosEnabled() {
        return enableSOS;
    }

    public boolean isWalletEnabled() {
        return enableWallet;
    }

    public String getApiToken() {
        return apiToken;
    }


    public void setApiToken(String tokenApi) {
        apiToken = tokenApi;
    }

    /**
     * Called before refresh(): the next applied config is announced (ACTION_CONFIG_UPDATED), and the
     * start is announced now (ACTION_STARTED).
     */
    public void prepare() {
        // The flag is set before the start broadcast, so it is already in place when receivers of
        // ACTION_STARTED react.
        markBroadcastPending();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ParseKeys.ACTION_STARTED));
    }

    public boolean isOverwriteVehicleIcon() {
        // These screen and sign-up getters return the field defaults until a config with
        // KEY_CONFIGS is applied; genderEnabled defaults to true, phoneNumber to null, and the
        // rest to false.
        return overwriteVehicleIcon;
    }

    public boolean isDestinationRequired() {
        return destinationRequired;
    }

    public boolean isToolbarEnabled() {
        return toolbarEnabled;
    }

    public boolean isShareAppEnabled() {
        return shareAppEnabled;
    }

    public boolean useSearchAddress() {
        return searchAddress;
    }

    public boolean useSimpleSearch() {
        return simpleSearch;
    }

    public boolean isAutoRefreshDisabled() {
        return autoRefreshDisabled;
    }

    public boolean isFastRaceDisabled() {
        return fastRaceDisabled;
    }

    public boolean isCpfRequired() {
        return cpfRequired;
    }

    public boolean isPhotoRequired() {
        return photoRequired;
    }

    public boolean isReferrerRequired() {
        return referrerRequired;
    }

    public boolean isGenderEnabled() {
        return genderEnabled;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

}
