/*
 * Lets the user edit a single note and returns the result to the calling activity. The starting
 * text, the note's UID and its name arrive as intent extras. Pressing back compares the edited
 * text with the starting text and, if it changed, asks whether to save. Saving returns the new
 * text with the UID and name under RESULT_OK, and discarding returns RESULT_CANCELED.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.draritia.PPPLakesRegionEMSGuidelines.R;

public class NotesActivity extends Activity {
	Integer noteId;
	String itemName;
	String originalText;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes);
		
		Intent intent = this.getIntent();
		if (intent != null) {
			// The UID falls back to -1 when the extra is absent.
			noteId = intent.getIntExtra("UID", -1);
			originalText = intent.getStringExtra("text");
			itemName = intent.getStringExtra("name");
		}
		// Only a fresh start shows the original text; a recreated screen keeps the edits.
		if (originalText != null && savedInstanceState == null) {
			EditText editView = findViewById(R.id.editView);
			editView.setText(originalText);
		}
    }
	
	private void saveNoteAndFinish(String noteText, DialogInterface dialog, int id) {
		Intent intent = new Intent();
		intent.putExtra("note", noteText);
		intent.putExtra("UID", this.noteId);
		intent.putExtra("name", this.itemName);
		setResult(RESULT_OK, intent);

		dialog.dismiss();
		// Calls the superclass directly so that finishing does not run the change check and dialog
		// again.
		super.onBackPressed();
	}
	
	private void discardNoteAndFinish(DialogInterface dialog, int id) {
		setResult(RESULT_CANCELED);
		dialog.dismiss();
		super.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		EditText editView = findViewById(R.id.editView);
		String currentText = editView.getText().toString();
		
		// With no original text, an empty editor counts as unchanged; otherwise the prompt appears
		// only when the text differs from the original.
		if (originalText != null || !currentText.equals("")) {
			if (originalText == null || !currentText.equals(originalText)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Do you wish to save your changes?")
					.setTitle("Save")
					.setCancelable(true)
					.setPositiveButton("Yes", (dialog, id) -> this.saveNoteAndFinish(currentText, dialog, id))
					.setNeutralButton("No", (dialog, id) -> this.discardNoteAndFinish(dialog, id))
					.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
				builder.create().show();
				return;
			}
		}

		Util.logDebugMessage("No changes to text.");
		super.onBackPressed();
	}
}
