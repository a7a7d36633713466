/*
 * Links a row of single-character EditText fields used to enter a code. Typing one character moves
 * focus to the next empty field, and backspace in an empty field, or with the cursor at its start,
 * moves back. Apart from a last field that has just been filled, the field being left is disabled
 * and the one gaining focus is enabled, so input lands in order. attach wires a key listener and
 * one shared text watcher onto the same array, and the watcher's constructor disables every field
 * but the first.
 */
package ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class VerificationCodeHelper {

    private static VerificationCodeHelper instance;

    private void disableField(EditText editText) {
        editText.setEnabled(false);
    }

    private void enableField(EditText editText) {
        editText.setEnabled(true);
    }

    /**
     * Lazily created shared instance; it holds no per-form state, since each attach builds new
     * listeners over the array it is given.
     */
    public static VerificationCodeHelper getInstance() {
        if (instance == null) {
            instance = new VerificationCodeHelper();
        }
        return instance;
    }

    /**
     * True for every index but 0, so disableFieldsFrom leaves only the first field enabled.
     */
    private boolean isFieldIndex(int i) {
        return i != 0;
    }

    private void disableFieldsFrom(EditText[] editTexts) {
        for (int i = 0; i < editTexts.length; i++) {
            if (isFieldIndex(i)) {
                disableField(editTexts[i]);
            }
        }
    }

    private class CodeTextWatcher implements TextWatcher {

        private EditText[] fields;

        public CodeTextWatcher(EditText[] editTexts) {
            fields = editTexts;
            for (EditText editText : editTexts) {
                editText.addTextChangedListener(this);
            }
            disableFieldsFrom(fields);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The one watcher is shared, so it finds the changed field by looking for the focused
            // one holding exactly one character; pasting two characters does not advance. Example
            // with four fields: typing into field 0 enables and focuses field 1, then disables
            // field 0.
            for (int i = 0; i < fields.length; i++) {
                EditText editText = fields[i];
                if (editText.hasFocus() && editText.getText().length() == 1) {
                    for (int x = i + 1; x < fields.length; x++) {
                        EditText nextField = fields[x];
                        if (nextField.getText().length() == 0) {
                            enableField(nextField);
                            nextField.setFocusableInTouchMode(true);
                            // The next field is enabled before requestFocus because a disabled
                            // view cannot take focus.
                            nextField.requestFocus();
                            disableField(editText);
                            return;
                        }
                    }
                    // No empty field follows (for example, the last field was just filled), so the
                    // current field stays enabled.
                    break;
                }
            }
        }
    }

    private class BackspaceKeyListener implements View.OnKeyListener {

        private EditText[] fields;

        public BackspaceKeyListener(EditText[] editTexts) {
            fields = editTexts;
            for (EditText editText : editTexts) {
                editText.setOnKeyListener(this);
            }
        }

        private EditText lastField() {
            return fields[fields.length - 1];
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    for (int i = 0; i < fields.length; i++) {
                        TextView view = fields[i];
                        if (view == v) {
                            if ((view.length() == 0 || view.getSelectionStart() == 0)
                                    && i > 0) {
                                // If current field is empty or the cursor is at its start,
                                // jump to the previous field.
                                enableField(fields[i - 1]);
                                fields[i - 1].setFocusableInTouchMode(true);
                                fields[i - 1].requestFocus();
                                // The previous field is cleared so it can be retyped, and the last
                                // field is cleared too, so the code is no longer complete.
                                fields[i - 1].setText("");
                                if (!lastField().getText().toString().isEmpty()) {
                                    lastField().setText("");
                                }
                                disableField(fields[i]);
                                // Returning false leaves the key event unconsumed, so the
                                // framework still processes the delete as usual.
                                return false;
                            } else {
                                return false;
                            }
                        }
                    }
                }
            }
            return false;
        }
    }

    public void attach(EditText[] editTexts) {
        new BackspaceKeyListener(editTexts);
        new CodeTextWatcher(editTexts);
    }
}
