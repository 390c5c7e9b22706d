/*
 * Checks the plain-text clipboard wrapper against the system clipboard service. An empty clipboard
 * reports no text and returns null. Text set through one wrapper is read back through another with
 * a different id. A clip that holds only a URI reads as null.
 */
package com.bosch.app_toolkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import com.bosch.foundation.ApplicationContext;
import com.bosch.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    // job 14
    @Test
    public void plainTextGoesThroughTheSystemClipboard() throws Exception {
        // Launching sets up the application context that the test later uses to get the clipboard
        // service.
        Start.launch();
        Clipboard clipboard = new Clipboard(1L);
        assertFalse(clipboard.hasContentPlainText());
        assertNull(clipboard.getContentPlainText());

        clipboard.setContentPlainText("hello");
        assertTrue(clipboard.hasContentPlainText());
        // The second wrapper has a different id yet reads the same text, because both go through
        // the one system clipboard.
        assertEquals("hello", new Clipboard(2L).getContentPlainText());

        // a clip whose first item is a link holds no text
        ClipboardManager manager = (ClipboardManager) ApplicationContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newRawUri(null, Uri.parse("content://media/picked.png")));
        assertNull(clipboard.getContentPlainText());
    }
}
