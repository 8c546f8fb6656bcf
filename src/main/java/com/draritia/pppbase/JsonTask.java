/*
 * Runs one JSON HTTP request off the main thread and hands the outcome to a ResponseListener
 * through CallbackUtil.deliver. A caller builds a GetJsonData or PostJsonData and passes exactly
 * one of them to execute. doInBackground picks get or post by the request's class, and both lead
 * into executeRequest with one retry. executeRequest opens the connection, adds the JSON content
 * type, the caller's headers and a token from UserAccount if one exists, then writes any body and
 * reads the response. Only a 200 or 201 returns the body as the task result.
 */
package com.draritia.pppbase;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.draritia.PPPLakesRegionEMSGuidelines.R;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class JsonTask extends AsyncTask<JsonTask.JsonRequest, Integer, String> {

	/**
	 * Holds the resolved URL, optional headers and the listener. doInBackground treats any request
	 * that is not a PostJsonData as a GetJsonData, so only these two subclasses should be passed
	 * in.
	 */
	abstract static class JsonRequest {
		protected URL url;
		protected HashMap<String, String> headers;
		protected ResponseListener callback;

		JsonRequest(String path, HashMap<String, String> headers, ResponseListener callback) throws MalformedURLException {
			AppState appState=AppState.getInstance();

			if (path.startsWith("http")) {
				url=new URL(path);
			} else {
				url=new URL(appState.serverUrl+path);
			}

			this.headers=headers;
			this.callback=callback;
		}
	}

	static class GetJsonData extends JsonRequest {

		GetJsonData(String path, HashMap<String, String> headers, ResponseListener callback) throws MalformedURLException {
			super(path, headers, callback);
		}
	}

	static class PostJsonData extends JsonRequest {
		/**
		 * Sent as the bytes of its toString form. If it is null, the POST is sent without opening
		 * an output stream.
		 */
		private final JsonObject body;

		PostJsonData(String path, HashMap<String, String> headers, JsonObject body, ResponseListener callback) throws MalformedURLException {
			super(path, headers, callback);
			this.body=body;
		}
	}

	/**
	 * retries counts extra attempts: retries=1 gives attemptsLeft 2, which is one try plus one
	 * more after a 5 second pause. Apart from the retry pause, every exit that follows a completed
	 * attempt calls the callback once with (result, status code, error string).
	 */
	private String executeRequest(URL url, HashMap<String, String> headers, JsonObject body, ResponseListener callback, boolean isPost, int retries) {
		String errorString=null;
		HttpURLConnection urlConnection=null;
		int attemptsLeft=retries+1;

		while (attemptsLeft>0) {
			// Decremented first, so the final attempt sees 0 both in the gateway-timeout branch
			// and in the retry check after the catch blocks.
			attemptsLeft-=1;

			try {
				String result;
				int responseCode;
				ByteArrayOutputStream baos;

				Util.logDebugMessage((isPost ? "POSTing " : "GETting JSON ")+url);

				if (url.getProtocol().equals("https")) {
					urlConnection=(HttpsURLConnection)url.openConnection();
				} else {
					urlConnection=(HttpURLConnection)url.openConnection();
				}
				// This setter is static and affects every HttpURLConnection created later in the
				// process. Redirects therefore come back as status codes: 300 is reported as
				// unexpected, and 301 and above take the error-body path.
				HttpURLConnection.setFollowRedirects(false);
				urlConnection.setConnectTimeout(15000);	// 15 seconds
				urlConnection.setReadTimeout(60000);	// 60 seconds
				urlConnection.setRequestMethod(isPost ? "POST" : "GET");
				if (body!=null) {
					urlConnection.setDoOutput(true);
					// The declared length must equal the bytes written below. Both use
					// body.toString().getBytes(), so the two counts match.
					urlConnection.setFixedLengthStreamingMode(body.toString().getBytes().length);
				}
				urlConnection.setUseCaches(false);
				urlConnection.setRequestProperty("Content-Type", "application/json");

				if (headers!=null) {
					for (String key : headers.keySet()) {
						urlConnection.setRequestProperty(key, headers.get(key));
					}
				}

				// Set after the caller's headers, so it replaces any X-Auth-Token the caller
				// supplied.
				String djangoToken=UserAccount.getDjangoToken();
				if (djangoToken!=null) {
					urlConnection.setRequestProperty("X-Auth-Token", "Token "+djangoToken);
					Util.logDebugMessage("Found token, setting in headers.");
				}

				urlConnection.connect();

				if (body!=null) {
					OutputStream out=urlConnection.getOutputStream();
					out.write(body.toString().getBytes());
					out.flush();
					out.close();
				}

				responseCode=urlConnection.getResponseCode();
				// A 504 is retried after 5 seconds while attempts remain. On the last attempt it
				// is delivered with code 504 and a localized message.
				if (responseCode==HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {	// Gateway Timeout
					if (attemptsLeft>0) {
						SystemClock.sleep(5000);
						continue;	// while
					}
					errorString= Util.formatString(R.string.gatewayTimeout);
					CallbackUtil.deliver(callback, null, responseCode, errorString);
					return null;
				}

				// For example, 200 and 201 read the body, while 204 or 300 fall to the
				// unexpected-status branch with a null result.
				if (responseCode<=300) {
					if (responseCode==HttpURLConnection.HTTP_OK || responseCode==HttpURLConnection.HTTP_CREATED) {

						// Read data from server

						baos=new ByteArrayOutputStream(512);
						BufferedReader reader=new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));

						String line;

						// readLine drops line terminators, so a multi-line body is joined into one
						// line.
						while ((line=reader.readLine())!=null) {
							byte[] lineBytes=line.getBytes();
							baos.write(lineBytes, 0, lineBytes.length);
						}

						reader.close();

						result=baos.toString();
						Util.logDebugMessage("Result JSON:\n"+result);

						CallbackUtil.deliver(callback, result, responseCode, null);
						return result;
					} else {
						errorString=Util.formatString(R.string.unexpectedHttpStatusCode, responseCode);
						CallbackUtil.deliver(callback, null,responseCode, errorString);
						return null;
					}
				} else {

					// Bad server response code, try to capture error JSON and report it.

					try {
						// Any status of 301 or higher except 504 is not retried. The error body is
						// passed with a null error string so the listener can inspect it, and the
						// method still returns null.
						baos=new ByteArrayOutputStream(512);
						BufferedReader reader=new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), StandardCharsets.UTF_8));

						String line;

						while ((line=reader.readLine())!=null) {
							byte[] lineBytes=line.getBytes();
							baos.write(lineBytes, 0, lineBytes.length);
						}

						reader.close();

						result=baos.toString();
						Util.logDebugMessage("Result JSON:\n"+result);
					} catch (IOException | NullPointerException e) {
						// No error stream, as for a redirect or an empty error body, gives a null body.
						result=null;
					}

					CallbackUtil.deliver(callback, result, responseCode, null);	// Could be null
					return null;
				}
			} catch (UnknownHostException e) {
				errorString=Util.formatString(R.string.connectionErrorUnableToResolveHostMessage);
			} catch (ConnectException e) {
				errorString=Util.formatString(R.string.connectionErrorUnknownMessage,	"Exception: "+e.getMessage());
			} catch (SocketTimeoutException e) {
				errorString=Util.formatString(R.string.connectionErrorTimedOutMessage);
			} catch (IOException e) {
				errorString=Util.formatString(R.string.connectionErrorUnknownMessage,	"IOException: "+e.getMessage());
			} catch (Exception e) {
				Util.logException(e);
				errorString=e.getLocalizedMessage();
				// Unexpected exceptions are not retried
				attemptsLeft=0;
			} finally {
				// Runs on every exit from the try, including returns and continue. The connection
				// is nulled so the next attempt opens a fresh one.
				if (urlConnection!=null) {
					urlConnection.disconnect();
					urlConnection=null;
				}
			}

			// Only exceptions reach this point; every HTTP response has already returned or
			// continued above.
			if (attemptsLeft>0) {
				Util.logDebugMessage("Failed due to an exception: "+errorString+". Will retry in 5 seconds...");
				SystemClock.sleep(5000);
			} else {
				Util.logDebugMessage("Failed due to an exception: "+errorString+". Out of retries.");
				// Code 0 tells the listener that no HTTP status was received.
				CallbackUtil.deliver(callback, null, 0, errorString);
				return null;
			}
		}

		// Reached only when retries is below zero, so no attempt runs and the callback is never
		// called.
		return null;
	}

	private String get(URL url, HashMap<String, String> headers, ResponseListener callback, int retries) {
		return executeRequest(url, headers, null, callback, false, retries);
	}

	private String post(URL url, HashMap<String, String> headers, JsonObject body, ResponseListener callback, int retries) {
		return executeRequest(url, headers, body, callback, true, retries);
	}

	JsonTask() {
	}

	@Override
	protected String doInBackground(JsonRequest... requests) {
		// Any count other than one is logged and yields null without calling a callback.
		if (requests.length!=1) {
			Util.logError("Invalid number of JSONData in JSONTask: "+requests.length);
			return null;
		}

		if (requests[0] instanceof PostJsonData) {
			PostJsonData data=(PostJsonData)requests[0];
			// Both paths pass retries 1, allowing up to two attempts.
			return post(data.url, data.headers, data.body, data.callback, 1);
		} else {
			GetJsonData data=(GetJsonData)requests[0];
			return get(data.url, data.headers, data.callback, 1);
		}
	}
}
