package com.galnodor.data;

import com.parse.ParseObject;

/**
 *         Helpers for retrieving ParseObject status references
 */
public class RideStatusRefs {

	/**
	 * These fields are public and not final, so any code can reassign them; the getters read the
	 * current value on every call.
	 */
	public static String TRYING_SAVE = "TRYING_SAVE";
	public static String SAVE_FAILURE = "SAVE_FAILURE";

	public static String STATUS_ID_C = "M2YecU8abR";

	public static String STATUS_ID_D = "49HuGlt2rr";

	public static String STATUS_ID_E = "EpPJexDAQe";

	public static String STATUS_ID_F = "CCS09FHyJe";
	
	public static String STATUS_ID_G = "sp1JBbkfjX";
	
	public static String STATUS_ID_H = "lEHKk0ancS";

	public static String STATUS_ID_J = "aapmkArN20";

	public static String STATUS_ID_K = "izYkuxbKPb";

	public static String STATUS_ID_L = "vuPNvd4AHz";

	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getStatusCorridaC() {
		// createWithoutData builds a pointer to an existing StatusCorrida row by objectId without
		// fetching it; each id must match a row on the server.
		return ParseObject.createWithoutData("StatusCorrida", STATUS_ID_C);
	}

	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getStatusCorridaD() {
		return ParseObject.createWithoutData("StatusCorrida", STATUS_ID_D);
	}

	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getStatusCorridaE() {
		return ParseObject.createWithoutData("StatusCorrida", STATUS_ID_E);
	}

	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getStatusCorridaF() {
		return ParseObject.createWithoutData("StatusCorrida", STATUS_ID_F);
	}
	
	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getStatusCorridaG() {
		return ParseObject.createWithoutData("StatusCorrida", STATUS_ID_G);
	}
	
	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getStatusCorridaH() {
		return ParseObject.createWithoutData("StatusCorrida", STATUS_ID_H);
	}
	
	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getStatusCorridaJ(){
		return ParseObject.createWithoutData("StatusCorrida", STATUS_ID_K);
	}
	
	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getStatusCorridaK(){
		return ParseObject.createWithoutData("StatusCorrida", STATUS_ID_L);
	}
	

	// The named statuses of the ride screens, by the StatusCorrida ids above
	public static String SEARCHING = STATUS_ID_C, STATUS_REQUESTED = STATUS_ID_C, ACCEPTED = STATUS_ID_D,
			CANCELED_BY_CLIENT = STATUS_ID_E, DRIVER_ARRIVED = STATUS_ID_F, IN_PROGRESS = STATUS_ID_G,
			FINISHED = STATUS_ID_H, CANCELED_BY_DRIVER = STATUS_ID_J, EXPIRED = STATUS_ID_K;

	public static ParseObject getCanceledByClientStatus() {
		return ParseObject.createWithoutData("StatusCorrida", CANCELED_BY_CLIENT);
	}

	public static ParseObject getExpiredStatus() {
		return ParseObject.createWithoutData("StatusCorrida", EXPIRED);
	}

	public static ParseObject getPendingStatus() {
		return ParseObject.createWithoutData("StatusCorrida", STATUS_ID_L);
	}
}
