/*
 * Checks fixed inputs against exact outputs for the helpers: MD5 hex casing, query-string parsing,
 * bitmap scaling, sample-size choice, phone-number matching and per-view click debouncing.
 * Robolectric runs the tests so that Bitmap and View work on the JVM.
 */
package com.taltarel.shangkeduo.util;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the utilities that no screen calls yet.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void md5GivesLowerOrUpperHex() {
        // md5 is expected to give lower-case hex and md5Upper upper-case hex, and an empty input
        // still yields a full 32-character digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", Md5Utils.md5Upper(""));
    }

    @Test
    public void parseQueryDecodesValuesAndDropsMalformedPairs() {
        // A bare key ("flag") maps to an empty value, and the empty segment between "&&" adds no
        // entry. A pair with a second '=' ("x=1=2") is dropped whole, which leaves exactly three
        // keys.
        Map<String, String> query = UrlUtils.parseQuery("code=111&a=b%20c&flag&&x=1=2");
        assertEquals("111", query.get("code"));
        assertEquals("b c", query.get("a"));
        assertEquals("", query.get("flag"));
        assertFalse(query.containsKey("x"));
        assertEquals(3, query.size());
        assertTrue(UrlUtils.parseQuery(null).isEmpty());
    }

    @Test
    public void scaleBitmapKeepsTheRatioOnlyWhenFittingCentre() {
        Bitmap wide = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        // Fitting 800x400 into 400x400 scales both sides by the smaller ratio, 0.5, giving
        // 400x200. Without fitting, each side is scaled on its own to exactly the target.
        Bitmap fitted = BitmapUtils.scaleBitmap(wide, 400, 400, true);
        assertEquals(400, fitted.getWidth());
        assertEquals(200, fitted.getHeight());
        Bitmap stretched = BitmapUtils.scaleBitmap(wide, 400, 400, false);
        assertEquals(400, stretched.getWidth());
        assertEquals(400, stretched.getHeight());

        Bitmap small = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A bitmap already within the target comes back as the very same instance, not as a copy.
        assertSame(small, BitmapUtils.scaleBitmap(small, 400, 400, true));
    }

    @Test
    public void sampleSizeHalvesWhileBothSidesStayAboveTheRequest() {
        // Trace: 4000x3000 halved is 2000x1500, which is above 1000x750, so the size becomes 2. At
        // 4, the width would be exactly 1000, which is not above 1000, so the result stays 2. With
        // a 999x700 request, 1000x750 is still above it, so the result reaches 4.
        assertEquals(2, BitmapLoader.calculateInSampleSize(4000, 3000, 1000, 750));
        assertEquals(4, BitmapLoader.calculateInSampleSize(4000, 3000, 999, 700));
        assertEquals(1, BitmapLoader.calculateInSampleSize(400, 600, 400, 600));
    }

    @Test
    public void phoneNumbersAreElevenDigitsStartingWith13to18() {
        assertTrue(AppUtils.isPhoneNumber("13800138000"));
        assertTrue(AppUtils.isPhoneNumber("18912345678"));
        // Rejected because the second digit is 2. The next two cases are one digit short and one
        // digit long.
        assertFalse(AppUtils.isPhoneNumber("12800138000"));
        assertFalse(AppUtils.isPhoneNumber("1380013800"));
        assertFalse(AppUtils.isPhoneNumber("138001380001"));
        assertFalse(AppUtils.isPhoneNumber(null));
    }

    @Test
    public void debouncedClickFiresOncePerSecondPerView() throws Exception {
        final int[] clicks = new int[1];
        DebouncedClickListener listener = new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                clicks[0]++;
            }
        };
        // The two views get distinct ids because the debounce window is tracked separately for
        // each view.
        View first = new View(RuntimeEnvironment.getApplication());
        first.setId(1);
        View second = new View(RuntimeEnvironment.getApplication());
        second.setId(2);

        listener.onClick(first);
        listener.onClick(first);
        assertEquals(1, clicks[0]);
        listener.onClick(second);
        assertEquals(2, clicks[0]);
        // The test uses real time: sleeping past one second lets the same view fire again.
        Thread.sleep(1100);
        listener.onClick(second);
        assertEquals(3, clicks[0]);
    }
}
