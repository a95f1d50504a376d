package com.galnodor.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.galnodor.util.AppUtils;
import com.galnodor.core.AppCore;
import com.galnodor.models.Client;
import com.galnodor.util.ParseKeys;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.Collections;

public class PreferenceManager {
	// Constants
	private static final String PREFS_NAME = "passageiroSharedPreferences";

	private static String EMAIL_KEY = "email";
	private static String PASSWORD_KEY = "password";

	private static String NOTIFICATION_KEY = "NOTIFICATION_DRIVER_RIDE";

	private static String lastValue;

	// Variables
	Context context;
	private ObjectStore database;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Constructor
	 */
	public PreferenceManager(Context context) {
		this.database = ObjectStore.getInstance(context);
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// This single editor is reused by setFlagL, setStoredValueH and removeStoredValueH; edits
		// staged on it accumulate until one of them commits.
		prefsEditor = prefs.edit();
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo String.
	 */
	public String getClientId() {
		Preference preference = database.get(Preference.class,
				ParseKeys.CLIENT_ID);

		if (preference != null) {
			return preference.value;
		}
		// A missing entry reads as an empty string, so a stored "" and an absent value look the
		// same.
		return "";
	}

	/**
	 * versao do app
	 * 
	 * @param version
	 */
	public void setVersion(String version) {
		prefs.edit().putString("version", version).apply();
	}

	public String getVersion() {
		return prefs.getString("version", "");
	}

	/**
	 * Armazena um valor do tipo String em uma Preference.
	 */
	public void setClientId(String value) {
		Preference preference = new Preference(ParseKeys.CLIENT_ID, value);
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo Boolean.
	 */
	public boolean isStoredFlagB() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_FLAG_B);

		if (preference != null) {
			// Flags are stored as strings via AppUtils.booleanToString and read back with
			// stringToBoolean; a missing entry reads as false.
			return AppUtils.stringToBoolean(preference.value);
		}
		return false;
	}

	/**
	 * Armazena um valor do tipo Boolean em uma Preference.
	 */
	public void setStoredFlagB(boolean value) {
		String string = AppUtils.booleanToString(value);
		Preference preference = new Preference(ParseKeys.STORED_FLAG_B, string);
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo Boolean.
	 */
	public boolean isStoredFlagC() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_FLAG_C);

		if (preference != null) {
			return AppUtils.stringToBoolean(preference.value);
		}
		return false;
	}

	/**
	 * Armazena um valor do tipo Boolean em uma Preference.
	 */
	public void setStoredFlagC(boolean value) {
		String string = AppUtils.booleanToString(value);
		Preference preference = new Preference(ParseKeys.STORED_FLAG_C, string);
		database.put(preference);
	}

	/**
	 * Armazena um valor do tipo String em uma Preference.
	 */
	public void setStoredValueBB(String value) {
		Preference preference = new Preference(ParseKeys.STORED_VALUE_BB, value);
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo String.
	 */
	public String getStoredValueBB() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_VALUE_BB);

		if (preference != null) {
			return preference.value;
		}
		return "";
	}

	/**
	 * Armazena um valor do tipo String em uma Preference.
	 */
	public void setRaceStatus(String value) {
		Preference preference = new Preference(ParseKeys.RACE_STATUS_ID, value);
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo String.
	 */
	public String getRaceStatus() {
		Preference preference = database.get(Preference.class,
				ParseKeys.RACE_STATUS_ID);

		if (preference != null) {
			return preference.value;
		}
		return "";
	}

	/**
	 * Armazena um valor do tipo String em uma Preference.
	 */
	public void setStoredValueAq(String value) {
		Preference preference = new Preference(ParseKeys.STORED_VALUE_AQ, value);
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo String.
	 */
	public String getStoredValueAq() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_VALUE_AQ);

		if (preference != null) {
			return preference.value;
		}
		return "";
	}

	/**
	 * Armazena um valor do tipo String em uma Preference.
	 */
	public void setStoredValueAr(String value) {
		Preference preference = new Preference(ParseKeys.STORED_VALUE_AR, value);
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo String.
	 */
	public String getStoredValueAr() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_VALUE_AR);

		if (preference != null) {
			return preference.value;
		}
		return "";
	}

	/**
	 * Armazena um valor do tipo Boolean em uma Preference.
	 */
	public void setStoredFlagF(boolean value) {
		Preference preference = new Preference(ParseKeys.STORED_FLAG_F,
				AppUtils.booleanToString(value));
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo Boolean.
	 */
	public boolean isStoredFlagF() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_FLAG_F);

		if (preference != null) {
			return AppUtils.stringToBoolean(preference.value);
		}
		return false;
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo Long.
	 */
	public Long getConfigFetchTime() {
		Preference preference = database.get(Preference.class,
				ParseKeys.CONFIG_FETCH_TIME);

		// Returns null, not 0, when nothing is stored; Long.valueOf throws NumberFormatException
		// if the stored text is not a decimal long.
		if (preference != null) {
			return Long.valueOf(preference.value);
		}
		return null;
	}

	/**
	 * Armazena um valor do tipo Long em uma Preference.
	 */
	public void setConfigFetchTime(long value) {
		Preference preference = new Preference(ParseKeys.CONFIG_FETCH_TIME,
				String.valueOf(value));
		database.put(preference);
	}

	/**
	 * Armazena um valor do tipo Long em uma Preference.
	 */
	public void setStoredLongCt(long value) {
		Preference preference = new Preference(ParseKeys.STORED_LONG_CT,
				String.valueOf(value));
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo Long.
	 */
	public Long getStoredLongCt() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_LONG_CT);

		// Same contract as getConfigFetchTime: null when absent, NumberFormatException on non-numeric
		// text.
		if (preference != null) {
			return Long.valueOf(preference.value);
		}
		return null;
	}

	/**
	 * Armazena um valor do tipo Boolean em uma Preference.
	 */
	public void setStoredFlagCu(boolean value) {
		Preference preference = new Preference(ParseKeys.STORED_FLAG_CU,
				AppUtils.booleanToString(value));
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo Boolean.
	 */
	public boolean isStoredFlagCu() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_FLAG_CU);

		if (preference != null) {
			return AppUtils.stringToBoolean(preference.value);
		}
		return false;
	}

	/**
	 * Armazena um valor do tipo String em uma Preference.
	 */
	public void setCityId(String value) {
		Preference preference = new Preference(ParseKeys.CITY_ID, value);
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo String.
	 */
	public String getCityId() {
		Preference preference = database.get(Preference.class,
				ParseKeys.CITY_ID);

		if (preference != null) {
			return preference.value;
		}
		// Returns null when absent, unlike getClientId and the other getters that return "";
		// callers must handle null.
		return null;
	}

	/**
	 * Armazena um valor do tipo Boolean nas SharedPreferences.
	 */
	public void setFlagCw(boolean value) {
		// isFlagCw also moves any older object-store value into this key on first read.
		prefs.edit().putBoolean(ParseKeys.FLAG_CW, value).apply();
	}

	/**
	 * Obtém um valor do tipo Boolean das SharedPreferences.
	 */
	public boolean isFlagCw() {
		// move a value still kept in the object store into the shared preferences
		Preference preference = database.get(Preference.class,
				ParseKeys.FLAG_CW);
		if (preference != null) {
			// Copies a value still kept in the object store into SharedPreferences before deleting
			// it there, so it isn't lost between the two stores; later calls then read
			// SharedPreferences only.
			prefs.edit()
					.putBoolean(ParseKeys.FLAG_CW,
							AppUtils.stringToBoolean(preference.value)).apply();
			database.deleteById(Preference.class, ParseKeys.FLAG_CW);
			return AppUtils.stringToBoolean(preference.value);
		}

		return prefs.getBoolean(ParseKeys.FLAG_CW, false);
	}

	public PlaceResults getRideHistory() {
		PlaceResults results = null;
		// Any read failure is printed and yields null; addHistoryEntry treats null as an empty
		// history.
		try {
			results = database.getDb().getObject(ParseKeys.RIDE_HISTORY,
					PlaceResults.class);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}

		return results;
	}

	public void addHistoryEntry(PlaceResults.PlaceItem item) {
		PlaceResults results = getRideHistory();

		if (results == null) {
			results = new PlaceResults();
			results.setPlaces(new ArrayList<PlaceResults.PlaceItem>());
		}

		int i;
		for (i = 0; i < results.getPlaces().size(); i++) {
			// A match needs a non-null stored label equal to item.label, so an item with a null
			// label never merges and is always appended as a new place.
			if (results.getPlaces().get(i).label != null
					&& results.getPlaces().get(i).label.equals(item.label)) {
				// Precondition: item.coordinates holds at least one entry, since only its first
				// coordinate is merged into the matching place; an empty list throws here.
				results.getPlaces().get(i).coordinates.add(item.coordinates
						.get(0));

				results.getPlaces().get(i).rank++;
				break;
			}
		}
		// no match was found
		if (i == results.getPlaces().size()) {
			// Any rank already on item is overwritten, and item itself is stored, so a new place
			// always starts at 1.
			item.rank = 1;
			results.getPlaces().add(item);
		}

		// Collections.sort is stable, so places with equal rank keep their earlier order; e.g.
		// ranks 1, 3, 1 become 3, 1, 1.
		Collections.sort(results.getPlaces(), (a, b) -> compareHistoryByCount(a, b));

		try {
			// The whole list is written back under one key; a failed write is only printed and not
			// reported to the caller.
			database.getDb().put(ParseKeys.RIDE_HISTORY, results);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}

	}

	// highest rank first
	private static int compareHistoryByCount(PlaceResults.PlaceItem a, PlaceResults.PlaceItem b) {
		if (a.rank < b.rank)
			return 1;
		else if (a.rank > b.rank)
			return -1;
		return 0;
	}

	/**
	 * add favorite
	 * 
	 * @param item
	 */
	public void addFavoriteEntry(PlaceResults.PlaceItem item) {
		PlaceResults results = getFavoriteEntries();

		if (results == null) {
			results = new PlaceResults();
			results.setPlaces(new ArrayList<PlaceResults.PlaceItem>());
		}

		int i;
		for (i = 0; i < results.getPlaces().size(); i++) {
			if (results.getPlaces().get(i).label != null
					&& results.getPlaces().get(i).label.equals(item.label)) {
				// Unlike the history, a repeated favorite only gains rank; the new item's
				// coordinates are not stored.
				results.getPlaces().get(i).rank++;
				break;
			}
		}
		// no match was found
		if (i == results.getPlaces().size()) {
			item.rank = 1;
			results.getPlaces().add(item);
		}

		Collections.sort(results.getPlaces(), (a, b) -> compareEntriesByCount(a, b));

		try {
			database.getDb().put(ParseKeys.FAVORITE_ENTRIES, results);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}

	}

	// highest rank first
	private static int compareEntriesByCount(PlaceResults.PlaceItem a, PlaceResults.PlaceItem b) {
		if (a.rank < b.rank)
			return 1;
		else if (a.rank > b.rank)
			return -1;
		return 0;
	}

	/**
	 * get favorite entries
	 * 
	 * @return
	 */
	public PlaceResults getFavoriteEntries() {
		PlaceResults results = null;
		try {
			// Any read failure is printed and yields null; addFavoriteEntry treats null as an
			// empty list.
			results = database.getDb().getObject(ParseKeys.FAVORITE_ENTRIES,
					PlaceResults.class);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}

		return results;
	}

	/**
	 * Clear favorite entries
	 */
	public void clearFavoriteEntries() {
		try {
			// Deletes only when an object can be read back; if the read throws, the exception is
			// printed and nothing is removed.
			PlaceResults results = database.getDb().getObject(
					ParseKeys.FAVORITE_ENTRIES, PlaceResults.class);

			if (results != null)
				database.getDb().del(ParseKeys.FAVORITE_ENTRIES);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Armazena um valor do tipo String em uma Preference.
	 */
	public void setStoredValueCG(String value) {
		Preference preference = new Preference(ParseKeys.STORED_VALUE_CG, value);
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo String.
	 */
	public String getStoredValueCG() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_VALUE_CG);
		if (preference != null) {
			return preference.value;
		}
		return null;
	}

	/**
	 * Removes a Preference that stores a String value.
	 */
	public void removeStoredValueCG() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_VALUE_CG);
		if (preference != null) {
			// Deletes only when the Preference exists, so calling this with nothing stored does
			// nothing.
			database.delete(preference);
		}
	}

	/**
	 * Sets a shared preference that stores a String value.
	 */
	public void setStoredValueCH(String url) {
		prefs.edit().putString(ParseKeys.STORED_VALUE_CH, url).apply();
	}

	/**
	 * Gets a shared preference that stores a String value.
	 */
	public String getStoredValueCH() {
		return prefs.getString(ParseKeys.STORED_VALUE_CH, null);
	}

	/**
	 * Removes a shared preference that stores a String value.
	 */
	public void removeStoredValueCH() {
		prefs.edit().remove(ParseKeys.STORED_VALUE_CH).apply();
	}

	/**
	 * Armazena um valor do tipo String em uma Preference.
	 */
	public void setStoredValueD(String value) {
		Preference preference = new Preference(ParseKeys.STORED_VALUE_D, value);
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo String.
	 */
	public String getStoredValueD() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_VALUE_D);
		if (preference != null) {
			return preference.value;
		}
		return null;
	}

	/**
	 * @param motorista
	 * @param motoristaId
	 */
	public void cacheDriver(ParseObject motorista, String motoristaId) {
		// The driver id serves as both the Record's id and its key, matching the lookup in
		// getDriver; motorista must not be null.
		Record d = new Record(Record.class, motoristaId);
		d.setKey(motoristaId);
		d.setLabel(motorista.getString("modeloMoto"));
		d.setAlias(motorista.getString("nome"));
		d.setDetail(motorista.getString("placa"));
		database.put(d);
	}

	/**
	 * get stores driver object
	 * 
	 * @param motoristaId
	 * @return
	 */
	public Record getDriver(String motoristaId) {
		return database.get(Record.class, motoristaId);
	}

	/**
	 * Armazena um valor do tipo String em uma Preference.
	 */
	public void setStoredValueJ(String value) {
		Preference preference = new Preference(ParseKeys.STORED_VALUE_J, value);
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo String.
	 */
	public String getStoredValueJ() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_VALUE_J);
		if (preference != null) {
			return preference.value;
		}
		return null;
	}

	/**
	 * Armazena um valor do tipo String em uma Preference.
	 */
	public void setStoredValueK(String value) {
		Preference preference = new Preference(ParseKeys.STORED_VALUE_K, value);
		database.put(preference);
	}

	/**
	 * Obtém uma Preference que armazena um valor do tipo String.
	 */
	public String getStoredValueK() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_VALUE_K);
		if (preference != null) {
			return preference.value;
		}
		return null;
	}

	/**
	 * clear all preferences in store
	 */
	public void clearAllObjects() {
		// Values kept in SharedPreferences (version, flag L, value H, value CH, ride service,
		// notification flag) are outside the object store and survive this call.
		database.deleteAll(Preference.class);
	}

	/**
	 * @return boolean
	 */
	public boolean isFlagL() {
		return prefs.getBoolean(ParseKeys.FLAG_L, false);
	}

	/**
	 * @param value
	 */
	public void setFlagL(boolean value) {
		// commit writes synchronously and its result is ignored; most other setters here use apply
		// on a fresh editor.
		prefsEditor.putBoolean(ParseKeys.FLAG_L, value).commit();
	}

	/**
	 * @param token
	 */
	public void setStoredValueH(String token) {
		prefsEditor.putString(ParseKeys.STORED_VALUE_H, token).commit();
	}

	/**
	 * get stored h param
	 * @return null or value
	 */
	public String getStoredValueH() {
		return prefs.getString(ParseKeys.STORED_VALUE_H, null);
	}

	public void removeStoredValueH() {
		prefsEditor.remove(ParseKeys.STORED_VALUE_H).commit();
	}

	public boolean isStoredFlagM() {
		Preference preference = database.get(Preference.class,
				ParseKeys.STORED_FLAG_M);

		if (preference != null) {
			return AppUtils.stringToBoolean(preference.value);
		}
		return false;
	}

	public void setStoredFlagTrueM() {
		// This setter can only store true; no method here writes false for this key.
		String value = AppUtils.booleanToString(true);
		Preference preference = new Preference(ParseKeys.STORED_FLAG_M, value);
		database.put(preference);
	}

	public void setCurrentRideService(VehicleInfo vehicleInfo)
	{
        // Null removes the stored JSON rather than writing "null", so the getter falls back to its
        // empty default.
        if (vehicleInfo != null) {
            Gson gson = new Gson();
            String json = gson.toJson(vehicleInfo);
            prefs.edit().putString("currentRideService", json).apply();
        }
        else {
            prefs.edit().remove("currentRideService").apply();
        }
    }

    /**
     * Gson returns null for an empty string, so this returns null when nothing is stored or after
     * setCurrentRideService(null).
     */
    public VehicleInfo getCurrentRideService()
	{
		String json = prefs.getString("currentRideService", "");
		Gson gson = new Gson();
		return gson.fromJson(json, VehicleInfo.class);
    }

	/**
	 * Marca a notificação de corrida do motorista como recebida.
	 */
	public void markNotificationDriverRide() {
		// This class only ever sets the flag to true; nothing here resets it.
		prefs.edit().putBoolean(NOTIFICATION_KEY, true).apply();
	}

	/**
	 * Verifica se a notificação de corrida do motorista foi marcada.
	 * @return boolean
	 */
	public Boolean isNotificationDriverRide() {
		return prefs.getBoolean(NOTIFICATION_KEY, false);
	}

	public String getUserId() {
		return prefs.getString("userId", null);
	}

	public void setUserId(String userId) {
		prefs.edit().putString("userId", userId).apply();
	}

	public void setPlantId(String plantId) {
		setCityId(plantId);
	}

	/**
	 * The signed-in Parse user, or null.
	 */
	public ParseUser getUser() {
		return ParseUser.getCurrentUser();
	}

	public boolean isLoggedIn() {
		return getUser() != null;
	}

	public String getSessionToken() {
		ParseUser user = getUser();
		return user != null && user.getSessionToken() != null ? user.getSessionToken() : "";
	}

	public Client getClient() {
		return AppCore.INSTANCE.getInstance();
	}

	public boolean hasCpf() {
		return prefs.getBoolean("hasCpf", false);
	}

	public void setHasCpf(boolean hasCpf) {
		prefs.edit().putBoolean("hasCpf", hasCpf).apply();
	}

	public String getRaceId() {
		return prefs.getString("rideId", "");
	}

	public void setRaceId(String rideId) {
		prefs.edit().putString("rideId", rideId).apply();
	}

	/**
	 * A ride request waits for a driver to accept it.
	 */
	public boolean isSearchingRace() {
		return prefs.getBoolean("searchingRace", false);
	}

	public void setSearchingRace(boolean searching) {
		prefs.edit().putBoolean("searchingRace", searching).apply();
	}

	/**
	 * A driver has accepted the ride, which runs until it is finished or cancelled.
	 */
	public boolean isMeetingRequest() {
		return prefs.getBoolean("rideInProgress", false);
	}

	public void setMeetingRequest(boolean inProgress) {
		prefs.edit().putBoolean("rideInProgress", inProgress).apply();
	}

	public boolean isIdle() {
		return !isMeetingRequest();
	}

	public void resetRide() {
		setMeetingRequest(false);
		setRaceId("");
		setRaceStatus("");
	}

	public void resetRideRequest() {
		setSearchingRace(false);
		setCurrentRideService(null);
	}

	public String getOriginText() {
		return prefs.getString("originText", null);
	}

	public void setOriginText(String text) {
		prefs.edit().putString("originText", text).apply();
	}

	public String getDestinationText() {
		return prefs.getString("destinationText", null);
	}

	public void setDestinationText(String text) {
		prefs.edit().putString("destinationText", text).apply();
	}

	public String getPaymentMethod() {
		return prefs.getString("paymentMethod", null);
	}

	public void setPaymentMethod(String method) {
		prefs.edit().putString("paymentMethod", method).apply();
	}

	/**
	 * The version code the last force-update push asked for, null when none came.
	 */
	public String getForceUpdateVersionCode() {
		return prefs.getString("forceUpdateVersionCode", null);
	}

	public void setForceUpdateVersionCode(String versionCode) {
		prefs.edit().putString("forceUpdateVersionCode", versionCode).apply();
	}

	public String getUpdateMode() {
		return prefs.getString("updateMode", null);
	}

	public void setUpdateMode(String mode) {
		prefs.edit().putString("updateMode", mode).apply();
	}

	public boolean isAccountMergeConfirmed() {
		return prefs.getBoolean("accountMergeConfirmed", false);
	}

	public void confirmAccountMerge() {
		prefs.edit().putBoolean("accountMergeConfirmed", true).apply();
	}

	public boolean isHighRatingHandled() {
		return prefs.getBoolean("highRatingHandled", false);
	}

	public void setHighRatingHandled(boolean handled) {
		prefs.edit().putBoolean("highRatingHandled", handled).apply();
	}

	public String getChatMessages() {
		return prefs.getString("chatMessages", null);
	}

	public void setChatMessages(String messages) {
		prefs.edit().putString("chatMessages", messages).apply();
	}

	public String getChatId() {
		return prefs.getString("chatId", null);
	}

	public void setChatId(String chatId) {
		prefs.edit().putString("chatId", chatId).apply();
	}

	/**
	 * Keeps the origin of a requested ride among the places rides start from (the ride history).
	 */
	public void setOrigin(PlaceResults origin) {
		for (PlaceResults.PlaceItem item : origin.getPlaces()) {
			addHistoryEntry(item);
		}
	}

	/**
	 * Keeps the destination of a requested ride among the favourite destinations.
	 */
	public void setDestination(PlaceResults destination) {
		for (PlaceResults.PlaceItem item : destination.getPlaces()) {
			addFavoriteEntry(item);
		}
	}

	/**
	 * A local broadcast action kept for the home screen to send when it opens.
	 */
	public boolean hasPendingAction() {
		return prefs.getString("pendingAction", null) != null;
	}

	/** The kept action, which is forgotten. */
	public String takePendingAction() {
		String action = prefs.getString("pendingAction", null);
		prefs.edit().remove("pendingAction").apply();
		return action;
	}

	/**
	 * Forgets the signed-in client: every stored object and shared preference.
	 */
	public void logout() {
		clearAllObjects();
		prefs.edit().clear().apply();
	}
}
