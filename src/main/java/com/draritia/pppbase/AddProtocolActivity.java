/*
 * Lists protocol sets from the shared app state and starts a download of the one the user taps,
 * through a DownloadManager. A tap starts a full download, and in debug builds a long-press menu
 * also offers a shallow one, which is passed on as the manager's silent flag. The manager's set
 * listener saves the app state and rebuilds the list. Its completion listener clears the manager
 * so that another tap is accepted. The activity registers itself as Util's current activity while
 * resumed, which the manager uses to host its dialogs, and it keeps its requested orientation in
 * line with the system auto-rotate setting.
 */
package com.draritia.pppbase;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

public class AddProtocolActivity extends ListActivity implements AdapterView.OnItemClickListener {

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info carries the list position that was long-pressed, which selects the set
		// from the adapter.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == R.id.context_add_shallow) {
			ProtocolSet set = ((IndexListAdapter)getListAdapter()).getItem(menuInfo.position);
			startDownload(set, true);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Completion listener: DownloadManager.finishTask calls it when a task ends early (cancel, no
	 * network, server or storage errors), so clearing the field here is what lets onItemClick
	 * start another download.
	 */
	private void onDownloadFailed(DownloadManager manager) {
		Util.logCallerMethod();
		downloadManager = null;
	}

	/**
	 * Set listener, called once the manager has applied the set; shallow is the flag captured by
	 * the lambda in startDownload.
	 */
	private void onDownloadFinished(boolean shallow, DownloadManager manager, ProtocolSet set) {
		Util.logCallerMethod();
		downloadManager = null;
		AppState appState = AppState.getInstance();
		// A shallow download installs no files, so only the app state is saved,
		// not the protocol itself.
		if (!shallow)
			appState.saveProtocol(set, false);
		appState.save();
		// The adapter is rebuilt rather than refreshed so the list reflects the protocols the app
		// state now holds.
		setListAdapter(new IndexListAdapter(this,
				R.layout.list_item,
				appState.getProtocolSets(),
				appState.categories,
				appState.categoriesLong,
				IndexListAdapter.IndexListFlags.SHOW_NOT_DOWNLOADED));
		// When the set's file index carries an md5 value, the restricted-content password prompt
		// is shown after the list is rebuilt.
		if (set.fileIndex.md5 != null)
			Util.promptRestrictedPassword(R.string.restrictedContentPromptInitial);
	}
	/**
	 * Non-null while a download runs; onItemClick uses it to refuse a second download.
	 */
	private DownloadManager downloadManager;
	/**
	 * shallow becomes start's silent flag, which skips the terms prompt and hands the file task no
	 * file downloads.
	 */
	private void startDownload(ProtocolSet set, boolean shallow) {
		this.downloadManager = new DownloadManager(this, (manager, target) -> {
			onDownloadFinished(shallow, manager, target);
		}, (manager) -> {
			onDownloadFailed(manager);
		});
		downloadManager.start(set.protocolId, shallow);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppState appState;
		// getInstance throws IllegalStateException when the app state is unavailable. The
		// activity then closes before touching any views.
		try {
			appState = AppState.getInstance();
		} catch (IllegalStateException ex) {
			finish();
			return;
		}
		// Registered before any dialog can appear, since DownloadManager builds its dialogs on
		// Util's current activity when one is set.
		Util.setCurrentActivity(this);
		setContentView(R.layout.addprotocol);
		ListView list = getListView();
		list.setTextFilterEnabled(false);
		list.setOnItemClickListener(this);
		// The shallow-download context menu is offered only in debug builds.
		if (Util.isDebugBuild())
			registerForContextMenu(list);
		setListAdapter(new IndexListAdapter(this,
				R.layout.list_item,
				appState.getProtocolSets(),
				appState.categories,
				appState.categoriesLong,
				IndexListAdapter.IndexListFlags.SHOW_NOT_DOWNLOADED));
		// ACCELEROMETER_ROTATION is 1 when system auto-rotate is on. A missing setting reads as 0,
		// so the sensor is ignored.
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		// The observer repeats the same check whenever the setting changes, so the orientation
		// follows the system toggle while the activity lives; new Handler() binds onChange to the
		// main looper because onCreate runs there.
		getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver = new ContentObserver(new Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						}
					}
				});
	}
	private ContentObserver rotationObserver;
	@Override
	protected void onDestroy() {
		// Null when onCreate closed the activity before registering.
		if (rotationObserver != null)
			getContentResolver().unregisterContentObserver(rotationObserver);
		super.onDestroy();
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		getMenuInflater().inflate(R.menu.add_context, menu);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while a download is in progress.
		if (downloadManager != null)
			return;
		ProtocolSet set = ((IndexListAdapter)getListAdapter()).getItem(position);
		startDownload(set, false);
	}
	@Override
	public void onPause() {
		Util.logCallerMethod();
		super.onPause();
		// Cleared on pause, so while paused the manager's dialogs fall back to the context it was
		// given.
		Util.setCurrentActivity(null);
	}

	@Override
	public void onResume() {
		Util.logCallerMethod();
		super.onResume();
		Util.setCurrentActivity(this);
	}
}
