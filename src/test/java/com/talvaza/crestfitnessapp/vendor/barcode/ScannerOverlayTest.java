/*
 * Draws a ScannerOverlay into a 600 by 500 bitmap and checks its pixels. The background colour
 * must dim everything outside a centred frame sized from rectWidth and rectHeight, while the
 * frame's inside stays clear. The scan line must cross the frame as lineWidth rows of lineColor,
 * placed by lineSpeed.
 */
package com.talvaza.crestfitnessapp.vendor.barcode;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.talvaza.crestfitnessapp.vendor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scanner overlay placed in a layout with its five attributes and a dimmed background. */
@RunWith(RobolectricTestRunner.class)
public class ScannerOverlayTest {

    @Test
    public void drawsTheFrameAndTheLineFromItsAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScannerOverlay overlay = new ScannerOverlay(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "#80000000")
                .addAttribute(R.attr.lineColor, "#FF00FF00")
                .addAttribute(R.attr.lineSpeed, "7")
                .addAttribute(R.attr.lineWidth, "6")
                .addAttribute(R.attr.rectHeight, "100")
                .addAttribute(R.attr.rectWidth, "200")
                .build());
        // Filling a FrameLayout gives the overlay the whole 600 by 500 area, so the frame is
        // centred in that.
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        parent.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 600, 500);
        Bitmap bitmap = Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(bitmap));

        // The frame is sized with toPixels from the attribute values and centred. With
        // toPixels(200) equal to w, left is (600 − w) / 2 and right is left + w; top and bottom
        // follow the same way from 500 and toPixels(100).
        int left = (600 - overlay.toPixels(200)) / 2;
        int top = (500 - overlay.toPixels(100)) / 2;
        int right = left + overlay.toPixels(200);
        int bottom = top + overlay.toPixels(100);
        int dim = Color.argb(0x80, 0, 0, 0);
        // Pixels two or one px outside each edge must hold the 0x80 black background, so no part
        // of the surround is left clear.
        assertEquals(dim, bitmap.getPixel(left - 2, top + 50));
        assertEquals(dim, bitmap.getPixel(right + 1, top + 50));
        assertEquals(dim, bitmap.getPixel(left + 20, top - 2));
        assertEquals(dim, bitmap.getPixel(left + 20, bottom + 1));
        // Inside the frame, away from the line, nothing is drawn.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(left + 20, top + 50));
        int lineRows = 0;
        int firstLineRow = -1;
        // Walks column left + 20 down the frame, counting rows painted exactly green (the
        // lineColor) and noting the first one.
        for (int y = top; y < bottom; y++) {
            if (bitmap.getPixel(left + 20, y) == Color.GREEN) {
                lineRows++;
                firstLineRow = firstLineRow < 0 ? y : firstLineRow;
            }
        }
        // Six rows for lineWidth 6, starting at top + 4. That is a line centred on top + 7, one
        // lineSpeed step below the top, spanning top + 4 to top + 9.
        assertEquals(6, lineRows);
        assertEquals(top + 7 - 3, firstLineRow);
    }
}
