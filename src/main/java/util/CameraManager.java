package util;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * The device's back camera for the QR scanner. open() starts the preview on the given surface and
 * works out the square scan frame twice: getFramingRect() on the surface, getPreviewFramingRect()
 * in preview pixels. Frames come one at a time through requestPreviewFrame(), and
 * buildLuminanceSource() cuts the scan frame out of one of them for the decoder.
 */
public class CameraManager {
    /** The scan frame's side, as a share of the shorter side of the surface or the preview. */
    private static final float FRAME_SHARE = 0.6f;
    /** The widest preview asked for; bigger frames only slow the decoder down. */
    private static final int MAX_PREVIEW_WIDTH = 1280;

    private Camera camera;
    private Camera.Size previewSize;
    private Rect framingRect;
    private Rect previewFramingRect;

    /**
     * Opens the camera and starts its preview on holder. With continuousAutoFocus the camera
     * focuses by itself where it can; otherwise it is left in auto focus, which the caller
     * triggers. The camera thread is interrupted when the scanner stops, and an interrupted
     * thread opens nothing.
     */
    public Camera open(SurfaceHolder holder, boolean continuousAutoFocus) throws IOException, InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        camera = Camera.open();
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = choosePreviewSize(parameters);
            parameters.setPreviewSize(size.width, size.height);
            setFocusMode(parameters, continuousAutoFocus);
            camera.setParameters(parameters);
            // The camera may round the size, so the one it uses is read back.
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }

        // The preview is shown turned by 90 degrees, so before layout gives the surface a size the
        // preview's height stands in for its width.
        Rect surface = holder.getSurfaceFrame();
        boolean sized = surface != null && !surface.isEmpty();
        framingRect = centeredSquare(sized ? surface.width() : previewSize.height,
                sized ? surface.height() : previewSize.width);
        previewFramingRect = centeredSquare(previewSize.width, previewSize.height);
        return camera;
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    public Rect getPreviewFramingRect() {
        return previewFramingRect;
    }

    /**
     * The next preview frame goes to callback once. Nothing is asked for while the camera is
     * closed.
     */
    public void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    /**
     * The scan frame of one preview frame (YUV, preview size). Result points found in it are
     * relative to the scan frame.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data) {
        return new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                previewFramingRect.left, previewFramingRect.top,
                previewFramingRect.width(), previewFramingRect.height(), false);
    }

    public void close() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The largest supported preview no wider than MAX_PREVIEW_WIDTH, else the camera's current
     * one.
     */
    private Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (size.width <= MAX_PREVIEW_WIDTH && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
        }
        return best != null ? best : parameters.getPreviewSize();
    }

    private void setFocusMode(Camera.Parameters parameters, boolean continuousAutoFocus) {
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes == null) {
            return;
        }
        if (continuousAutoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    private static Rect centeredSquare(int width, int height) {
        int side = (int) (Math.min(width, height) * FRAME_SHARE);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
