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
		
		Intent i = this.getIntent();
		if (i != null) {
			// noteId is -1 when the caller sent no UID.
			noteId = i.getIntExtra("UID", -1);
			originalText = i.getStringExtra("text");
			itemName = i.getStringExtra("name");
		}
		// Only a fresh start shows the original text; a recreated screen keeps the edits.
		if (originalText != null && savedInstanceState == null) {
			EditText textView = findViewById(R.id.editView);
			textView.setText(originalText);
		}
    }
	
	private void saveNoteAndFinish(String noteText, DialogInterface dialog, int id) {
		Intent i = new Intent();
		i.putExtra("note", noteText);
		i.putExtra("UID", this.noteId);
		i.putExtra("name", this.itemName);
		setResult(RESULT_OK, i);

		dialog.dismiss();
		// This calls the superclass directly so the save prompt in onBackPressed does not run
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
		EditText textView = findViewById(R.id.editView);
		String editText = textView.getText().toString();
		
		// The prompt appears only when the text differs from the original, or when there is no
		// original and something was typed. Cancel closes the dialog and stays on the screen.
		if (originalText != null || !editText.equals("")) {
			if (originalText == null || !editText.equals(originalText)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Do you wish to save your changes?")
					.setTitle("Save")
					.setCancelable(true)
					.setPositiveButton("Yes", (dialog, id) -> this.saveNoteAndFinish(editText, dialog, id))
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
