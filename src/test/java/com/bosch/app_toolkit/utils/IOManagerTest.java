/*
 * Checks the IO manager's file and folder operations, built with native id 21, against the app's
 * own directories and the public documents folder. Setup launches the app, marks external storage
 * as mounted and clears the native log. The tests then verify the path getters and the boolean
 * results of copy, move, create and delete. They also cover permission-gated writes to external
 * storage with media scanning, and opening descriptors for URIs. The helpers write and read UTF-8
 * text directly with java.nio, so the checks do not depend on the manager itself.
 */
package com.bosch.app_toolkit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import com.bosch.host.NativeEngine;
import com.bosch.host.Start;
import com.bosch.host.SystemPermissionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IOManagerTest {

    private Activity activity;
    private IOManager io;

    @Before
    public void startApp() throws Exception {
        activity = Start.launch().get();
        // External operations depend on this state. The second test later switches it to read-only
        // to see deletes refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        io = new IOManager(21L);
        NativeEngine.clear();
    }

    private static String write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    // job 15
    @Test
    public void filesAndFoldersAreCopiedMovedAndDeleted() throws IOException {
        assertEquals(activity.getFilesDir().getAbsolutePath(), io.getAppFilePath());
        // The cache path is the no-backup files directory, not the cache directory.
        assertEquals(activity.getNoBackupFilesDir().getAbsolutePath(), io.getCacheFilePath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath(),
                io.getDocumentsFilePath());

        String root = io.getAppFilePath();
        String plan = write(new File(root, "plan.txt"), "floor 1");
        assertTrue(io.copyFileAtPath(plan, root + "/copy.txt"));
        assertEquals("floor 1", read(root + "/copy.txt"));
        assertTrue(io.moveFileAtPath(root + "/copy.txt", root + "/moved.txt"));
        assertFalse(new File(root, "copy.txt").exists());
        assertTrue(io.deleteFileAtPath(root + "/moved.txt"));
        // Moving the file just deleted fails because the source no longer exists.
        assertFalse(io.moveFileAtPath(root + "/moved.txt", root + "/again.txt"));

        assertTrue(io.createDirectory(root + "/site/a"));
        // Creating a folder that already exists returns false, and so does copying a folder onto
        // an existing target further down.
        assertFalse(io.createDirectory(root + "/site/a"));
        write(new File(root, "site/a/cam.txt"), "cam");
        assertTrue(io.isDirectory(root + "/site"));
        assertFalse(io.isDirectory(plan));
        assertTrue(io.copyDirectory(root + "/site", root + "/site2"));
        assertEquals("cam", read(root + "/site2/a/cam.txt"));
        assertFalse(io.copyDirectory(root + "/site", root + "/site2"));
        assertTrue(io.moveDirectory(root + "/site2", root + "/site3"));
        assertEquals("cam", read(root + "/site3/a/cam.txt"));

        // The if-empty variant does not delete a folder that still holds a file. The recursive
        // variant removes the whole tree, but given a plain file it returns false.
        assertFalse(io.deleteDirectoryIfEmpty(root + "/site/a"));
        assertTrue(io.deleteDirectoryRecursively(root + "/site"));
        assertFalse(new File(root, "site").exists());
        assertFalse(io.deleteDirectoryRecursively(plan));
        assertTrue(io.createDirectory(root + "/empty"));
        assertTrue(io.deleteDirectoryIfEmpty(root + "/empty"));

        assertTrue(io.queryFreeSpace(root) > 0);
        // A path to a file rather than a folder makes the free-space query return -1.
        assertEquals(-1L, io.queryFreeSpace(plan));
    }

    @Test
    public void externalStorageIsWrittenOnlyWhenGrantedAndMounted() throws IOException {
        String documents = io.getDocumentsFilePath();
        String plan = write(new File(io.getAppFilePath(), "plan.txt"), "floor 1");
        // Without the write permission, creating or copying into documents fails even though
        // storage is mounted.
        assertFalse(io.createDirectory(documents + "/export"));
        assertFalse(io.copyFileAtPath(plan, documents + "/plan.txt"));

        // The request returns false while the system dialog is still open. Granting it reports the
        // decision to native as id 21 and true.
        assertFalse(io.requestPermissionForWritingExternalStorage("To export plans"));
        SystemPermissionDialog.answer(activity, true);
        assertEquals(Arrays.asList(21L, true), NativeEngine.calls("onPermissionDecision").get(0).args);

        // Each file written to external storage is handed to the media scanner, and an explicit
        // scan of the folder records the folder path too.
        assertTrue(io.copyFileAtPath(plan, documents + "/plan.txt"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(documents + "/plan.txt"));
        io.scanMediaStorage(documents);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(documents));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Once storage is read-only, the delete is refused and the file stays.
        assertFalse(io.deleteFileAtPath(documents + "/plan.txt"));
        assertTrue(new File(documents, "plan.txt").exists());
    }

    @Test
    public void descriptorsOpenOnlyForContentUrisAndMissingAssetsGiveNull() throws IOException {
        write(new File(io.getAppFilePath(), "plan.txt"), "floor 1");
        String uri = "content://com.bosch.bvip.projectassistant/files/plan.txt";
        // A content URI naming the file written above opens a descriptor number of zero or more. A
        // missing file, or a file-scheme URI for the same file, gives -1.
        assertTrue(io.openFileDescriptorForUri(uri, "r") >= 0);
        assertEquals(-1, io.openFileDescriptorForUri("content://com.bosch.bvip.projectassistant/files/none.txt", "r"));
        assertEquals(-1, io.openFileDescriptorForUri(Uri.fromFile(new File(io.getAppFilePath(), "plan.txt")).toString(), "r"));

        // An asset name that is not packaged yields null.
        assertNull(io.extractResource("missing.bin"));
    }
}
