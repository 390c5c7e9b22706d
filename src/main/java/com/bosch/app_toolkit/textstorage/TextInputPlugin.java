package com.bosch.app_toolkit.textstorage;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Holds the text being edited for one view and hands the input method an InputConnectionAdaptor
 * on it. Until beginTextInputEditing has run there is no editing session, and no connection is
 * given.
 */
public class TextInputPlugin {

    /**
     * A text with its selection, as set from native.
     */
    public static class TextEditState {
        public final String text;
        public final int selectionStart;
        public final int selectionEnd;

        public TextEditState(String text, int selectionStart, int selectionEnd) {
            this.text = text;
            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
        }
    }

    private final View view_;
    private final InputConnectionAdaptor.TextStorage storage_;
    private final InputMethodManager inputMgr_;
    private final Editable editable_ = Editable.Factory.getInstance().newEditable("");
    private boolean editing_ = false;
    private boolean isPassword_ = false;

    public TextInputPlugin(View view, InputConnectionAdaptor.TextStorage storage) {
        view_ = view;
        storage_ = storage;
        inputMgr_ = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public boolean isPassword() {
        return isPassword_;
    }

    /**
     * Starts an editing session; the input method reconnects and gets the new input type.
     */
    public void beginTextInputEditing(boolean isPassword) {
        editing_ = true;
        isPassword_ = isPassword;
        inputMgr_.restartInput(view_);
    }

    /**
     * Replaces the text and the selection, drops any composing region and tells the input method.
     */
    public void setTextInputEditingState(View view, TextEditState state) {
        editable_.replace(0, editable_.length(), state.text);
        Selection.setSelection(editable_, state.selectionStart, state.selectionEnd);
        BaseInputConnection.removeComposingSpans(editable_);
        inputMgr_.restartInput(view);
    }

    public InputConnection createInputConnection(View view, EditorInfo outAttrs) {
        if (!editing_) {
            return null;
        }
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | (isPassword_ ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0);
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        outAttrs.initialSelStart = Selection.getSelectionStart(editable_);
        outAttrs.initialSelEnd = Selection.getSelectionEnd(editable_);
        return new InputConnectionAdaptor(view, storage_, editable_, inputMgr_);
    }
}
