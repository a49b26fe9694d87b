package tw.com.gartavan.app.scss12.schapp.tools.barcode;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * A barcode scanner view: while started, it reads the back camera's preview frames (NV21, whose
 * first width*height bytes are the luminance) with zxing and hands the first code it finds to its
 * ResultHandler. After a code it stays quiet until resumeCameraPreview names the handler again.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback {

    /** Gets each code read. */
    public interface ResultHandler {
        void handleResult(Result result);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private ResultHandler handler;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler handler) {
        this.handler = handler;
    }

    /** Opens the back camera and reads its preview; nothing happens when there is no camera. */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void stopCamera() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /** Reads codes again, handing them to handler. */
    public void resumeCameraPreview(ResultHandler handler) {
        this.handler = handler;
        if (camera != null) {
            camera.setPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (handler == null || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            return;
        } finally {
            reader.reset();
        }
        // One code per resume: the handler names itself again when it is ready for the next.
        ResultHandler current = handler;
        handler = null;
        current.handleResult(result);
    }
}
