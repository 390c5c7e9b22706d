package com.bosch.app_toolkit.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import com.bosch.foundation.ApplicationContext;

/**
 * Exposes the system clipboard as plain text only. Reads use just the first item of the primary
 * clip.
 */
public class Clipboard {

    private ClipboardManager clipboard_;

    public Clipboard(long native_clipboard_ptr) {
        Context appContext = ApplicationContext.getContext();
        clipboard_ = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public void onDestroy(){
        clipboard_ = null;
    }

    /**
     * The && stops early, so the clip description is only read when a primary clip exists.
     */
    public boolean hasContentPlainText() {
        // need to check whether a clip of type text/plain is on the clipboard right now
        return (clipboard_.hasPrimaryClip() && clipboard_.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN));
    }

    /**
     * Returns null when there is no primary clip, when it has no items or when its first item
     * holds no text.
     */
    public String getContentPlainText() {
        String plainText = null;

        if (clipboard_.hasPrimaryClip()) {
            ClipData clipData = clipboard_.getPrimaryClip();
            if (clipData.getItemCount() > 0) {
                // let's only handle the first item for now
                ClipData.Item item = clipData.getItemAt(0);
                CharSequence text = item.getText();
                plainText = text == null ? null : text.toString();
            }
        }

        return plainText;
    }

    /**
     * Replaces the whole primary clip with a single text item that has a null label.
     */
    public void setContentPlainText(String s) {
        String label = null; // we don't support labels/descriptions for the clipboard content

        // Create a new ClipData holding plain text with and no label
        clipboard_.setPrimaryClip(android.content.ClipData.newPlainText(label, s));
    }
}
