/*
 * Turns text into a barcode image through zxing, using one bitmap pixel per matrix cell.
 */
package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/** Draws a barcode (zxing) as a black-on-white bitmap. */
public class BarcodeEncoder {

    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        // The bitmap takes the matrix's own size, which can be larger than the requested width and
        // height.
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        // Pixels are stored row by row at index y * w + x, which matches setPixels with stride w.
        // For example, in a 100-wide matrix, cell (3, 2) goes to index 203.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
