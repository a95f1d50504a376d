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

	/** Procurando motorista: the request waits for a driver. */
	public static String SEARCHING = "M2YecU8abR";

	/** Aceita: a driver accepted and is on the way to the passenger. */
	public static String ACCEPTED = "49HuGlt2rr";

	/** Cancelada pelo passageiro. */
	public static String CANCELED_BY_CLIENT = "EpPJexDAQe";

	/** Motorista no local: the driver waits at the pick-up point. */
	public static String DRIVER_ARRIVED = "CCS09FHyJe";
	
	/** Em andamento: the passenger is on board. */
	public static String IN_PROGRESS = "sp1JBbkfjX";
	
	/** Finalizada. */
	public static String FINISHED = "lEHKk0ancS";

	/** Cancelada pelo motorista. */
	public static String CANCELED_BY_DRIVER = "aapmkArN20";

	/** Expirada: no driver accepted in time. */
	public static String EXPIRED = "izYkuxbKPb";

	/** Pendente: a new request before it is searched for. */
	public static String PENDING = "vuPNvd4AHz";

	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getSearchingStatus() {
		// createWithoutData builds a pointer to an existing StatusCorrida row by objectId without
		// fetching it; each id must match a row on the server.
		return ParseObject.createWithoutData("StatusCorrida", SEARCHING);
	}

	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getAcceptedStatus() {
		return ParseObject.createWithoutData("StatusCorrida", ACCEPTED);
	}

	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getCanceledByClientStatus() {
		return ParseObject.createWithoutData("StatusCorrida", CANCELED_BY_CLIENT);
	}

	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getDriverArrivedStatus() {
		return ParseObject.createWithoutData("StatusCorrida", DRIVER_ARRIVED);
	}
	
	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getInProgressStatus() {
		return ParseObject.createWithoutData("StatusCorrida", IN_PROGRESS);
	}
	
	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getFinishedStatus() {
		return ParseObject.createWithoutData("StatusCorrida", FINISHED);
	}
	
	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getCanceledByDriverStatus(){
		return ParseObject.createWithoutData("StatusCorrida", CANCELED_BY_DRIVER);
	}
	
	/**
	 * @return parse object
	 */
	public static com.parse.ParseObject getExpiredStatus(){
		return ParseObject.createWithoutData("StatusCorrida", EXPIRED);
	}

	/**
	 * @return the status a new request is saved with
	 */
	public static ParseObject getPendingStatus() {
		return ParseObject.createWithoutData("StatusCorrida", PENDING);
	}
}
