/*
 * Tests the crop-and-filter screen: finding the sheet in a photo, dragging corners, rotate and
 * stretch, crop size, effect filters, saving over a page or as a new picture, batch editing in a
 * pager, and back navigation. The activity is started one of three ways through its extras: one
 * page, a batch of pages with the document folder, or a picked gallery image. Most tests use
 * Pictures.photo, whose 400x600 picture is shown 500 px tall. Expected selection corners are
 * therefore the photo's corners divided by 1.2, and crop sizes follow from the longer edge of each
 * opposite pair. btn_next crops and shows the result with the effect bar, and btn_tick saves it.
 */
package com.torvoria.fastscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    /**
     * Gives the gallery test a picked file outside the app folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File appFolder, doc;

    @Before
    public void setUp() throws Exception {
        appFolder = Pictures.appFolder();
        doc = new File(appFolder, ".images/Receipts");
    }

    /**
     * Starts the screen for one page: imgUri carries a plain absolute path, imgDocPath its folder
     * and imgDocName its file name.
     */
    private ResultActivity single(File page) {
        return Robolectric.buildActivity(ResultActivity.class, new Intent()
                .putExtra("imgUri", page.getAbsolutePath())
                .putExtra("imgDocPath", page.getParent())
                .putExtra("imgDocName", page.getName())).setup().get();
    }

    /**
     * Starts the screen for several pages: paths and names go as two lists in the same order, plus
     * the document folder.
     */
    private ResultActivity batch(File... pages) {
        ArrayList<String> paths = new ArrayList<>(), names = new ArrayList<>();
        for (File page : pages) {
            paths.add(page.getPath());
            names.add(page.getName());
        }
        return Robolectric.buildActivity(ResultActivity.class, new Intent()
                .putStringArrayListExtra("imgUriMulti", paths)
                .putStringArrayListExtra("imgUriMultiNames", names)
                .putExtra("imgUriMultiDoc", doc.getPath())).setup().get();
    }

    /**
     * The quadrilateral view over the photo; its getPoints are in the pixels of the shown
     * drawable, not of the photo.
     */
    private static QuadrilateralSelectionImageView selection(ResultActivity activity) {
        return activity.findViewById(R.id.polygonView);
    }

    private static Bitmap shown(ResultActivity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Asserts points are within 4 px of expected {x0,y0,...,x3,y3}. */
    private static void assertCorners(List<PointF> points, float... expected) {
        // The 4 px tolerance covers JPEG blur and the contour fit; the message lists every point,
        // so a failure shows the whole selection.
        assertEquals(4, points.size());
        for (int i = 0; i < 4; i++) {
            String message = "corner " + i + " " + points;
            assertEquals(message, expected[2 * i], points.get(i).x, 4);
            assertEquals(message, expected[2 * i + 1], points.get(i).y, 4);
        }
    }

    @Test
    public void singlePageIsCroppedToTheDetectedSheetAndSaved() throws Exception {
        File page = Pictures.photo(new File(doc, "1.jpg"));
        ResultActivity activity = single(page);
        // The 400x600 photo is shown 500 px tall: its corners divided by 1.2, in tl, tr, br, bl order.
        assertCorners(selection(activity).getPoints(), 66.7f, 50, 275, 75, 258.3f, 450, 50, 433.3f);

        activity.findViewById(R.id.btn_next).performClick();
        // The crop is shown in photoView with the effect bar below.
        Bitmap cropped = shown(activity, R.id.photoView);
        // The longer of each pair of opposite edges: 252 wide, 460 tall.
        assertEquals(252, cropped.getWidth(), 6);
        // Worked numbers: the top edge (80,60)-(330,90) is sqrt(250² + 30²) ≈ 251.8 against 250.8
        // at the bottom; the left edge (60,520)-(80,60) is sqrt(20² + 460²) ≈ 460.4 against 450.4
        // on the right.
        assertEquals(460, cropped.getHeight(), 6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout).getVisibility());
        // The centre of the crop lies on the sheet, so it is pure white.
        assertEquals(Color.WHITE, cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2));

        // Saving writes the crop over the page file at the same size and finishes the activity.
        activity.findViewById(R.id.btn_tick).performClick();
        assertEquals("Changes Successfully Saved.", ShadowToast.getTextOfLatestToast());
        Bitmap saved = BitmapFactory.decodeFile(page.getPath());
        assertEquals(cropped.getWidth(), saved.getWidth());
        assertEquals(cropped.getHeight(), saved.getHeight());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPictureWithoutASheetSelectsAllOfIt() throws Exception {
        // A plain dark picture has no sheet, so the selection covers the whole shown image: 400 /
        // 1.2 ≈ 333 wide, 500 tall.
        File page = Pictures.jpeg(new File(doc, "1.jpg"), Pictures.sheet(400, 600));
        ResultActivity activity = single(page);
        assertCorners(selection(activity).getPoints(), 0, 0, 333, 0, 333, 500, 0, 500);
        activity.findViewById(R.id.btn_next).performClick();
        // Cropping the whole selection keeps the photo's full 400 px width.
        assertEquals(400, shown(activity, R.id.photoView).getWidth(), 2);
    }

    @Test
    public void aPictureFullOfSpecksGetsCorners() throws Exception {
        // Thousands of contours, whose areas differ by fractions of a pixel.
        Random random = new Random(7);
        // A 300x500 grid of random black and white pixels, seeded so every run is the same; the
        // test only needs four corners to come back.
        int[] pixels = new int[300 * 500];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = random.nextBoolean() ? Color.WHITE : Color.BLACK;
        }
        File page = new File(doc, "1.png");
        doc.mkdirs();
        try (FileOutputStream out = new FileOutputStream(page)) {
            Bitmap.createBitmap(pixels, 300, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(4, selection(single(page)).getPoints().size());
    }

    /**
     * One down, one move and one up, all in view coordinates, so the move jumps straight to the
     * end point.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void aDraggedCornerMovesAndNextCropsToIt() throws Exception {
        ResultActivity activity = single(Pictures.photo(new File(doc, "1.jpg")));
        QuadrilateralSelectionImageView view = selection(activity);
        // Image coordinates are turned into touch coordinates through the image matrix plus the
        // view's padding, as touch events are relative to the whole view.
        Matrix matrix = new Matrix(view.getImageMatrix());
        matrix.postTranslate(view.getPaddingLeft(), view.getPaddingTop());
        float[] from = {66.7f, 50}, to = {20, 10};
        matrix.mapPoints(from);
        matrix.mapPoints(to);
        // The touch starts 5 px off the corner and still grabs it.
        drag(view, from[0] + 5, from[1] + 5, to[0], to[1]);
        assertCorners(view.getPoints(), 20, 10, 275, 75, 258.3f, 450, 50, 433.3f);

        // A drag past the picture's edge stops at the edge; a touch far from any corner moves none.
        drag(view, to[0], to[1], -500, -500);
        // The centre of the shown image, far from every corner; dragging from it changes no point.
        float[] middle = {166, 250};
        matrix.mapPoints(middle);
        drag(view, middle[0], middle[1], 0, 0);
        assertCorners(view.getPoints(), 0, 0, 275, 75, 258.3f, 450, 50, 433.3f);

        // The moved corner maps back to photo (0,0); the top edge then beats the bottom's 250.8,
        // so it sets the width.
        activity.findViewById(R.id.btn_next).performClick();
        // The top edge now runs from (0,0) to (330,90) in the photo: 342 px.
        assertEquals(342, shown(activity, R.id.photoView).getWidth(), 6);
    }

    @Test
    public void rotateAndStretchChangeThePictureAndTheSelection() throws Exception {
        ResultActivity activity = single(Pictures.photo(new File(doc, "1.jpg")));
        QuadrilateralSelectionImageView view = selection(activity);
        // Stretch toggles between the whole image and the found corners.
        activity.findViewById(R.id.btn_stretch).performClick();
        assertCorners(view.getPoints(), 0, 0, 333, 0, 333, 500, 0, 500);
        activity.findViewById(R.id.btn_stretch).performClick();
        assertCorners(view.getPoints(), 66.7f, 50, 275, 75, 258.3f, 450, 50, 433.3f);

        activity.findViewById(R.id.btn_rotate_right).performClick();
        // Turned right, the 600x400 picture is shown 500 tall, so 750 wide.
        assertEquals(750, view.getDrawable().getIntrinsicWidth());
        // Two presses: the first selects all, the second restores the corners found on the turned
        // picture.
        activity.findViewById(R.id.btn_stretch).performClick();
        activity.findViewById(R.id.btn_stretch).performClick();
        // Turned right, 600x400 shown 750x500: the photo's bottom-left (60,520) is top-left (80,60) * 1.25.
        assertCorners(view.getPoints(), 100, 75, 675, 100, 637.5f, 412.5f, 75, 387.5f);
        activity.findViewById(R.id.btn_rotate_left).performClick();
        // Turning back gives 400x600 shown 500 tall, 333 wide.
        assertEquals(333, view.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void effectCardsRecropTheOriginal() throws Exception {
        // A sheet with a mid-grey band across it.
        Bitmap photo = Pictures.sheet(400, 600, 40, 40, 360, 40, 360, 560, 40, 560);
        Paint grey = new Paint();
        grey.setColor(Color.rgb(100, 100, 100));
        // The band spans x 100-300 and y 250-350, inside the sheet's 40-360 by 40-560.
        new Canvas(photo).drawRect(100, 250, 300, 350, grey);
        ResultActivity activity = single(Pictures.jpeg(new File(doc, "1.jpg"), photo));
        // The crop starts near photo (40,40), so crop pixel (160,250) is near photo (200,290),
        // inside the band.
        activity.findViewById(R.id.btn_next).performClick();

        // The original effect crops the photo again; the band reads about 100, within 6 for JPEG
        // loss.
        activity.findViewById(R.id.original_effect).performClick();
        int band = Color.red(shown(activity, R.id.photoView).getPixel(160, 250));
        assertEquals(100, band, 6);

        activity.findViewById(R.id.magic_effect).performClick();
        // 1.9 * v - 80: the band goes to about 110, white stays white.
        Bitmap magic = shown(activity, R.id.photoView);
        // White gives 1.9 * 255 - 80 = 404.5, which clamps to 255, so white stays white.
        assertEquals(1.9 * band - 80, Color.red(magic.getPixel(160, 250)), 3);
        assertEquals(Color.WHITE, magic.getPixel(20, 20));

        // Both effects must give a binary image the same width as the magic one; every 7th pixel
        // in each direction is checked to be pure white or black.
        for (int id : new int[]{R.id.gray_effect, R.id.embossed_effect}) {
            activity.findViewById(id).performClick();
            Bitmap binary = shown(activity, R.id.photoView);
            assertEquals(magic.getWidth(), binary.getWidth());
            for (int x = 0; x < binary.getWidth(); x += 7) {
                for (int y = 0; y < binary.getHeight(); y += 7) {
                    int pixel = binary.getPixel(x, y);
                    assertTrue(Integer.toHexString(pixel), pixel == Color.WHITE || pixel == Color.BLACK);
                }
            }
        }
    }

    @Test
    public void batchPagesAreEditedOneByOneInThePager() throws Exception {
        File first = Pictures.photo(new File(doc, "1.jpg"));
        File second = Pictures.photo(new File(doc, "2.jpg"));
        // Kept to check later that the second file is left alone until its own turn.
        long secondLength = second.length();
        ResultActivity activity = batch(first, second);
        ViewPager pager = activity.findViewById(R.id.multiImageView);
        TextView counter = activity.findViewById(R.id.img_counter);
        assertEquals("1 / 2", counter.getText().toString());
        // While the pager shows, the selection view is hidden.
        assertEquals(View.INVISIBLE, selection(activity).getVisibility());

        // Tapping the first pager child opens that page for editing.
        pager.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, selection(activity).getVisibility());
        assertCorners(selection(activity).getPoints(), 66.7f, 50, 275, 75, 258.3f, 450, 50, 433.3f);
        activity.findViewById(R.id.btn_next).performClick();
        activity.findViewById(R.id.btn_tick).performClick();
        // The first page is replaced by its crop, the second stays, and the pager shows the new one.
        assertEquals(252, BitmapFactory.decodeFile(first.getPath()).getWidth(), 6);
        assertEquals(secondLength, second.length());
        assertEquals(View.VISIBLE, pager.getVisibility());
        // After one of two pages is saved, the screen goes back to the pager with the finish
        // button still hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_finish).getVisibility());
        // The pager can hold several child views, so each is checked for the new crop about 252
        // wide.
        shadowOf(Looper.getMainLooper()).idle();
        boolean savedShown = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            Bitmap page = ((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap();
            savedShown |= Math.abs(page.getWidth() - 252) <= 6;
        }
        assertTrue(savedShown);

        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 / 2", counter.getText().toString());
        // Calls the click handler directly for position 1 instead of tapping a child view.
        activity.onImageClick(1);
        activity.findViewById(R.id.btn_next).performClick();
        activity.findViewById(R.id.btn_tick).performClick();
        assertNotEquals(secondLength, second.length());
        // Once the second page is saved too, the finish button shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_finish).getVisibility());
        activity.findViewById(R.id.btn_finish).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryImageIsSavedAsANewPictureAndScanned() throws Exception {
        // Uri.fromFile gives a file: URI for a picture outside the app folder.
        File picked = Pictures.photo(tmp.newFile("picked.jpg"));
        Intent intent = new Intent().putExtra("pickedImgUri", Uri.fromFile(picked));
        ResultActivity failing = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        failing.findViewById(R.id.btn_next).performClick();
        failing.findViewById(R.id.btn_tick).performClick();
        // Pictures.appFolder does not create the app folder, so the first save fails with this
        // toast.
        assertEquals("no app folder yet", "Failed to Save: Please try again.", ShadowToast.getTextOfLatestToast());

        appFolder.mkdirs();
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        assertCorners(selection(activity).getPoints(), 66.7f, 50, 275, 75, 258.3f, 450, 50, 433.3f);
        activity.findViewById(R.id.btn_next).performClick();
        activity.findViewById(R.id.btn_tick).performClick();
        // The save is a new .jpg directly in the app folder.
        File[] saved = appFolder.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, saved.length);
        assertEquals(252, BitmapFactory.decodeFile(saved[0].getPath()).getWidth(), 6);
        // The first broadcast asks the media scanner to scan the saved file; the picked file
        // stays.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertTrue(picked.exists());
    }

    @Test
    public void backStepsBackOneScreen() throws Exception {
        ResultActivity activity = single(Pictures.photo(new File(doc, "1.jpg")));
        activity.findViewById(R.id.btn_next).performClick();
        // Back from the crop goes back to the selection, with Next and the selection shown and the
        // effect bar hidden.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_next).getVisibility());
        assertEquals(View.VISIBLE, selection(activity).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linearLayout).getVisibility());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_next).performClick();
        // Next again crops the original photo, so the width is again about 252.
        assertEquals("Next again crops the photo, not the crop", 252, shown(activity, R.id.photoView).getWidth(), 6);
        // The first btn_back leaves the crop shown by the second Next; the second btn_back
        // finishes.
        activity.findViewById(R.id.btn_back).performClick();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void batchPagerLeavesOnASecondBackWithinTwoSeconds() throws Exception {
        File page = Pictures.photo(new File(doc, "1.jpg"));
        ResultActivity activity = batch(page);
        // Opens page 0 for editing, which hides the pager; the first back below shows it again.
        activity.onImageClick(0);
        activity.onBackPressed();
        assertEquals("editing steps back to the pager", View.VISIBLE, activity.findViewById(R.id.multiImageView).getVisibility());

        // The first back on the pager only shows a toast.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // Waiting 2.1 s lets that first press lapse, so the next press counts as a new first
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse("too late: the first press has lapsed", activity.isFinishing());
        // A second press right away finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
