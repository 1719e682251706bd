/*
 * Runs the crop-and-enhance screen of a document scanner. An image arrives through one of three
 * intent extras: a picked content Uri, a single file path, or a list of file paths shown in a
 * pager. Its page corners are detected with OpenCV on a preview scaled to MAX_HEIGHT, the user
 * adjusts them, and the chosen corners drive a perspective warp followed by one of several
 * filters. Screen state lives in view visibility plus a few flags, so the button handlers and
 * onBackPressed must toggle the same views in step. mOriginalBitmap keeps the uncropped source,
 * and mBitmap holds whatever the tick button writes to disk.
 */
package com.torvoria.fastscanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import uk.co.senab.photoview.PhotoView;

/**
 * The activity is also the pager adapter's click listener. In multi mode, tapping a page calls
 * onImageClick, which loads that page into the corner editor.
 */
public class ResultActivity extends AppCompatActivity implements ImageAdapter.OnImageClickListener {

    private static final String TAG = "ResultActivity";
    /**
     * isMultiMode is true only when the imgUriMulti extra opened the screen, and it switches both
     * back-button and save behaviour. isLastImg is set when the multi-mode effects screen opens
     * and cleared on each step back. Together with pos, it decides whether btn_finish appears
     * after a save.
     */
    boolean isMultiMode = false, isLastImg = false;
    /**
     * Written by the pager's scroll callback. It holds the list size while the reported page is
     * the last one, and 1 otherwise.
     */
    private int pos = 0;
    /**
     * 0 means the next stretch press resets the selection to the default. 1 means the next press
     * re-runs corner detection.
     */
    int stretchMode = 0;
    // Max height (px)
    private static final int MAX_HEIGHT = 500;
    //Views
    QuadrilateralSelectionImageView mSelectionImageView;
    private ImageButton btn_back, btn_rotate_left, btn_rotate_right, btn_stretch, btn_tick, btn_next, btn_finish;
    ConstraintLayout mainResultLayout;
    PhotoView photoView;
    ViewPager viewPager;
    private TextView img_counter;
    LinearLayout linearLayout;
    MaterialDialog mResultDialog;
    Button mButton;
    /**
     * Must be assigned before initOpenCV runs, because initOpenCV either hands it to the async
     * loader or calls it directly.
     */
    OpenCVCallback mOpenCVLoaderCallback;

    /**
     * The current working image. During corner editing it is the loaded or rotated source. After a
     * filter it is the last filtered crop, which the tick button compresses to JPEG.
     */
    Bitmap mBitmap;
    /**
     * Full-size uncropped source. The effect cards crop from it, and the back handlers restore
     * mBitmap from it, so filters replace each other instead of stacking.
     */
    Bitmap mOriginalBitmap;
    Bitmap mResult;

    //Multi Image
    ArrayList<String> imgUri;
    /**
     * Display names kept parallel to imgUri by index. onImageClick reads both lists at the same
     * position, so they must match in length and order.
     */
    ArrayList<String> imgUriNames;
    /**
     * Target folder and file name that a save overwrites. In multi mode the name is set per page
     * by onImageClick.
     */
    private String imgDocPath, imgDocName;
    ImageAdapter imageAdapter;
    /**
     * Index of the page open in the editor. After a successful save, imgUri at this index is
     * replaced with the written file's path.
     */
    int selectedImgPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        mSelectionImageView = findViewById(R.id.polygonView);
        btn_back = findViewById(R.id.btn_back);
        btn_rotate_left = findViewById(R.id.btn_rotate_left);
        btn_rotate_right = findViewById(R.id.btn_rotate_right);
        btn_stretch = findViewById(R.id.btn_stretch);
        btn_tick = findViewById(R.id.btn_tick);
        btn_next = findViewById(R.id.btn_next);
        btn_finish = findViewById(R.id.btn_finish);
        mainResultLayout = findViewById(R.id.mainResultLayout);
        photoView = findViewById(R.id.photoView);
        viewPager = findViewById(R.id.multiImageView);
        linearLayout = findViewById(R.id.linearLayout);
        CardView cardView_original_effect = findViewById(R.id.original_effect);
        CardView cardView_embossed_effect = findViewById(R.id.embossed_effect);
        CardView cardView_grey_effect = findViewById(R.id.gray_effect);
        CardView cardView_magic_effect = findViewById(R.id.magic_effect);
        img_counter = findViewById(R.id.img_counter);

        mResultDialog = new MaterialDialog.Builder(this)
                .title("Scan Result")
                .positiveText("Save")
                .negativeText("Cancel")
                .customView(R.layout.scan_result, false)
                .onPositive((dialog, which) -> {
                    mResult = null;
                })
                .onNegative((dialog, which) -> {
                    mResult = null;
                })
                .build();

        // Only a non-success status is passed to the base callback; SUCCESS needs no action here.
        mOpenCVLoaderCallback = new OpenCVCallback(this) {
            @Override
            public void onManagerConnected(int status) {
                switch (status) {
                    case LoaderCallbackInterface.SUCCESS: {
                    }
                    break;
                    default: {
                        super.onManagerConnected(status);
                    }
                    break;
                }
            }
        };

        // Runs before the intent branches because each of them reaches findPoints, which calls
        // into OpenCV.
        initOpenCV();

        Intent intent = getIntent();
        // The extras are checked in this order, so when several are present the first match
        // decides the mode. The tick handler repeats the same order.
        if (intent.hasExtra("pickedImgUri")) {
            Log.d(TAG, "pickedImgUri " + intent.getParcelableExtra("pickedImgUri"));
            Uri imageUri = intent.getParcelableExtra("pickedImgUri");

            try {
                mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                Log.d(TAG, "Uri: " + imageUri);
                // Both fields refer to the same bitmap until a crop or filter replaces mBitmap.
                mOriginalBitmap = mBitmap;
                // The view shows a copy scaled to MAX_HEIGHT, so detected and edited corners are
                // in that preview's pixel space. fourPointTransform later scales them back to the
                // full image.
                mSelectionImageView.setImageBitmap(getResizedBitmap(mBitmap, MAX_HEIGHT));
                mSelectionImageView.setDefaultSelection();
                List<PointF> pointFS = findPoints();
                mSelectionImageView.setPoints(pointFS);
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing on this screen works without the picture, so it closes.
                Toast.makeText(this, "Failed to open the image.", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (intent.hasExtra("imgUri")) {
            Uri uri = Uri.fromFile(new File(getIntent().getStringExtra("imgUri")));
            imgDocPath = getIntent().getStringExtra("imgDocPath");
            imgDocName = getIntent().getStringExtra("imgDocName");
            Log.d(TAG, "Uri: " + uri);

            try {
                mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);

                File imgFile = new File(getIntent().getStringExtra("imgUri"));
                //Check Image Orientation first before proceeding for Document Crop :)
                ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
                // Only the three pure rotations are corrected; flipped or undefined orientations
                // leave the bitmap as decoded. This correction exists in this branch only.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        mBitmap = rotateImage(mBitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        mBitmap = rotateImage(mBitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        mBitmap = rotateImage(mBitmap, 270);
                        break;
                }

                // Set after the EXIF rotation so that effects and the back path start from the
                // upright image.
                mOriginalBitmap = mBitmap;
                mSelectionImageView.setImageBitmap(getResizedBitmap(mBitmap, MAX_HEIGHT));
                List<PointF> pointFS = findPoints();
                mSelectionImageView.setPoints(pointFS);
                isMultiMode = false;
            } catch (IOException e) {
                Log.d(TAG, "Error: " + e.getMessage());
                e.printStackTrace();
            }
        } else if (intent.hasExtra("imgUriMulti")) {
            // These are file paths, not URIs; onImageClick turns the tapped one into a file Uri.
            imgUri = getIntent().getStringArrayListExtra("imgUriMulti");
            imgUriNames = getIntent().getStringArrayListExtra("imgUriMultiNames");
            imgDocPath = getIntent().getStringExtra("imgUriMultiDoc");


            // Multi mode opens on the pager, with the corner editor and its buttons hidden until a
            // page is tapped.
            mSelectionImageView.setVisibility(View.INVISIBLE);
            btn_next.setVisibility(View.INVISIBLE);
            btn_stretch.setVisibility(View.INVISIBLE);
            btn_rotate_left.setVisibility(View.INVISIBLE);
            btn_rotate_right.setVisibility(View.INVISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            img_counter.setVisibility(View.VISIBLE);
            img_counter.setText("1 / " + imgUri.size());

            imageAdapter = new ImageAdapter(ResultActivity.this, imgUri, this);
            viewPager.setAdapter(imageAdapter);


            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                    // Example: with 3 pages, reaching the third reports i = 2, giving position 3,
                    // so pos becomes 3 and the counter reads "3 / 3". Any earlier page sets pos to
                    // 1.
                    int position = i + 1;
                    if (position == imgUri.size()) {
                        pos = position;
                    } else {
                        pos = 1;
                    }
                    img_counter.setText(position + " / " + imgUri.size());
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }

                @Override
                public void onPageSelected(int i) {
                }
            });
            isMultiMode = true;
        }

        // Initialize Admob
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The banner view must be found before loadAd, which uses it directly.
        top_ban = findViewById(R.id.top_ban);
        loadAd();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        loadIntAd();

        // Each close starts a reload, so a fresh interstitial can be ready for the next save or
        // finish.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                loadIntAd();
            }
        });

        top_ban.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("MainActivity", "Ad: Failed to load with Code: " + errorCode);
            }
        });

        // Mirrors onBackPressed step for step, so a change to any screen transition has to be made
        // in both places.
        btn_back.setOnClickListener(v -> {
            if (isMultiMode) {
                // In multi mode, a visible btn_tick means the effects screen. Going back restores
                // the uncropped source and returns to corner editing for the same page.
                if (btn_tick.getVisibility() == View.VISIBLE) {
                    mBitmap = mOriginalBitmap;
                    btn_next.setVisibility(View.VISIBLE);
                    btn_tick.setVisibility(View.INVISIBLE);
                    mainResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    photoView.setVisibility(View.INVISIBLE);
                    linearLayout.setVisibility(View.INVISIBLE);

                    mSelectionImageView.setVisibility(View.VISIBLE);
                    btn_rotate_left.setVisibility(View.VISIBLE);
                    btn_rotate_right.setVisibility(View.VISIBLE);
                    btn_stretch.setVisibility(View.VISIBLE);
                    isLastImg = false;

                } else if (btn_next.getVisibility() == View.VISIBLE) {
                    // Goes from corner editing back to the pager and also hides btn_finish.
                    viewPager.setVisibility(View.VISIBLE);
                    img_counter.setVisibility(View.VISIBLE);
                    btn_next.setVisibility(View.INVISIBLE);
                    btn_tick.setVisibility(View.INVISIBLE);
                    mainResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    photoView.setVisibility(View.INVISIBLE);
                    linearLayout.setVisibility(View.INVISIBLE);
                    mSelectionImageView.setVisibility(View.INVISIBLE);
                    btn_rotate_left.setVisibility(View.INVISIBLE);
                    btn_rotate_right.setVisibility(View.INVISIBLE);
                    btn_stretch.setVisibility(View.INVISIBLE);
                    isLastImg = false;
                    btn_finish.setVisibility(View.INVISIBLE);
                } else {
                    // Inside this lambda, super refers to the activity's base class, so the exit
                    // skips the overridden onBackPressed.
                    if (doubleBackToExitPressedOnce) {
                        super.onBackPressed();
                        return;
                    }
                    this.doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                    // Clears the flag after 2000 ms, so a second press counts only inside that
                    // window.
                    new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                }
            } else {
                // In single mode, a hidden btn_next means the effects screen is showing. Otherwise
                // the user is on corner editing, and back closes the activity.
                if (btn_next.getVisibility() == View.INVISIBLE) {
                    mBitmap = mOriginalBitmap;
                    btn_next.setVisibility(View.VISIBLE);
                    btn_tick.setVisibility(View.INVISIBLE);
                    mainResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    photoView.setVisibility(View.INVISIBLE);
                    linearLayout.setVisibility(View.INVISIBLE);

                    mSelectionImageView.setVisibility(View.VISIBLE);
                    btn_rotate_left.setVisibility(View.VISIBLE);
                    btn_rotate_right.setVisibility(View.VISIBLE);
                    btn_stretch.setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
            }
        });

        btn_rotate_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The angle is the view's own rotation minus 90, applied to the current bitmap.
                // Corners are not detected again, so the selection keeps its previous position on
                // the rotated preview.
                mBitmap = rotateImage(mBitmap, mSelectionImageView.getRotation() - 90);
                // Kept equal to mBitmap so that later effects crop the rotated image rather than
                // the earlier one.
                mOriginalBitmap = mBitmap;
                mSelectionImageView.setImageBitmap(getResizedBitmap(mBitmap, MAX_HEIGHT));
            }
        });

        btn_rotate_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the left turn, with the view's rotation plus 90.
                mBitmap = rotateImage(mBitmap, mSelectionImageView.getRotation() + 90);
                mOriginalBitmap = mBitmap;
                mSelectionImageView.setImageBitmap(getResizedBitmap(mBitmap, MAX_HEIGHT));
            }
        });

        btn_stretch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stretchMode == 0) {
                    // Replaces the detected corners with the view's default selection, then
                    // reloads the preview from mBitmap.
                    mSelectionImageView.setDefaultSelection();
                    mSelectionImageView.setImageBitmap(getResizedBitmap(mBitmap, MAX_HEIGHT));
                    stretchMode = 1;
                } else {
                    // Runs detection again on mBitmap. If no quadrilateral is found, the list
                    // passed on is null.
                    List<PointF> pointFS = findPoints();
                    mSelectionImageView.setPoints(pointFS);
                    stretchMode = 0;
                }
            }
        });

        // Moves from corner editing to the effects screen and applies a default filter. mBitmap
        // still holds the uncropped source here, because both back handlers reset it when leaving
        // the effects screen.
        btn_next.setOnClickListener(v -> {
            btn_next.setVisibility(View.INVISIBLE);
            btn_tick.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.VISIBLE);

            // Single mode defaults to the adaptive-threshold filter. Multi mode defaults to the
            // contrast filter and sets isLastImg.
            if (!isMultiMode) {
                mSelectionImageView.setVisibility(View.INVISIBLE);
                btn_rotate_left.setVisibility(View.INVISIBLE);
                btn_rotate_right.setVisibility(View.INVISIBLE);
                btn_stretch.setVisibility(View.INVISIBLE);

                mainResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                photoView.setVisibility(View.VISIBLE);
                // Get corner points
                List<PointF> pointFS = mSelectionImageView.getPoints();

                if (mBitmap != null) {
                    // Convert Bitmap to Mat for processing
                    Mat originMat = new Mat();
                    Utils.bitmapToMat(mBitmap, originMat);
                    // Do magic
                    Mat result = perspectiveTransform(originMat, pointFS);
                    // applyThreshold modifies result in place, so result can be released only
                    // after its pixels are copied into the returned bitmap.
                    mBitmap = applyThreshold(result);
                    photoView.setImageBitmap(mBitmap);
                    // Release mat
                    originMat.release();
                    result.release();
                }
            } else {
                mSelectionImageView.setVisibility(View.INVISIBLE);
                photoView.setVisibility(View.VISIBLE);
                btn_rotate_left.setVisibility(View.INVISIBLE);
                btn_rotate_right.setVisibility(View.INVISIBLE);
                btn_stretch.setVisibility(View.INVISIBLE);
                img_counter.setVisibility(View.GONE);
                // Marks that this page reached the effects screen, one of the two conditions for
                // showing btn_finish after saving.
                isLastImg = true;
                // Get corner points
                List<PointF> pointFS = mSelectionImageView.getPoints();

                if (mBitmap != null) {
                    // Convert Bitmap to Mat for processing
                    Mat originMat = new Mat();
                    Utils.bitmapToMat(mBitmap, originMat);
                    // Do magic
                    Mat result = perspectiveTransform(originMat, pointFS);
                    mBitmap = applyThresholdMagic(result);
                    photoView.setImageBitmap(mBitmap);
                    // Release mat
                    originMat.release();
                    result.release();
                }
            }
        });

        // Original
        cardView_original_effect.setOnClickListener(v -> {
            // Each card crops mOriginalBitmap with the current corners. Switching effects
            // therefore replaces the previous result, and the chosen one becomes mBitmap for
            // saving.
            cropImageOriginal(mOriginalBitmap);
        });

        // Embossed
        cardView_embossed_effect.setOnClickListener(v -> {
            cropImageEmbossed(mOriginalBitmap);
        });

        // Gray
        cardView_grey_effect.setOnClickListener(v -> {
            cropImageGray(mOriginalBitmap);
        });

        // Magic
        cardView_magic_effect.setOnClickListener(v -> {
            cropImageMagic(mOriginalBitmap);
        });

        // Save behaviour follows the extra that opened the screen. A picked image becomes a new
        // gallery file, while a file path overwrites its page in place.
        btn_tick.setOnClickListener(v -> {
            if (intent.hasExtra("pickedImgUri")) {
                // The file is named by the current time in milliseconds and placed in the
                // app-named folder on external storage.
                File docFile = new File(getRootPath(), System.currentTimeMillis() + ".jpg");

                try {
                    FileOutputStream docFileOutPutStream = new FileOutputStream(docFile);
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, docFileOutPutStream);

                    docFileOutPutStream.flush();
                    docFileOutPutStream.close();

                    // Asks the media scanner to index the new file so that it appears in the
                    // gallery.
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(Uri.fromFile(docFile));
                    this.sendBroadcast(scanIntent);
                    displayInterstitial();
                    Toast.makeText(this, "Image Successfully Saved to Gallery.", Toast.LENGTH_LONG).show();
                    finish();

                } catch (FileNotFoundException fnfe) {
                    Log.d(TAG, "onCreate:FNFE: Btn_Tick: PickedImg error:" + fnfe.getMessage());
                    Toast.makeText(this, "Failed to Save: Please try again.", Toast.LENGTH_SHORT).show();
                    fnfe.printStackTrace();
                } catch (IOException ioe) {
                    Log.d(TAG, "onCreate:IOE: Btn_Tick: PickedImg error:" + ioe.getMessage());
                    Toast.makeText(this, "Failed to Save: Please try again.", Toast.LENGTH_SHORT).show();
                    ioe.printStackTrace();
                }
            } else if (intent.hasExtra("imgUri")) {
                Log.d(TAG, "btn_tick: imgUri");
                // The existing page file that the new image replaces.
                File fileToBeDeleted = new File(imgDocPath + "/" + imgDocName);
                // The old page is set aside, and put back if the new one can't be written.
                File oldFile = new File(imgDocPath, imgDocName + ".old");
                if (fileToBeDeleted.exists()) {
                    // Writing goes ahead only when the old file existed and was set aside.
                    // Otherwise nothing is written, and a toast or log line reports it.
                    if (fileToBeDeleted.renameTo(oldFile)) {
                        File docFile = new File(imgDocPath, imgDocName);
                        try {
                            // If opening, compressing or closing throws, the catch blocks rename
                            // the .old copy back to the page name.
                            FileOutputStream docFileOutPutStream = new FileOutputStream(docFile);
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, docFileOutPutStream);

                            docFileOutPutStream.flush();
                            docFileOutPutStream.close();
                            // The set-aside copy is deleted only after the new file has been
                            // flushed and closed.
                            oldFile.delete();

                            Toast.makeText(this, "Changes Successfully Saved.", Toast.LENGTH_LONG).show();
                            displayInterstitial();
                            finish();

                        } catch (FileNotFoundException fnfe) {
                            // Restores the original page under its own name after a failed write.
                            oldFile.renameTo(docFile);
                            Log.d(TAG, "onCreate:FNFE: Btn_Tick: SingleMode error:" + fnfe.getMessage());
                            Toast.makeText(this, "Failed to Save: Please try again.", Toast.LENGTH_SHORT).show();
                            fnfe.printStackTrace();
                        } catch (IOException ioe) {
                            oldFile.renameTo(docFile);
                            Log.d(TAG, "onCreate:IOE: Btn_Tick: SingleMode error:" + ioe.getMessage());
                            Toast.makeText(this, "Failed to Save: Please try again.", Toast.LENGTH_SHORT).show();
                            ioe.printStackTrace();
                        }
                    } else {
                        Toast.makeText(this, "Failed to Save: Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.d(TAG, "btn_tick: imgUri: File does not exist " + fileToBeDeleted);
                }
            } else if (intent.hasExtra("imgUriMulti")) {
                Log.d(TAG, "btn_tick: imgUriMulti");
                // In multi mode, imgDocName is the name of the page last opened through
                // onImageClick.
                File fileToBeDeleted = new File(imgDocPath + "/" + imgDocName);
                // The old page is set aside, and put back if the new one can't be written.
                File oldFile = new File(imgDocPath, imgDocName + ".old");

                if (fileToBeDeleted.exists()) {
                    if (fileToBeDeleted.renameTo(oldFile)) {
                        File docFile = new File(imgDocPath, imgDocName);
                        try {
                            FileOutputStream docFileOutPutStream = new FileOutputStream(docFile);
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, docFileOutPutStream);

                            docFileOutPutStream.flush();
                            docFileOutPutStream.close();
                            oldFile.delete();

                            Toast.makeText(this, "Changes Successfully Saved.", Toast.LENGTH_SHORT).show();
                            Toast.makeText(this, "Select next Image to Edit.", Toast.LENGTH_SHORT).show();

                            // btn_finish appears only when the pager last reported its final page
                            // and this page reached the effects screen. Otherwise the pager is
                            // shown again so the next page can be picked.
                            if (pos == imgUri.size() && isLastImg) {
                                btn_finish.setVisibility(View.VISIBLE);
                            } else {
                                btn_finish.setVisibility(View.INVISIBLE);
                                viewPager.setVisibility(View.VISIBLE);
                                img_counter.setVisibility(View.VISIBLE);
                                btn_next.setVisibility(View.INVISIBLE);
                                btn_tick.setVisibility(View.INVISIBLE);
                                mainResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                photoView.setVisibility(View.INVISIBLE);
                                linearLayout.setVisibility(View.INVISIBLE);
                                mSelectionImageView.setVisibility(View.INVISIBLE);
                                btn_rotate_left.setVisibility(View.INVISIBLE);
                                btn_rotate_right.setVisibility(View.INVISIBLE);
                                btn_stretch.setVisibility(View.INVISIBLE);
                                isLastImg = false;
                            }

                            // Replaces the entry at the edited position and refreshes the adapter,
                            // so the pager shows the written file in the same slot.
                            imgUri.remove(selectedImgPosition);
                            imgUri.add(selectedImgPosition, docFile.getAbsolutePath());
                            imageAdapter.notifyDataSetChanged();

                        } catch (FileNotFoundException fnfe) {
                            oldFile.renameTo(docFile);
                            Log.d(TAG, "onCreate:FNFE: Btn_Tick: SingleMode error:" + fnfe.getMessage());
                            Toast.makeText(this, "Failed to Save: Please try again.", Toast.LENGTH_SHORT).show();
                            fnfe.printStackTrace();
                        } catch (IOException ioe) {
                            oldFile.renameTo(docFile);
                            Log.d(TAG, "onCreate:IOE: Btn_Tick: SingleMode error:" + ioe.getMessage());
                            Toast.makeText(this, "Failed to Save: Please try again.", Toast.LENGTH_SHORT).show();
                            ioe.printStackTrace();
                        }
                    } else {
                        Toast.makeText(this, "Failed to Save: Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.d(TAG, "btn_tick: imgUri: File does not exist " + fileToBeDeleted);
                }

            }
        });

        // Shows the interstitial if one is loaded, then closes regardless.
        btn_finish.setOnClickListener(v -> {
            displayInterstitial();
            finish();
        });
    }

    /**
     * The save folder is the external storage root joined with the app_name string.
     */
    private String getRootPath() {
        return Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
    }

    /**
     * Rotates about the origin and lets createBitmap size the output to fit. A 90 degree turn of a
     * 400 by 300 bitmap yields 300 by 400. Passing true smooths the resampling.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private AdView top_ban;
    AdRequest adRequest;
    private InterstitialAd mInterstitialAd;

    private void loadAd() {
        // The request is kept in a field, and the banner loads it at once.
        adRequest = new AdRequest.Builder().build();
        top_ban.loadAd(adRequest);
    }

    private void loadIntAd() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Does nothing when the interstitial has not finished loading. Both callers finish the
     * activity right after, so a not-yet-loaded ad is simply skipped for that save.
     */
    private void displayInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Plain crop with no filter. The warped Mat is copied into a new ARGB_8888 bitmap of the same
     * size and becomes mBitmap.
     */
    private void cropImageOriginal(Bitmap originalBitmap) {
        // Get corner points
        List<PointF> pointFS = mSelectionImageView.getPoints();

        if (originalBitmap != null) {
            Mat originMat = new Mat();
            //Bitmap To Mat
            Utils.bitmapToMat(originalBitmap, originMat);
            // Do magic
            Mat result = perspectiveTransform(originMat, pointFS);
            Bitmap mFinal = Bitmap.createBitmap(result.width(), result.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(result, mFinal);
            photoView.setImageBitmap(mFinal);
            mBitmap = mFinal;
            // Release mat
            originMat.release();
            result.release();
        }
    }

    private void cropImageEmbossed(Bitmap originalBitmap) {
        // Get corner points
        List<PointF> pointFS = mSelectionImageView.getPoints();

        if (originalBitmap != null) {
            // Convert Bitmap to Mat for processing
            Mat originMat = new Mat();
            Utils.bitmapToMat(originalBitmap, originMat);
            // Do magic
            Mat result = perspectiveTransform(originMat, pointFS);
            // Binarizes the warped page with the Gaussian adaptive threshold.
            Bitmap mFinal = applyThreshold(result);
            photoView.setImageBitmap(mFinal);
            mBitmap = mFinal;
            // Release mat
            originMat.release();
            result.release();
        }
    }

    private void cropImageGray(Bitmap originalBitmap) {
        // Get corner points
        List<PointF> pointFS = mSelectionImageView.getPoints();

        if (originalBitmap != null) {
            // Convert Bitmap to Mat for processing
            Mat originMat = new Mat();
            Utils.bitmapToMat(originalBitmap, originMat);
            // Do magic
            Mat result = perspectiveTransform(originMat, pointFS);
            // Mean adaptive threshold followed by Otsu.
            Bitmap mFinal = applyThresholdCustom(result);
            photoView.setImageBitmap(mFinal);
            mBitmap = mFinal;
            // Release mat
            originMat.release();
            result.release();
        }
    }

    private void cropImageMagic(Bitmap originalBitmap) {
        // Get corner points
        List<PointF> pointFS = mSelectionImageView.getPoints();

        if (originalBitmap != null) {
            // Convert Bitmap to Mat for processing
            Mat originMat = new Mat();
            Utils.bitmapToMat(originalBitmap, originMat);
            // Do magic
            Mat result = perspectiveTransform(originMat, pointFS);
            // Contrast boost without binarizing.
            Bitmap mFinal = applyThresholdMagic(result);
            photoView.setImageBitmap(mFinal);
            mBitmap = mFinal;
            // Release mat
            originMat.release();
            result.release();
        }
    }

    /**
     * Set by the first back press on the pager screen and cleared 2000 ms later by a posted task.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Screen state is read from visibility. btn_tick visible means the effects screen, and
     * btn_next visible means corner editing. In multi mode, neither visible means the pager. Each
     * press steps back one screen. Back on corner editing, mBitmap is the uncropped source again.
     */
    @Override
    public void onBackPressed() {
        if (isMultiMode) {
            if (btn_tick.getVisibility() == View.VISIBLE) {
                mBitmap = mOriginalBitmap;
                btn_next.setVisibility(View.VISIBLE);
                btn_tick.setVisibility(View.INVISIBLE);
                mainResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                photoView.setVisibility(View.INVISIBLE);
                linearLayout.setVisibility(View.INVISIBLE);

                mSelectionImageView.setVisibility(View.VISIBLE);
                btn_rotate_left.setVisibility(View.VISIBLE);
                btn_rotate_right.setVisibility(View.VISIBLE);
                btn_stretch.setVisibility(View.VISIBLE);
                isLastImg = false;

            } else if (btn_next.getVisibility() == View.VISIBLE) {

                img_counter.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                btn_next.setVisibility(View.INVISIBLE);
                btn_tick.setVisibility(View.INVISIBLE);
                mainResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                photoView.setVisibility(View.INVISIBLE);
                linearLayout.setVisibility(View.INVISIBLE);
                mSelectionImageView.setVisibility(View.INVISIBLE);
                btn_rotate_left.setVisibility(View.INVISIBLE);
                btn_rotate_right.setVisibility(View.INVISIBLE);
                btn_stretch.setVisibility(View.INVISIBLE);
                isLastImg = false;
                btn_finish.setVisibility(View.INVISIBLE);

            } else {
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();
                    return;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            }
        } else {
            // Single mode has no pager step. From the effects screen, back returns to corner
            // editing; from corner editing, it leaves the activity.
            if (btn_next.getVisibility() == View.INVISIBLE) {
                mBitmap = mOriginalBitmap;
                btn_next.setVisibility(View.VISIBLE);
                btn_tick.setVisibility(View.INVISIBLE);
                mainResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                photoView.setVisibility(View.INVISIBLE);
                linearLayout.setVisibility(View.INVISIBLE);

                mSelectionImageView.setVisibility(View.VISIBLE);
                btn_rotate_left.setVisibility(View.VISIBLE);
                btn_rotate_right.setVisibility(View.VISIBLE);
                btn_stretch.setVisibility(View.VISIBLE);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on each resume. initDebug reports whether the bundled native libraries could be
        // loaded.
        initOpenCV();
    }

    private void initOpenCV() {
        if (!OpenCVLoader.initDebug()) {
            Log.d("MainActivity", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            // Falls back to asynchronous loading, which reports the outcome through
            // mOpenCVLoaderCallback.
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_1_0, this, mOpenCVLoaderCallback);
        } else {
            Log.d("MainActivity", "OpenCV library found inside package. Using it!");
            // The bundled libraries are loaded, so the callback is invoked directly with SUCCESS.
            mOpenCVLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    private Bitmap getResizedBitmap(Bitmap bitmap, int newHeight) {
        // Scales to the given height and keeps the width proportional. A 1500 by 2000 bitmap at
        // height 500 gives a ratio of 4 and a width of 375. The width is truncated, and scaling
        // filter is off.
        double aspectRatio = (double) bitmap.getHeight() / (double) newHeight;
        int newWidth = (int) (bitmap.getWidth() / aspectRatio);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    /**
     * Find corner points of sheet on the picture
     *
     * @return list of four sheet's corner points
     */
    private List<PointF> findPoints() {
        // Detection runs on the same MAX_HEIGHT preview the view shows, so the returned points
        // match the editor's pixel space.
        Bitmap bitmap = getResizedBitmap(mBitmap, MAX_HEIGHT);
        Mat originMat = new Mat();
        Utils.bitmapToMat(bitmap, originMat);

        Mat result = edgeDetection(originMat);
        MatOfPoint2f rectangle = findLargestContour(result);

        // Stays null when no four-cornered contour was found, and the callers pass it straight to
        // setPoints.
        List<PointF> pointFS = null;
        if (rectangle != null) {
            // The corners are put in top-left, top-right, bottom-right, bottom-left order before
            // being copied into PointF.
            Point[] points = sortPoints(rectangle.toArray());
            pointFS = new ArrayList<>();
            pointFS.add(new PointF((float) points[0].x, (float) points[0].y));
            pointFS.add(new PointF((float) points[1].x, (float) points[1].y));
            pointFS.add(new PointF((float) points[2].x, (float) points[2].y));
            pointFS.add(new PointF((float) points[3].x, (float) points[3].y));
            rectangle.release();
        } else {
            Log.d("MainActivity", "Can't find rectangle!");
        }
        result.release();
        originMat.release();
        return pointFS;
    }

    /**
     * Image pre-processing for better corner detection
     *
     * @param src input image
     * @return processed image
     */
    private Mat edgeDetection(Mat src) {
        Mat result = new Mat();
        // Grayscale, a 5 by 5 Gaussian blur to suppress noise, then Canny with thresholds 75 and
        // 200, leaving a binary edge map for the contour search.
        Imgproc.cvtColor(src, result, Imgproc.COLOR_BGRA2GRAY);
        Imgproc.GaussianBlur(result, result, new Size(5, 5), 0);
        Imgproc.Canny(result, result, 75, 200);
        return result;
    }

    /**
     * Finds the largest contour on image (in theory should be the sheet)
     * Uses Suzuki algorithm :D
     *
     * @param src input processed image
     * @return contour (non-sorted)
     */
    private MatOfPoint2f findLargestContour(Mat src) {
        List<MatOfPoint> contours = new ArrayList<>();
        // RETR_LIST returns every contour without nesting, and the hierarchy goes to a throwaway
        // Mat. CHAIN_APPROX_SIMPLE keeps only segment endpoints.
        Imgproc.findContours(src, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        // Sorts by area, largest first.
        Collections.sort(contours, (lhs, rhs) -> Double.compare(Imgproc.contourArea(rhs), Imgproc.contourArea(lhs)));

        // With more than five contours, this clears indices 4 through the second to last, keeping
        // the four largest and the smallest. With 8 contours, subList(4, 7) removes indices 4, 5
        // and 6.
        if (contours.size() > 5) {
            contours.subList(4, contours.size() - 1).clear();
        }

        MatOfPoint2f rectangle = null;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f temp = new MatOfPoint2f();
            MatOfPoint2f temp2 = new MatOfPoint2f();
            contour.convertTo(temp2, CvType.CV_32FC2);
            // Simplifies each contour with a tolerance of 2% of its closed perimeter; a 400 px
            // perimeter allows 8 px of deviation.
            Imgproc.approxPolyDP(temp2, temp, Imgproc.arcLength(temp2, true) * 0.02, true);
            // Returns the first remaining contour, in area order, that simplifies to exactly four
            // vertices with an area above 150 preview pixels. If none qualifies, the result is
            // null.
            if (temp.total() == 4 && Imgproc.contourArea(contour) > 150) {
                rectangle = temp;
                break;
            }
        }

        return rectangle;
    }

    /**
     * Do Perspective (four points) transformation and crop image to get sheet on the front view
     *
     * @param src         source image (original)
     * @param cornerPoint 4 cornerPoints
     * @return Mat (cropped, wrapped sheet)
     */
    private Mat perspectiveTransform(Mat src, List<PointF> cornerPoint) {
        // Needs at least four points and uses only the first four. They are re-sorted here, so the
        // caller's order does not matter.
        Point[] points = sortPoints(new Point[]{
                new Point(cornerPoint.get(0).x, cornerPoint.get(0).y),
                new Point(cornerPoint.get(1).x, cornerPoint.get(1).y),
                new Point(cornerPoint.get(2).x, cornerPoint.get(2).y),
                new Point(cornerPoint.get(3).x, cornerPoint.get(3).y)
        });

        return fourPointTransform(src, points);
    }

    /**
     * Binarize the image using Adaptive Threshold method and help with create sheet like effect :D
     *
     * @param src input image
     * @return processed image
     */
    private Bitmap applyThreshold(Mat src) {
        // Convert to grayscale
        Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);
        // Some other blurring
        Imgproc.GaussianBlur(src, src, new Size(5, 5), 0);
        // Threshold
        Imgproc.adaptiveThreshold(src, src, 255,
                Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 11, 2);
        // Back to bitmap :D
        Bitmap bm = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
        // src is changed in place, so the caller's Mat is altered as well. Adaptive block size 11
        // and constant 2 compare each pixel with a Gaussian-weighted mean of its 11 by 11
        // neighbourhood minus 2. matToBitmap expands the single-channel result into the ARGB
        // bitmap.
        Utils.matToBitmap(src, bm);
        return bm;
    }

    /**
     * A mean adaptive threshold over 15 by 15 blocks with constant 15 keeps a pixel white unless
     * it is clearly darker than its surroundings. An Otsu pass then applies one global cut to that
     * result.
     */
    private Bitmap applyThresholdCustom(Mat src) {
        // Convert to grayscale
        Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);
        // Threshold
        Imgproc.adaptiveThreshold(src, src, 255,
                Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, 15);

        // With THRESH_OTSU, the given threshold of 0 is ignored, and the value Otsu computes from
        // the histogram is used instead.
        Imgproc.threshold(src, src, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        // Back to bitmap :D
        Bitmap bm = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(src, bm);
        return bm;
    }

    private Bitmap applyThresholdMagic(Mat src) {
        // Ensures four channels. The convertTo below then computes value times 1.9 minus 80 per
        // channel, saturated to 0..255: 100 becomes 110, 50 becomes 15, and 200 clips to 255.
        // Alpha 255 also clips to 255, so the output stays opaque.
        Imgproc.cvtColor(src, src, Imgproc.COLOR_RGB2RGBA);
        // Raise contrast and darken
        src.convertTo(src, -1, 1.9, -80);
        // Back to bitmap :D
        Bitmap bm = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(src, bm);
        return bm;
    }

    /**
     * Sort corner points in order: Top-Left, Top-Right, BottomRight, Bottom-Left
     *
     * @param src 4 corner points
     * @return Sorted array of corner points
     */
    private Point[] sortPoints(Point[] src) {

        // Copied into a list so that Collections.min and max can scan it; the input array itself
        // is not reordered.
        ArrayList<Point> srcPoints = new ArrayList<>(Arrays.asList(src));

        Point[] result = {null, null, null, null};

        // Top-left has the smallest x+y and bottom-right the largest. Top-right has the smallest
        // y−x and bottom-left the largest. For (10,10), (90,12), (88,95) and (8,92), the sums 20,
        // 102, 183 and 100 pick (10,10) and (88,95). The differences 0, −78, 7 and 84 pick (90,12)
        // and (8,92).
        Comparator<Point> sumComparator = new Comparator<Point>() {
            @Override
            public int compare(Point lhs, Point rhs) {
                return Double.compare(lhs.y + lhs.x, rhs.y + rhs.x);
            }
        };

        Comparator<Point> diffComparator = new Comparator<Point>() {
            @Override
            public int compare(Point lhs, Point rhs) {
                return Double.compare(lhs.y - lhs.x, rhs.y - rhs.x);
            }
        };

        // top-left corner = minimal sum
        result[0] = Collections.min(srcPoints, sumComparator);

        // bottom-right corner = maximal sum
        result[2] = Collections.max(srcPoints, sumComparator);

        // top-right corner = minimal diference
        result[1] = Collections.min(srcPoints, diffComparator);

        // bottom-left corner = maximal diference
        result[3] = Collections.max(srcPoints, diffComparator);

        return result;
    }

    /**
     * Method is part of the Four Point transform algorithm
     *
     * @param pts The 4 points that are in source image and
     *            we need to crop them and change perspective
     * @return transformed image
     */
    private Mat fourPointTransform(Mat src, Point[] pts) {

        // Corners are in preview pixels, so ratio maps them back onto the full image; a 2000 px
        // tall source gives a ratio of 4.
        double ratio = src.size().height / (double) MAX_HEIGHT;

        // Expects the order produced by sortPoints: top-left, top-right, bottom-right,
        // bottom-left.
        Point tl = pts[0];
        Point tr = pts[1];
        Point br = pts[2];
        Point bl = pts[3];

        // Output width is the longer of the bottom and top edges, scaled by ratio. With the
        // example points from sortPoints and ratio 4, the edges measure about 80.06 and 80.02, so
        // dw is about 320.2 and the page is 320 pixels wide.
        double widthA = Math.sqrt(Math.pow(br.x - bl.x, 2) + Math.pow(br.y - bl.y, 2));
        double widthB = Math.sqrt(Math.pow(tr.x - tl.x, 2) + Math.pow(tr.y - tl.y, 2));

        double dw = Math.max(widthA, widthB) * ratio;
        int maxWidth = (int) dw;

        // Height uses the right and left edges the same way: about 83.02 and 82.02 give dh of
        // about 332.1, so the page is 332 rows tall.
        double heightA = Math.sqrt(Math.pow(tr.x - br.x, 2) + Math.pow(tr.y - br.y, 2));
        double heightB = Math.sqrt(Math.pow(tl.x - bl.x, 2) + Math.pow(tl.y - bl.y, 2));

        double dh = Math.max(heightA, heightB) * ratio;
        int maxHeight = (int) dh;

        // Four-channel 8-bit output that warpPerspective fills at exactly this size.
        Mat doc = new Mat(maxHeight, maxWidth, CvType.CV_8UC4);

        Mat src_mat = new Mat(4, 1, CvType.CV_32FC2);
        Mat dst_mat = new Mat(4, 1, CvType.CV_32FC2);

        // Source corners in full-image pixels, in the same tl, tr, br, bl order as the destination
        // rectangle's corners (0,0), (dw,0), (dw,dh) and (0,dh).
        src_mat.put(0, 0, tl.x * ratio, tl.y * ratio, tr.x * ratio, tr.y * ratio, br.x * ratio, br.y * ratio, bl.x * ratio, bl.y * ratio);
        dst_mat.put(0, 0, 0.0, 0.0, dw, 0.0, dw, dh, 0.0, dh);

        // Solves the 3 by 3 homography that maps the four source corners onto the upright
        // rectangle.
        Mat m = Imgproc.getPerspectiveTransform(src_mat, dst_mat);

        Imgproc.warpPerspective(src, doc, m, doc.size());

        // Only the temporaries are released here; doc belongs to the caller, which releases it
        // after use.
        src_mat.release();
        dst_mat.release();
        m.release();

        return doc;
    }

    @Override
    public void onImageClick(int position) {
        Log.d(TAG, "onImageClick: Image Clicked at " + position);
        // Switches from the pager to the corner editor for the tapped page.
        viewPager.setVisibility(View.INVISIBLE);
        mSelectionImageView.setVisibility(View.VISIBLE);
        btn_next.setVisibility(View.VISIBLE);
        btn_stretch.setVisibility(View.VISIBLE);
        btn_rotate_left.setVisibility(View.VISIBLE);
        btn_rotate_right.setVisibility(View.VISIBLE);

        Uri uri = Uri.fromFile(new File(imgUri.get(position)));
        // Recorded for the tick handler, which overwrites imgDocPath/imgDocName and then updates
        // imgUri at this position.
        imgDocName = imgUriNames.get(position);
        selectedImgPosition = position;
        Log.d(TAG, "Uri: " + uri);

        try {
            mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            // No EXIF correction is applied here, unlike the single-file branch, so the page is
            // edited as decoded.
            mOriginalBitmap = mBitmap;
            mSelectionImageView.setImageBitmap(getResizedBitmap(mBitmap, MAX_HEIGHT));
            List<PointF> pointFS = findPoints();
            mSelectionImageView.setPoints(pointFS);
        } catch (IOException e) {
            Log.d(TAG, "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
