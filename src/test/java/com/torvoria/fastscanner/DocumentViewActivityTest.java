/*
 * Drives the document view screen against a folder of pictures on emulated storage and checks page
 * display, selection and sharing, PDF output and renaming. setUp writes two JPEG pages, one marked
 * by EXIF as turned 90 degrees, and a JPEG-encoded file named notes.png. It then starts the
 * activity with the document name, a date string and the folder path as extras. Helpers send menu
 * items, taps and share clicks, then drain the main looper so posted work runs before the next
 * assertion. Every test starts from emptied storage, because Pictures.appFolder deletes and
 * recreates the storage root.
 */
package com.torvoria.fastscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * appFolder is the app folder inside the emulated storage root; doc is this document's picture
     * folder, .images/Receipts, inside it.
     */
    private File appFolder, doc;
    private DocumentViewActivity activity;
    private RecyclerView pages;

    @Before
    public void setUp() throws Exception {
        // Empties the storage root and returns the app folder without making it; Pictures.jpeg
        // creates the missing parent folders.
        appFolder = Pictures.appFolder();
        doc = new File(appFolder, ".images/Receipts");
        // A 200x300 portrait picture with a white rectangle inset 20 px on each side; with no EXIF
        // turn it should display as 200x300.
        Pictures.jpeg(new File(doc, "1.jpg"), Pictures.sheet(200, 300, 20, 20, 180, 20, 180, 280, 20, 280));
        // The second page was taken sideways: its EXIF tag says to turn it 90 degrees.
        File sideways = Pictures.jpeg(new File(doc, "2.jpg"), Pictures.sheet(240, 160));
        // Writes the orientation tag into the saved JPEG, so the 240x160 landscape picture should
        // display upright as 160x240.
        ExifInterface exif = new ExifInterface(sideways.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Despite its JPEG content this file is named .png; the page count of 2 checks that the
        // list goes by the .jpg extension.
        Pictures.jpeg(new File(doc, "notes.png"), Pictures.sheet(10, 10));

        // setup() runs create, start and resume, so the page list is bound before any test reads
        // it.
        activity = Robolectric.buildActivity(DocumentViewActivity.class, new Intent()
                .putExtra("docName", "Receipts")
                .putExtra("docDate", "Thu Dec 17 10:00:00 UTC 2026")
                .putExtra("docPath", doc.getPath())).setup().get();
        pages = activity.findViewById(R.id.mainDocView);
    }

    /**
     * Sends a fake menu item straight to onOptionsItemSelected, then idles the main looper so
     * dialogs and adapter refreshes have happened.
     */
    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses Generate PDF: the bar shows at once, and goes when the worker has written the file. */
    private void generatePdf() throws InterruptedException {
        View bar = activity.findViewById(R.id.processing);
        // Unlike menu(), this does not idle first: the progress bar must already be visible when
        // the handler returns.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_generate_pdf));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper so the worker's result
        // posted there is delivered; if the bar never hides, the loop simply ends and later
        // assertions fail.
        for (int i = 0; i < 500 && bar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Clicks share and returns the number of URIs in EXTRA_STREAM of the next started intent;
     * getNextStartedActivity returns null if nothing was started, so the call then throws.
     */
    private int sharedPages() {
        activity.findViewById(R.id.share_img).performClick();
        return shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size();
    }

    private void tapPage(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; both pages
        // fit on screen here.
        pages.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the bitmap shown in a row's doc_page image, assuming its drawable is a BitmapDrawable.
     */
    private Bitmap page(int position) {
        ImageView view = pages.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.doc_page);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void pagesShowUprightAndATapShowsOne() {
        assertEquals("Receipts", activity.getSupportActionBar().getTitle());
        assertEquals("only the .jpg pages", 2, pages.getAdapter().getItemCount());
        // Sizes are gathered as a set, so page order does not matter; 160x240 proves the EXIF turn
        // was applied to the 240x160 picture.
        Set<String> sizes = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            sizes.add(page(i).getWidth() + "x" + page(i).getHeight());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("200x300", "160x240")), sizes);

        // Outside selection mode a tap opens a MaterialDialog whose image must equal the row's
        // bitmap.
        tapPage(1);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ImageView photo = dialog.getCustomView().findViewById(R.id.imageView);
        assertEquals(page(1), ((BitmapDrawable) photo.getDrawable()).getBitmap());
    }

    @Test
    public void shareSendsTheSelectedPages() {
        View share = activity.findViewById(R.id.share_img);
        // The share button is hidden until the share menu item enters selection mode, which also
        // shows each row's check box.
        assertEquals(View.GONE, share.getVisibility());
        menu(R.id.action_share_doc);
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(View.VISIBLE, pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.docCheckBox).getVisibility());
        // With nothing selected, share shows a toast and starts no activity.
        share.performClick();
        assertEquals("Please select any Images to Share.", ShadowToast.getTextOfLatestToast());

        // Taps toggle selection: page 0 on, page 1 on and then off again, leaving a single page to
        // send.
        tapPage(0);
        tapPage(1);
        tapPage(1);
        share.performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        // The page is sent through the app's FileProvider; the regex accepts either file because
        // the row order of 1.jpg and 2.jpg is not fixed.
        assertEquals("com.torvoria.fastscanner.provider", uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath(), uris.get(0).getPath().matches(".*/Receipts/[12]\\.jpg"));
        // After sending, the screen leaves selection mode, which hides the share button again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, share.getVisibility());
    }

    @Test
    public void leavingSelectionModeDropsTheSelection() {
        menu(R.id.action_share_doc);
        tapPage(0);
        // In selection mode, Up leaves the mode instead of finishing the activity.
        menu(android.R.id.home);
        assertFalse("Up leaves selection mode, it does not close", activity.isFinishing());
        assertEquals(View.GONE, pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.docCheckBox).getVisibility());

        tapPage(1);
        assertTrue("a tap shows the page again", ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // Dismissed so that later dialog lookups do not find this one.
        ShadowDialog.getLatestDialog().dismiss();

        // A page picked before Up, or before back, is not shared later.
        menu(R.id.action_share_doc);
        // Only page 1 is picked now, so a count of 1 proves page 0, picked before Up, was dropped.
        tapPage(1);
        assertEquals(1, sharedPages());
        menu(R.id.action_share_doc);
        tapPage(0);
        // Back also leaves selection mode; the count of 1 below proves page 0 was not kept.
        activity.onBackPressed();
        menu(R.id.action_share_doc);
        tapPage(1);
        assertEquals(1, sharedPages());
        // Outside selection mode, Up finishes the activity.
        menu(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void generatePdfWritesOnePagePerImage() throws Exception {
        generatePdf();
        // The PDF goes in the app folder, named after the document.
        File pdf = new File(appFolder, "Receipts.pdf");
        assertTrue(ShadowToast.showedToast("PDF file created Successfully"));
        assertTrue(pdf.isFile());
        Set<String> sizes = new HashSet<>();
        // PDFBox loads the written file; try-with-resources closes it before the sizes are
        // compared.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            assertEquals(2, document.getNumberOfPages());
            for (int i = 0; i < 2; i++) {
                PDRectangle box = document.getPage(i).getMediaBox();
                sizes.add((int) box.getWidth() + "x" + (int) box.getHeight());
            }
        }
        // Each page's media box matches its upright picture in pixels, so the sideways page is
        // turned in the PDF too.
        assertEquals(new HashSet<>(java.util.Arrays.asList("200x300", "160x240")), sizes);
        assertEquals(View.GONE, activity.findViewById(R.id.processing).getVisibility());
    }

    @Test
    public void renameRenamesTheFolderAndTheTitle() throws Exception {
        menu(R.id.action_rename_doc);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.getCustomView().findViewById(R.id.info_input_text);
        // Positive with an empty name shows a toast and leaves the dialog open.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Please enter folder name to Rename.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        name.setText("Bills");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The folder is moved, not copied: the old path is gone and both .jpg pages are under
        // .images/Bills.
        assertFalse(doc.exists());
        assertEquals(2, new File(appFolder, ".images/Bills").list((dir, file) -> file.endsWith(".jpg")).length);
        assertEquals("Bills", activity.getSupportActionBar().getTitle());
        // The PDF is named Bills, so the activity kept the new name after renaming.
        generatePdf();
        assertTrue(new File(appFolder, "Bills.pdf").isFile());
    }
}
