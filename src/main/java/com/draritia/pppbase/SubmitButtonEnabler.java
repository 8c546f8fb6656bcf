/*
 * Enables the button only while every attached EditText holds at least one character. attach adds
 * each field to the list, registers this object as its TextWatcher and checks at once. After that,
 * each afterTextChanged from any field checks all of them again, so an edit in one field can
 * enable or disable the button.
 */
package com.draritia.pppbase;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Keeps a button enabled only while every attached field holds some text.
 */
public class SubmitButtonEnabler implements TextWatcher {
    private final Button button;
    private final ArrayList<EditText> fields = new ArrayList<>();

    SubmitButtonEnabler(Button button) {
        this.button = button;
    }

    /**
     * Watches the given fields and updates the button at once.
     */
    void attach(EditText... editTexts) {
        for (EditText editText : editTexts) {
            fields.add(editText);
            editText.addTextChangedListener(this);
        }
        // This first check sets the starting state. If no fields are attached, the loop finds no
        // empty field and the button ends up enabled.
        updateButton();
    }

    private void updateButton() {
        boolean enabled = true;
        for (EditText editText : fields) {
            if (editText.getText().length() == 0) {
                enabled = false;
                break;
            }
        }
        button.setEnabled(enabled);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateButton();
    }
}
