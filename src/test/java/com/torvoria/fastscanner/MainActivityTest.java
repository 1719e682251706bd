/*
 * Exercises the main screen: the document list built from folders under .images, the PDF list
 * built from the app folder, search, switching between list and grid, deletion of selected
 * documents, the PDF popup menu, and the buttons that start other screens. setUp makes two
 * document folders, Letter with two photos and Receipts with one, plus a bare PDF header file and
 * a notes.txt. It starts the activity through a kept controller so a test can pause and resume it.
 * Helpers read rows by adapter position and idle the main looper after menu choices.
 */
package com.torvoria.fastscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private File appFolder;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView docs, pdfs;

    @Before
    public void setUp() throws Exception {
        appFolder = Pictures.appFolder();
        Pictures.photo(new File(appFolder, ".images/Letter/1.jpg"));
        Pictures.photo(new File(appFolder, ".images/Letter/2.jpg"));
        Pictures.photo(new File(appFolder, ".images/Receipts/1.jpg"));
        try (FileOutputStream out = new FileOutputStream(new File(appFolder, "Old.pdf"))) {
            // Only a PDF header is written; the list is expected to find the file by name, and
            // nothing parses it.
            out.write("%PDF-1.4\n".getBytes());
        }
        // A non-PDF file in the app folder; the PDF count of 1 checks that it is left out.
        new File(appFolder, "notes.txt").createNewFile();
        // The controller is kept so a test can run pause and resume on the same activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        docs = activity.findViewById(R.id.docsView);
        pdfs = activity.findViewById(R.id.pdfView);
    }

    private View doc(int position) {
        return docs.findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(View item) {
        return ((TextView) item.findViewById(R.id.docs_name)).getText().toString();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree for the first SearchView; returns null if there is none,
     * and a plain View gives the loop zero turns.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void documentsAreListedAndOneOpens() {
        // The two folders are expected in name order, Letter first.
        assertEquals(2, docs.getAdapter().getItemCount());
        assertEquals("Letter", name(doc(0)));
        assertEquals("Receipts", name(doc(1)));
        assertTrue(((ImageView) doc(0).findViewById(R.id.docs_icon)).getDrawable() != null);
        assertEquals(View.GONE, doc(0).findViewById(R.id.docCheckBox).getVisibility());

        doc(1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Receipts", open.getStringExtra("docName"));
        assertEquals(new File(appFolder, ".images/Receipts").getPath(), open.getStringExtra("docPath"));
        // docDate is the folder's lastModified time in Date.toString form.
        assertEquals(String.valueOf(new Date(new File(appFolder, ".images/Receipts").lastModified())), open.getStringExtra("docDate"));

        // A folder made while the screen is open shows up after pause and resume, taking the count
        // from 2 to 3.
        new File(appFolder, ".images/Scan").mkdirs();
        controller.pause().resume();
        assertEquals("a new scan shows on return", 3, docs.getAdapter().getItemCount());
    }

    @Test
    public void searchNarrowsTheListAndATapOpensTheMatch() throws Exception {
        SearchView search = searchView(activity.getWindow().getDecorView());
        // The upper-case query still matches Receipts, so filtering ignores case; false sets the
        // text without submitting it.
        search.setQuery("REC", false);
        // Polls up to about 5 s, since the filtered list may be delivered later on the main
        // looper.
        for (int i = 0; i < 500 && docs.getAdapter().getItemCount() != 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, docs.getAdapter().getItemCount());
        // One more idle lets the RecyclerView lay out the filtered row before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Receipts", name(doc(0)));
        doc(0).performClick();
        assertEquals("Receipts", shadowOf(activity).getNextStartedActivity().getStringExtra("docName"));
    }

    @Test
    public void listAndGridSwitchBothLists() {
        // The layout item toggles: the first press gives three columns on both lists with vertical
        // rows, the second press gives one column with horizontal rows.
        menu(R.id.action_layout);
        assertEquals(DocsAdapter.SPAN_COUNT_THREE, ((GridLayoutManager) docs.getLayoutManager()).getSpanCount());
        assertEquals(DocsAdapter.SPAN_COUNT_THREE, ((GridLayoutManager) pdfs.getLayoutManager()).getSpanCount());
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) doc(0)).getOrientation());
        menu(R.id.action_layout);
        assertEquals(DocsAdapter.SPAN_COUNT_ONE, ((GridLayoutManager) docs.getLayoutManager()).getSpanCount());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) doc(0)).getOrientation());
    }

    @Test
    public void selectedDocumentsAreDeleted() {
        // Delete with nothing selected only shows a toast.
        menu(R.id.action_delete);
        assertEquals("Please select documents to delete.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, docs.getAdapter().getItemCount());

        menu(R.id.action_select);
        assertEquals(View.VISIBLE, doc(0).findViewById(R.id.docCheckBox).getVisibility());
        // In selection mode a tap selects: no activity starts, and the check box turns to the full
        // drawable.
        doc(0).performClick();
        assertNull("a tap selects, it does not open", shadowOf(activity).getNextStartedActivity());
        assertEquals(R.drawable.ic_check_box_full_24dp, shadowOf(((ImageView) doc(0).findViewById(R.id.docCheckBox)).getDrawable()).getCreatedFromResId());
        // Deleting removes the Letter folder with its files, keeps Receipts, refreshes the list to
        // 1 row and ends selection mode.
        menu(R.id.action_delete);
        assertFalse(new File(appFolder, ".images/Letter").exists());
        assertTrue(new File(appFolder, ".images/Receipts").exists());
        assertEquals(1, docs.getAdapter().getItemCount());
        assertEquals(View.GONE, doc(0).findViewById(R.id.docCheckBox).getVisibility());

        menu(R.id.action_select_all);
        // Back in selection mode clears it instead of finishing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("back leaves selection mode", activity.isFinishing());
        assertEquals(View.GONE, doc(0).findViewById(R.id.docCheckBox).getVisibility());
        menu(R.id.action_select_all);
        menu(R.id.action_delete);
        // Select all and delete empty the .images folder while leaving the folder itself.
        assertEquals(0, new File(appFolder, ".images").list().length);
    }

    @Test
    public void pdfPopupOpensSharesAndDeletes() {
        assertEquals(1, pdfs.getAdapter().getItemCount());
        // The options button on the PDF row opens a PopupMenu; its listener is called directly
        // with the chosen item.
        View options = pdfs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.folder_options);
        String[] actions = {Intent.ACTION_VIEW, Intent.ACTION_SEND};
        int[] items = {R.id.action_open_pdf, R.id.action_share_pdf};
        // i = 0 opens the PDF with ACTION_VIEW and the URI as data; i = 1 shares it with
        // ACTION_SEND and the URI in EXTRA_STREAM; both grant read permission on a content URI of
        // the FileProvider.
        for (int i = 0; i < 2; i++) {
            options.performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[i]));
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(actions[i], sent.getAction());
            assertEquals("application/pdf", sent.getType());
            Uri uri = i == 0 ? sent.getData() : sent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://com.torvoria.fastscanner.provider/app_folder/Old.pdf", uri.toString());
            assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        options.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Delete removes the file and its row.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete_pdf));
        assertFalse(new File(appFolder, "Old.pdf").exists());
        assertEquals(0, pdfs.getAdapter().getItemCount());
    }

    @Test
    public void scanImportAndHelpStartTheirScreens() {
        activity.findViewById(R.id.fab_scan).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.action_help);
        assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu(R.id.action_import);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A cancelled pick starts nothing; an OK result passes the picked URI to ResultActivity
        // under pickedImgUri.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull("nothing picked, nothing opened", shadowOf(activity).getNextStartedActivity());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(picked, result.getParcelableExtra("pickedImgUri"));
    }
}
