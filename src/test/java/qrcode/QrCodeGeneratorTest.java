package qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The codes drawn for scanners decode back to their texts. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeGeneratorTest {

    private static String decode(Reader reader, Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void codesDecodeToTheirText() throws Exception {
        QrCodeGenerator generator = new QrCodeGenerator(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("https://line.me/ti/p/@校園客服", decode(new QRCodeReader(), generator.encode("https://line.me/ti/p/@校園客服")));
        assertEquals("130731AB12", decode(new Code39Reader(), generator.createBarcode("130731AB12")));
        assertNull(generator.encode(""));
    }
}
