package com.draritia.pppbase;

/**
 * Receives the outcome of a sign-in or account request.
 */
interface LoginCallback {

	/**
	 * @param success		True if the request succeeded.
	 * @param errorString	A message describing the failure, or null on success.
	 */
	void onResult(boolean success, String errorString);
}
