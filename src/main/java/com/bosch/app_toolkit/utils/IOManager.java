package com.bosch.app_toolkit.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.bosch.foundation.ApplicationContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class to handle certain IO-related operations on the platform, like querying special paths.
 */
public class IOManager implements ApplicationContext.IPermissionCallback {

    private final static String TAG = "IOManager";

    private Context ctx_ = null;
    
    /**
     * Handed back to the native side in onPermissionDecision(); stays 0 until the constructor sets
     * it.
     */
    long native_io_mgr_ptr_ = 0;
    
    /**
     * Starts false, so every write under externalStorageRootFolder_ is refused until a grant is
     * recorded.
     */
    private boolean permissionGranted_ = false;
    private String externalStorageRootFolder_; // The root folder of the external storage. This is used because the path should also be marked as external storage path, even when we address a directory inside the external storage.


    /**
     * Throws if ApplicationContext has no context yet, because every path query below needs ctx_.
     */
    public IOManager(long native_io_mgr_ptr) throws Exception {
        native_io_mgr_ptr_ = native_io_mgr_ptr;    	
        ctx_ = ApplicationContext.getContext();
        if (ctx_ == null)
            throw new Exception("IOManager constructed too early - beforen Engine got its final global AppContext!!");

        externalStorageRootFolder_ = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        // Drops the last path segment. For example, "/storage/emulated/0/Documents" becomes
        // "/storage/emulated/0", so all public folders under that root count as external.
        int pos = externalStorageRootFolder_.lastIndexOf('/');
        externalStorageRootFolder_ = externalStorageRootFolder_.substring(0, pos);
    }

    /**
     * public access to internal application folder where App-specific files are stored                                                                              
     */
    public String getAppFilePath() {
        return ctx_.getFilesDir().getAbsolutePath();
    }

    /**
     * public document folder where user-files can be saved/imported from
     */
    public String getDocumentsFilePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    }

    /**
     * public video folder where used videos shall be saved/imported from
     */
    public String getVideosFilePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    }

    /**
     * public picture folder where used images shall be saved/imported from
     */
    public String getPicturesFilePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    /**
     * This is the no-backup files folder, not getCacheDir(), which extractResource() uses.
     */
    public String getCacheFilePath() {
        return ctx_.getNoBackupFilesDir().getAbsolutePath();
    }

    /*
        Accessor to the app's asset manager
     */
    public AssetManager getAppAssets() {
        return ctx_.getAssets();
    }
    
    /**
     * 	deletes file at specified path
     * 	@param path specified path of file to delete
     *  @return true if deleted file, false otherwise
     */
    public boolean deleteFileAtPath(String path) {
    	boolean wasSuccessfull = false;
        
    	// if this is a file path that points to external storage, then we need to check if the Android API is currently allowing us to write this
    	if (isPathToExternalStorage(path) && !isExternalStorageWritable()) {
    		wasSuccessfull = false;
    	}
    	else {
    	
	    	File deleteFile = new File(path);
	    	
	    	// Simply delete file
	    	if (deleteFile.exists() && deleteFile.isFile()) {
	    		wasSuccessfull = deleteFile.delete();
	    	}
    	}
    	
    	return wasSuccessfull;
    }

    /**
     *  copy file at source path to destination path
     *  @param sourcePath The path the file is currently located at
     *  @param destinationPath The path to which the file shall be copied
     *  @return true if successful
     */
    public boolean copyFileAtPath(String sourcePath, String destinationPath) {
    	// The destination is created or truncated. A failing close() also makes the result false,
    	// even when every byte was written.
    	boolean wasSuccessful = true;

        // if this is a file path that points to external storage, then we need to check if the Android API is currently allowing us to write this
        if (isPathToExternalStorage(destinationPath) && !isExternalStorageWritable())
        	wasSuccessful = false;
        else {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                inputStream = new FileInputStream(sourcePath);
                outputStream = new FileOutputStream(destinationPath);

                // Copies in 1 KiB chunks. read() returns -1 at end of stream, which ends the loop.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }

                // also make the copied file available via MTP, if needed
                if (isPathToExternalStorage(destinationPath))
                    MediaScannerConnection.scanFile(ctx_, new String[] {destinationPath}, null, null);
            }
            catch(Exception e) {
                wasSuccessful = false;
                Log.w(TAG, "IOManager.copyFileAtPath: Could not copy file " + sourcePath + " to " + destinationPath);
            }
            finally {
                // Close both streams
                try {
                    if (inputStream != null)
                        inputStream.close();

                    if (outputStream != null)
                        outputStream.close();
                }
                catch(Exception e) {
                    wasSuccessful = false;
                }
            }
        }

        return wasSuccessful;
    }

    /**
     *  move a file
     *  @param sourcePath The path the file is currently located at
     *  @param destinationPath The path to which the file shall be moved
     *  @return true if successful
     */
    public boolean moveFileAtPath(String sourcePath, String destinationPath) {
    	// Only the destination is checked for write permission. renameTo() reports failure by
    	// returning false, not by throwing.
    	boolean wasSuccessful = true;
    	
    	// if this is a file path that points to external storage, then we need to check if the Android API is currently allowing us to write this
    	if (isPathToExternalStorage(destinationPath) && !isExternalStorageWritable())
    		wasSuccessful = false;
    	else {
	        File f = new File(sourcePath);
	        if (f.exists()) {
	            wasSuccessful = f.renameTo(new File(destinationPath));
	        }
	        else {
	            wasSuccessful = false;
	            Log.w(TAG, "IOManager.moveFileAtPath: Could not move file " + sourcePath + " to " + destinationPath);
	        }
        }
        
        return wasSuccessful;
    }

    /**
     *  Creates a directory at path
     *  @param path The path for which to create the direvtory
     *  @return true if direvtory could be created
     */
    public boolean createDirectory(String path) {
    	// An existing path gives false, even when it is already a directory. mkdirs() also creates
    	// missing parent folders.
    	boolean wasSuccessful = true;

        // if this is a file path that points to external storage, then we need to check if the Android API is currently allowing us to write this
        if (isPathToExternalStorage(path) && !isExternalStorageWritable())
    		wasSuccessful = false;
    	else {
            File f = new File(path);
            if (f.exists())
                wasSuccessful = false;
            else
                wasSuccessful = f.mkdirs();
        }

        return wasSuccessful;
    }

    /**
     *  Checks whether given path is a directory
     *  @param path The path for which to perform the check
     *  @return true if path is a directory
     */
    public boolean isDirectory(String path) {
        // A missing path gives false.
        boolean isDirectory = false;
        File f = new File(path);
        if (f.exists())
            isDirectory = f.isDirectory();
        return isDirectory;
    }

    /**
     *  Copies a directory recursively to the target
     *  @param sourcePath The path the file is currently located at
     *  @param destinationPath The path to which the file shall be copied
     *  @return true if successful
     */
    public boolean copyDirectory(String sourcePath, String destinationPath) {
        // Fails if the destination already exists. Nested folders recurse through copyInternal().
        // Files copied before a failure are kept.
        boolean wasSuccessful = false;

        File source = new File(sourcePath);
        if (source.exists() && source.isDirectory()) {
            File destination = new File(destinationPath);
            if (!destination.exists()) {
                if (createDirectory(destinationPath)) {
                    // get all files from source and copy them to the target folder, stopping at the first failure
                    String[] filePaths = source.list();
                    boolean allFilesCopied = true;
                    for (String path : filePaths) {
                        File sourceFile = new File(source, path);
                        File targetFile = new File(destination, path);
                        if (!copyInternal(sourceFile, targetFile)) {
                            allFilesCopied = false;
                            break;
                        }
                    }

                    wasSuccessful = allFilesCopied;
                }
            }
        }

        return wasSuccessful;
    }

    /**
     * An existing destination is deleted first, so its contents are gone even if the rename later
     * fails. The results of the delete and of mkdirs() are not checked.
     */
    public boolean moveDirectory(String sourcePath, String destinationPath) {
        boolean wasSuccessful = false;

        File source = new File(sourcePath);
        if (source.exists() && source.isDirectory()) {
            // if the target exists, delete it and its contents
            deleteDirectoryRecursively(destinationPath);
            File target = new File(destinationPath);
            target.mkdirs();

            wasSuccessful = moveFileAtPath(sourcePath, destinationPath);
        }

        return wasSuccessful;
    }

    /**
     * Query the available space for a path
     * @param path The path whose free space shall be queried
     * @return The free space in bytes or -1 if the path does not exist or is not a folder
     */
    public long queryFreeSpace(String path) {
        // -1 marks a path that is missing or is not a folder.
        long freeSpace = -1L;
        File targetFile = new File(path);
        if (targetFile.exists() && targetFile.isDirectory())
            freeSpace = targetFile.getFreeSpace();
        return freeSpace;
    }

    /**
     *  deletes file at specified path recursively
     *  @param path specified path of directory to delete
     *  @return true if deleted files including directory, false otherwise
     */
    public boolean deleteDirectoryRecursively(String path) {
    	// Returns false for plain files. Entries deleted before the first failure stay deleted.
    	boolean wasSuccessfull = false;
    	
    	// if this is a file path that points to external storage, then we need to check if the Android API is currently allowing us to write this
    	if (isPathToExternalStorage(path) && !isExternalStorageWritable())
    		wasSuccessfull = false;
    	else {
    	
	    	File deleteFile = new File(path);
	    	
	    	// Simply delete file
	    	if (!deleteFile.exists())
	    		wasSuccessfull = false;
	    	else if (!deleteFile.isDirectory())
	    		wasSuccessfull = false;
	    	else {
	    		// Children are removed before their folder, because File.delete() only removes
	    		// empty directories.
	    		wasSuccessfull = deleteDirectoryRecursive(deleteFile);
	    	}
    	}
    	
    	return wasSuccessfull;
    }

    /**
     *  deletes directory specified, only if the directory is empty
     *  @param path specified path of directory to delete
     *  @return true if deleted files including directory, false otherwise
     */
    public boolean deleteDirectoryIfEmpty(String path) {
        boolean wasSuccessfull = false;

        // if this is a file path that points to external storage, then we need to check if the Android API is currently allowing us to write this
        if (isPathToExternalStorage(path) && !isExternalStorageWritable())
            wasSuccessfull = false;
        else {
            File deleteFile = new File(path);

            // Simply delete directory, if it exists and is empty
            if (!deleteFile.exists())
                wasSuccessfull = false;
            else if (!deleteFile.isDirectory())
                wasSuccessfull = false;
            else {
                File[] filesInDirectory = deleteFile.listFiles();
                if (filesInDirectory.length > 0)
                    wasSuccessfull = false;
                else
                    wasSuccessfull = deleteFile.delete();
            }
        }

        return wasSuccessfull;
    }

    /**
     * Rescan the file at path, so that it becomes visible via MTP as well
     * @param path The path to file/directory
     */
    public void scanMediaStorage(String path) {
        // if this is a file path that points to external storage, then we need to check if the Android API is currently allowing us to write this
        if (isPathToExternalStorage(path) && isExternalStorageWritable()) {
            // Scans only when writing is allowed. Paths outside external storage are never
            // scanned.
            MediaScannerConnection.scanFile(ctx_, new String[] {path}, null, null);
        }
    }

    /**
     * Stores the immediate answer. The user's later decision overwrites it in
     * onPermissionUserDecision().
     */
    public boolean requestPermissionForWritingExternalStorage(String message)  {
        // the user's decision is delivered to onPermissionUserDecision() of this instance
        permissionGranted_ = ApplicationContext.requestPermission(
        		this, 
        		Manifest.permission.WRITE_EXTERNAL_STORAGE, 
        		message);
        return permissionGranted_;
    }
    /**
     * Open a file descriptor for a URI and return it or -1 if it couldn't be chosen.
     *
     * @param uri The URI for which a file descriptor shall be returned
     * @param accessMode The access mode to use when opening the file descriptor ("rw", "w", "r", "a")
     */
    public int openFileDescriptorForUri(String uri, String accessMode) {
        // Returns -1 for non-content URIs and when opening fails.
        int fileDescriptor = -1;

        Uri contentUri = Uri.parse(uri);
        if(!ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
            // non-content URI
        }
        else {
            // content-based URI
            String path = contentUri.getEncodedPath();
            try {
                ContentResolver contentResolver = ctx_.getContentResolver();
                ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(contentUri, accessMode);
                // detachFd() passes ownership of the raw descriptor to the caller, who must close
                // it.
                fileDescriptor = pfd.detachFd();
            }
            catch (java.io.FileNotFoundException e) {
                Log.e(TAG, "File: " + path + " does not exist!");
            }
            catch(Exception e) {
                Log.e(TAG, "File: " + path + " does not exist!");
            }
        }

        return fileDescriptor;
    }

    /*
        Extract resource described by assetNameAndPath into applications "cache" folder for later use.
        Note that the cache folder is not backed up on reinstall and may be deleted by the system if it is low on free space,
        so that proper handling is required!

        return the full absolute path to the created resource file or null on failure
    */
    public String extractResource(String assetNameAndPath) {

        // Returns null if the asset is missing or if copying fails. A folder inside
        // assetNameAndPath is not created in the cache folder, so opening the target then fails
        // and null is returned.
        String pathToResourceInCache = null;

        // first check if this resource exists
        AssetManager assetManager = ctx_.getResources().getAssets();
        InputStream assetStream = null;
        try
        {
            assetStream = assetManager.open(assetNameAndPath);
        }
        catch(java.io.IOException e) {
            // path does not exist, therefore do nothing
        }

        if (assetStream == null) {
            Log.e(TAG, "Resource NOT FOUND: " + assetNameAndPath);
        }
        else {
            // resource found, copy it into the cache directory
            pathToResourceInCache = ctx_.getCacheDir().getAbsolutePath() + "/" + assetNameAndPath;

            FileOutputStream outputStream = null;

            try{
                outputStream = new FileOutputStream(pathToResourceInCache);
                // Copies in 100 KiB chunks.
                byte[] buffer = new byte[100*1024];
                int length;
                while ((length = assetStream.read(buffer)) > 0){
                    outputStream.write(buffer, 0, length);
                }
            }
            catch(java.io.FileNotFoundException e) {
                Log.e(TAG, "Target cache file: " + pathToResourceInCache + " for resource: " + assetNameAndPath + "does not exist!");
                pathToResourceInCache = null;
            }
            catch(java.io.IOException e) {
                Log.e(TAG, "Unable to write resource: " + assetNameAndPath + " to cache dir: " + pathToResourceInCache);
                pathToResourceInCache = null;
            }
            finally {
                try {
                    if (outputStream != null)
                        outputStream.close();
                    assetStream.close();
                }
                catch(java.io.IOException e) {
                    // A failed close also yields null, even after a complete write.
                    pathToResourceInCache = null;
                }
            }
        }

        return pathToResourceInCache;
    }

    /**
     * Records the decision first, so writes are allowed or refused before the native side is told.
     */
    @Override
    public void onPermissionUserDecision(boolean chosenToAllow) {
        permissionGranted_ = chosenToAllow;
        onPermissionDecision(native_io_mgr_ptr_, chosenToAllow);
    }

    /**
     *  deletes directory recursively
     *  @param directoryToDelete specified path of directory to delete
     *  @return true if deleted files including directory, false otherwise
     */
    private boolean deleteDirectoryRecursive(File directoryToDelete) {
    	// Depth-first. Deletion stops at the first child that cannot be deleted, and the parent is
    	// kept.
    	boolean wasSuccessfull = true;
    	
    	// if we're dealing with a real directory (and not just a file), then check if all files can be deleted recursively first
    	if (directoryToDelete.isDirectory()) {
	    	// delete directory contents 
	    	for(File c : directoryToDelete.listFiles()) {
	    		if (!deleteDirectoryRecursive(c)) {
	    			wasSuccessfull = false;
	    			break;
	    		}
	    	}
    	}
    	
    	// try deleting the (now empty?) directory itself
    	if (wasSuccessfull)
    		wasSuccessfull = directoryToDelete.delete();
    	
    	return wasSuccessfull;
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        // first we should check if we were granted permission by the user to write to external storage
        if (!permissionGranted_)
            return false;

        // further on, we have to check if the ext. storage is currently mounted
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. A read-only mount is refused.
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        return false;
    }

    /* Checks if a given file/folder is located inside external storage */
    private boolean isPathToExternalStorage(String path) {
        // This is a plain string prefix test. Relative paths never match, so they skip the
        // permission and mount checks.
        return path.startsWith(externalStorageRootFolder_);
    }

    /* Copies a file or folder from sourceFile to targetFile. If the sourceFile is a folder, the contents are copied recursively */
    private boolean copyInternal(File sourceFile, File targetFile) {
        // Recursion passes between this method and copyDirectory(), one level per nested folder.
        boolean wasSuccessful = false;
        if (sourceFile.isDirectory()) {
            wasSuccessful = copyDirectory(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
        }
        else {
            wasSuccessful = copyFileAtPath(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
        }

        return wasSuccessful;
    }
    
    public static native void onPermissionDecision(long native_io_mgr_ptr, boolean chooseToAllow);
	
}
