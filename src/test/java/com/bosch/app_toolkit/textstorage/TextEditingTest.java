/*
 * Exercises the link between the soft keyboard and a native text editing client that is named by a
 * long id. Native code starts editing with the initialize call and pushes text and caret with the
 * set-state call. Each change an input method then makes through the keyboard view's connection
 * goes back as onTextStorageUpdateEditingState with client id, text, selection start and end, and
 * composing start and end. In those reports -1 means there is no composing region.
 */
package com.bosch.app_toolkit.textstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.bosch.app_toolkit.MainActivity;
import com.bosch.host.NativeEngine;
import com.bosch.host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextEditingTest {

    private MainActivity activity;
    private View keyboardView;

    @Before
    public void startApp() throws Exception {
        activity = (MainActivity) Start.launch().get();
        // The keyboard view is the first child of the content frame. Clearing the native log after
        // launch keeps start-up calls out of the assertions.
        keyboardView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        NativeEngine.clear();
    }

    private static List<Object> lastUpdate() {
        return NativeEngine.lastArgs("onTextStorageUpdateEditingState");
    }

    /**
     * onCreateInputConnection also fills in the given EditorInfo, and the tests read its input
     * type, options and initial selection.
     */
    private InputConnection connect(EditorInfo info) {
        return keyboardView.onCreateInputConnection(info);
    }

    // job 2
    @Test
    public void typedTextReachesTheEngineWithTheCaretAndDoneEndsEditing() {
        activity.initializeTextStorageEditing(5L, false);
        activity.setTextStorageEditingState(5L, "ab", 2, 2);
        // a state pushed from native is not echoed back
        assertTrue(NativeEngine.calls("onTextStorageUpdateEditingState").isEmpty());

        EditorInfo info = new EditorInfo();
        InputConnection connection = connect(info);
        // Caret 2 from the pushed state becomes the editor's initial selection, so committing "c"
        // there gives "abc" with caret 3.
        assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType & InputType.TYPE_MASK_CLASS);
        assertEquals(2, info.initialSelStart);
        connection.commitText("c", 1);
        assertEquals(Arrays.asList(5L, "abc", 3, 3, -1, -1), lastUpdate());

        connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList(5L), NativeEngine.calls("onTextStorageEditingDone").get(0).args);

        // A second client with the password flag gets the password variation and starts from empty
        // text, so "x" alone is reported.
        activity.initializeTextStorageEditing(6L, true);
        info = new EditorInfo();
        connection = connect(info);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, info.inputType & InputType.TYPE_MASK_VARIATION);
        connection.commitText("x", 1);
        assertEquals(Arrays.asList(6L, "x", 1, 1, -1, -1), lastUpdate());

        // The keyboard state is reported only once a global layout runs: first true after show,
        // then false after hide.
        activity.showKeyboard();
        assertTrue(NativeEngine.calls("onKeyboardStateChanged").isEmpty());
        keyboardView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList(true), NativeEngine.calls("onKeyboardStateChanged").get(0).args);
        activity.hideKeyboard();
        keyboardView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList(false), NativeEngine.calls("onKeyboardStateChanged").get(1).args);
    }

    @Test
    public void composingDeletingAndSelectingReportTheStateAfterEachChange() {
        activity.initializeTextStorageEditing(5L, false);
        activity.setTextStorageEditingState(5L, "ab", 2, 2);
        InputConnection connection = connect(new EditorInfo());

        // Composing "xy" at caret 2 gives "abxy" with caret 4 and a composing region from 2 to 4.
        // Finishing the composition clears the region to -1, -1.
        connection.setComposingText("xy", 1);
        assertEquals(Arrays.asList(5L, "abxy", 4, 4, 2, 4), lastUpdate());
        connection.finishComposingText();
        assertEquals(Arrays.asList(5L, "abxy", 4, 4, -1, -1), lastUpdate());
        // Deleting one character before caret 4 leaves "abx" with caret 3.
        connection.deleteSurroundingText(1, 0);
        assertEquals(Arrays.asList(5L, "abx", 3, 3, -1, -1), lastUpdate());
        connection.setSelection(0, 2);
        assertEquals(Arrays.asList(5L, "abx", 0, 2, -1, -1), lastUpdate());
    }

    @Test
    public void aStateForAnotherClientIsIgnored() {
        activity.initializeTextStorageEditing(5L, false);
        activity.setTextStorageEditingState(5L, "ab", 2, 2);
        // A state sent for client 9 does not replace client 5's "ab", so the commit still reports
        // "abc".
        activity.setTextStorageEditingState(9L, "zz", 0, 0);
        connect(new EditorInfo()).commitText("c", 1);
        assertEquals(Arrays.asList(5L, "abc", 3, 3, -1, -1), lastUpdate());
    }

    @Test
    public void beforeEditingBeginsTheViewGivesItsOwnPlainConnection() {
        // With no client initialized, the view answers with a plain connection, no input type and
        // a done action, and commits reach nothing native.
        EditorInfo info = new EditorInfo();
        InputConnection connection = connect(info);
        assertFalse(connection instanceof InputConnectionAdaptor);
        assertEquals(InputType.TYPE_NULL, info.inputType);
        assertEquals(EditorInfo.IME_ACTION_DONE, info.imeOptions & EditorInfo.IME_MASK_ACTION);

        connection.commitText("c", 1);
        assertTrue(NativeEngine.calls("onTextStorageUpdateEditingState").isEmpty());
    }
}
