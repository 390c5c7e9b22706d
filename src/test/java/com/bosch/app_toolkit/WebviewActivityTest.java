/*
 * Checks that a file URL handed to the main activity opens a separate web view screen, which loads
 * exactly that URL. The test writes a small HTML page into the app's files directory and captures
 * the intent the main activity starts. It then builds the web view activity from that same intent,
 * so the URL has to travel inside it.
 */
package com.bosch.app_toolkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.bosch.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    // job 10
    @Test
    public void aFileUrlOpensInTheWebView() throws Exception {
        MainActivity activity = (MainActivity) Start.launch().get();
        File page = new File(activity.getFilesDir(), "manual.html");
        try (FileWriter writer = new FileWriter(page)) {
            writer.write("<html><body>Manual</body></html>");
        }
        String url = "file://" + page.getPath();

        activity.openFileInWebview(url);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so the page load has
        // already been requested when the content view is read.
        WebviewActivity webview = Robolectric.buildActivity(WebviewActivity.class, started).setup().get();
        WebView view = (WebView) shadowOf(webview).getContentView();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }
}
