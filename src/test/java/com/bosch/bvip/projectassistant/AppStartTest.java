/*
 * Checks app start-up. The launcher opens the main activity, which becomes the shared application
 * context and focuses its keyboard view. It then reports exactly four calls to native, in a fixed
 * order.
 */
package com.bosch.bvip.projectassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.foundation.ApplicationContext;
import com.bosch.host.NativeEngine;
import com.bosch.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsTheAppWhichReportsLocaleThenItsFirstLayout() throws Exception {
        // Clearing before launch rather than after keeps the start-up calls in the log.
        NativeEngine.clear();
        Activity activity = Start.launch().get();

        assertTrue(activity instanceof MainActivity);
        assertSame(activity, ApplicationContext.getContext());
        View keyboardView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(keyboardView.isFocused());

        List<String> names = new ArrayList<>();
        for (NativeEngine.Call call : NativeEngine.calls()) {
            names.add(call.name);
        }
        // Locale comes first, then window size, insets and content rect. The content rect spans
        // the whole 320 by 470 window starting at 0, 0.
        assertEquals(Arrays.asList("onInitLocale", "onWindowSizeChanged", "onWindowInsetsChanged",
                "onWindowContentRectChanged"), names);
        assertEquals(Arrays.asList("en-US", false), NativeEngine.calls("onInitLocale").get(0).args);
        assertEquals(Arrays.asList(320, 470), NativeEngine.calls("onWindowSizeChanged").get(0).args);
        assertEquals(Arrays.asList(0, 0, 320, 470), NativeEngine.calls("onWindowContentRectChanged").get(0).args);
    }
}
