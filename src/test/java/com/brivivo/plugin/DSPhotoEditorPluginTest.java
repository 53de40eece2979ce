/*
 * Drives DSPhotoEditorPlugin through Cordova's prompt bridge as page script would. setUp takes the
 * bridge secret, exec sends a call and answer polls for the queued reply. Opening the editor
 * starts an activity for result, which is either run as the stub editor or answered by hand. The
 * tests then check the encoded reply, the permission path below API 29 and the padding the editor
 * takes from window insets.
 */
package com.brivivo.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;

import com.brivivo.bigy.MainActivity;
import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DSPhotoEditorPluginTest.FrameworkMedia.class)
public class DSPhotoEditorPluginTest {
    /** Takes the place of Robolectric's MediaStore shadow, whose getBitmap gives a blank image, so the framework's own runs. */
    @Implements(MediaStore.Images.Media.class)
    public static class FrameworkMedia {
    }

    private MainActivity main;
    private CordovaBridge bridge;
    /**
     * Token returned by gap_init; later gap and gap_poll messages carry it.
     */
    private String secret;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView web = ReflectionHelpers.getField(main, "appView");
        bridge = ReflectionHelpers.getField(web.getEngine(), "bridge");
        secret = bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0");
    }

    // The page's side of the bridge: exec, then poll until the answer is queued.
    private String exec(String action, String args) {
        // The default value holds the JSON argument array, and the message names the secret,
        // service, action and callback id "cb". The return is a queued reply or an empty string.
        return bridge.promptOnJsPrompt("https://localhost/", args, "gap:[" + secret + ",\"DSPhotoEditorPlugin\",\"" + action + "\",\"cb\"]");
    }

    private String answer(String r) throws InterruptedException {
        // Polls while r is empty, up to 500 times at 10 ms, about five seconds. A reply reads like
        // "<length> S01 cb s…": S or F for success or failure, the keep-callback flag, the status,
        // the callback id, then the payload, where s marks a string.
        for (int i = 0; r.isEmpty() && i < 500; i++) {
            Thread.sleep(10);
            r = bridge.promptOnJsPrompt("https://localhost/", "", "gap_poll:" + secret);
        }
        return r;
    }

    private static String base64(Bitmap image) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the pixels decode back exactly; NO_WRAP keeps line breaks out of the
        // JSON string.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private IntentForResult open(Bitmap image) {
        exec("openEditor", "[{\"imageBase64\":\"data:image/png;base64," + base64(image) + "\",\"APP_IMAGE_CORRECTIONS\":true}]");
        // Read right after exec, so the plugin must start the editor during the call.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void openEditorAnswersTheEditedImage() throws Exception {
        // Six distinct colours in a 3 by 2 image, so any pixel that is moved or recoloured fails
        // the last comparison.
        int[] pixels = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000, 0xFF123456};
        IntentForResult started = open(Bitmap.createBitmap(pixels, 3, 2, Bitmap.Config.ARGB_8888));
        assertEquals(200, started.requestCode);
        assertEquals("file://" + new File(main.getCacheDir(), "ds_photo_editor_tmp_bigy.png"), started.intent.getData().toString());
        assertArrayEquals(new int[]{1, 2, 5, 11, 13}, started.intent.getIntArrayExtra("ds_photo_editor_tools_to_hide"));
        // The stub editor saves the image unchanged and finishes with RESULT_OK; that result is
        // then handed to MainActivity.
        Activity editor = Robolectric.buildActivity(DsPhotoEditorActivity.class, started.intent).setup().get();
        shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        String r = answer("");
        assertTrue(r, r.contains(" S01 cb s"));
        // The base64 PNG begins just past the five characters of " cb s".
        byte[] png = Base64.decode(r.substring(r.indexOf(" cb s") + 5), Base64.DEFAULT);
        Bitmap edited = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] got = new int[6];
        edited.getPixels(got, 0, 3, 0, 0, 3, 2);
        assertArrayEquals(pixels, got);
    }

    @Test
    public void plainBase64OpensTheEditorAndAMissingImageFails() throws Exception {
        exec("openEditor", "[{\"imageBase64\":\"" + base64(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)) + "\"}]");
        assertEquals(200, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // An argument object with no image fails with status 9 and this message.
        assertTrue(answer(exec("openEditor", "[{}]")).endsWith(" F09 cb sThe image could not be read."));
    }

    @Test
    public void editorOpensOnceStoragePermissionIsGrantedBelowApi29() {
        // SDK_INT is static and outlives this test, so the finally block sets it back to 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, open(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)).intent.getAction());
            PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
            // Both results are 0, PERMISSION_GRANTED; only after this is the editor started with
            // request code 200.
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
            assertEquals(200, shadowOf(main).getNextStartedActivityForResult().requestCode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void verifyPermissionsAnswersTrue() throws Exception {
        // The payload is a JSON object, so there is no s marker.
        assertTrue(answer(exec("verifyPermissions", "[]")).endsWith(" S01 cb {\"hasPermission\":true}"));
    }

    @Test
    public void cancelNoArgumentsAndUnknownAction() throws Exception {
        IntentForResult started = open(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // A cancelled editor with no result data still answers success with an empty string.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answer("").endsWith(" S01 cb s"));
        assertTrue(answer(exec("openEditor", "[]")).endsWith(" F09 cb sExpected when using DSPhotoEditor."));
        // An unknown action fails with status 7, Cordova's invalid-action status.
        assertTrue(answer(exec("rotate", "[]")).contains(" F07 cb "));
    }

    @Test
    public void resumedEditorGetsDecorPaddingFromInsets() {
        Activity editor = Robolectric.buildActivity(DsPhotoEditorActivity.class, open(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)).intent).setup().get();
        View decor = editor.getWindow().getDecorView();
        // With insets 24 and 48 the editor's decor gets padding 24 and 48, but with 24 and 24 its
        // bottom padding is 0.
        decor.dispatchApplyWindowInsets(insets(24, 48));
        assertArrayEquals(new int[]{24, 48}, new int[]{decor.getPaddingTop(), decor.getPaddingBottom()});
        decor.dispatchApplyWindowInsets(insets(24, 24));
        assertArrayEquals(new int[]{24, 0}, new int[]{decor.getPaddingTop(), decor.getPaddingBottom()});
        View mainDecor = main.getWindow().getDecorView();
        mainDecor.dispatchApplyWindowInsets(insets(24, 48));
        // MainActivity's own decor takes no top padding from the same insets.
        assertEquals(0, mainDecor.getPaddingTop());
    }

    private static WindowInsets insets(int top, int bottom) {
        return new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, top, 0, bottom)).build();
    }
}
