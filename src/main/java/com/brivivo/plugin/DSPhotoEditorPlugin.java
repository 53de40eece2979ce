/*
 * Cordova plugin that takes a base64 image from JavaScript, writes it as a PNG into the app cache,
 * opens the photo editor activity on that file, and replies with the edited image as base64 PNG
 * text. The callbackContext saved in execute is shared with the permission callbacks and
 * onActivityResult, which reply later. pendingEditorArgs carries an openEditor call across a
 * storage-permission request. TEMP_PHOTO_NAME must be set by execute before the temp file is
 * written or deleted. Separately, a process-wide lifecycle callback adjusts the window insets of
 * every editor SDK activity each time one resumes.
 */
package com.brivivo.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.core.view.WindowCompat;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request codes are shared between methods: 200 is the editor result, 100 a gallery pick, and 2001
 * the storage-permission request.
 */
public class DSPhotoEditorPlugin extends CordovaPlugin {

    private static final String OPEN_EDITOR = "openEditor";
    /**
     * Lets the anonymous Runnable pass the plugin to startActivityForResult, since `this` inside
     * it would be the Runnable.
     */
    final CordovaPlugin plugin = this;
    /**
     * Overwritten on every execute, so the permission and activity results always answer the most
     * recent JavaScript call.
     */
    private CallbackContext callbackContext;
    /**
     * Static and null until the first execute, so it is computed once per process and shared by
     * the write in getRealPathFromBase64 and the delete in onActivityResult.
     */
    public static String TEMP_PHOTO_NAME;
    /**
     * Used both as the editor's output-directory extra and as the prefix of TEMP_PHOTO_NAME.
     */
    public static final String OUTPUT_PHOTO_DIRECTORY = "ds_photo_editor_tmp";

    private static final String TAG = "DSPhotoEditorPlugin";
    /** สีพื้นหลังของ decor view สำหรับ API 32 ลงไป */
    private static final int LEGACY_EDITOR_DECOR_BACKGROUND = -987148;
    /**
     * Compared with the runtime class name, so every activity in this SDK package gets the layout
     * fix, not only the editor activity.
     */
    private static final String DS_SDK_ACTIVITY_PREFIX = "com.dsphotoeditor.sdk.activity.";
    /**
     * Null means not registered. Holding it keeps registration to one instance and allows
     * unregistering in onDestroy.
     */
    private Application.ActivityLifecycleCallbacks dsPhotoEditorWindowLifecycle;

    private static final String VERIFY_PERMISSIONS = "verifyPermissions";
    /** The arguments of an openEditor call that waits for the storage permission. */
    private JSONArray pendingEditorArgs;

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        // The activity is needed to reach the Application. Without it no fix is installed, and
        // registerDsPhotoEditorWindowInsetsFix is not retried elsewhere in this class.
        if (cordova != null && cordova.getActivity() != null) {
            Log.d(TAG, "pluginInitialize: register DS Photo Editor window insets fix");
            registerDsPhotoEditorWindowInsetsFix();
        } else {
            Log.w(TAG, "pluginInitialize: activity not ready, window insets fix skipped");
        }
    }

    /**
     * ใช้ ActivityLifecycleCallbacks จะยิงตอน Activity ของ DS resume
     */
    private void registerDsPhotoEditorWindowInsetsFix() {
        // A second call keeps the first registration, so the callbacks never fire twice for one
        // resume.
        if (dsPhotoEditorWindowLifecycle != null) {
            return;
        }
        if (cordova == null || cordova.getActivity() == null) {
            Log.w(TAG, "registerDsPhotoEditorWindowInsetsFix: no activity");
            return;
        }
        // Registered on the Application, so it sees every activity in the process, including the
        // SDK activities launched by this plugin.
        dsPhotoEditorWindowLifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == null) {
                    return;
                }
                String cn = activity.getClass().getName();
                if (!cn.startsWith(DS_SDK_ACTIVITY_PREFIX)) {
                    return;
                }
                Log.d(TAG, "onActivityResumed: " + cn);
                // Runs on each resume, not only creation, so the layout is set again whenever an
                // editor screen returns to the foreground.
                applyDsEditorWindowLayout(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        };
        cordova.getActivity().getApplication().registerActivityLifecycleCallbacks(dsPhotoEditorWindowLifecycle);
        Log.d(TAG, "ActivityLifecycleCallbacks registered");
    }

    private void applyDsEditorWindowLayout(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            Log.w(TAG, "applyDsEditorWindowLayout: skip (null activity/window)");
            return;
        }
        // Applied immediately and once more from the decor view's message queue, after the current
        // resume work has finished.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), true);
        final View decor = activity.getWindow().getDecorView();
        decor.post(() ->
                WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), true));

        // Below API 29 only the fit-system-windows setting is applied and no padding listener is
        // installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //noinspection deprecation
            decor.setOnApplyWindowInsetsListener((v, insets) -> {
                int topInset = insets.getSystemWindowInsetTop();
                int bottomInset = insets.getSystemWindowInsetBottom();
                // Bottom padding is kept only when the bottom inset is taller than the top. Top
                // 63, bottom 126 gives padding 126; top 63, bottom 48 gives 0.
                if (bottomInset <= topInset) {
                    bottomInset = 0;
                }
                v.setPadding(0, topInset, 0, bottomInset);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                    v.setBackgroundColor(LEGACY_EDITOR_DECOR_BACKGROUND);
                }
                // Consuming the insets keeps child views from applying the same system insets on
                // top of this padding.
                return insets.consumeSystemWindowInsets();
            });
        }
    }

    @Override
    public void onDestroy() {
        // A null field afterwards lets registerDsPhotoEditorWindowInsetsFix register again if the
        // plugin is initialised anew.
        if (dsPhotoEditorWindowLifecycle != null && cordova != null && cordova.getActivity() != null) {
            cordova.getActivity().getApplication().unregisterActivityLifecycleCallbacks(dsPhotoEditorWindowLifecycle);
            dsPhotoEditorWindowLifecycle = null;
            Log.d(TAG, "onDestroy: unregistered ActivityLifecycleCallbacks");
        } else {
            Log.d(TAG, "onDestroy: skip unregister");
        }
        super.onDestroy();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        // Must happen before openEditor, because getRealPathFromBase64 builds its file from this
        // name.
        if (TEMP_PHOTO_NAME == null) {
            // For package "com.brivivo.demo" this gives "ds_photo_editor_tmp_demo.png".
            TEMP_PHOTO_NAME = OUTPUT_PHOTO_DIRECTORY + cordova.getActivity().getApplicationContext().getPackageName().replace("com.brivivo.", "_") + ".png";
        }

        // Actions match case-insensitively. Returning false for any other action lets Cordova
        // report an invalid action.
        if (VERIFY_PERMISSIONS.equalsIgnoreCase(action)) {
            verifyPermissions(callbackContext);
            return true;
        } else if (OPEN_EDITOR.equalsIgnoreCase(action)) {
            openEditor(args, callbackContext);
            return true;
        }

        return false;
    }

    private void verifyPermissions(CallbackContext callbackContext) {
        // Replies {"hasPermission": true|false}. Below API 29 a false result also starts a
        // permission request, whose answer goes to onRequestPermissionsResult.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    boolean hasPermission = checkStoragePermission();
                    JSONObject verifyResponse = new JSONObject();
                    verifyResponse.put("hasPermission", hasPermission);
                    callbackContext.success(verifyResponse);
                } catch (Exception ex) {
                    callbackContext.error(ex.getMessage());
                }
            }
        });
    }

    //region Open Editor
    private void openEditor(JSONArray args, CallbackContext callbackContext) {
        JSONObject config = null;

        // A missing or empty argument array gets an immediate error reply.
        if (args != null && args.length() > 0) {
            try {
                // The first argument must be a JSON object; anything else replies with the
                // JSONException message.
                config = args.getJSONObject(0);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
                return;
            }

            // A missing key yields "", which decodes to no bitmap, so getRealPathFromBase64
            // returns null and the call errors below.
            String imageBase64 = config.optString("imageBase64");

            // Both flags default to false, so tools stay hidden unless JavaScript passes true.
            boolean showImageCorrections = config.optBoolean("APP_IMAGE_CORRECTIONS", false);
            boolean showImageEffects = config.optBoolean("APP_IMAGE_EFFECTS", false);

            ArrayList<Integer> toolsToHide = new ArrayList<>();

            // With both flags false, 11 indices are hidden: 6 here and 5 in the next block.
            if (!showImageCorrections) {
                toolsToHide.add(0);
                toolsToHide.add(3);
                toolsToHide.add(4);
                toolsToHide.add(8);
                toolsToHide.add(9);
                toolsToHide.add(10);
            }

            if (!showImageEffects) {
                toolsToHide.add(1);
                toolsToHide.add(2);
                toolsToHide.add(5);
                toolsToHide.add(11);
                toolsToHide.add(13);
            }

            // Unboxed into the int[] form that is put into the intent extra.
            int[] toolsToHideArray = toolsToHide.stream().mapToInt(i -> i).toArray();

            String imagePath = getRealPathFromBase64(imageBase64);
            if (imagePath == null) {
                callbackContext.error("The image could not be read.");
                return;
            }
            Uri imageUri = Uri.parse("file://" + imagePath);

            // Without permission no editor is started yet; once the request is granted,
            // onRequestPermissionsResult opens it with these arguments.
            if (checkStoragePermission()) {
                // The editor is started on the UI thread. Request code 200 routes its result to
                // case 200 in onActivityResult.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(cordova.getActivity(), DsPhotoEditorActivity.class);
                        intent.setData(imageUri);
                        intent.putExtra("ds_photo_editor_output_directory", OUTPUT_PHOTO_DIRECTORY);
                        // With both flags true, no hide list is sent, so the editor shows its full
                        // tool set.
                        if (toolsToHideArray.length > 0) {
                            intent.putExtra("ds_photo_editor_tools_to_hide", toolsToHideArray);
                        }
                        cordova.startActivityForResult(plugin, intent, 200);
                    }
                });
            } else {
                // checkStoragePermission has already sent the request. The saved callbackContext
                // stays in place for the reply after a grant.
                pendingEditorArgs = args;
            }
        } else {
            callbackContext.error("Expected when using DSPhotoEditor.");
        }
    }
    //endregion


    //region Photo Permission
    private boolean checkStoragePermission() {
        // From API 29 on, no runtime storage permission is checked or requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            boolean readExternalStoragePermission = cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean writeExternalStoragePermission = cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // If either permission is missing, both are requested together. False is returned at
            // once because the grant arrives asynchronously.
            if (!readExternalStoragePermission || !writeExternalStoragePermission) {
                String[] permArray = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                cordova.requestPermissions(this, 2001, permArray);
                return false;
            } else {
                return true;
            }
        }
    }

    /** Cordova's activity hands permission results to this older name. */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Forwards to the newer method, so both entry points run the same grant and deny handling.
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Only the first result, READ_EXTERNAL_STORAGE in the order requested, decides between
        // grant and deny.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingEditorArgs != null) {
                JSONArray args = pendingEditorArgs;
                // Cleared before reopening so a later grant cannot start the same edit twice.
                // openEditor now passes its permission check.
                pendingEditorArgs = null;
                openEditor(args, callbackContext);
            }
            return;
        }

        // On denial, a non-cancelable dialog's only button requests again. pendingEditorArgs is
        // kept, so a later grant still opens the editor.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(cordova.getActivity());
        alertDialog.setMessage("The app needs this permission to edit photos on your device.");
        alertDialog.setPositiveButton("Update Permission", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkStoragePermission();
            }
        });

        alertDialog.setCancelable(false);
        alertDialog.create().show();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    //endregion


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as backing out of the editor, replies success with an empty
        // string rather than an error.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                //region Receive Direct Photo Editor
                case 200:
                    Uri filePath = data.getData();

                    // The edited image at the editor's output URI is re-encoded as base64 PNG.
                    String imageBase64 = getBase64FromUri(cordova.getActivity(), filePath);

                    // The temp copy that getRealPathFromBase64 wrote to the cache.
                    File destination = cordova.getActivity().getCacheDir();
                    // The cached input copy is removed whether or not the edited image could be
                    // read.
                    File imageFile = new File(destination, TEMP_PHOTO_NAME);

                    if (imageFile.exists()) {
                        imageFile.delete();
                    }

                    if (imageBase64 == null) {
                        callbackContext.error("The edited image could not be read.");
                    } else {
                        callbackContext.success(imageBase64);
                    }
                    break;
                //endregion

                //region Receive Gallery Photo
                case 100:
                    Uri selectedImageUri = data.getData();

                    if (selectedImageUri != null) {
                        // A picked gallery image goes straight to the editor without a hide list.
                        // Its result comes back through case 200.
                        Intent intent = new Intent(cordova.getActivity(), DsPhotoEditorActivity.class);
                        intent.setData(selectedImageUri);
                        intent.putExtra("ds_photo_editor_output_directory", OUTPUT_PHOTO_DIRECTORY);
                        cordova.startActivityForResult(plugin, intent, 200);
                    } else {
                        Log.i(TAG, "Please select an image from the Gallery");
                    }
                    break;
                    //endregion
            }
        } else {
            Log.i(TAG, "Exit DSPhotoEditor.");
            callbackContext.success("");
        }
    }

    //region Convert File Image
    private static String getBase64FromUri(Context context, Uri uri) {
        if (uri != null) {
            try {
                // Decodes the full image through the content resolver, then writes it out as PNG.
                // PNG is lossless, so the quality value of 100 has no effect.
                Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArr = stream.toByteArray();

                // NO_WRAP gives one line with no newline characters.
                return Base64.encodeToString(byteArr, Base64.NO_WRAP);
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Writes the decoded image to the single cache file TEMP_PHOTO_NAME, replacing any earlier
     * copy. Returns its absolute path, or null when the bitmap could not be decoded or written.
     */
    public String getRealPathFromBase64(String base64Image) {
        // Only the part after the first comma is decoded: "data:image/png;base64,AAAA" yields
        // "AAAA". Plain base64 with no comma is decoded whole.
        String[] imageArr = base64Image.split(",", 2);
        // NO_WRAP decoding expects the payload without line breaks.
        byte[] imageBytes = Base64.decode(imageArr[imageArr.length - 1], Base64.NO_WRAP);

        // Decode the byte array into a Bitmap
        Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        // Get the directory where the image will be saved
        File cacheDir = cordova.getActivity().getCacheDir();

        // Create the image file
        File file = new File(cacheDir, TEMP_PHOTO_NAME);

        // Stays null if the bitmap could not be decoded or written.
        String filePath = null;

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            // compress the bitmap to the file output stream
            decodedImage.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            // get the absolute path
            filePath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is flushed and closed even when compress failed, so no file handle is
            // left open.
            if (fOut != null) {
                try {
                    fOut.flush();
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return filePath;
    }

    /**
     * Returns the MediaStore DATA column of the first row for a content URI. If the resolver
     * returns no cursor, it falls back to the URI's own path.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return contentUri.getPath();
            }
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.getString(columnIndex);
        } finally {
            // The cursor is closed on every path, including when getColumnIndexOrThrow throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    //endregion

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        // After the activity is recreated, this restores the context so onActivityResult can still
        // reply to the waiting JavaScript call.
        this.callbackContext = callbackContext;
    }

}
