package qrcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws the codes the screens show with zxing: a QR code (UTF-8 text) two thirds of the screen's
 * shorter side wide, and a Code 39 barcode (payment slips' three-part barcodes) as wide as the
 * screen. A text that can't be encoded (empty, or characters the format lacks) gives null.
 */
public class QrCodeGenerator {

    private final int qrSize;
    private final int barcodeWidth;

    public QrCodeGenerator(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        qrSize = Math.min(metrics.widthPixels, metrics.heightPixels) * 2 / 3;
        barcodeWidth = metrics.widthPixels;
    }

    public Bitmap encode(String text) {
        return draw(text, BarcodeFormat.QR_CODE, qrSize, qrSize);
    }

    public Bitmap generate(String text) { return encode(text); }
    public Bitmap createQrCode(String text) { return encode(text); }

    public Bitmap createBarcode(String text) {
        return draw(text, BarcodeFormat.CODE_39, barcodeWidth, barcodeWidth / 4);
    }

    private static Bitmap draw(String text, BarcodeFormat format, int width, int height) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(text, format, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
