/*
 * Checks CameraActivity under Robolectric: the folders and name dialog at start-up, single and
 * batch capture, discarding a batch, the remembered mode, a missing camera and the permission
 * requests. setUp gives every test a device with a camera, both permissions granted, and a picture
 * whose path is set as the camera.frame system property. The single-capture check shows a capture
 * saves that picture's bytes unchanged. Tests reach the name dialog and its buttons through the
 * latest dialog Robolectric saw, so each step assumes the expected dialog is the newest one.
 */
package com.torvoria.fastscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File appFolder, frame;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        appFolder = Pictures.appFolder();
        // frame is built on a new temporary file, which the rule removes after each test.
        frame = Pictures.photo(tmp.newFile("frame.jpg"));
        // Clearing this property, as captureWithoutAFrameReportsTheError does, makes the capture
        // fail.
        System.setProperty("camera.frame", frame.getPath());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // With both permissions granted start() reaches the preview; the permission tests deny
        // them again first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private CameraActivity start() {
        // setup() takes the activity through create, start and resume, so dialogs shown at
        // start-up already exist.
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    /** Types name into the new document dialog and presses Finish. */
    private static MaterialDialog name(String name) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.info_input_text)).setText(name);
        // POSITIVE is the Finish button; the returned dialog lets callers check whether it stayed
        // open.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void startUpMakesTheFoldersAndAsksForAName() {
        CameraActivity activity = start();
        assertTrue(new File(appFolder, ".images").isDirectory());
        assertNotNull("the preview runs", ((TextureView) activity.findViewById(R.id.textureView)).getSurfaceTexture());
        // An empty name keeps the dialog open and shows a toast, and a real name then closes it.
        MaterialDialog dialog = name("");
        assertTrue("an empty name is refused", dialog.isShowing());
        assertEquals("Please enter folder name you want to create.", ShadowToast.getTextOfLatestToast());
        name("Receipts");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void defaultNameIsNewDocWithATimestamp() {
        CameraActivity activity = start();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        activity.findViewById(R.id.fab_take_picture).performClick();
        String[] docs = new File(appFolder, ".images").list();
        assertEquals(1, docs.length);
        assertTrue(docs[0], docs[0].matches("New Doc \\d{8}_\\d{6}"));
    }

    @Test
    public void singleCaptureSavesThePictureAndOpensResult() throws Exception {
        CameraActivity activity = start();
        name("Receipts");
        activity.findViewById(R.id.fab_take_picture).performClick();

        File[] pages = new File(appFolder, ".images/Receipts").listFiles();
        assertEquals(1, pages.length);
        assertTrue(pages[0].getName().matches("\\d+\\.jpg"));
        // Byte-for-byte equality shows the saved page is the camera frame written unchanged.
        assertArrayEquals(java.nio.file.Files.readAllBytes(frame.toPath()), java.nio.file.Files.readAllBytes(pages[0].toPath()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        // imgUri carries the absolute path as a plain string and imgDocName only the file name.
        assertEquals(pages[0].getAbsolutePath(), next.getStringExtra("imgUri"));
        assertEquals(pages[0].getName(), next.getStringExtra("imgDocName"));
        // A single capture hands over to ResultActivity and finishes the camera screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void captureWithoutAFrameReportsTheError() {
        System.clearProperty("camera.frame");
        CameraActivity activity = start();
        name("Receipts");
        activity.findViewById(R.id.fab_take_picture).performClick();
        // Without a frame the capture error is toasted, nothing is started and the processing
        // indicator is hidden again.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ImageCaptureError: UNKNOWN_ERROR"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.processing_img).getVisibility());
    }

    @Test
    public void batchCapturesAreCountedAndDoneOpensThemAll() {
        CameraActivity activity = start();
        name("Batch");
        activity.findViewById(R.id.btn_batch_mode).performClick();
        View fab = activity.findViewById(R.id.fab_take_picture);
        fab.performClick();
        fab.performClick();
        // Each batch capture raises the count shown on the done button, here 2 after two clicks.
        assertEquals("2", ((TextView) activity.findViewById(R.id.btn_multi_done_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_multi_done).getVisibility());

        activity.findViewById(R.id.btn_multi_done).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Done passes the batch page paths, their file names and the document folder; the names
        // list lines up with the paths list, as the check at index 1 shows.
        ArrayList<String> paths = next.getStringArrayListExtra("imgUriMulti");
        assertEquals(2, paths.size());
        for (String path : paths) {
            assertTrue(new File(path).isFile());
        }
        assertEquals(new File(paths.get(1)).getName(), next.getStringArrayListExtra("imgUriMultiNames").get(1));
        assertEquals(new File(appFolder, ".images/Batch").getPath(), next.getStringExtra("imgUriMultiDoc"));
    }

    @Test
    public void discardDeletesTheBatch() throws Exception {
        CameraActivity activity = start();
        name("Batch");
        activity.findViewById(R.id.btn_batch_mode).performClick();
        activity.findViewById(R.id.fab_take_picture).performClick();
        // Close asks for confirmation; its positive button deletes the batch, and a folder holding
        // only batch pages goes with it. The screen then returns to single mode with the done
        // button hidden.
        activity.findViewById(R.id.btn_close).performClick();
        MaterialDialog discard = (MaterialDialog) ShadowDialog.getLatestDialog();
        discard.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(new File(appFolder, ".images/Batch").exists());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_multi_done).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_single_mode).getVisibility());

        // Pages the document had before this batch stay.
        Pictures.photo(new File(appFolder, ".images/Batch/1.jpg"));
        // 1.jpg is made outside the camera, so discarding the following batch must remove only the
        // newly captured page.
        activity.findViewById(R.id.fab_take_picture).performClick();
        activity.findViewById(R.id.btn_close).performClick();
        discard.getActionButton(DialogAction.POSITIVE).performClick();
        assertArrayEquals(new String[]{"1.jpg"}, new File(appFolder, ".images/Batch").list());
    }

    @Test
    public void modeIsRememberedInPreferences() {
        start().findViewById(R.id.btn_batch_mode).performClick();
        // The mode is stored as isMultiMode in the Settings preferences as soon as the button is
        // clicked.
        assertTrue(app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("isMultiMode", false));

        // A new activity reads the stored mode, so its first capture is a batch capture and starts
        // nothing; switching back stores false.
        CameraActivity again = start();
        name("Again");
        again.findViewById(R.id.fab_take_picture).performClick();
        assertNull("a batch capture opens nothing", shadowOf(again).getNextStartedActivity());
        again.findViewById(R.id.btn_single_mode).performClick();
        assertFalse(app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("isMultiMode", true));
    }

    @Test
    public void noCameraShowsAnErrorThatCloses() {
        // Without a camera feature an alert appears, and its positive button closes the screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        CameraActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // isFinishing is checked only after the main looper's posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedCameraPermissionSaysSoAndRefreshStartsAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        // While the camera is refused no .images folder is made.
        assertFalse(new File(appFolder, ".images").exists());

        // The result is fed in directly under code 1001, the code used for the camera permission.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied for Camera", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A granted result creates the folders and shows the refresh button, which restarts the
        // preview and hides itself; a capture then saves one page.
        assertTrue(new File(appFolder, ".images").isDirectory());
        View refresh = activity.findViewById(R.id.refresh_camera);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        name("Later");
        refresh.performClick();
        assertEquals(View.INVISIBLE, refresh.getVisibility());
        activity.findViewById(R.id.fab_take_picture).performClick();
        assertEquals(1, new File(appFolder, ".images/Later").list().length);
    }

    @Test
    public void firstLaunchGrantingOneByOneStartsTheCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity activity = start();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With both refused at launch, granting the camera alone leads the refresh button to ask
        // for storage next, under code 1002.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        name("First");
        activity.findViewById(R.id.refresh_camera).performClick();
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once storage is granted too, a capture saves one page into the named folder.
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.findViewById(R.id.fab_take_picture).performClick();
        assertEquals(1, new File(appFolder, ".images/First").list().length);
    }
}
