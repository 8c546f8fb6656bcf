package com.draritia.pppbase;

/**
 * Receives the outcome of a {@link JsonTask} request.
 */
interface ResponseListener {

	/**
	 * @param result		The response body, or null if none was read.
	 * @param responseCode	The HTTP status code, or 0 if no response was received.
	 * @param errorString	A message describing the failure, or null.
	 */
	void onResponse(String result, int responseCode, String errorString);
}
