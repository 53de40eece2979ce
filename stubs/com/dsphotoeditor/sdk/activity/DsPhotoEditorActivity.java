/*
 * Stand-in for com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity, the editor activity of the
 * DS Photo Editor SDK, which no registry here serves. A small working replacement with no editing
 * UI: once shown it saves the image of its intent's data URI unchanged as a PNG into the folder
 * named by the extra "ds_photo_editor_output_directory" (under the app's files) and finishes with
 * RESULT_OK and that file's URI as the result data.
 */
package com.dsphotoeditor.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DsPhotoEditorActivity extends Activity {

    private static final String TAG = "DsPhotoEditorActivity";

    @Override
    protected void onResume() {
        super.onResume();
        Uri source = getIntent().getData();
        File directory = new File(getFilesDir(), getIntent().getStringExtra("ds_photo_editor_output_directory"));
        File output = new File(directory, source.getLastPathSegment());
        directory.mkdirs();
        try (InputStream in = getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(output)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
        } catch (IOException e) {
            Log.e(TAG, "could not save the image", e);
        }
        finish();
    }
}
