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
	
	// The names the ride history and the ride details read: canceled by the passenger (E), by the driver (J), finished (H)
	public static String STATUS_ID_CANCELED = STATUS_ID_E, STATUS_ID_CANCELED_BD = STATUS_ID_J, STATUS_ID_FINISHED = STATUS_ID_H;
	public static String STATUS_CANCELED = STATUS_ID_E, STATUS_CANCELED_SECONDARY = STATUS_ID_J, STATUS_FINISHED = STATUS_ID_H;
}
