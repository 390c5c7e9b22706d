/*
 * Lets an input method edit a shared Editable using the standard BaseInputConnection behaviour.
 * After every edit or selection call it reports the resulting state twice: to the
 * InputMethodManager, so the keyboard's cursor stays in step, and to the TextStorage, so the owner
 * sees the full text. The editor action ends editing and changes no text.
 */
package com.bosch.app_toolkit.textstorage;

import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * The InputConnection that the input method edits the plugin's text through. After each change
 * the text, the selection and the composing region are reported to the TextStorage, and the input
 * method is told the new selection.
 */
public class InputConnectionAdaptor extends BaseInputConnection {

    /**
     * Receives the editing state after each change, and the end of editing.
     */
    public interface TextStorage {
        void updateEditingState(String text, int selectionStart, int selectionEnd, int composingStart, int composingEnd);

        void editingDone();
    }

    private final View view_;
    private final TextStorage storage_;
    private final Editable editable_;
    private final InputMethodManager inputMgr_;

    public InputConnectionAdaptor(View view, TextStorage storage, Editable editable, InputMethodManager inputMgr) {
        // true selects full editor mode, so BaseInputConnection edits what getEditable returns,
        // which is the shared editable_ passed in here.
        super(view, true);
        view_ = view;
        storage_ = storage;
        editable_ = editable;
        inputMgr_ = inputMgr;
    }

    @Override
    public Editable getEditable() {
        return editable_;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        return report(super.commitText(text, newCursorPosition));
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        return report(super.setComposingText(text, newCursorPosition));
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        return report(super.setComposingRegion(start, end));
    }

    @Override
    public boolean finishComposingText() {
        return report(super.finishComposingText());
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return report(super.deleteSurroundingText(beforeLength, afterLength));
    }

    @Override
    public boolean setSelection(int start, int end) {
        return report(super.setSelection(start, end));
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        // Any action code, not only IME_ACTION_DONE, ends editing and is reported as handled.
        storage_.editingDone();
        return true;
    }

    /**
     * Runs after the base call has already changed editable_, so the state read here is the new
     * one. The base result is passed back unchanged even when it is false. With no composing
     * region, the composing start and end are -1.
     */
    private boolean report(boolean result) {
        int selectionStart = Selection.getSelectionStart(editable_);
        int selectionEnd = Selection.getSelectionEnd(editable_);
        int composingStart = getComposingSpanStart(editable_);
        int composingEnd = getComposingSpanEnd(editable_);
        inputMgr_.updateSelection(view_, selectionStart, selectionEnd, composingStart, composingEnd);
        storage_.updateEditingState(editable_.toString(), selectionStart, selectionEnd, composingStart, composingEnd);
        return result;
    }
}
