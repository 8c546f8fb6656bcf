package com.draritia.pppbase;

/**
 * Receives whether a request succeeded.
 */
interface ResultCallback {

	/**
	 * @param success		True if the request succeeded.
	 */
	void onResult(boolean success);
}
