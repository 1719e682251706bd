/*
 * Displays the .jpg pages of one scanned document in a two-column grid and offers rename,
 * multi-image share and export of all pages to one PDF; the document's name, date and folder
 * arrive as intent extras. refreshAllImages fills mResultItems from docPath, correcting rotation
 * from EXIF, and the adapter reads that same list. A selection mode, entered from the share menu
 * item, turns photo taps into toggles that record a shareable Uri per position in Uris. Up, Back
 * and a successful share all leave that mode the same way. PDF export runs on a worker thread and
 * reports back through runOnUiThread.
 */
package com.torvoria.fastscanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

public class DocumentViewActivity extends AppCompatActivity implements MainDocAdapter.OnPhotoClickListener {

    private static final String TAG = "DocumentViewActivity";
    private RecyclerView mainDocView;
    /**
     * Shared with MainDocAdapter, which is given this list object; refreshAllImages clears and
     * refills it in place so the adapter keeps seeing the current pages.
     */
    private List<FolderItem> mResultItems = new ArrayList<>();
    private MainDocAdapter mainDocAdapter;
    private GridLayoutManager dgridLayoutManager;
    private EditText folder_name;
    MaterialDialog mResultDialog;
    PhotoView photoView;
    ProgressBar progressBar;
    Uri contentUri = null;
    private String docName,docDate,docPath;
    FloatingActionButton share_img;
    /**
     * True while checkboxes are shown; decides whether a photo tap opens the viewer or toggles
     * selection.
     */
    private boolean inSelectionMode = false;
    String returnName = "";
    File root;
    /**
     * Keyed by adapter position, so each position appears at most once: it is added when checked
     * and removed when unchecked. shareFiles sends the values.
     */
    private Map<Integer,Uri> Uris = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.processing);

        // All three extras are read only when docName is present.
        if (getIntent().hasExtra("docName")){
            docName = getIntent().getStringExtra("docName");
            docDate = getIntent().getStringExtra("docDate");
            docPath = getIntent().getStringExtra("docPath");
            Log.d(TAG, "onCreate: docName "+docName);
            getSupportActionBar().setTitle(docName);
        }



        dgridLayoutManager = new GridLayoutManager(this, 2);
        mainDocView = findViewById(R.id.mainDocView);
        share_img = findViewById(R.id.share_img);

        mainDocView.setLayoutManager(dgridLayoutManager);
        mainDocAdapter = new MainDocAdapter(this, mResultItems,this::onPhotoClicked);
        mainDocView.setAdapter(mainDocAdapter);

        // Runs after the adapter is set, because it ends with mainDocAdapter.notifyDataSetChanged.
        refreshAllImages();

        share_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFiles();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.result_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // In selection mode, Up leaves it and drops the selection. Otherwise it closes the
                // screen.
                if(inSelectionMode){
                    mainDocAdapter.hideCheckBoxes();
                    inSelectionMode = false;
                    share_img.hide();
                    Uris.clear();
                }
                else{
                    finish();
                }
                return true;

            case R.id.action_share_doc :
                Log.d(TAG, "onOptionsItemSelected: Share Doc Pics");
                // Only switches into selection mode; the share itself happens when the floating
                // button calls shareFiles.
                inSelectionMode = true;
                share_img.show();
                mainDocAdapter.showCheckBoxes();
                return true;

            case R.id.action_rename_doc:
                makeRenameDialogDocs();
                return true;

            case R.id.action_generate_pdf:
                Log.d(TAG, "onOptionsItemSelected: Generate PDF");
                // The bar is shown before generatePdf, which runs on a worker thread and hides the
                // bar itself, on the main thread, on success and on IOException.
                progressBar.setVisibility(View.VISIBLE);
                Toast.makeText(DocumentViewActivity.this, "Generating PDF...", Toast.LENGTH_SHORT).show();
                new Thread(this::generatePdf).start();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onBackPressed() {
        // Back mirrors the Up button: in selection mode it clears the checkboxes, hides the share
        // button and forgets the chosen Uris instead of leaving the screen.
        if(inSelectionMode){
            mainDocAdapter.hideCheckBoxes();
            inSelectionMode = false;
            share_img.hide();
            Uris.clear();
        }
        else {
            super.onBackPressed();
        }
    }

    private void shareFiles(){
        if(!Uris.isEmpty()) {
            // The shared images follow HashMap iteration order, not the order in which they were
            // tapped.
            ArrayList<Uri> selectedUris = new ArrayList<>(Uris.values());
            try {
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                // The Uri list travels as EXTRA_STREAM for ACTION_SEND_MULTIPLE, and the selection
                // is reset only after startActivity returns without throwing.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.putExtra(Intent.EXTRA_STREAM, selectedUris);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                mainDocAdapter.hideCheckBoxes();
                inSelectionMode = false;
                share_img.hide();
                Uris.clear();
            } catch (Exception e) {
                // When startActivity throws, for example because no app accepts the share,
                // selection mode stays on so the user can try again.
                Log.d("MainActivity", "File Sharing Error: " + e.getMessage());
                Toast.makeText(this, "File Sharing Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Please select any Images to Share.", Toast.LENGTH_SHORT).show();
        }
    }

    private void makeRenameDialogDocs() {
        // autoDismiss(false) keeps the dialog open when the name is empty, so the positive handler
        // dismisses it itself after any rename attempt. folder_name is bound below, before show,
        // and is read only when Rename is pressed.
        mResultDialog = new MaterialDialog.Builder(this)
                .positiveText("Rename")
                .negativeText("Cancel")
                .customView(R.layout.info_dialog, false)
                .cancelable(false)
                .autoDismiss(false)
                .onPositive((dialog, which) -> {

                    if (folder_name.getText().toString().equals("")) {
                        Toast.makeText(this, "Please enter folder name to Rename.", Toast.LENGTH_LONG).show();

                    } else {
                        returnName = folder_name.getText().toString();
                        if (!returnName.equals("")) {

                            // The document folder under the hidden .images directory is renamed in
                            // place. For example, docName Scan1 and the input Receipts move
                            // .images/Scan1 to .images/Receipts inside the app folder.
                            File source = new File(getPdfPath()+"/.images/",docName);
                            File dest = new File(getPdfPath()+"/.images/", returnName);
                            Log.d("MainActivity", "onMenuItemClick: FolderRename From : \n"+source+ " To\n"+dest);
                            // A missing source short-circuits before renameTo, and either failure
                            // leaves docName unchanged.
                            if(!source.exists() || !source.renameTo(dest)){
                                Toast.makeText(this, "Failed to Rename document. Please try again.", Toast.LENGTH_SHORT).show();

                            }
                            else {
                                // Updating docName also changes the later PDF file name and the
                                // paths built for shared images.
                                docName = returnName;
                                getSupportActionBar().setTitle(docName);
                                Toast.makeText(this, "Document Renamed Successfully", Toast.LENGTH_SHORT).show();
                            }

                        }
                        mResultDialog.dismiss();
                    }
                })
                .onNegative((dialog, which) -> {
                    mResultDialog.dismiss();
                    returnName = "";
                })
                .build();

        if (mResultDialog.getCustomView() != null) {
            folder_name = mResultDialog.getCustomView().findViewById(R.id.info_input_text);
            TextView title_text = mResultDialog.getCustomView().findViewById(R.id.info_text);
            title_text.setText("Rename Document");
            mResultDialog.show();
        }
    }

    private void showPhoto(int position) {

        mResultDialog = new MaterialDialog.Builder(this)
                .positiveText("Done")
                .customView(R.layout.scan_result, false)
                .cancelable(false)
                .autoDismiss(false)
                .onPositive((dialog, which) -> mResultDialog.dismiss())
                .build();

        if (mResultDialog.getCustomView() != null) {

            photoView = mResultDialog.getCustomView().findViewById(R.id.imageView);
            // The viewer shows the bitmap already held in memory, with its rotation applied,
            // rather than re-reading the file.
            Bitmap bitmap = mResultItems.get(position).getBitmap();
            photoView.setImageBitmap(bitmap);
            mResultDialog.show();
        }
    }

    public void refreshAllImages() {
        mResultItems.clear();

        //Initialize root
        root = new File(docPath);
        // listFiles returns null when the folder cannot be read, leaving the list empty. Its order
        // is not sorted, so grid order follows the file system.
        File[] files = root.listFiles();

        if(files != null) {

            //Add all .jpg files to list Items
            for (File f : files) {

                // The suffix test is case-sensitive, so a name ending in .JPG is skipped.
                if (f.getName().endsWith(".jpg")) {
                    Bitmap bitmap;
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    ExifInterface ei;
                    try {
                        ei = new ExifInterface(f.getAbsolutePath());
                        // A missing orientation tag reads as ORIENTATION_UNDEFINED; like normal or
                        // flipped values, it matches no case below and keeps the decoded bitmap.
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                        switch (orientation) {

                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bitmap = rotateImage(bitmap, 90);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bitmap = rotateImage(bitmap, 180);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bitmap = rotateImage(bitmap, 270);
                                break;
                        }

                    } catch (IOException e) {
                        // When the EXIF read fails, the unrotated bitmap is kept and the page is
                        // still added.
                        Log.d("DocumentViewActivity", "Error: " + e.getMessage());
                        e.printStackTrace();
                    }
                    // The stored name is the file name, which onPhotoClicked later appends to the
                    // document folder path.
                    mResultItems.add(new FolderItem(f.getName(), f.getAbsolutePath(), new Date(f.lastModified()), bitmap));
                }
            }
        }
        mainDocAdapter.notifyDataSetChanged();
        Log.d(TAG, mResultItems.size()+" Images fetched.");

    }

    /**
     * The filter flag smooths the rotated pixels. At 90 or 270 degrees a 400x600 source becomes
     * 600x400.
     */
    public Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            return  Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                    matrix, true);
        } catch(OutOfMemoryError err){
            // Returns null when memory for the rotated copy runs out, and the caller stores
            // whatever comes back.
            Log.d("MainActivity", err.getMessage());
        }
        return null;
    }

    private boolean isGreaterAndroid() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return true;
        return false;
    }

    @Override
    public void onPhotoClicked(int position) {
        if(!inSelectionMode) {
            showPhoto(position);
        }
        else {

            // Tapping a selected photo unselects it and drops its Uri; tapping an unselected one
            // selects it and records a Uri for the same file.
            if (mResultItems.get(position).isSelected()) {
                mResultItems.get(position).setSelected(false);
                Uris.remove(position);
            } else {
                mResultItems.get(position).setSelected(true);

                if (isGreaterAndroid()) {
                    // The FileProvider authority is the package name followed by .provider.
                    Uri uriForFile = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", (new File(getPdfPath() + "/.images/"+ docName + "/" + mResultItems.get(position).getFolder_name())));
                    Uris.put(position, uriForFile);

                } else {
                    Uris.put(position, Uri.parse("file://" + getPdfPath()+"/.images/"+docName+"/" +mResultItems.get(position).getFolder_name()));

                }

            }
            // The whole grid is redrawn so the checkbox at this position shows the new flag.
            mainDocAdapter.setCounter(1);
            mainDocAdapter.notifyDataSetChanged();
        }
    }

    private void generatePdf() {

        PdfDocument pdfDocument = new PdfDocument();
        int pageNumber = 0;
        // Each image becomes one page sized exactly to its pixels. The pre-increment both advances
        // the loop and numbers pages from 1, so item 0 becomes page 1.
        while (pageNumber < mResultItems.size()) {
            Bitmap bitmap = mResultItems.get(pageNumber).getBitmap();

            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), ++pageNumber).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);

            Canvas canvas = page.getCanvas();
            canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true), 0f, 0f, null);
            pdfDocument.finishPage(page);
        }

        // The output is docName.pdf in the app folder, for example Scan1.pdf, next to the .images
        // directory.
        File PDF_file = new File(getPdfPath(), docName + ".pdf");
        try (FileOutputStream PDF_stream = new FileOutputStream(PDF_file)) {
            pdfDocument.writeTo(PDF_stream);
            // Views may only be touched on the main thread, so the toasts and hiding the progress
            // bar are posted there.
            runOnUiThread(() -> {
                Toast.makeText(DocumentViewActivity.this, "PDF file created Successfully", Toast.LENGTH_SHORT).show();
                Toast.makeText(DocumentViewActivity.this, "<- Go back to Home Screen to see Updates.", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            });
        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                Toast.makeText(DocumentViewActivity.this, "Failed to create PDF file.", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            });
        }

        // Closed after the write in both outcomes, releasing the document's resources.
        pdfDocument.close();
    }

    private String getPdfPath() {

        // The app folder is named after the app and sits directly under the external storage root;
        // PDFs and the .images tree both live there.
        return Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
    }
}
