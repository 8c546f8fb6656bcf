package com.draritia.pppbase;

/**
 * Calls request callbacks on the calling thread. A null callback is ignored.
 */
class CallbackUtil {

	/**
	 * Passes a response to the listener.
	 *
	 * @param listener		The listener, or null.
	 * @param result		The response body, or null.
	 * @param responseCode	The HTTP status code, or 0 if no response was received.
	 * @param errorString	A message describing the failure, or null.
	 */
	static void deliver(ResponseListener listener, String result, int responseCode, String errorString) {
		// The listener runs on the calling thread before deliver returns, so an exception it
		// throws reaches the caller.
		if (listener != null) {
			listener.onResponse(result, responseCode, errorString);
		}
	}

	/**
	 * Passes the outcome of a sign-in or account request to the callback.
	 *
	 * @param callback		The callback, or null.
	 * @param success		True if the request succeeded.
	 * @param errorString	A message describing the failure, or null.
	 */
	static void notifyLogin(LoginCallback callback, boolean success, String errorString) {
		// As in deliver, a null callback silently drops the outcome.
		if (callback != null) {
			callback.onResult(success, errorString);
		}
	}

	/**
	 * Passes whether a request succeeded to the callback.
	 *
	 * @param callback		The callback, or null.
	 * @param success		True if the request succeeded.
	 */
	static void notifyResult(ResultCallback callback, boolean success) {
		// The callback learns only success or failure, with no message.
		if (callback != null) {
			callback.onResult(success);
		}
	}
}
