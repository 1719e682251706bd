/*
 * Captures document photos with CameraX and hands them to ResultActivity, either one at a time or
 * as a batch that shares one folder. onCreate checks for a camera, asks for CAMERA and then
 * WRITE_EXTERNAL_STORAGE, prepares the root and its .images folder, asks for a document name and
 * binds the preview and capture use cases. onRequestPermissionsResult and the refresh button
 * repeat parts of that setup after a grant. Each shutter tap writes a JPEG named by the current
 * millisecond time into .images/docName. Single mode opens ResultActivity right after one save,
 * while batch mode collects paths in two parallel lists until the done button passes them on or
 * the discard dialog deletes them.
 */
package com.torvoria.fastscanner;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureConfig;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * The activity is its own Executor for CameraX capture callbacks; execute runs each command inline
 * on the calling thread, which is why those callbacks switch to the UI thread with runOnUiThread
 * before touching views.
 */
public class CameraActivity extends AppCompatActivity implements Executor {
    /**
     * Request codes that onRequestPermissionsResult switches on: 1001 marks the camera request and
     * 1002 the storage request, and any other code makes that method throw.
     */
    private static final int CAMERA_REQUEST_CODE = 1001;
    private final int WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 1002;
    private static final String TAG = "CameraActivity";
    private TextureView textureView;
    private Preview preview;
    /**
     * Target of the next capture, replaced on every shutter tap before takeSinglePicture or
     * takeMultiPicture reads it.
     */
    private File file;
    /**
     * docName starts as "New Doc " with a trailing space, so the dialog's Default button yields
     * that prefix followed directly by a timestamp; imgName holds only the single-mode file name,
     * which is forwarded as imgDocName.
     */
    private String imgName, docName = "New Doc ";

    private FloatingActionButton fab_take_picture;
    private ImageButton btn_single_mode, btn_batch_mode, btn_close, btn_multi_done;

    ProgressBar processing_img;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    Button refresh;

    /**
     * Batch flag: 0 until the first batch capture creates the document folder, then 1 so later
     * taps reuse docPath; setSingleMode and the discard dialog reset it to 0.
     */
    private int isMulti = 0;
    private String docPath;
    /**
     * Count of batch pictures saved so far, shown on btn_multi_done_text; it grows only in the
     * save callback, so failed captures are not counted.
     */
    private int totalPictures = 0;
    /**
     * Parallel lists in capture order: entry i of multiFilePaths is the absolute path whose file
     * name is entry i of multiFileNames. Both are created as ArrayList, which keeps the casts in
     * the done handler valid.
     */
    private List<String> multiFilePaths = new ArrayList<>();
    private List<String> multiFileNames = new ArrayList<>();
    /**
     * mResultDialog is the name prompt rebuilt by each makeDialog call; mResultDialogDiscard is
     * the batch discard confirmation built once in onCreate.
     */
    MaterialDialog mResultDialog, mResultDialogDiscard;
    EditText folder_name;
    TextView btn_multi_done_text;

    /**
     * Null until startCamera runs; both capture methods call it directly, so a capture needs
     * startCamera to have completed first.
     */
    private ImageCapture imageCapture;

    // App root directory; documents are created as {DocName} in .images
    private File root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        textureView = findViewById(R.id.textureView);
        fab_take_picture = findViewById(R.id.fab_take_picture);
        btn_single_mode = findViewById(R.id.btn_single_mode);
        btn_batch_mode = findViewById(R.id.btn_batch_mode);
        btn_close = findViewById(R.id.btn_close);
        btn_multi_done = findViewById(R.id.btn_multi_done);
        btn_multi_done_text = findViewById(R.id.btn_multi_done_text);
        refresh = findViewById(R.id.refresh_camera);
        processing_img = findViewById(R.id.processing_img);

        // The "Settings" file keeps the isMultiMode flag that the mode restore below and the
        // shutter handler read, so the last chosen mode survives a restart.
        prefs = getApplicationContext().getSharedPreferences("Settings", MODE_PRIVATE);
        editor = prefs.edit();

        // Check For CAMERA
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // A missing CAMERA grant sends the user to the permission prompt and leaves the rest
            // of setup to onRequestPermissionsResult; only when both grants are already held does
            // onCreate build the folders, show the name dialog and start the camera itself.
            if (!getPermissionStatus()) {
                grantPermission();
            } else {
                // Check for WRITE_EXTERNAL_STORAGE
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    // Runtime requests exist only from API 23, so on older versions this branch
                    // requests nothing and the camera is not started from onCreate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
                } else {
                    // Pictures end up as <external
                    // storage>/<app_name>/.images/<docName>/<millis>.jpg.
                    root = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));

                    if (!root.exists()) {
                        Log.d("MainActivity", "root not exist : " + root);
                        // If the root cannot be created, neither the name dialog nor the camera is
                        // started, so the preview stays empty.
                        if (!root.mkdirs()) {
                            Log.d("MainActivity", "failed to create directory");
                        } else {
                            File imageSaveDir = new File(root, ".images");
                            if (!imageSaveDir.exists()) {
                                Log.d("MainActivity: onCreate", ".images not exist : " + imageSaveDir);
                                if (!imageSaveDir.mkdirs()) {
                                    Log.d("MainActivity: onCreate", "failed to create .images directory");
                                }
                            }
                            // this is just a function to handle user input for asking new folder name
                            // and etc.
                            makeDialog();
                            // Binding happens after the folders exist, and the non-cancelable name
                            // prompt from makeDialog sits over the preview until a name is chosen.
                            startCamera();
                        }
                    } else {
                        // Root already present: only the .images subfolder may need creating, then
                        // the same dialog and camera start follow as in the fresh-root path.
                        File imageSaveDir = new File(root, ".images");
                        if (!imageSaveDir.exists()) {
                            Log.d("MainActivity: onCreate", ".images exist : " + imageSaveDir);
                            if (!imageSaveDir.mkdirs()) {
                                Log.d("MainActivity: onCreate", "failed to create .images directory");
                            }
                        }
                        Log.d(TAG, "Root Exists");
                        makeDialog();
                        startCamera();
                    }
                }
            }
        } else {
            noCameraError();
        }

        // Set Previous Mode
        if (prefs.getBoolean("isMultiMode", false)) {
            setMultiMode();
        } else {
            setSingleMode();
        }

        // Dialog to Discard Multifile pdf
        mResultDialogDiscard = new MaterialDialog.Builder(this)
                .title("Note")
                .content("Captured pictures can't be restored. Are you sure you want to discard these pictures")
                .positiveText("Discard")
                .negativeText("Cancel")
                .cancelable(false)
                .autoDismiss(false)
                .onPositive((dialog, which) -> {
                    // Remove this batch's pictures and their references from the arraylists. The
                    // folder goes too, unless it still holds pages from before this batch.
                    for (String path : multiFilePaths) {
                        removeMultiPicture(new File(path));
                    }
                    new File(docPath).delete();
                    mResultDialogDiscard.dismiss();
                    // Clearing the lists and counter and setting isMulti to 0 returns the screen
                    // to its pre-batch layout, so the next batch tap takes the first-picture
                    // branch again and recomputes docPath.
                    multiFilePaths.clear();
                    multiFileNames.clear();
                    totalPictures = 0;
                    btn_multi_done.setVisibility(View.INVISIBLE);
                    btn_multi_done_text.setVisibility(View.INVISIBLE);
                    btn_close.setVisibility(View.INVISIBLE);
                    btn_single_mode.setVisibility(View.VISIBLE);
                    isMulti = 0;
                }).onNegative((dialog, which) -> mResultDialogDiscard.dismiss()).build();


        // The refresh button starts hidden; only a granted camera request on API 23 or higher
        // shows it.
        refresh.setVisibility(View.INVISIBLE);


        fab_take_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(CameraActivity.this, "Processing...", Toast.LENGTH_SHORT).show();
                // The mode is read from preferences at tap time, not from isMulti, so pressing a
                // mode button takes effect on the next tap.
                if (!prefs.getBoolean("isMultiMode", false)) {
                    // Create New DIR in root by docName if it's not false
                    Log.d(TAG, "docName : " + docName);
                    // createDocDir returns false only when the folder is missing and cannot be
                    // made; in that case nothing is captured and the progress bar stays hidden.
                    if (createDocDir(docName)) {
                        // imgName is kept in a field because the save callback forwards it to
                        // ResultActivity as imgDocName.
                        imgName = System.currentTimeMillis() + ".jpg";
                        file = new File(root + "/.images/" + docName, imgName);
                        Log.d(TAG, "filePath : " + file);
                        processing_img.setVisibility(View.VISIBLE);
                        takeSinglePicture();
                    }
                } else {

                    // Depending on number of pictures show different GUI
                    btn_multi_done.setVisibility(View.VISIBLE);
                    btn_multi_done_text.setVisibility(View.VISIBLE);
                    btn_close.setVisibility(View.VISIBLE);
                    // With the single-mode button hidden, the user cannot switch back to single
                    // mode until the batch is discarded or its first capture fails.
                    btn_single_mode.setVisibility(View.INVISIBLE);

                    // Create DIR only for the first picture
                    if (isMulti == 0) {
                        isMulti = 1;
                        docPath = root + "/.images/" + docName;
                        Log.d(TAG, "docName : " + docName);
                        if (createDocDir(docName)) {
                            file = new File(docPath, System.currentTimeMillis() + ".jpg");
                            Log.d(TAG, "filePath : " + file.getName());
                            processing_img.setVisibility(View.VISIBLE);
                            takeMultiPicture();
                        }
                    } else {
                        // Later batch pictures go straight into docPath without another
                        // createDocDir call.
                        file = new File(docPath, System.currentTimeMillis() + ".jpg");
                        Log.d(TAG, "filePath : " + file);
                        processing_img.setVisibility(View.VISIBLE);
                        takeMultiPicture();
                    }
                    // End create DIR for first picture
                }
            }
        });

        btn_single_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSingleMode();
            }
        });

        btn_batch_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMultiMode();
            }
        });

        // Discarding is offered only once at least one picture has been saved; with an empty list
        // the tap does nothing.
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (multiFilePaths.size() != 0) {
                    mResultDialogDiscard.show();
                }
            }
        });

        btn_multi_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no saved pictures the tap is ignored. Otherwise the extras carry both lists
                // and the folder path, and finishing lets onDestroy unbind the camera.
                if (multiFilePaths.size() != 0) {
                    // There are pictures
                    CameraActivity.this.startActivity(new Intent(CameraActivity.this, ResultActivity.class)
                            .putStringArrayListExtra("imgUriMulti", (ArrayList<String>) multiFilePaths)
                            .putStringArrayListExtra("imgUriMultiNames", (ArrayList<String>) multiFileNames)
                            .putExtra("imgUriMultiDoc", docPath));
                    CameraActivity.this.finish();
                }
            }
        });

        // Reapplies the preview transform whenever the view is laid out again, since the transform
        // depends on the view's width and height.
        textureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateTransform();
            }
        });

        // Retry path after a camera grant. It rechecks both permissions and, when both are held,
        // rebuilds the folders and binds the camera, which onRequestPermissionsResult does not do
        // for the camera code. It does not show the name dialog, because that dialog already
        // appeared when the camera grant arrived.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears on every tap, before the permission checks run.
                Toast.makeText(CameraActivity.this, "Please restart app to apply changes.", Toast.LENGTH_SHORT).show();
                if (!getPermissionStatus()) {
                    grantPermission();
                } else {
                    // Check for WRITE_EXTERNAL_STORAGE
                    if (ContextCompat.checkSelfPermission(CameraActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
                    } else {
                        root = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));

                        if (!root.exists()) {
                            Log.d(TAG, "root not exist : " + root);
                            if (!root.mkdirs()) {
                                Log.d(TAG, "failed to create directory");
                            } else {
                                File imageSaveDir = new File(root, ".images");
                                if (!imageSaveDir.exists()) {
                                    Log.d(TAG, ".images not exist : " + imageSaveDir);
                                    if (!imageSaveDir.mkdirs()) {
                                        Log.d(TAG, "failed to create .images directory");
                                    }
                                }
                                startCamera();
                            }
                        } else {
                            File imageSaveDir = new File(root, ".images");
                            if (!imageSaveDir.exists()) {
                                Log.d("MainActivity: onCreate", ".images exist : " + imageSaveDir);
                                if (!imageSaveDir.mkdirs()) {
                                    Log.d("MainActivity: onCreate", "failed to create .images directory");
                                }
                            }
                            Log.d(TAG, "Root Exists");
                            startCamera();
                        }
                    }
                }
                // The button hides after every tap whatever the outcome; only a later camera grant
                // shows it again.
                refresh.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Runtime permission prompts, and so the refresh button, apply only from API 23 (M) upward.
     */
    private boolean isGreaterAndroid() {
        // check for api 23 or higher
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Builds and shows the non-cancelable prompt for the document name. docName changes only when
     * one of its two buttons is pressed; until then it keeps its previous value.
     */
    private void makeDialog() {
        mResultDialog = new MaterialDialog.Builder(this)
                .positiveText("Finish")
                .neutralText("Default")
                .customView(R.layout.info_dialog, false)
                .cancelable(false)
                .autoDismiss(false)

                .onPositive((dialog, which) -> {

                    // An empty entry keeps the dialog open with a hint. Any non-empty text,
                    // including spaces only, becomes docName exactly as typed and later a folder
                    // name.
                    if (folder_name.getText().toString().equals("")) {
                        Toast.makeText(this, "Please enter folder name you want to create.", Toast.LENGTH_LONG).show();
                    } else {
                        docName = folder_name.getText().toString();
                        mResultDialog.dismiss();
                    }
                })
                .onNeutral((dialog, which) -> {
                    // Default appends a yyyyMMdd_HHmmss stamp to the current docName. On first use
                    // that gives "New Doc " followed by the stamp.
                    docName += new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                    mResultDialog.dismiss();
                })
                .build();

        // folder_name is bound only here, and the dialog is shown only when its custom layout is
        // present.
        if (mResultDialog.getCustomView() != null) {
            folder_name = mResultDialog.getCustomView().findViewById(R.id.info_input_text);
            TextView dialog_text = mResultDialog.getCustomView().findViewById(R.id.info_text);
            dialog_text.setText("New Document Name");
            mResultDialog.show();
        }
    }

    // Create DocDir with name documentName
    private boolean createDocDir(String DocumentName) {
        // The folder sits under root/.images. An existing folder counts as success, and mkdirs
        // also creates .images if that is missing.
        final File docDir = new File(root + "/.images", DocumentName);
        if (!docDir.exists()) {
            Log.d("MainActivity", "Doc does not exist : " + docDir);
            if (!docDir.mkdirs()) {
                Log.d("MainActivity", "failed to create DocDir directory");
                return false;
            }
        }
        return true;
    }

    /**
     * Saves to the field file. On success it opens ResultActivity with the image path, the
     * document folder and the file name, then finishes. On failure it only hides the progress bar
     * and toasts the error, so the user stays here and can tap again.
     */
    private void takeSinglePicture() {
        // Passing this as the executor means the callbacks run on whichever thread CameraX invokes
        // them from.
        imageCapture.takePicture(file, this, new ImageCapture.OnImageSavedListener() {
            @Override
            public void onImageSaved(@NonNull File file) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processing_img.setVisibility(View.GONE);
                        CameraActivity.this.startActivity(new Intent(CameraActivity.this, ResultActivity.class)
                                .putExtra("imgUri", file.getAbsolutePath())
                                .putExtra("imgDocPath", root + "/.images/" + docName)
                                .putExtra("imgDocName", imgName));
                        CameraActivity.this.finish();
                    }
                });
            }

            @Override
            public void onError(@NonNull ImageCapture.ImageCaptureError imageCaptureError, @NonNull String message, @Nullable Throwable cause) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processing_img.setVisibility(View.GONE);
                        Toast.makeText(CameraActivity.this, "ImageCaptureError: " + imageCaptureError + "\nMessage: " + message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Unlike single mode, a successful save keeps the activity open and only records the file for
     * the batch.
     */
    private void takeMultiPicture() {
        imageCapture.takePicture(file, this, new ImageCapture.OnImageSavedListener() {
            @Override
            public void onImageSaved(@NonNull File file) {
                runOnUiThread(() -> {
                    // Updating both lists and the counter inside the same UI-thread runnable keeps
                    // them in step with the views and click handlers that read them.
                    multiFilePaths.add(file.getAbsolutePath());
                    multiFileNames.add(file.getName());
                    // Pre-increment shows the new total; for example, the third saved picture sets
                    // the label to "3".
                    btn_multi_done_text.setText(String.valueOf(++totalPictures));
                    processing_img.setVisibility(View.GONE);
                });
            }

            @Override
            public void onError(@NonNull ImageCapture.ImageCaptureError imageCaptureError, @NonNull String message, @Nullable Throwable cause) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // With nothing saved yet, the batch controls revert to the idle layout;
                        // after at least one save they stay, so the batch can still be finished or
                        // discarded.
                        if (totalPictures == 0) {
                            btn_multi_done.setVisibility(View.INVISIBLE);
                            btn_multi_done_text.setVisibility(View.INVISIBLE);
                            btn_close.setVisibility(View.INVISIBLE);
                            btn_single_mode.setVisibility(View.VISIBLE);
                        }
                        processing_img.setVisibility(View.GONE);
                        Toast.makeText(CameraActivity.this, "ImageCaptureError: " + imageCaptureError + "\nMessage: " + message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Deletes a file, or a directory after emptying it depth first. It stops at the first child
     * that cannot be removed and returns false, leaving the rest in place. The discard handler
     * passes single image files, where only the final delete applies.
     */
    private boolean removeMultiPicture(File f) {
        if (f.isDirectory()) {
            String[] children = f.list();
            for (int i = 0; i < children.length; i++) {
                if (!(removeMultiPicture(new File(f, children[i])))) {
                    Log.d(TAG, "removeMultiPicture: Failed to remove picture : " + f);
                    return false;
                }
            }
        }
        return f.delete();
    }

    /**
     * Highlights the single-mode button and persists false with commit, which writes
     * synchronously, so the shutter handler's next read sees it. It also resets isMulti, so a
     * later batch starts with a fresh docPath.
     */
    private void setSingleMode() {

        btn_single_mode.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        btn_single_mode.setImageResource(R.drawable.ic_single_mode_white_24dp);

        btn_batch_mode.setBackgroundColor(Color.TRANSPARENT);
        btn_batch_mode.setImageResource(R.drawable.ic_batch_mode_24dp);

        editor.putBoolean("isMultiMode", false);
        editor.commit();
        isMulti = 0;
    }

    /**
     * Same as setSingleMode but for batch mode. isMulti is left unchanged, so a batch already in
     * progress keeps its docPath.
     */
    private void setMultiMode() {

        btn_batch_mode.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        btn_batch_mode.setImageResource(R.drawable.ic_batch_mode_white_24dp);

        btn_single_mode.setBackgroundColor(Color.TRANSPARENT);
        btn_single_mode.setImageResource(R.drawable.ic_single_mode_24dp);

        editor.putBoolean("isMultiMode", true);
        editor.commit();
    }

    /**
     * Creates new Preview and ImageCapture use cases on each call and binds them to this
     * activity's lifecycle, so CameraX starts and stops them with the activity. onDestroy unbinds
     * them.
     */
    private void startCamera() {
        PreviewConfig previewConfig = new PreviewConfig.Builder().build();
        preview = new Preview(previewConfig);

        // The capture rotation is read from the display once, at bind time; this code does not
        // update it afterwards.
        ImageCaptureConfig imageCaptureConfig = new ImageCaptureConfig.Builder()
                .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                .build();
        imageCapture = new ImageCapture(imageCaptureConfig);

        // Each new preview output replaces the TextureView's surface and immediately reapplies the
        // rotation transform.
        preview.setOnPreviewOutputUpdateListener(
                output -> {
                    textureView.setSurfaceTexture(output.getSurfaceTexture());
                    updateTransform();
                });

        CameraX.bindToLifecycle(this, preview, imageCapture);
    }


    /**
     * Counter-rotates the preview by the display rotation around the view centre, then rescales so
     * the rotated content fills the view again. For example, a 1080x1920 view at ROTATION_90 is
     * rotated by -90 degrees and its mapped bounds become 1920x1080, giving scale factors
     * 1080/1920 = 0.5625 horizontally and 1920/1080 ≈ 1.78 vertically. At ROTATION_0 or
     * ROTATION_180 the bounds keep their size and both factors are 1.
     */
    private void updateTransform() {
        float w = textureView.getWidth();
        float h = textureView.getHeight();
        float rotationDgr;
        int rotation = textureView.getDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                rotationDgr = 0;
                break;
            case Surface.ROTATION_90:
                rotationDgr = 90;
                break;
            case Surface.ROTATION_180:
                rotationDgr = 180;
                break;
            case Surface.ROTATION_270:
                rotationDgr = 270;
                break;
            // Any value other than the four Surface constants is treated as no rotation.
            default:
                rotationDgr = 0;
                break;
        }

        Matrix matrix = new Matrix();
        float centerX = w / 2f;
        float centerY = h / 2f;

        Log.d(TAG, "centerX: centerY : rotationDegrees : " + centerX + centerY + rotationDgr);
        // The minus sign undoes the display rotation; rotating about the centre keeps the content
        // centred in the view.
        matrix.postRotate(-rotationDgr, centerX, centerY);

        RectF bufferRect = new RectF(0, 0, w, h);
        RectF viewRect = new RectF();

        // mapRect stores the axis-aligned bounds of the rotated view in viewRect, and those bounds
        // set the scale below.
        matrix.mapRect(viewRect, bufferRect);

        // postScale is applied after the rotation and about the same centre, so the two steps
        // combine into one transform.
        matrix.postScale(w / viewRect.width(), h / viewRect.height(), centerX, centerY);

        textureView.setTransform(matrix);
    }

    /**
     * True only when CAMERA is granted; callers check storage separately.
     */
    public boolean getPermissionStatus() {
        Log.d(TAG, "getPermissionStatus");
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The answer arrives in onRequestPermissionsResult under CAMERA_REQUEST_CODE.
     */
    public void grantPermission() {
        Log.d(TAG, "grantPermissionMethod");
        ActivityCompat
                .requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        CAMERA_REQUEST_CODE);
    }

    /**
     * Without a camera this screen has nothing to do, so the dialog's OK button closes the
     * activity.
     */
    public void noCameraError() {
        Log.d(TAG, "noCameraError");
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Camera not Found");
        alertDialog.setMessage("Sorry, your device doesn't support flash light!");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CameraActivity.this.finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Resumes setup after a permission prompt. Only the first entry of grantResults is read,
     * because each request asks for one permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                // An empty grantResults array is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // After a camera grant, the folders are prepared and the name dialog is shown,
                    // but the camera is not bound here. On API 23 or higher the refresh button
                    // appears, and its handler binds the camera or first requests storage if that
                    // is still missing.
                    root = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));
                    if (isGreaterAndroid()) {
                        refresh.setVisibility(View.VISIBLE);
                    }

                    makeDialog();

                    if (!root.exists()) {
                        Log.d("MainActivity", "root not exist : " + root);
                        if (!root.mkdirs()) {
                            Log.d("MainActivity", "failed to create directory");
                        } else {
                            File imageSaveDir = new File(root, ".images");
                            if (!imageSaveDir.exists()) {
                                Log.d("MainActivity", ".images exist : " + imageSaveDir);
                                if (!imageSaveDir.mkdirs()) {
                                    Log.d("MainActivity", "failed to create .images directory");
                                }
                            }
                        }
                    } else {
                        Log.d("MainActivity", "DIR : " + root + " ROOT: " + root.getAbsolutePath());

                        File imageSaveDir = new File(root, ".images");
                        if (!imageSaveDir.exists()) {
                            Log.d("MainActivity", ".images exist : " + imageSaveDir);
                            if (!imageSaveDir.mkdirs()) {
                                Log.d("MainActivity", "failed to create .images directory");
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, "Permission Denied for Camera", Toast.LENGTH_SHORT).show();
                }
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_CODE:
                // A storage grant binds the camera directly, but this path shows no name dialog;
                // unless the dialog ran earlier, docName keeps its initial "New Doc ".
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Wrtie Storage: Fetching Data", Toast.LENGTH_SHORT).show();
                    root = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));

                    if (!root.exists()) {
                        Log.d("MainActivity", "root not exist : " + root);
                        // If the root folder cannot be created, the camera is not started on this
                        // path either.
                        if (!root.mkdirs()) {
                            Log.d("MainActivity", "failed to create directory");
                        } else {
                            File imageSaveDir = new File(root, ".images");
                            if (!imageSaveDir.exists()) {
                                Log.d("MainActivity", ".images exist : " + imageSaveDir);
                                if (!imageSaveDir.mkdirs()) {
                                    Log.d("MainActivity", "failed to create .images directory");
                                }
                            }
                            startCamera();
                        }
                    } else {
                        Log.d("MainActivity", "DIR : " + root + " ROOT: " + root.getAbsolutePath());

                        File imageSaveDir = new File(root, ".images");
                        if (!imageSaveDir.exists()) {
                            Log.d("MainActivity", ".images exist : " + imageSaveDir);
                            if (!imageSaveDir.mkdirs()) {
                                Log.d("MainActivity", "failed to create .images directory");
                            }
                        }
                        startCamera();
                    }
                } else {
                    Toast.makeText(this, "Write Storage: Permission is Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Only the two request codes above are expected here; any other code throws.
                throw new IllegalStateException("Unexpected value: " + requestCode);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the bound use cases before the activity is torn down.
        CameraX.unbindAll();
        super.onDestroy();
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }

}
