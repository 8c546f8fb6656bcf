package com.draritia.pppbase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Provides static helpers for common tasks such as working with files, showing queued dialogs,
 * logging and reading app resources.
 */
public class Util {

	// Storage Location methods.

	/**
	 * Enumeration for presenting a list of storage locations.
	 */
	enum StorageLocation {
		/**
		 * No known storage location.
		 */
		None,

		/**
		 * Internal storage only accessible by the app.
		 */
		Internal,

		/**
		 * External storage only accessible by the app.
		 */
		External,

		/**
		 * Legacy external storage below the app subdirectory, used for user-facing files.  It requires
		 * READ/WRITE_EXTERNAL_STORAGE permission.
		 */
		LegacyExternal,

		/**
		 * Cache directory for temporary files, such as for Intents.
		 */
		Cache
	}
	/**
	 * Handler for showing a dialog from a queued message.
	 */
	private static class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The Looper recycles a message once handleMessage returns, so a copy is kept for
			// re-queueing when the activity changes.
			Util.pendingMessage = Message.obtain(msg);
			Util.showMessageDialog(msg);
		}
	}

	/**
	 * Private interface to handle FatalError messages (calls
	 * {@link Util#showFatalErrorDialog(Message)}).
	 */
	private static class FatalErrorHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Util.showFatalErrorDialog(msg);
		}
	}

	/**
	 * Queue of Message objects to display to the user.
	 */
	private static ArrayList<Message> messageQueue = new ArrayList<>();

	/**
	 * The message currently shown in a dialog, so it can be re-queued when the activity changes.
	 */
	private static Message pendingMessage;
	private static Dialog currentDialog;

	private static String packageSuffix;

	/**
	 * Returns the color for the given resource id through {@link ResourcesCompat}.
	 *
	 * @param id				The color resource id to find a color for.
	 * @return				The color for the provided resource id.
	 */
	static int getColor(int id) {
		return ResourcesCompat.getColor(getAppResources(), id, null);
	}

	/**
	 * Cache for the target id resource.
	 */
	private static Integer targetIdCache = null;

	/**
	 * Indicates whether external storage is available.  It is updated from the media broadcasts
	 * received by {@link Util#storageReceiver}.
	 */
	static boolean externalStorageAvailable;

	/**
	 * The active debug mode.
	 */
	private static int debugMode;

	/**
	 * Whether protocol pages highlight their links.  Nothing sets it, so links are not highlighted.
	 */
	private static boolean highlightingLinks;

	/**
	 * Handler that responds to message packets.
	 */
	private static Handler messageHandler = new MessageHandler();

	/**
	 * Handler that shows the fatal error dialog; only one fatal error is handled at a time.
	 */
	private static Handler fatalErrorHandler;

	/**
	 * Listens for media broadcasts to keep {@link Util#externalStorageAvailable} up to date.
	 */
	private static BroadcastReceiver storageReceiver;

	/**
	 * Returns the current Activity from the AppState.  Dialogs are shown in this activity.
	 *
	 * @return Returns with the current activity from the master AppState cache.
	 */
	static Activity getCurrentActivity() {
		return AppState.getInstance().activity;
	}

	/**
	 * Updates the current activity.  A message dialog that is showing is dismissed and re-queued, and
	 * the next queued message is shown in the new activity.
	 *
	 * @param activity		Current tab activity context to save.  Typically, the user changed tabs.
	 */
	static void setCurrentActivity(Activity activity) {
		logDebugMessage("Activity = " + activity);
		// A message dialog that is showing belongs to the old activity. The message goes back to
		// the head of the queue so it is shown first in the new one, and the old dialog is
		// dismissed.
		if (pendingMessage != null) {
			messageQueue.add(0, pendingMessage);
			pendingMessage = null;
			if (currentDialog != null) {
				currentDialog.dismiss();
				currentDialog = null;
			}
		}

		// The activity is stored before the queue is pumped, because showMessageDialog reads it
		// through getCurrentActivity.
		AppState.getInstance().activity = activity;

		if (activity == null) {
			return;
		}

		if (messageQueue.size() > 0 && pendingMessage == null) {
			Message msg = messageQueue.remove(0);
			messageHandler.sendMessage(msg);
		}
	}

	/**
	 * Converts the values of the map to entries sorted by their sort key.
	 *
	 * @param map	The HashMap to sort
	 * @return	The array list corresponding to the sorted values of the map.
	 */
	static ArrayList<OrderedEntry> buildSortedEntries(HashMap<String, HashMap<String, Object>> map) {
		if (map == null) return null;
		ArrayList<OrderedEntry> list = new ArrayList<>();

		// Entries may not contain a sort key, in which case they are numbered in iteration order.

		int i = 0;
		for (String id : map.keySet()) {
			HashMap<String, Object> hashMap = map.get(id);
			OrderedEntry entry = new OrderedEntry(hashMap);
			// Entries without a sort key (-1) are numbered 0, 1, 2 … in map iteration order. These
			// numbers can equal explicit sort keys.
			if (entry.sortKey == -1) {
				entry.sortKey = i++;
			}
			list.add(entry);
		}

		Collections.sort(list, new Comparator<OrderedEntry>() {
			@Override
			public int compare(OrderedEntry object1, OrderedEntry object2) {
				// Ascending order of sortKey.
				return (object1.sortKey - object2.sortKey);
			}
		});

		return list;
	}

	// External storage methods.

	/**
	 * Registers a scheme file listener with the {@link Util#getContext()} context so we can track
	 * the status of the external storage.
	 */
	static void registerStorageReceiver() {
		logCallerMethod();

		storageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				logDebugMessage("Storage: " + intent.getData());

				updateExternalStorageState();
			}
		};

		IntentFilter storageFilter = new IntentFilter();
		storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);         // SD Card Mounted
		storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);       // SD Card Unmounted
		storageFilter.addAction(Intent.ACTION_MEDIA_SHARED);          // USB Mounted
		storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);         // Media removed
		// Media broadcasts carry a file: URI. A filter without the "file" data scheme does not
		// match them.
		storageFilter.addDataScheme("file");

		Context context = getContext();

		context.registerReceiver(storageReceiver, storageFilter);
		// The state is read once right away, so the flag is correct before the first broadcast
		// arrives.
		updateExternalStorageState();
	}

	/**
	 * De-registers the {@link Util#storageReceiver} previously registered with the {@link Util#getContext()}
	 * context.
	 */
	static void unregisterStorageReceiver() {
		logCallerMethod();
		try {
			// Unregistering a receiver that is not registered throws; that is caught and only
			// logged.
			getContext().unregisterReceiver(storageReceiver);
		}
		catch (Exception e) {
			logDebugMessage("Exception: " + e.getMessage());
		}
	}

	/**
	 * Updates the {@link Util#externalStorageAvailable} flag from the current external storage state.
	 */
	private static void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		// Read-only media also counts as available.
		externalStorageAvailable = state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		logDebugMessage("External Storage = " + (externalStorageAvailable? "Readable" : "Unavailable"));
	}

	/**
	 * Convenience method to get the ActivityManager from the {@link Util#getContext()} context.
	 *
	 * @return The activity manager from {@link Context#getSystemService(String)}.
	 */
	static ActivityManager getActivityManager() {
		return (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * Calculates the largest dimension of the real display size.
	 *
	 * @return 		Returns with the maximum dimension in pixels.
	 */
	static int getScreenHeight() {
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		TabsFragmentActivity activity = Util.getTabsActivity();
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getRealMetrics(displayMetrics);
		// The result does not depend on orientation. For example, a 1080x1920 display gives 1920
		// in portrait and landscape alike.
		return Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	/**
	 * Calculates the smallest dimension of the real display size.
	 *
	 * @return 		Returns with the minimum dimension in pixels.
	 */
	static int getScreenWidth() {
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		TabsFragmentActivity activity = Util.getTabsActivity();
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getRealMetrics(displayMetrics);
		return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	/**
	 * Calculates the usable space in the app's internal files directory.
	 *
	 * @return		Returns with the free size of the app's mounted FS.
	 */
	static long getFreeInternalSpace() {
		return getContext().getFilesDir().getUsableSpace();
	}

	/**
	 * Chooses a storage location with enough free space for the data.
	 *
	 * @param size				The number of bytes of expected data storage needed.
	 * @return					A StorageLocation for an appropriate location for the data, or
	 * 							{@link StorageLocation#None} if there isn't enough space.
	 */
	static StorageLocation chooseStorageLocation(long size) {
		logDebugMessage("dataSize: " + size / 1024L / 1024L + "MB\n" +
				"Internal storage available: " + getFreeInternalSpace() / 1024L / 1024L + "MB\n");
		// Free space must be strictly greater than the size, so even a size of 0 needs at least
		// one free byte.
		if (getFreeInternalSpace() > size)
			return StorageLocation.Internal;

		// External storage availability is not checked.

		return StorageLocation.None;
	}

	/**
	 * Determines if the device is a tablet based upon the screenLayout size of the tab activity's
	 * configuration.
	 *
	 * @return	Returns true if the device is a tablet; false otherwise.
	 */
	static boolean isTablet() {
		// Both large and xlarge screen layouts count as a tablet.
		return (getTabsActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Returns the "target" integer resource, or -1 if the app doesn't define one.
	 *
	 * @return The target protocol id, or -1.
	 */
	static int getTargetId() {
		// The result is cached on the first call, including -1 when the app has no "target"
		// integer. getIdentifier returns 0 for a missing resource.
		if (targetIdCache == null) {
			int targetIdResource = getAppResources().getIdentifier("target", "integer", getContext().getPackageName());
			if (targetIdResource == 0) {
				targetIdCache = -1;
			}
			else {
				targetIdCache = getAppResources().getInteger(targetIdResource);
			}
		}
		return targetIdCache;
	}

	/**
	 * Returns whether the app defines a target id.
	 *
	 * @return 	Returns true if the target id is defined for this app.
	 */
	static boolean hasTargetId() { return getTargetId() != -1; }

	/**
	 * Returns the tab activity from the master AppState cache.
	 *
	 * @return Returns the current fragment context activity.
	 */
	static TabsFragmentActivity getTabsActivity() {
		return AppState.getInstance().tabsActivity;
	}

	/**
	 * Queues a message dialog whose message is read from a string resource.
	 *
	 * @param subjectId			The string resource for the dialog title.
	 * @param messageId			The string resource for the message, read with {@link Util#formatString(int, Object...)}.
	 * @param protocolId		The protocolId whose data is added to the debug archive, or null for app
	 *  						generic data.
	 * @param allowEmail		Set true to allow e-mail options, false to only allow OK.
	 * @param includeDebug		True to create a debug archive that can be attached to the e-mail.
	 * @param ignoreOption	    Allows the {@link AlertDialog.Builder} to provide an "Ignore" option.
	 * @param showAsNew			True to drop an earlier lasting "Ignore" of the message, so that it is
	 * 							shown again.
	 */
	static boolean queueMessageResource(int subjectId, int messageId, Integer protocolId, boolean allowEmail, boolean includeDebug, boolean ignoreOption, boolean showAsNew) {
		return queueMessage(subjectId, formatString(messageId), protocolId, allowEmail, includeDebug, ignoreOption, showAsNew);
	}

	/**
	 * Queues a message dialog that is shown once the current Activity is available.  Messages that
	 * were ignored earlier are not queued.
	 *
	 * @param subjectId			The string resource for the dialog title.
	 * @param message			The message string to show to the user.
	 * @param protocolId		The protocolId whose data is added to the debug archive, or null for app
	 *                          generic data.
	 * @param allowEmail		Set true to allow e-mail options, false to only allow OK.
	 * @param includeDebug		True to create a debug archive that can be attached to the e-mail.
	 * @param ignoreOption	    Allows the {@link AlertDialog.Builder} to provide an "Ignore" option.
	 * @param showAsNew			True to drop an earlier lasting "Ignore" of the message, so that it is
	 * 							shown again.
	 * @return					False if the message was ignored earlier; true if it was queued.
	 */
	static boolean queueMessage(int subjectId, String message, Integer protocolId, boolean allowEmail, boolean includeDebug, boolean ignoreOption, boolean showAsNew) {
		AppState appState = AppState.getInstance();
		// The earlier "Ignore" is cleared before the ignore check below, so the check then lets
		// the message through.
		if (showAsNew) {
			if (protocolId != null) {
				getProtocolSetById(protocolId).recordMessage(subjectId, message, false, false);
			}
			else {
				appState.recordMessage(subjectId, message, false, false);
			}
		}
		if (protocolId != null) {
			ProtocolSet protocolSet = getProtocolSetById(protocolId);
			if (protocolSet.isMessageIgnored(subjectId, message)) return false;
		}
		else if (appState.isMessageIgnored(subjectId, message)) return false;
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		if (includeDebug) {
			try {
				// The archive is created inside the internal files directory that is zipped next.
				// Its ".zip" name matches no filter, so it lands only in the exclusion list.
				File debugArchive = File.createTempFile("debugArchive", ".zip", Util.resolveFile(".", StorageLocation.Internal));
				String archiveDebugName = debugArchive.getName();
				// createTempFile names the archive "debugArchive" + unique part + ".zip".
				// substring(12, length - 4) cuts off the 12-character prefix and the 4-character
				// suffix. For example, "debugArchive12345.zip" gives the log name
				// "logcat12345.txt".
				File debugLog = Util.resolveFile("logcat" + archiveDebugName.substring(12, archiveDebugName.length() - 4)
						+ ".txt", StorageLocation.Internal);
				File[] files;
				if (protocolId != null) {
					files = new File[]{Util.resolveFile(".", StorageLocation.Internal),
									   Util.resolveFile(getProtocolSetById(protocolId).getPath(), StorageLocation.Internal)};
				}
				else {
					files = new File[]{Util.resolveFile(".", StorageLocation.Internal)};
				}
				// Only files directly in each directory are collected, not the files of
				// subdirectories.
				zipFiles(debugArchive, files, new String[]{".plist", ".xml", ".txt", ".dat"});
				// The log file shares the archive's unique part, so it belongs to this archive
				// only. It is removed once the archive is written.
				debugLog.delete();
				bundle.putString("debugArchivePath", debugArchive.getAbsolutePath());
			}
			catch (IOException e) {
				message += "\n\nUnable to generate debug archive due to exception: " + e.getMessage();
			}
		}
		bundle.putString("messageString", message);
		bundle.putInt("subjectResId", subjectId);
		bundle.putBoolean("email", allowEmail);
		bundle.putBoolean("ignoreOption", ignoreOption);
		if (protocolId != null) {
			bundle.putInt("protocolId", protocolId);
		}
		msg.setData(bundle);
		// A message is sent straight away only when nothing waits, an activity exists and no
		// dialog is showing. Otherwise it is appended, which keeps the order in which messages
		// were queued.
		if (messageQueue.size() == 0 && getCurrentActivity() != null && pendingMessage == null) {
			messageHandler.sendMessage(msg);
		} else {
			messageQueue.add(msg);
		}
		return true;
	}

	/**
	 * Shows a message dialog with the options requested through
	 * {@link Util#queueMessage(int, String, Integer, boolean, boolean, boolean, boolean)}.
	 *
	 * @param msg		The message packet sent to the handler.  The message contains the message string, the
	 * 					subject ID, and depending on the allowEmail, ignoreOption, and includeDebug flags,
	 * 					it may contain additional information to allow the handler to provide additional
	 * 					options.
	 */
	private static void showMessageDialog(final Message msg) {
		final Activity activity = getCurrentActivity();
		if (activity == null) {
			// Without an activity the copy goes back to the head of the queue. Clearing
			// pendingMessage lets setCurrentActivity send it once an activity is set.
			messageQueue.add(0, Message.obtain(msg));
			pendingMessage = null;
			return;
		}
		Bundle data = msg.getData();
		final int subjectId = data.getInt("subjectResId");
		final String subject = formatString(subjectId);
		final String message = data.getString("messageString");
		final boolean ignoreOption = data.getBoolean("ignoreOption");
		final boolean allowEmail = data.getBoolean("email");
		final String debugArchive = data.getString("debugArchivePath");
		AppState appState = AppState.getInstance();
		// A message offering "Ignore" is recorded as soon as it is shown. The Ignore button
		// records it again with the last flag false.
		if (ignoreOption) {
			if (data.containsKey("protocolId")) {
				getProtocolSetById(data.getInt("protocolId")).recordMessage(subjectId, message, true, true);
			} else {
				appState.recordMessage(subjectId, message, true, true);
			}
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());

		CheckBox checkBox = new CheckBox(getCurrentActivity());
		checkBox.setChecked(false);
		LinearLayout linearLayout = null;
		if (debugArchive != null) {
			TextView textView = new TextView(getCurrentActivity());
			textView.setText(R.string.IncludeDebugBundle);
			linearLayout = new LinearLayout(getCurrentActivity());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.addView(checkBox);
			linearLayout.addView(textView);
		}


		builder.setMessage(message)
				.setTitle(subject)
				.setCancelable(false)
				.setView(linearLayout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Close is used to clean up.
						if (debugArchive != null) {
							deleteRecursively(new File(debugArchive), true);
						}
						dialog.dismiss();
						// The next queued message is sent without clearing pendingMessage, so new
						// messages keep queueing until it shows. Only an empty queue clears it.
						if (messageQueue.size() > 0) {
							Message msg = messageQueue.remove(0);
							messageHandler.sendMessage(msg);
						}
						else {
							pendingMessage = null;
						}
					}
				});
		if (ignoreOption) {
			builder.setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (debugArchive != null) {
						deleteRecursively(new File(debugArchive), true);
					}
					if (data.containsKey("protocolId")) {
						getProtocolSetById(data.getInt("protocolId")).recordMessage(subjectId, message, true, false);
					} else {
						appState.recordMessage(subjectId, message, true, false);
					}
					if (messageQueue.size() > 0) {
						Message msg = messageQueue.remove(0);
						messageHandler.sendMessage(msg);
					} else {
						pendingMessage = null;
					}
					dialogInterface.dismiss();
				}
			});
		}
		if (allowEmail) {
			builder.setNegativeButton("E-Mail", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int id) {
					// sendEmail reads the archive before the checks below may delete it.
					Util.sendEmail("support@vendor.example", subject, message, true, checkBox.isChecked()? debugArchive : null);
					if (messageQueue.size() > 0) {
						Message msg = messageQueue.remove(0);
						messageHandler.sendMessage(msg);
					} else {
						pendingMessage = null;
					}
					// The archive is kept only when it was chosen as the attachment.
					if (debugArchive != null && !checkBox.isChecked()) {
						deleteRecursively(new File(debugArchive), true);
					}
					dialogInterface.dismiss();
				}
			});
		}
		currentDialog = builder.create();
		currentDialog.show();
	}

	/**
	 * Shows a fatal error dialog.  If getCurrentActivity() is null, the app exits immediately.
	 */
	private static void showFatalErrorDialog(final Message msg) {
		// System.exit does not return, so the dialog below always has an activity.
		if (getCurrentActivity() == null) {
			System.exit(1);
		}
		final String message = msg.getData().getString("messageString");
		final String debugArchive = msg.getData().getString("debugArchivePath");
		if (isDebugOrBetaBuild()) {
			writeLog("e", "PPP", message);
		}

		final TabsFragmentActivity tabsActivity = getTabsActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(tabsActivity);

		final CheckBox checkBox = new CheckBox(tabsActivity);
		checkBox.setChecked(false);
		TextView textView = new TextView(getTabsActivity());
		textView.setText(R.string.IncludeDebugBundle);
		LinearLayout linearLayout = new LinearLayout(tabsActivity);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.addView(checkBox);
		linearLayout.addView(textView);


		builder.setMessage(message)
				.setTitle("Fatal Error")
				.setCancelable(false)
				.setView(linearLayout)
				.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Close is used to clean up.
						if (debugArchive != null) {
							deleteRecursively(new File(debugArchive), true);
						}
						dialog.dismiss();
						System.exit(1);
					}
				});
		builder.setNegativeButton("E-Mail", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int id) {
				Util.sendEmail("support@vendor.example", "Fatal Error", message, true, checkBox.isChecked()? debugArchive : null);
				if (debugArchive != null && !checkBox.isChecked()) {
					deleteRecursively(new File(debugArchive), true);
				}
				dialogInterface.dismiss();
				System.exit(1);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Formats a string by inserting the given format args into the provided stringId as a format
	 * string.
	 *
	 * @param stringId  		The id of the string resource containing the format string.
	 * @param formatArgs  		Arguments for the {@link String#format(String, Object...)} method.
	 * @return                  A formatted string (via the {@link String#format(String, Object...)}
	 * 							method) of the provided stringId using the formatArgs.
	 */
	static String formatString(int stringId, Object... formatArgs) {
		// Every string passes through String.format even without arguments. A literal percent sign
		// in such a resource must be written as "%%".
		return String.format(getAppResources().getText(stringId).toString(), formatArgs);
	}

	/**
	 * Opens a URL with a VIEW intent.
	 *
	 * @param urlAddress  		The URL of the web page to open.
	 */
	static void openUrl(CharSequence urlAddress) {
		Uri uri = Uri.parse(urlAddress.toString());
		Intent webPageIntent = new Intent(Intent.ACTION_VIEW, uri);

		try {
			getCurrentActivity().startActivity(webPageIntent);
		} catch (ActivityNotFoundException ex) {
			showToast("Invalid URL in link.", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Convenience method to provide a message to the user.
	 *
	 * @param message			The message string to present.
	 * @param duration			The duration constant for the toast.
	 */
	static void showToast(String message, int duration) {
		Toast.makeText(getContext(), message, duration).show();
	}

	/**
	 * Writes a log line.  Log output is disabled.
	 *
	 * @param type			The "v", "d", "i", "w", "e" type string.
	 * @param tag			The tag string.
	 * @param msg			The message string to log.
	 */
	public static void writeLog(String type, String tag, String msg) {
		// Only the type string is evaluated; nothing is written.
		type.hashCode();
	}

	/**
	 * Logs the calling method with filename and line number for the given message string.
	 *
	 * @param message			The message to log.
	 */
	static void logDebugMessage(String message) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// Frame 3 is read as the direct caller of this method. Wrapping this call in another
		// helper moves the caller one frame deeper.
		String methodName = "(" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ") " + stackTrace[3].getMethodName();
		if (getContext() != null)
			writeLog("d", "PPP", "LOG: " + methodName + ": " + message + "\n");
	}

	/**
	 * Logs the calling method with filename and line number for the given message string and shows
	 * it to the user in debug or beta builds.
	 *
	 * @param message			The message to log.
	 */
	static void logDebug(String message) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		String methodName = stackTrace[3].getMethodName() + " (" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ")";
		message = methodName + ":" + message;

		// Debug is only logged if it is in a debug environment.
		if (isDebugOrBetaBuild()) {
			writeLog("i", "PPP", "DEBUG: " + message + "\n");
			// Each debug message builds its own debug archive.
			queueMessage(R.string.debugSubject, message, null, true, true, false, false);
		}
	}

	/**
	 * Logs the full calling method with filename and line number for the given error message string.
	 *
	 * @param message 			The error message to log.
	 */
	static void logError(String message) {
		logErrorForProtocol(message, getActiveProtocol() != null ? getActiveProtocol().protocolId : null);
	}

	/**
	 * Logs the first calling method outside this class with filename and line number for the given
	 * error message string and queues an error message.
	 *
	 * @param message 			The error message to log.
	 * @param protocolId		The id number of the ProtocolSet, or null for generic errors.
	 */
	static void logErrorForProtocol(String message, Integer protocolId) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// All frames from files whose name contains "Util" are skipped, not only this class. The
		// location reported is the first caller outside them.
		int i = 3;
		while (stackTrace[i].getFileName().contains("Util"))
			i++;
		String methodName = stackTrace[i].getMethodName() + " (" + stackTrace[i].getFileName() + ":" + stackTrace[i].getLineNumber() + ")";
		message = methodName + ":" + message;

		// Errors are written to the log only in debug or beta builds, but always queued for the user.
		if (isDebugOrBetaBuild())
			writeLog("e", "PPP", "ERROR: " + message + "\n");
		// Errors are queued for the user in every build; only the log line depends on the build.
		queueMessage(R.string.errorSubject, message, protocolId, true, true, false, false);
	}

	/**
	 * Logs the calling method and stack trace for the given fatal error message string.  It generates
	 * a debug archive and sends the message to the fatal error dialog.  Only the first fatal error is
	 * handled.
	 *
	 * @param message 			The fatal error message to log.
	 */
	static void logFatalError(String message) {
		// We should only handle one fatal error at a time.
		if (fatalErrorHandler != null) return;
		// The handler is set before anything else and never cleared. Every later fatal error in
		// this process returns at the check above.
		fatalErrorHandler = new FatalErrorHandler();

		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		String methodName = stackTrace[3].getMethodName() + " (" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ")";
		message = "FATAL ERROR: " + methodName + ":" + message + "\n";
		StringBuilder messageBuilder = new StringBuilder(message);

		// Frame 3 is already named in the header line, so the trace starts with its caller.
		for (int i = 4; i < stackTrace.length; i++) {
			messageBuilder.append(stackTrace[i].toString()).append("\n");
		}
		message = messageBuilder.toString();

		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		try {
			File debugArchiveFile = File.createTempFile("debugArchive", ".zip", Util.resolveFile(".", StorageLocation.Internal));
			String archiveDebugName = debugArchiveFile.getName();
			File debugLog = Util.resolveFile("logcat" + archiveDebugName.substring(12, archiveDebugName.length() - 4)
					+ ".txt", StorageLocation.Internal);
			File[] files;
			if (getActiveProtocol() != null) {
				files = new File[]{Util.resolveFile(".", StorageLocation.Internal),
								   Util.resolveFile(getActiveProtocol().getPath(), StorageLocation.Internal)};
			}
			else {
				files = new File[]{Util.resolveFile(".", StorageLocation.Internal)};
			}
			zipFiles(debugArchiveFile, files, new String[]{".plist", ".xml", ".txt", ".dat"});
			debugLog.delete();
			bundle.putString("debugArchivePath", debugArchiveFile.getAbsolutePath());
		}
		catch (Exception e) {
			// Any failure while building the archive, not only an IOException, still lets the
			// fatal dialog show, with the reason appended.
			message += "\n\nUnable to generate debug archive due to exception: " + e.getMessage();
		}
		bundle.putString("messageString", message);
		msg.setData(bundle);
		fatalErrorHandler.sendMessage(msg);
	}

    /**
     * Logs an unexpected exception as an error with the calling location.
     *
	 * @param e					The exception to record.
     */
    static void logException(Exception e) {
        // Frame 3 is read as the caller of logException.
        String message = "Unexpected exception at " + Thread.currentThread().getStackTrace()[3].toString()
                + ":\n" + e.toString();
        logError(message);
        e.printStackTrace();
    }

	/**
	 * Gets various debug information for the running application and returns it as a string that can be
	 * included in an error or debug message.
	 *
	 * @return	Returns the debug information buffer.
	 */
	static String buildDebugInfo() {
		String message = "Please leave the following debug information:\n";
		message += getAppFriendlyName() + "\n";
		message += "VERSION: " + getVersionString() + " \n";
		message += "Active Protocol: ";
		if (getActiveProtocol() != null) {
			message += getActiveProtocol().display + " (" + getActiveProtocol().protocolId + ")\n";
		}
		else {
			message += "None.\n";
		}
		message += "OS: " + Build.VERSION.SDK_INT + "\n";
		message += "MODEL: " + Build.MODEL + "\n";
		message += "MANUFACTURER: " + Build.MANUFACTURER + "\n";
		message += "PRODUCT: " + Build.PRODUCT + "\n";
		return message;
	}

    /**
     * Logs the calling method with filename and line number.
     */
    static void logCallerMethod() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String method = "(" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ") " + stackTrace[3].getMethodName();
		if (getContext() != null)
			writeLog("d", "PPP","LOG: " + method + "\n");
    }

	/**
	 * Returns the current date formatted as yyyy-MM-dd.
	 *
	 * @return 	Returns the current date string.
	 */
	static String getDateString() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * Convenience method to retrieve the friendly name of the application.
	 *
	 * @return	Returns the appFriendlyName string resource.
	 */
	static String getAppFriendlyName() {
		return getAppResources().getText(R.string.appFriendlyName).toString();
	}

	/**
	 * Retrieves the package information from the current application context.  For example, the version number
	 * is retrieved as packageInfo.versionName.
	 *
	 * @return	Returns the PackageInfo object for the running application, or an empty one on error.
	 */
	static PackageInfo getPackageInfo() {
		try {
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			logException(e);
			return new PackageInfo();
		}
	}

	/**
	 * Returns the SDK version of the running Android system.
	 *
	 * @return	The value of {@link Build.VERSION#SDK_INT}.
	 */
	static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

    /**
     * Returns the version name of the application with a " beta" or " debug" suffix for those
	 * original debug modes.
     *
     * @return	Returns the version string of the current application.
     */
    static String getVersionString() {
		String retval = getPackageInfo().versionName;
		// The suffix follows the build's original debug mode resource, not the mode set through
		// setDebugMode.
		if (getOriginalDebugMode() == getDebugModeBeta()) {
			retval += " beta";
		}
		else if (getOriginalDebugMode() == getDebugModeDebug()) {
			retval += " debug";
		}
		return retval;
    }

	/**
	 * Retrieves the integer mapped to the originalDebugMode resource value.
	 *
	 * @return Integer content of the originalDebugMode resource value.
	 */
	static int getOriginalDebugMode() {
		return getContext().getResources().getInteger(R.integer.originalDebugMode);
	}

	/**
	 * Sets the active debug mode for the running application.
	 *
	 * @param modeValue			The debug mode value to use.
	 */
	static void setDebugMode(int modeValue) {
		debugMode = modeValue;
	}

	/**
	 * Returns the active debug mode for the running application.
	 *
	 * @return The active debug mode value.
	 */
	static int getDebugMode() {
		return debugMode;
	}

	/**
	 * Returns whether protocol pages highlight their links.
	 *
	 * @return True if links are highlighted.
	 */
	static boolean isHighlightingLinks() {
		return highlightingLinks;
	}

	/**
	 * Returns the debug mode value for the development debug mode.
	 *
	 * @return debugMode value for development debug mode.
	 */
	static int getDebugModeDebug() {
		return getContext().getResources().getInteger(R.integer.debugModeDebug);
	}

	/**
	 * Returns the debug mode value for the beta debug mode.
	 *
	 * @return debugMode value for beta debug mode.
	 */
	static int getDebugModeBeta() {
		return getContext().getResources().getInteger(R.integer.debugModeBeta);
	}

	/**
	 * Returns the debug mode value for the none debug mode.
	 *
	 * @return debugMode value for none debug mode.
	 */
	static int getDebugModeNone() {
		return getContext().getResources().getInteger(R.integer.debugModeNone);
	}

	/**
	 * Determines whether the current application is an agency build.
	 *
	 * @return 	Returns true if the agency resource value is not 0.
	 */
	static boolean isAgency() {
		return getContext().getResources().getInteger(R.integer.agency) != 0;
	}

	/**
	 * Determines whether the current application is an Enterprise build.
	 *
	 * @return 	Returns true if the enterprise resource value is not 0.
	 */
	static boolean isEnterprise() {
		return getContext().getResources().getInteger(R.integer.enterprise) != 0;
	}

	/**
	 * Checks whether the active debug mode is the development debug mode.
	 *
	 * @return True for the development debug mode, false otherwise.
	 */
	static boolean isDebugBuild() {
		return debugMode == getDebugModeDebug();
	}

	/**
	 * Checks whether the active debug mode is the beta or the development debug mode.
	 *
	 * @return True for the beta or development debug mode, false otherwise.
	 */
	static boolean isDebugOrBetaBuild() {
		return debugMode == getDebugModeBeta() || debugMode == getDebugModeDebug();
	}

	/**
     * Retrieves the application context of the tab activity.
     *
     * @return The application context.
     */
    static Context getContext() {
		AppState appState = AppState.getInstance();
		// tabsActivity must be set; every resource, file and toast helper here depends on it.
		return appState.tabsActivity.getApplicationContext();
    }

    /**
     * Retrieves the current application resources for the application context.
     *
     * @return Application resources.
     */
    static Resources getAppResources() {
        return getContext().getResources();
    }

	/**
	 * Retrieves the package suffix for the application.  This is the last part of the fully qualified
	 * package name, or the part before it if the last part is "beta".
	 *
	 * @return Package suffix for the application.
	 */
	static String getPackageSuffix() {
		// The suffix is computed once per process and cached.
		if (packageSuffix != null)
			return packageSuffix;

		String packageName = getContext().getPackageName();
		packageSuffix = packageName;
		// The suffix is the last dot-separated part. "beta" is skipped in favour of the part
		// before it. For example, "x.y.guide" gives "guide" and "x.y.guide.beta" gives "guide". A
		// name without a dot is returned whole.
		int suffixDot = packageName.lastIndexOf('.');
		String suffix = packageName.substring(1+suffixDot);
		if (suffix.equalsIgnoreCase("beta")) {
			int previousDot = packageName.lastIndexOf('.', suffixDot-1);
			suffix = packageName.substring(1+previousDot, suffixDot);
		}
		packageSuffix = suffix;

		return packageSuffix;
	}

	/**
	 * Retrieves the appSubdirectory string resource used for legacy external storage.  If there isn't
	 * one, an error is logged and null is returned.
	 *
	 * @return The appSubdirectory string, or null if there isn't one in the app resources.
	 */
	static String getAppSubdirectory() {
		int resourceId = getAppResources().getIdentifier("appSubdirectory", "string", getContext().getPackageName());
		if (resourceId == 0) {
			logError("Attempting to get app subdirectory for legacy external memory in an app that lacks the string.");
			return null;
		}
		return formatString(resourceId);
	}

	/**
	 * Checks access to restricted content of the active protocol.  If access isn't granted yet, a
	 * password dialog is shown; a correct password unlocks the content.
	 *
	 * @param promptMessage		The string resource for the dialog message.
	 * @return Returns true if the content is already unlocked; false otherwise.
	 */
	static boolean promptRestrictedPassword(int promptMessage) {
		final ProtocolSet protocolSet = Util.getActiveProtocol();
		if (protocolSet == null) {
			logError("Prompting for restricted password without an active protocol.");
			return false;
		}
		// Content counts as open when the protocol has no hash, the user has privileged access,
		// the protocol is unrestricted or the saved hash already matches. These are checked in
		// that order.
		if (protocolSet.fileIndex.md5 == null) return true;
		if (UserAccount.hasPrivilegedAccess(protocolSet)) return true;
		if (protocolSet.unrestricted) return true;
		if (protocolSet.userData.passwordHash.equalsIgnoreCase(protocolSet.fileIndex.md5)) return true;

		Activity activity = getCurrentActivity();
		if (activity == null) {
			return false;
		}

		final EditText input = new EditText(getCurrentActivity());
		input.setSingleLine();
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getCurrentActivity());
		alertDialog.setMessage(promptMessage)
				.setTitle(R.string.restrictedContentSubject)
				.setCancelable(true)
				.setView(input)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int id) {
						// The hash is stored before it is compared, so a wrong entry is saved too
						// and replaces the earlier one.
						protocolSet.userData.passwordHash = md5Hex(input.getText().toString());
						// md5Hex gives lowercase hex, so the comparison ignores case to match a
						// stored hash in either case.
						if (!protocolSet.userData.passwordHash.equalsIgnoreCase(protocolSet.fileIndex.md5)) {
							promptRestrictedPassword(R.string.restrictedContentPromptRetry);
						}
						else {
							showToast(formatString(R.string.restrictedContentUnlocked), Toast.LENGTH_LONG);
						}
						protocolSet.saveUserData();
					}
				});

		AlertDialog dialog = alertDialog.create();
		dialog.show();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// False is returned even when the dialog is shown. An unlock takes effect later, in the OK
		// handler.
		return false;
	}

	/**
	 * Returns the MD5 hex hash of the current string.
	 *
	 * @param message		Message to hash.
	 * @return				String with the hex hash of the message or a blank string on error.
	 */
	static String md5Hex(String message) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			logException(e);
			return "";
		}

		byte[] bytes = digest.digest(message.getBytes());
		StringBuffer sb = new StringBuffer();
		for (byte b : bytes) {
			// OR-ing with 0x100 always gives three hex digits, and substring(1, 3) keeps the last
			// two, so leading zeros survive. For example, byte 0x0A becomes 0x10A, which is "10a",
			// which gives "0a". The result is lowercase.
			sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1,3));
		}

		return sb.toString();
	}

	/**
	 * Checks to see if the pathWithFile exists, relative to it's storageLocation.
	 *
	 * @param pathWithFile			The path relative to storageLocation for the file.
	 * @param location				The location of the file contents, one of Internal, External,
	 * 								or LegacyExternal.
	 * @return 						Returns true if the file exists in the given destination.
	 */
	static boolean fileExists(String pathWithFile, StorageLocation location) {
		boolean retval = false;

		if (pathWithFile == null) {
			logError("null pathWithFile");
			return retval;
		}

		File requestedFile = resolveFile(pathWithFile, location);
		if (requestedFile != null && requestedFile.exists())
			retval = true;

		return retval;
	}

	/**
	 * Converts a given relative file path to a fully qualified File path.  The relative path is given
	 * by relativePath, and the storage location is indicated by storageLocation.
	 *
	 * @param relativePath			The path that is relative to one of the valid storage locations.  If this
	 *                     			is an absolute path instead of a relative path, it is returned as such.
	 * @param storageLocation		The storage location to which the relativePath is relative.
	 * @return						A file object for the resolved location.
	 */
	static File resolveFile(String relativePath, StorageLocation storageLocation) {
		if (relativePath == null) {
			return null;
		}
		File destinationFile = null;

		// Absolute paths are used as they are.
		if (relativePath.length() > 0 && relativePath.charAt(0) == '/') {
			// The storage location is not used for absolute paths, not even None.
			destinationFile = new File(relativePath);
		}

		// Relative paths apply to a storage location, so we find that path and add the pathWithFile
		// to it to find the real file.
		else if (destinationFile == null) {
			switch (storageLocation) {
				case None:
					// The location None yields null after logging an error.
					logError("Attempting to get file with storage location None.");
					break;
				case Internal:
					destinationFile = new File(getContext().getFilesDir(), relativePath);
					break;
				case External:
					destinationFile = new File(getContext().getExternalFilesDir(null), relativePath);
					break;
				case LegacyExternal:
					destinationFile = getLegacyExternalFile(relativePath);
					break;
				case Cache:
					destinationFile = new File(getContext().getCacheDir(), relativePath);
					break;
				default:
					break;
			}
		}

		return destinationFile;
	}

	/**
	 * Returns a legacy external storage File object for the relative path requested.
	 *
	 * @param pathWithFile		The path to use for the requested file.
	 * @return 					A File below the app subdirectory of the external storage directory,
	 * 							or null if external storage isn't available.
	 */
	private static File getLegacyExternalFile(String pathWithFile) {
		if (pathWithFile == null) {
			return null;
		}

		if (!externalStorageAvailable) {
			logDebugMessage("No external storage available.");
			return null;
		}

		if (Environment.getExternalStorageDirectory() == null) {
			logDebugMessage("No external files dir.");
			return null;
		}

		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getAppSubdirectory();

		return new File(path, pathWithFile);
	}

	/**
	 * Opens a FileOutputStream for writing after making all directories up to the file point, and
	 * it creates the file.  If the file exists, it is overwritten.  You must close the FileOutputStream
	 * when complete. An IOException is thrown on any IO exceptions in calling mkdirs, createNewFile,
	 * or creating the FileOutputStream itself.
	 *
	 * @param pathWithFile			The path relative to storageLocation for the file to create.
	 * @param location				The location of the file contents, one of Internal, External,
	 * 								or Cache.
	 * @return			The FileOutputStream for the given file path, relative to
     *                  storageLocation.  It returns null for a null path or legacy external storage.
	 */
	static FileOutputStream openOutputFile(String pathWithFile, StorageLocation location) throws IOException {
		if (pathWithFile == null) {
			return null;
		}

		// Writing to legacy external storage is refused and yields null.
		if (location == StorageLocation.LegacyExternal) {
			logError("Attempt to get outputfile in legacy external storage.");
			return null;
		}

		File file = resolveFile(pathWithFile, location);
		return createOutputStream(file);
	}

	/**
	 * Creates directory paths and writing stream for the given file.
	 *
	 * @param file		The File to create the outputfile for.
	 * @return			The created FileOutputStream for the empty file created.
	 */
	static FileOutputStream createOutputStream(File file) throws IOException {
		// If the file already exists, createNewFile leaves it in place and the FileOutputStream
		// then truncates it to zero length. The file must have a parent path.
		file.getParentFile().mkdirs();
		file.createNewFile();
		if (!file.exists()) {
			return null;
		}

		return new FileOutputStream(file);
	}

	/**
	 * Opens a FileInputStream for reading.  You must close the FileInputStream when complete.
	 *
	 * @param pathWithFile			The path relative to storageLocation for the file to read.
	 * @param location				The location of the file contents, one of Internal, External,
	 * 								or LegacyExternal.
	 * @return			The FileInputStream for the given file path, relative to
     *                  storageLocation, or null if the file doesn't exist or the path is null.
	 */
	static FileInputStream openInputFile(String pathWithFile, StorageLocation location) {
		if (pathWithFile == null) {
			logError("null pathWithFile");
			return null;
		}

		File file = resolveFile(pathWithFile, location);
		return openInputStream(file);
	}

	/**
	 * Opens an input stream for the given file, or null if the file doesn't exist.
	 *
	 * @param file		The File to get the inputstream for.
	 * @return			The input stream for reading the file, or null if the file doesn't exist.
	 */
	static FileInputStream openInputStream(File file) {
		FileInputStream inputStream = null;

		// A missing file yields null without a log entry.
		if (file == null || !file.exists()) {
			return null;
		}

		try {
			inputStream = new FileInputStream(file);
		}
		catch (IOException e) {
			logException(e);
		}

		return inputStream;
	}

	/**
	 * Moves a file from sourcePath relative to sourceLocation to destPath relative to destLocation.
	 * If the destPath already exists, it is removed first.
	 *
	 * @param sourcePath			The path to move relative to sourceLocation.
	 * @param sourceLocation		One of Internal, External, or LegacyExternal depending on where the file
	 *                  			resides.
	 * @param destPath				The destination path relative to destLocation.
	 * @param destLocation			The destination location of the file contents, one of Internal, External,
	 * 								or LegacyExternal.
	 * @return						Returns true if the move was successful, or false otherwise.
	 */
	static boolean moveFile(String sourcePath, StorageLocation sourceLocation, String destPath, StorageLocation destLocation) {
		// The destination is deleted first, even if the move then fails.
		deleteFile(destPath, destLocation, true);

		File sourceFile = resolveFile(sourcePath, sourceLocation);
		File destFile = resolveFile(destPath, destLocation);
		destFile.getParentFile().mkdirs();

		return sourcePath != null && destPath != null && sourceFile.renameTo(destFile);
	}

	/**
	 * Deletes the file or directory with the given fullPath in the given storageLocation.
	 *
	 * @param fullPath			The file path to delete relative to storageLocation.
	 * @param storageLocation	The location of the file contents, one of Internal, External,
	 * 							or LegacyExternal.
	 * @param suppressError		True if a missing file should only be written to the log instead of
	 *                          being reported as debug message.
	 */
	static void deleteFile(String fullPath, StorageLocation storageLocation, boolean suppressError) {
		logDebugMessage("pathOrFile = " + fullPath + ", location = " + storageLocation);

		File destinationFile = resolveFile(fullPath, storageLocation);

		// This handles the deleting of the destination directory.
		deleteRecursively(destinationFile, suppressError);
	}

	/**
	 * Deletes a file, or a directory with all its contents.
	 *
	 * @param file				The File to recursively delete.
	 * @param suppressError		True if a missing file should only be written to the log.
	 */
	static void deleteRecursively(File file, boolean suppressError) {
		if (file == null || !file.exists()) {
			// Without suppression a missing file goes through logDebug, which in debug or beta
			// builds also queues a dialog.
			if (!suppressError)
				logDebug("Called delete on non-existent file or directory.");
			else
				logDebugMessage("Called delete on non-existent file or directory.");
			return;
		}

		// We could use file.list here as well, but the array contains only the final part of the file
		// name, not the fully-qualified file.
		if (file.isDirectory() && file.listFiles() != null) {
			File[] subfiles = file.listFiles();
			for (File absSubfile : subfiles) {
				deleteRecursively(absSubfile, suppressError);
			}
		}

		file.delete();
	}

	/**
	 * Lists all files for the given file (if it is a directory) or the single file.  If the path doesn't exist,
	 * it returns null.
	 *
	 * @param file		The file to list.
	 * @param includeDirectories
	 * 					If true, the files of subdirectories are listed too.  If false, only the files
	 *                   directly in the given directory are returned.
	 * @return			Returns a list of files below the given file argument.  If the file argument
	 * 					is itself a file, it is the only entry in the list.
	 */
	static ArrayList<File> listFilesRecursive(File file, Boolean includeDirectories) {
		ArrayList<File> files = new ArrayList<>();

		// A missing path gives null, while an empty directory gives an empty list.
		if (file == null || !file.exists()) {
			return null;
		}

		if (!file.isDirectory()) {
			files.add(file);
			return files;
		}

		// We could use file.list here as well, but the array contains only the final part of the file
		// name, not the fully-qualified file.
		if (file.listFiles() != null) {
			for (File absSubfile : file.listFiles()) {
				if (absSubfile.isDirectory()) {
					if (includeDirectories) {
						// Subdirectories only add their files; directory entries themselves never
						// appear in the result.
						files.addAll(listFilesRecursive(absSubfile, Boolean.TRUE));
					}
					continue;
				}
				files.add(absSubfile);
			}
		}

		return files;
	}

	/**
	 * Zips the files directly in the source directories whose paths contain one of the filter patterns.
	 * Entry names are relative to the internal files directory.  The paths of skipped files are written
	 * to an "exclusionsList.txt" entry.
	 *
	 * @param zipFile			The zip file to create.
	 * @param sourceDirs		Directories whose files are compressed.
	 * @param filter			Patterns of which a file path must contain one to be included.
	 * @throws IOException 		Thrown for any error.
	 */
	static void zipFiles(File zipFile, File[] sourceDirs, String[] filter) throws IOException {
		ZipOutputStream zos = null;
		try {
			StringBuilder skippedFiles = new StringBuilder();
			ArrayList<File> fileList = new ArrayList<>();
			for (File sourceDir : sourceDirs) {
				// A missing source directory fails the whole archive.
				if (sourceDir.exists() && sourceDir.isDirectory()) {
					ArrayList<File> listFiles = listFilesRecursive(sourceDir, false);
					fileList.addAll(listFiles);
				}
				else {
					throw new IOException("Invalid input directory: " + sourceDir);
				}
			}

			FileOutputStream fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(fos);
			for (File child : fileList) {
				boolean include = false;
				String absolutePath = child.getAbsolutePath();
				for (String pattern : filter) {
					// The match is a substring test on the whole absolute path, not an extension
					// test. For example, ".../notes.txt.bak" is included because the path contains
					// ".txt".
					if (absolutePath.contains(pattern)) {
						include = true;
					}
				}
				if (include) {
					String absolute = resolveFile(".", StorageLocation.Internal).getAbsolutePath();
					// Normalized: "." names the files directory itself, so other directories' files keep their whole path.
					String relativePath = new File(absolute).toURI().normalize().relativize(child.toURI().normalize()).getPath();
					// Backslashes become slashes, the separator zip entry names use.
					relativePath = relativePath.replace('\\', '/');
					ZipEntry entry = new ZipEntry(relativePath);
					entry.setTime(child.lastModified());
					zos.putNextEntry(entry);
					FileUtils.copyFile(child, zos);
					zos.closeEntry();
				}
				else {
					skippedFiles.append(absolutePath).append("\n");
				}
			}
			// The exclusion list is always the last entry, empty when every file matched.
			ZipEntry entry = new ZipEntry("exclusionsList.txt");
			zos.putNextEntry(entry);
			zos.write(skippedFiles.toString().getBytes());
			zos.closeEntry();
			zos.close();
		}
		catch (Exception e) {
			IOUtils.closeQuietly(zos);
			// Any failure closes the stream and is rethrown as an IOException that names the zip
			// file.
			throw new IOException("Unable to compress zip file: " + zipFile, e);
		}
	}

	/**
	 * Converts a map of name => entry map to a map of name => FileEntry.
	 *
	 * @param map		The map to convert.
	 * @return			Returns the converted map, or null for a null map.
	 */
	static HashMap<String, FileEntry> toKeyedEntryMap(HashMap<String, HashMap<String, Object>> map) {
		if (map == null) {
			return null;
		}

		HashMap<String, FileEntry> entries = new HashMap<>();
		for (String k : map.keySet()) {
			HashMap<String, Object> entry = map.get(k);
			FileEntry fileEntry = new FileEntry(k, entry);
			entries.put(k, fileEntry);
		}
		return entries;
	}

	/**
	 * Converts a map of numeric string keys to a map of integer id => ProtocolEntry.
	 *
	 * @param map		The HashMap to parse.
	 * @return			The converted map, or null for a null map.
	 */
	static HashMap<Integer, ProtocolEntry> toChapterLinkMap(HashMap<String, HashMap<String, Object>> map) {
		if (map == null) {
			return null;
		}

		HashMap<Integer, ProtocolEntry> entries = new HashMap<>();
		for (String k : map.keySet()) {
			HashMap<String, Object> entry = map.get(k);
			ProtocolEntry chapterLink = new ProtocolEntry(entry);
			// Keys must be decimal integers; any other key throws NumberFormatException.
			entries.put(Integer.valueOf(k), chapterLink);
		}
		return entries;
	}

	/**
	 * Converts a map of numeric string keys to a map of integer id => ChapterGroup.
	 *
	 * @param map		The map to convert.
	 * @return			The converted map, or null for a null map.
	 */
	static HashMap<Integer, ChapterGroup> toChapterGroupMap(HashMap<String, HashMap<String, Object>> map) {
		if (map == null) {
			return null;
		}

		HashMap<Integer, ChapterGroup> entries = new HashMap<>();
		for (String k : map.keySet()) {
			HashMap<String, Object> entry = map.get(k);
			ChapterGroup chapterGroup = new ChapterGroup(entry);
			entries.put(Integer.valueOf(k), chapterGroup);
		}
		return entries;
	}

	/**
	 * Reads a boolean from the map, preferring the key with an "Android" suffix if present.
	 *
	 * @return The value, or false if the key is missing.
	 */
	static boolean getBooleanFromMap(HashMap<String, Object> map, String key) {
		// An "Android"-suffixed key takes precedence when present. For example, "useDBAndroid"
		// wins over "useDB". A present value must be a Boolean or the cast throws.
		String androidKey = key + "Android";
		if (map.get(androidKey) != null) {
			key = androidKey;
		}
		if (map.get(key) == null) {
			return false;
		}
		return (boolean)map.get(key);
	}

	/**
	 * Checks whether a message from the index applies to the given platform.  A message names its
	 * platform under the "platform" key; a message without one applies to every platform.
	 *
	 * @param message		The message map.
	 * @param platform		The platform name, such as "android".
	 * @return True if the message names no platform or names the given one.
	 */
	static boolean isForPlatform(HashMap<String, Object> message, String platform) {
		Object messagePlatform = message.get("platform");
		// Platform names match without regard to case. Non-string values are compared through
		// toString.
		return messagePlatform == null || platform.equalsIgnoreCase(messagePlatform.toString());
	}

	static int getIntFromMap(HashMap<String, Object> map, String key) {
		if (map.get(key) == null) {
			return 0;
		}
		// A missing key gives 0. A present value must be an Integer or the cast throws.
		return (int)map.get(key);
	}

	/**
	 * Loads a drawable from the data directory of the active protocol and scales it down to the
	 * given height if it is taller.
	 *
	 * @param path			The path relative to the protocol's data directory.
	 * @param maxHeight		The largest height in pixels.
	 * @return				The drawable, or null if it couldn't be loaded.
	 */
	static Drawable loadScaledDrawable(String path, int maxHeight) {
		// The protocol path and the given path are joined as plain strings, so one of them must
		// supply the separator. requireActiveProtocol throws when no protocol is active.
		Drawable drawable = Drawable.createFromPath(resolveFile(requireActiveProtocol().getPath() + path, requireActiveProtocol().storageLocation).getAbsolutePath());
		if (drawable == null) {
			return null;
		}
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		if (drawable.getIntrinsicHeight() > maxHeight) {
			// For example, a 400x200 image with maxHeight 100 gives scale 0.5 and bounds of
			// 200x100. The width keeps the aspect ratio.
			float scale = (float) maxHeight / drawable.getIntrinsicHeight();
			drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * scale),
					(int) (drawable.getIntrinsicHeight() * scale));
		}
		return drawable;
	}

	/**
	 * Shows a dialog with a button that opens a Google Play link.
	 *
	 * @param titleId         		The string resource for the dialog title.
	 * @param message					The dialog message.
	 * @param url				The link opened by the "Google Play" button.
	 */
	static void showGooglePlayDialog(int titleId, String message, final String url) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());

		builder.setMessage(message)
				.setTitle(titleId)
				.setCancelable(true)
				.setPositiveButton("Google Play", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						openUrl(url);
						dialog.dismiss();
					}
				})
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns the protocol set of the active protocol controller.
	 *
	 * @return		The active ProtocolSet, or null if there is none.
	 */
	static ProtocolSet getActiveProtocol() {
		AppState appState = AppState.getInstance();
		ChapterFragment controller = appState.chapterFragment;
		if (controller == null) {
			return null;
		}
		return controller.protocolSet;
	}

	/**
	 * Returns the active protocol set, throwing if there is none.
	 *
	 * @return		The active ProtocolSet.
	 */
	static ProtocolSet requireActiveProtocol() {
		ProtocolSet protocolSet = getActiveProtocol();
		Objects.requireNonNull(protocolSet);
		return protocolSet;
	}

	/**
	 * Returns the protocol set with the requested id.
	 *
	 * @return					The matching protocol set, or null.
	 */
	static ProtocolSet getProtocolSetById(int protocolId) {

		AppState appState = AppState.getInstance();
		ArrayList<ProtocolSet> protocolSets = appState.getProtocolSets();
		return findProtocolInList(protocolId, protocolSets);
	}

	static ProtocolSet findProtocolInList(int protocolId, ArrayList<ProtocolSet> protocolSets) {
		int i;
		ProtocolSet protocolSet = null;

		// Fast path for lists where an id equals its position, as parseProtocolList produces for
		// entries without an ID. Otherwise the list is searched from the end, so with duplicate
		// ids the last one wins.
		if (protocolSets.size() > protocolId && protocolSets.get(protocolId).protocolId == protocolId) {
			protocolSet = protocolSets.get(protocolId);
		}
		else {
			for (i = protocolSets.size()-1; i >= 0; i--) {
				if (protocolSets.get(i).protocolId == protocolId) {
					protocolSet = protocolSets.get(i);
					break;
				}
			}
		}
		return protocolSet;
	}

	/**
	 * Converts a plist dictionary to ProtocolSet set.
	 *
	 * @param handler			The PropertyListHandler to parse.
	 * @return					The ProtocolSet ArrayList parsed from the handler.
	 */
	static ArrayList<ProtocolSet> parseProtocolList(PropertyListHandler handler) {
		if (handler.root == null) {
			logDebugMessage("Null root for handler.");
			return null;
		}
		ArrayList<HashMap<String, Object>> protocols = (ArrayList<HashMap<String, Object>>)((HashMap<String, Object>) handler.root).get("protocolList");
		ArrayList<ProtocolSet> decodedProtocolList = new ArrayList<>();

		for (int i = 0; i < protocols.size(); i++) {
			HashMap<String, Object> protocolMap = protocols.get(i);

			// Entries without an ID use their position in the list.

			if (protocolMap.get("ID") == null) {
				// Without an "ID", the entry's position in the list becomes its id, which
				// findProtocolInList uses for its fast path.
				protocolMap.put("ID", i);
			}
			ProtocolSet protocolSet = new ProtocolSet(protocolMap);
			decodedProtocolList.add(protocolSet);

			// The target protocol may ask for the database to be used.

			if (hasTargetId() && (int)protocolMap.get("ID") == getTargetId()) {
				if (getBooleanFromMap(protocolMap, "useDB")) {
					// The target protocol can only turn the database on; nothing here turns it
					// off.
					AppState.getInstance().useDatabase = true;
				}
			}
		}
		return decodedProtocolList;
	}

	/**
	 * Sends an e-mail through a chooser intent.
	 *
	 * @param address			Address to send the message to, or null.
	 * @param subject			Subject of the e-mail.
	 * @param message			Message body of the e-mail.
	 * @param includeDebugInfo
	 * 							If true, the output of {@link Util#buildDebugInfo()} is appended
	 *							to the message.
	 * @param attachmentPath		The attachment path string or null if no attachment is needed.
	 */
	static void sendEmail(String address, String subject, String message, boolean includeDebugInfo, String attachmentPath) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		if (includeDebugInfo) {
			message += "\n\n" + buildDebugInfo();
		}

		// set the type to 'email'
		emailIntent.setType("message/rfc822");

		if (address != null) {
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		}

		// The attachment is copied to the cache directory and shared through the FileProvider.
		if (attachmentPath != null) {
			File temp = new File(attachmentPath);
			// FileProvider.getUriForFile only accepts an authority declared for a provider in the
			// manifest. This one is the package name plus ".fileprovider".
			String authority = getCurrentActivity().getPackageName() + ".fileprovider";
			if (!temp.exists()) {
				message += "\n\nAttachment does not exist: " + temp.getAbsolutePath();
			}
			else {
				try {
					// The copy in the cache keeps the archive's name and replaces an earlier copy
					// with that name.
					File cacheFile = Util.resolveFile(temp.getName(), StorageLocation.Cache);
					FileUtils.copyFile(temp, cacheFile);
					emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), authority, cacheFile));
				}
				catch (IOException ex) {
					message += "\n\nIOException attaching file: " + ex.getMessage();
				}
			}
		}


		// Set our generated subject and message information.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);

		try {
			getCurrentActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
		catch (ActivityNotFoundException ex) {
			Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	private static List<DialogInterface.OnClickListener> acceptListeners;
	private static List<DialogInterface.OnClickListener> declineListeners;

	/**
	 * Shows the terms of service dialog.  Requests made while the dialog is showing are queued and
	 * answered by the same dialog.  If there is no current activity, all decline listeners are called.
	 * Until the terms were accepted once, the accept button is enabled only after three seconds.
	 *
	 * @param acceptListener		A listener to call if the terms are accepted.
	 * @param declineListener		Optional listener to call if the terms are declined; without
	 * 								one, the app exits.
	 */
	static void showTermsOfService(DialogInterface.OnClickListener acceptListener, DialogInterface.OnClickListener declineListener) {
		AppState appState = AppState.getInstance();
		final String effectiveDate = appState.tosVersion;
		if (acceptListeners == null) {
			acceptListeners = new ArrayList<>();
		}
		if (declineListeners == null) {
			declineListeners = new ArrayList<>();
		}
		// Without a decline listener, declining exits the process.
		declineListeners.add(declineListener == null? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		} : declineListener);
		acceptListeners.add(acceptListener);

		// Only the first pending request builds a dialog. Later requests just add their listeners,
		// and the one dialog answers them all.
		if (acceptListeners.size() > 1) {
			return;
		}

		Activity activity = getCurrentActivity();
		if (activity == null) {
			// Without an activity every request is declined at once. The default decline listener
			// exits the app.
			for (int i = 0; i < declineListeners.size(); i++) {
				DialogInterface.OnClickListener listener = declineListeners.get(i);
				if (listener != null) {
					listener.onClick(null, -1);
				}
			}
			acceptListeners.clear();
			declineListeners.clear();
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());

		builder.setMessage("Effective " + appState.tosVersion + "\n\n" + appState.tosText)
				.setTitle("Terms of Service")
				.setCancelable(false)
				.setPositiveButton("I Accept", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The version is captured when the dialog is built. Acceptance therefore
						// records the version that was shown, even if tosVersion changed while the
						// dialog was open.
						appState.acceptedTosVersion = effectiveDate;
						for (int i = 0; i < acceptListeners.size(); i++) {
							DialogInterface.OnClickListener listener = acceptListeners.get(i);
							if (listener != null) {
								listener.onClick(dialog, id);
							}
						}
						acceptListeners.clear();
						declineListeners.clear();
					}
				})
				.setNegativeButton(appState.acceptedTosVersion.equals(appState.tosVersion)? "Cancel" : "I Don't Accept", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						for (int i = 0; i < declineListeners.size(); i++) {
							DialogInterface.OnClickListener listener = declineListeners.get(i);
							if (listener != null) {
								listener.onClick(dialog, id);
							}
						}
						acceptListeners.clear();
						declineListeners.clear();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
		// Once the shown version has been accepted, the accept button is enabled immediately.
		if (appState.acceptedTosVersion.equals(appState.tosVersion)) return;
		final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setEnabled(false);
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the main thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				button.setEnabled(true);
			}
		}, 3000);
	}

	static String getCopyrightLocation() {
		return getAppResources().getText(R.string.copyrightLocation).toString();
	}

	static String getTosPreface() {
		int resourceId = getAppResources().getIdentifier("TOSPreface", "string", getContext().getPackageName());
		if (resourceId == 0) return null;
		return getAppResources().getString(resourceId);
	}

	static String getTosLocation() {
		return getAppResources().getText(R.string.tosLocation).toString();
	}

	static String getTosOverride() {
		int resourceId = getAppResources().getIdentifier("TOSOverride", "string", getContext().getPackageName());
		if (resourceId == 0) return null;
		return getAppResources().getString(resourceId);
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager conMgr =  (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network counts as available only when there is an active network that is both
		// available and connected.
		return !(conMgr == null || conMgr.getActiveNetworkInfo() == null || !conMgr.getActiveNetworkInfo().isAvailable() || !conMgr.getActiveNetworkInfo().isConnected());
	}

	static boolean isNetworkConnected() {
		ConnectivityManager conMgr =  (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr == null) {
			// A missing connectivity service is handled as a fatal error.
			Util.logFatalError("CONNECTIVITY_SERVICE is null");
			return false;
		}

		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Returns the given view followed by all of its descendants.
	 *
	 * @param view		The root view.
	 * @return			The view and every view below it.
	 */
	static ArrayList<View> getAllViews(View view) {
		ArrayList<View> views = new ArrayList<>();
		// Pre-order: each parent comes before its children.
		views.add(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int childCount = group.getChildCount();
			for (int i = 0; i < childCount; i++) {
				views.addAll(getAllViews(group.getChildAt(i)));
			}
		}
		return views;
	}

	static ArrayList<Pair<String, String>> parseCategories(PropertyListHandler handler) {
		ArrayList<Pair<String, String>> entries = new ArrayList<>();
		if (handler.root == null) {
			logDebugMessage("Null root for handler.");
			return null;
		}
		ArrayList<String> categories = (ArrayList<String>)((HashMap<String, Object>) handler.root).get("categories");
		for (String category : categories) {
			int colonIndex = category.indexOf(':');
			// The text is split at the first colon. For example, "12:Cardiac" gives ("12",
			// "Cardiac") and "a:b:c" gives ("a", "b:c"). Every category must contain a colon;
			// without one, substring(0, -1) throws.
			Pair<String, String> pair = new Pair<>(category.substring(0, colonIndex), category.substring(colonIndex+1));
			entries.add(pair);
		}

		return entries;
	}

}
