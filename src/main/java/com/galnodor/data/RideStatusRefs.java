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

	// The statuses under the names the screens compare and store, equal to the ids above.

	/** C, Procurando motorista: the request waits for a driver. */
	public static String SEARCHING = STATUS_ID_C;
	public static String STATUS_REQUESTED = STATUS_ID_C;

	/** D, Aceita: a driver accepted and is on the way to the passenger. */
	public static String ACCEPTED = STATUS_ID_D;
	public static String STATUS_ACCEPTED = STATUS_ID_D;
	public static String STATUS_GOING_TO_PASSENGER = STATUS_ID_D;

	/** E, Cancelada pelo passageiro. */
	public static String CANCELED_BY_CLIENT = STATUS_ID_E;

	/** F, Motorista no local: the driver waits at the pick-up point. */
	public static String DRIVER_ARRIVED = STATUS_ID_F;
	public static String STATUS_DRIVER_ON_SITE = STATUS_ID_F;
	public static String STATUS_WAITING_PASSENGER = STATUS_ID_F;

	/** G, Em andamento: the passenger is on board. */
	public static String IN_PROGRESS = STATUS_ID_G;
	public static String STATUS_PASSENGER_EMBARKED = STATUS_ID_G;

	/** H, Finalizada. */
	public static String FINISHED = STATUS_ID_H;
	public static String STATUS_FINISHED = STATUS_ID_H;

	/** J, Cancelada pelo motorista. */
	public static String CANCELED_BY_DRIVER = STATUS_ID_J;
	public static String STATUS_CANCELED_BY_DRIVER = STATUS_ID_J;

	/** K, Expirada: no driver accepted in time. */
	public static String EXPIRED = STATUS_ID_K;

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
		return ParseObject.createWithoutData("StatusCorrida", STATUS_ID_J);
	}
	
	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getStatusCorridaK(){
		return ParseObject.createWithoutData("StatusCorrida", STATUS_ID_K);
	}

	/**
	 * @return the status a passenger's cancel sets (E)
	 */
	public static ParseObject getCanceledByClientStatus() {
		return getStatusCorridaE();
	}

	/**
	 * @return the status of a request no driver accepted (K)
	 */
	public static ParseObject getExpiredStatus() {
		return getStatusCorridaK();
	}

	/**
	 * @return the status a new request is saved with (L)
	 */
	public static ParseObject getPendingStatus() {
		return ParseObject.createWithoutData("StatusCorrida", STATUS_ID_L);
	}
	
	// The names the ride history and the ride details read: canceled by the passenger (E), by the driver (J), finished (H)
	public static String STATUS_ID_CANCELED = STATUS_ID_E, STATUS_ID_CANCELED_BD = STATUS_ID_J, STATUS_ID_FINISHED = STATUS_ID_H;
	public static String STATUS_CANCELED = STATUS_ID_E, STATUS_CANCELED_SECONDARY = STATUS_ID_J;
}
