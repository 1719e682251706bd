package com.torvoria.fastscanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test input: the emulated storage and pictures of a white sheet on a dark table. */
final class Pictures {
    private Pictures() {
    }

    /**
     * Points external storage at an emptied target/storage-test and returns the app folder in it
     * (not made). The folder stays the same, as FileProvider keeps the first one it sees.
     */
    static File appFolder() {
        File root = new File("target/storage-test").getAbsoluteFile();
        delete(root);
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        return new File(root, "FastScanner");
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** A width x height picture, dark, with a white quadrilateral at corners {x0,y0,...,x3,y3}; none if null. */
    static Bitmap sheet(int width, int height, float... corners) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 40, 40));
        if (corners.length == 8) {
            Path path = new Path();
            path.moveTo(corners[0], corners[1]);
            for (int i = 2; i < 8; i += 2) {
                path.lineTo(corners[i], corners[i + 1]);
            }
            path.close();
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    static File jpeg(File file, Bitmap bitmap) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A 400x600 photo of a sheet with its corners at (80,60), (330,90), (310,540), (60,520). */
    static File photo(File file) throws IOException {
        return jpeg(file, sheet(400, 600, 80, 60, 330, 90, 310, 540, 60, 520));
    }
}
