/*
 * Lists scanned documents and the PDFs in an app folder under external storage, and starts
 * scanning, importing and help. The two adapters hold mDocItems and mPdfItems by reference.
 * onResume calls refreshLists, which refills those same lists from disk, notifies both adapters
 * and reapplies any search query. inSelectionMode switches a document tap between opening the
 * document and toggling its check box, and PDF and document deletions end with another refresh.
 */
package com.torvoria.fastscanner;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Home screen: the documents in the app folder's .images and the PDFs beside it. From here a
 * document is opened, documents are selected and deleted, PDFs are opened, shared and deleted, and
 * a scan, an image import or the help screen is started.
 */
public class MainActivity extends AppCompatActivity implements DocsAdapter.OnContextItemListener, FolderAdapter.OnMenuNoteListener {

    private static final String TAG = "MainActivity";
    private static final int PICK_IMAGE_REQUEST_CODE = 1003;
    // Thumbnails are decoded at most this many pixels tall.
    private static final int THUMBNAIL_HEIGHT = 160;
    /**
     * refreshLists clears and refills this instance rather than replacing it, and
     * deleteSelectedDocs reads selection flags from it.
     */
    private List<FolderItem> mDocItems = new ArrayList<>();
    /**
     * Indexed directly by the position onMenuNoteClick receives, so its order has to be the order
     * folderAdapter shows.
     */
    private List<FolderItem> mPdfItems = new ArrayList<>();
    private DocsAdapter docsAdapter;
    private FolderAdapter folderAdapter;
    private GridLayoutManager docsLayoutManager, pdfLayoutManager;
    private boolean inSelectionMode = false;
    /**
     * Last search text, empty when nothing is filtered; onQueryTextChange stores it before
     * filtering so refreshLists can rebuild the narrowed list from the same text.
     */
    private String query = "";
    /**
     * App folder under external storage, named by the app_name string; set in onCreate, which runs
     * before the first onResume and so before any refreshLists.
     */
    File root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        root = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name));

        RecyclerView docsView = findViewById(R.id.docsView);
        RecyclerView pdfView = findViewById(R.id.pdfView);
        FloatingActionButton fab_scan = findViewById(R.id.fab_scan);

        // Both adapters hold the lists themselves, so refreshLists clears and refills them.
        docsLayoutManager = new GridLayoutManager(this, DocsAdapter.SPAN_COUNT_ONE);
        docsAdapter = new DocsAdapter(this, mDocItems, docsLayoutManager, this);
        docsView.setLayoutManager(docsLayoutManager);
        docsView.setAdapter(docsAdapter);

        pdfLayoutManager = new GridLayoutManager(this, FolderAdapter.SPAN_COUNT_ONE);
        folderAdapter = new FolderAdapter(mPdfItems, pdfLayoutManager, this);
        pdfView.setLayoutManager(pdfLayoutManager);
        pdfView.setAdapter(folderAdapter);

        fab_scan.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, CameraActivity.class)));
    }

    /**
     * Runs on every return to this screen, so scans, renames and PDF exports show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshLists();
    }

    /**
     * Documents are the folders in .images, each with the first of its .jpg pages as thumbnail.
     * PDFs are the .pdf files in the app folder. Both are listed by name.
     */
    private void refreshLists() {
        mDocItems.clear();
        // listFiles gives null when .images is missing or unreadable, which leaves the document
        // list empty; plain files in .images are skipped by the directory filter.
        File[] docs = new File(root, ".images").listFiles(File::isDirectory);
        if (docs != null) {
            // File ordering compares path names as text, so Doc10 comes before Doc2.
            Arrays.sort(docs);
            for (File doc : docs) {
                File[] pages = doc.listFiles((dir, name) -> name.endsWith(".jpg"));
                // A folder with no .jpg pages is still listed, with a null thumbnail; the suffix
                // test is case-sensitive, so a.JPG does not count as a page.
                Bitmap thumbnail = null;
                if (pages != null && pages.length > 0) {
                    // The thumbnail is the first page by name as text, so 10.jpg is chosen over
                    // 2.jpg.
                    Arrays.sort(pages);
                    // For a page 4000 pixels tall the sample size doubles from 1 until 4000
                    // divided by it is at most 160: 2000, 1000, 500, 250, then 125 at size 32.
                    thumbnail = ImageAdapter.decodeScaledDown(pages[0].getAbsolutePath(), THUMBNAIL_HEIGHT);
                }
                mDocItems.add(new FolderItem(doc.getName(), doc.getAbsolutePath(), new Date(doc.lastModified()), thumbnail));
            }
        }

        mPdfItems.clear();
        // Only .pdf files directly in the app folder are listed; a missing folder gives null and
        // an empty list.
        File[] pdfs = root.listFiles((dir, name) -> name.endsWith(".pdf"));
        if (pdfs != null) {
            Arrays.sort(pdfs);
            for (File pdf : pdfs) {
                mPdfItems.add(new FolderItem(pdf.getName(), pdf.getAbsolutePath()));
            }
        }
        Log.d(TAG, "refreshLists: " + mDocItems.size() + " documents, " + mPdfItems.size() + " PDFs");

        docsAdapter.notifyDataSetChanged();
        folderAdapter.notifyDataSetChanged();
        // The filter keeps its own narrowed list, which has to be rebuilt from the new items.
        if (!query.isEmpty()) {
            docsAdapter.getFilter().filter(query);
        }
    }

    @Override
    public void onCheckBoxChangeListener(int position, ImageView imageView) {
        // The position indexes the adapter's current list, which the search may have narrowed.
        FolderItem item = docsAdapter.getItem(position);
        // Toggles the item's flag and redraws only the tapped box, without notifying the adapter.
        if (inSelectionMode) {
            item.setSelected(!item.isSelected());
            imageView.setImageResource(item.isSelected() ? R.drawable.ic_check_box_full_24dp : R.drawable.ic_check_box_empty_24dp);
        } else {
            // Outside selection mode the tap opens the document, passing its name, its
            // last-modified date as Date.toString text and its folder path.
            startActivity(new Intent(this, DocumentViewActivity.class)
                    .putExtra("docName", item.getFolder_name())
                    .putExtra("docDate", String.valueOf(item.getFolder_date()))
                    .putExtra("docPath", item.getFolder_path()));
        }
    }

    @Override
    public void onMenuNoteClick(View view, int position) {
        // The file and its content URI are worked out before the menu opens, so every action below
        // acts on that PDF.
        File pdf = new File(mPdfItems.get(position).getFolder_path());
        // The content URI lets other apps read the PDF only through the read grant each intent
        // below adds.
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pdf);

        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.pdf_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.action_open_pdf:
                    try {
                        // With no PDF viewer installed startActivity throws
                        // ActivityNotFoundException, caught below as a toast.
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/pdf")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "No app found to open PDF files.", Toast.LENGTH_SHORT).show();
                    }
                    return true;

                case R.id.action_share_pdf:
                    startActivity(new Intent(Intent.ACTION_SEND)
                            .setType("application/pdf")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    return true;

                case R.id.action_delete_pdf:
                    // refreshLists runs whether or not the delete worked, so the list matches the
                    // folder either way.
                    if (!pdf.delete()) {
                        Toast.makeText(this, "Failed to delete PDF. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                    refreshLists();
                    return true;

                default:
                    return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Only the document list is filtered; the PDF list ignores the search.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Filtering already follows each keystroke, so submitting adds nothing and false
                // leaves the SearchView's own handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                query = text;
                docsAdapter.getFilter().filter(text);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow is shown only in selection mode, so pressing it leaves that mode.
            case android.R.id.home:
                leaveSelectionMode();
                return true;

            case R.id.action_layout:
                // Both lists switch together between rows and a three-column grid.
                int spanCount = docsLayoutManager.getSpanCount() == DocsAdapter.SPAN_COUNT_ONE
                        ? DocsAdapter.SPAN_COUNT_THREE : DocsAdapter.SPAN_COUNT_ONE;
                // The same span count goes to both layout managers, and both adapters are notified
                // so every cell is rebound.
                docsLayoutManager.setSpanCount(spanCount);
                pdfLayoutManager.setSpanCount(spanCount);
                docsAdapter.notifyDataSetChanged();
                folderAdapter.notifyDataSetChanged();
                return true;

            case R.id.action_select:
                enterSelectionMode();
                return true;

            case R.id.action_select_all:
                // Selection mode is entered first so the check boxes are shown, then every
                // document is marked.
                enterSelectionMode();
                docsAdapter.selectAll(true);
                return true;

            case R.id.action_delete:
                deleteSelectedDocs();
                return true;

            case R.id.action_import:
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST_CODE);
                return true;

            case R.id.action_help:
                startActivity(new Intent(this, Help.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a missing intent or a missing URI starts nothing.
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            startActivity(new Intent(this, ResultActivity.class).putExtra("pickedImgUri", data.getData()));
        }
    }

    @Override
    public void onBackPressed() {
        if (inSelectionMode) {
            leaveSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    private void enterSelectionMode() {
        inSelectionMode = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        docsAdapter.showCheckBoxes();
    }

    private void leaveSelectionMode() {
        inSelectionMode = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        docsAdapter.hideCheckBoxes();
    }

    /**
     * Deletes the folder of every selected document with its pages. The whole list is read, so a
     * selection made in a narrowed list still counts.
     */
    private void deleteSelectedDocs() {
        List<File> selected = new ArrayList<>();
        for (FolderItem folderItem : mDocItems) {
            if (folderItem.isSelected()) {
                selected.add(new File(folderItem.getFolder_path()));
            }
        }
        // With nothing selected the user is told so and selection mode stays on.
        if (selected.isEmpty()) {
            Toast.makeText(this, "Please select documents to delete.", Toast.LENGTH_SHORT).show();
            return;
        }
        for (File doc : selected) {
            // File.delete removes a directory only when it is empty, so its files go first; a
            // subfolder inside a document keeps the folder from being deleted, which is only
            // logged.
            File[] pages = doc.listFiles();
            if (pages != null) {
                for (File page : pages) {
                    page.delete();
                }
            }
            if (!doc.delete()) {
                Log.d(TAG, "deleteSelectedDocs: failed to delete " + doc);
            }
        }
        // Leaving selection mode before refreshing hides the boxes, and the refresh drops deleted
        // folders from the list.
        leaveSelectionMode();
        refreshLists();
    }
}
