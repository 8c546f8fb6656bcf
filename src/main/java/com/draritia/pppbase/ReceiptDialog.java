/*
 * Builds and shows a modal receipt-acknowledgement form from protocolSet.fileIndex.fields. In each
 * field map, "type" selects a label, text field, checkbox or picker, and "ID" becomes the view tag
 * used to find that view again. Changes to text or pickers re-run updateSubmitState. It keeps
 * Submit enabled only while every text field is filled and matches its optional pattern and every
 * picker has a real choice, unless the "notProvider" box is checked. Submit either records
 * acknowledgement locally or posts the values as JSON through JsonTask. The response then sets or
 * clears receiptAcknowledgedDate, saves AppState and queues a message. show must run first,
 * because it assigns fieldsLayout and dialog.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.draritia.PPPLakesRegionEMSGuidelines.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ReceiptDialog {
	/**
	 * Maps the config's keyboardType codes to input types. A code not listed here keeps the
	 * field's default input type.
	 */
	private static final SparseIntArray inputTypes=new SparseIntArray();
	static {
		inputTypes.put(4, InputType.TYPE_CLASS_NUMBER);
		inputTypes.put(7, InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}

	/**
	 * A non-static inner class. updateSubmitState and submitReceipt compare view classes exactly
	 * against it to tell text fields apart from other tagged views.
	 */
	public class ProtocolReceiptEditText extends androidx.appcompat.widget.AppCompatEditText {
		public ProtocolReceiptEditText(Context context) {
			super(context);
			this.setSingleLine(true);
			this.setImeOptions(EditorInfo.IME_ACTION_DONE);
			this.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);

			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	private ProtocolSet protocolSet;
	private LinearLayout fieldsLayout;
	private AlertDialog dialog;

	ReceiptDialog(ProtocolSet protocolSet) {
		this.protocolSet=protocolSet;
	}

	/**
	 * Starts with Submit enabled and lets any failing field disable it. It does not stop at the
	 * first failure, so every text field's color gets updated. dialog must already be shown, or
	 * getButton has no button to return.
	 */
	private void updateSubmitState() {
		// Enable/disable submit button

		Button submitButton=dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		submitButton.setEnabled(true);

		CheckBox notProviderBox=fieldsLayout.findViewWithTag("notProvider");
		if (null!=notProviderBox && notProviderBox.isChecked()) {
			return;
		}

		for (HashMap<String, Object> item : protocolSet.fileIndex.fields) {
			View view=fieldsLayout.findViewWithTag(item.get("ID"));
			// An exact class comparison, so a CheckBox or a label's TextView matches neither
			// branch and is skipped.
			if (view.getClass()==ProtocolReceiptEditText.class) {
				ProtocolReceiptEditText editText=(ProtocolReceiptEditText)view;
				String text=editText.getText().toString();
				String androidPredicate=(String)item.get("androidPredicate");
				String regex=(String)item.get("regex");

				if (text.length()==0) {
					submitButton.setEnabled(false);
				}

				if (regex==null) {
					continue;
				}

				// The two strings are joined: predicate "p" and regex "r" give "pr".
				// String.matches then requires the whole text to match.
				if (androidPredicate!=null) {
					regex=androidPredicate+regex;
				}

				// Empty text is never colored red. The length check above only disables Submit.
				if (text.length()>0 && !text.matches(regex)) {
					editText.setTextColor(ContextCompat.getColor(Util.getContext(), R.color.red));
					submitButton.setEnabled(false);
				} else {
					if (Util.getCurrentActivity()!=null) {
						// Restore the default text color
						editText.setTextColor(new ProtocolReceiptEditText(Util.getCurrentActivity()).getCurrentTextColor());
					}
				}
			} else if (view.getClass()==Spinner.class) {
				Spinner spinner =(Spinner)view;

				// Position 0 is the placeholder that createPicker inserts, so it counts as no
				// choice.
				if (spinner.getSelectedItemPosition()==0) {
					submitButton.setEnabled(false);
				}
			}
		}
	}

	/**
	 * enabled is the checkbox's checked state. Checking it disables every other row, and
	 * unchecking re-enables them. The checkbox's own row and plain TextView labels are left alone.
	 */
	private void setSectionEnabled(CompoundButton buttonView, boolean enabled) {
		for (int i=0; i<fieldsLayout.getChildCount(); i++) {
			View child=fieldsLayout.getChildAt(i);
			// Text fields sit inside a LinearLayout, so the TextView check skips only Label rows
			// and never a text field.
			if (child==buttonView.getParent() || child.getClass()==TextView.class) {
				continue;
			}
			for (View subChild : Util.getAllViews(child)) {
				subChild.setEnabled(!enabled);
			}

			updateSubmitState();
		}
	}

	/**
	 * Queues a failure message, clears receiptAcknowledgedDate and saves, leaving the protocol set
	 * unacknowledged.
	 */
	private void reportError(String errorMessage) {
		if (errorMessage!=null) {
			errorMessage=Util.formatString(R.string.receiptAckUnsuccessful,	"Error: "+errorMessage);
		} else {
			errorMessage=Util.formatString(R.string.receiptAckUnsuccessful, "");
		}
		Util.queueMessage(R.string.receiptAckSubject, errorMessage,null, false,
				false, false, false);
		protocolSet.receiptAcknowledgedDate=null;
		AppState.getInstance().save();
	}

	/**
	 * Empty text fields are left out of the JSON. Pickers are always included, as the string of
	 * the selected item.
	 */
	private void submitReceipt() {
		ResponseListener listener=this::onSubmitResponse;

		JsonObject json=new JsonObject();
		for (HashMap<String, Object> item : protocolSet.fileIndex.fields) {
			String identifier=(String)item.get("ID");
			View view=fieldsLayout.findViewWithTag(identifier);
			if (view.getClass()==ProtocolReceiptEditText.class) {
				String text=((ProtocolReceiptEditText)view).getText().toString();
				if (text.length()>0) {
					// For example, "ab12" becomes "AB12". Locale.US keeps the result the same
					// whatever the device locale is.
					if (item.get("uppercase")!=null && (Boolean)item.get("uppercase")) {
						text=text.toUpperCase(Locale.US);
					}
					json.addProperty(identifier, text);
				}
			} else if (view.getClass()==Spinner.class) {
				Spinner spinner=(Spinner)view;
				json.addProperty(identifier, spinner.getSelectedItem().toString());
			}
		}
		// Added after the fields, so these values replace any field whose ID is "dateVersion" or
		// "protocolID".
		json.addProperty("dateVersion", protocolSet.date);
		json.addProperty("protocolID", protocolSet.protocolId);

		Util.logDebugMessage("JSON summary: "+json.toString());

		AsyncTask<JsonTask.JsonRequest, Integer, String> task=new JsonTask();

		JsonTask.PostJsonData jsonData;
		try {
			// An absolute URL, so AppState.serverUrl is not used for this request.
			jsonData=new JsonTask.PostJsonData("https://www.protocols.example/sig/capture", null, json, listener);
		} catch (MalformedURLException e) {
			Util.logError("MalformedURLException for receipt prompter");
			reportError("MalformedURLException "+e.toString());
			return;
		} catch (Exception e) {
			Util.logException(e);
			reportError("Code exception "+e.toString());
			return;
		}

		task.execute(jsonData);
	}

	private LinearLayout createCheckbox(Context context, HashMap<String, Object> item) {
		CheckBox checkBox=new CheckBox(context);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setSectionEnabled(buttonView, isChecked);
			}
		});
		// The tag is set on the CheckBox itself, not on its row, so findViewWithTag("notProvider")
		// returns the box when a field has that ID.
		checkBox.setTag(item.get("ID"));

		TextView view=new TextView(context);
		view.setText((String)item.get("label"));

		LinearLayout checkboxLayout=new LinearLayout(context);
		checkboxLayout.setOrientation(LinearLayout.HORIZONTAL);
		checkboxLayout.setBaselineAligned(false);
		checkboxLayout.setGravity(Gravity.CENTER_VERTICAL);
		checkboxLayout.addView(checkBox);
		checkboxLayout.addView(view);

		return checkboxLayout;
	}

	private TextView createLabel(Context context, HashMap<String, Object> item) {
		TextView view=new TextView(context);
		view.setText((String)item.get("label"));
		view.setTag(item.get("ID"));
		return view;
	}

	private Spinner createPicker(Context context, HashMap<String, Object> item) {
		Spinner spinner=new Spinner(context);
		// Copied so that inserting the placeholder at position 0 leaves the config's list
		// unchanged. Real options therefore start at position 1.
		ArrayList<String> options=new ArrayList<>((ArrayList<String>)item.get("options"));
		options.add(0, Util.formatString(R.string.spinnerSelect));
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(context,	android.R.layout.simple_spinner_item, options.toArray(new String[0]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setPrompt((String)item.get("label"));
		spinner.setTag(item.get("ID"));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				updateSubmitState();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return spinner;
	}

	@SuppressLint("SetTextI18n")
	private LinearLayout createTextField(Context context, HashMap<String, Object> item) {
		TextView textView=new TextView(context);
		ProtocolReceiptEditText editText=new ProtocolReceiptEditText(context);
		textView.setText(item.get("label")+":");
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSubmitState();
			}
		});
		editText.setTag(item.get("ID"));
		Integer type=(Integer)item.get("keyboardType");
		if (type!=null) {
			// An unmapped code keeps the field's default input type.
			editText.setInputType(inputTypes.get(type, editText.getInputType()));
		}
		LinearLayout linearLayout=new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.addView(textView);
		linearLayout.addView(editText);

		return linearLayout;
	}

	/**
	 * When the not-provider box is checked, acknowledgement is stored locally with no network
	 * request. Otherwise the form is posted.
	 */
	private void onSubmitClicked(DialogInterface dialogInterface, int which) {
		AppState appState=AppState.getInstance();

		CheckBox notProviderBox=fieldsLayout.findViewWithTag("notProvider");
		if (null!=notProviderBox && notProviderBox.isChecked()) {
			protocolSet.receiptAcknowledgedDate=protocolSet.date;
			appState.save();
		} else {
			submitReceipt();
		}
	}

	/**
	 * The button reads "Cancel" once the set is acknowledged. That case only queues a message and
	 * keeps the stored date, while the "Later" case clears the date through reportError.
	 */
	private void onLaterClicked(DialogInterface dialogInterface, int which) {
		if (protocolSet.isAcknowledged()) {
			// Reack pending state
			Util.queueMessageResource(R.string.receiptAckSubject, R.string.receiptReackUnsuccessful,	null, false, false, false, false);
		} else {
			// New ack pending state
			reportError(null);
		}
	}

	private void onSubmitResponse(String result, int responseCode, String errorString) {
		// Parsed only after a success status; an error body may be anything.
		if (errorString==null && (responseCode==HttpURLConnection.HTTP_CREATED || responseCode==HttpURLConnection.HTTP_OK)) {
			handleSubmitResult(new Gson().fromJson(result, JsonObject.class));
		} else {
			reportError(null);
		}
	}

	void show() {
		Activity activity=Util.getCurrentActivity();

		// Any failed guard returns without building a dialog, so no fields or buttons exist
		// afterwards.
		if (!Util.hasTargetId() || AppState.getInstance().pendingUpdate || activity==null || protocolSet.fileIndex.fields==null) {
			return;
		}

		ScrollView scrollView=new ScrollView(activity);
		fieldsLayout = new LinearLayout(activity);
		fieldsLayout.setOrientation(LinearLayout.VERTICAL);

		for (HashMap<String, Object> item : protocolSet.fileIndex.fields) {
			View layout;
			if (item.get("type").equals("Label")) {
				layout=createLabel(activity, item);
			} else if (item.get("type").equals("TextField")) {
				layout=createTextField(activity, item);
			} else if (item.get("type").equals("Checkbox")) {
				layout=createCheckbox(activity, item);
			} else if (item.get("type").equals("Picker")) {
				layout=createPicker(activity, item);
			} else {
				// One unknown type stops the build, and no dialog is shown at all.
				Util.logError("Invalid type for receipt item: "+item.get("type"));
				return;
			}
			fieldsLayout.addView(layout);
		}

		scrollView.addView(fieldsLayout);

		AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(activity);
		dialogBuilder.setTitle("Acknowledgement of Receipt");
		dialogBuilder.setView(scrollView);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		dialogBuilder.setCancelable(false);

		dialogBuilder.setPositiveButton("Submit", (dialogInterface, which) -> onSubmitClicked(dialogInterface, which));

		dialogBuilder.setNegativeButton(protocolSet.isAcknowledged() ? "Cancel" : "Later", (dialogInterface, which) -> onLaterClicked(dialogInterface, which));

		dialog=dialogBuilder.create();
		dialog.show();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// getButton only works after show, which is why this comes last. Submit stays disabled
		// until an edit or selection runs updateSubmitState.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Expects a "code" number in the response, where 0 means success. Any other code requires a
	 * "message" string, which becomes the reported error.
	 */
	public void handleSubmitResult(JsonObject json) {
		if (json.get("code").getAsInt()==0) {
			Util.queueMessageResource(R.string.receiptAckSubject, R.string.receiptAckSuccessful,
					null, false, false, false, false);
			protocolSet.receiptAcknowledgedDate=protocolSet.date;
			AppState.getInstance().save();
		} else {
			reportError(json.get("message").getAsString());
		}
	}
}
