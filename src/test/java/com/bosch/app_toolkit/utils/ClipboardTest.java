package com.bosch.app_toolkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bosch.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    // job 14
    @Test
    public void plainTextGoesThroughTheSystemClipboard() throws Exception {
        Start.launch();
        Clipboard clipboard = new Clipboard(1L);
        assertFalse(clipboard.hasContentPlainText());
        assertNull(clipboard.getContentPlainText());

        clipboard.setContentPlainText("hello");
        assertTrue(clipboard.hasContentPlainText());
        assertEquals("hello", new Clipboard(2L).getContentPlainText());
    }
}
