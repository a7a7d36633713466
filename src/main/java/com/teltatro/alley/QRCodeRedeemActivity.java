/*
 * Runs a camera QR scanner that either passes the decoded order id to a redeem handler or routes
 * the decoded text as a deep link. startScanner creates a background HandlerThread and registers
 * for surface events; surfaceCreated checks the camera permission and posts openCameraTask to that
 * thread. openCameraTask opens the camera, hands the framing rectangles to the ScannerView on the
 * UI thread, starts repeating autofocus when needed, and posts decodeTask. Each decodeTask run
 * decodes one preview frame: a miss reposts decodeTask, and a hit switches to the UI thread and
 * takes the path chosen by the launching intent. Dialog buttons and restartScan repost decodeTask
 * to resume scanning, and onPause posts closeCameraTask and unregisters the surface callback.
 */
package com.teltatro.alley;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.StorePrepay;
import com.teltatro.alley.layout.item.ScannerView;

import util.CameraManager;
import app.checkout.DeepLinkHandler;
import app.checkout.NumberUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import util.Logger;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.common.HybridBinarizer;

import com.google.zxing.qrcode.QRCodeReader;

import redeem2.RedeemHandler;
import redeem2.RedeemHandlerFactory;

public class QRCodeRedeemActivity extends BaseActivity implements SurfaceHolder.Callback {
    private final String TAG = QRCodeRedeemActivity.class.getSimpleName();
    private final int defaultCount = 1;
    private final CameraManager cameraManager = new CameraManager();
    /**
     * Set once when the class loads; when true, cameraManager.open is called with false as its
     * second argument.
     */
    private static boolean isSpecialCameraModel;

    private View multiLayout;
    private TextView redeemNumberText;
    private View redeemNumberView;
    private TextView descriptionText;
    /**
     * Comes from the "is_redeem" extra, defaulting to true; it decides whether the redeem button
     * shows and whether a decoded code goes to showScanResult or redeemOrder.
     */
    private boolean isRedeem;
    private Order order;
    private int redeemNumber;
    private boolean isPrepay;
    private Button cancelButton;

    // Device models that get a different camera setup
    static {
        String phoneModel = android.os.Build.MODEL;
        // Matching is exact, so every model variant has to be listed on its own, as with SGH-T989
        // and SGH-T989D.
        isSpecialCameraModel = phoneModel.equals("GT-I9100") || phoneModel.equals("SGH-T989")
                || phoneModel.equals("SGH-T989D") || phoneModel.equals("SAMSUNG-SGH-I727")
                || phoneModel.equals("GT-I9300") || phoneModel.equals("GT-N7000");
    }

    public void onScanPrepared() {

    }

    /**
     * Starts an autofocus pass, and on every callback, whether or not focus succeeded, reposts
     * itself on cameraHandler 1500 ms later. Focusing therefore repeats until closeCameraTask
     * clears the handler's queue.
     */
    private final class AutoFocusRetry implements Runnable {
        private final Camera camera;

        public AutoFocusRetry(final Camera camera) {
            this.camera = camera;
        }

        public void run() {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    cameraHandler.postDelayed(AutoFocusRetry.this, 1500);
                }
            });
        }
    }

    private final Runnable openCameraTask = new Runnable() {

        private void setFrames(final Rect framingRect, final Rect previewFramingRect) {
            scannerView.setFrames(framingRect, previewFramingRect);
        }

        // Runs on the camera thread, so UI updates are pushed back with runOnUiThread.
        public void run() {
            try {
                camera = cameraManager.open(surfaceHolder, !isSpecialCameraModel);
                // Rotates the preview by 90 degrees to match a portrait screen.
                camera.setDisplayOrientation(90);
                final Rect framingRect = cameraManager.getFramingRect();
                final Rect previewFramingRect = cameraManager.getPreviewFramingRect();
                // activity is assigned in onCreate; the method returns before touching any views
                // if it is not set.
                if (activity == null) {
                    return;
                }
                runOnUiThread(() -> {
                    setFrames(framingRect, previewFramingRect);
                });

                // Only the AUTO and MACRO focus modes focus once per request, so only they get the
                // repeating AutoFocusRetry; continuous modes refocus on their own.
                final String focusMode = camera.getParameters().getFocusMode();
                final boolean nonContinuousAutoFocus =
                        Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) ||
                                Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);

                if (nonContinuousAutoFocus) {
                    cameraHandler.post(new AutoFocusRetry(camera));
                }

                // Queued after the autofocus task on the same looper, so decoding begins once
                // setup is done.
                cameraHandler.post(decodeTask);
            } catch (IOException | RuntimeException ioe) {
                Logger.error(ioe.getMessage(), ioe.toString());
                showCameraErrorDialog();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posted by stopScanner and run on the camera thread itself: it interrupts that thread, drops
     * pending autofocus retries and decode tasks, then releases the camera through cameraManager.
     */
    private final Runnable closeCameraTask = new Runnable() {
        public void run() {
            cameraThread.interrupt();
            cameraHandler.removeCallbacksAndMessages(null);
            cameraManager.close();
        }
    };

    /**
     * Static flag that gates decoding: decodeTask.run clears it, and the first decode call sets it
     * so later frames are ignored until the next run.
     */
    static Boolean isDecoding = false;

    private final Runnable decodeTask = new Runnable() {

        private final QRCodeReader decoder = new QRCodeReader();
        private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);


        // Called from the one-shot preview callback with raw frame bytes.
        private void decode(final byte[] data) {
            // Only one frame is decoded until scanning is restarted
            synchronized (this) {
                if (isDecoding == false) {
                    isDecoding = true;
                } else {
                    return;
                }

                // cameraManager builds the luminance source from the preview bytes, and
                // HybridBinarizer turns it into the bitmap ZXing reads.
                final PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data);
                final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

                try {
                    // Each candidate finder point ZXing reports during decoding is drawn on the
                    // ScannerView, posted to the UI thread.
                    hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
                        private void addPoint(ResultPoint point) {
                            scannerView.addResultPoint(point);
                        }

                        @Override
                        public void foundPossibleResultPoint(final ResultPoint point) {

                            runOnUiThread(() -> {
                                addPoint(point);
                            });
                        }
                    });

                    // Throws a ReaderException when no QR code is found in this frame.
                    final Result result = decoder.decode(bitmap, hints);
                    // Maps full-frame coordinates onto the thumbnail; a 480-wide frame with a
                    // 240-wide thumbnail gives 0.5, which showScanResult applies to the result
                    // points.
                    final float scale = (float) source.getThumbnailWidth() / source.getWidth();
                    final Bitmap temp =
                            Bitmap.createBitmap(source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                    temp.setPixels(source.renderThumbnail(), 0, source.getThumbnailWidth(), 0, 0,
                            source.getThumbnailWidth(), source.getThumbnailHeight());
                    Log.v("sino", "decoding");

                    // Result handling touches views and dialogs, so it runs on the UI thread;
                    // showLoading hides the scanner overlay until a handler restores it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug(TAG, "scanSuccess handleResult");
                            showLoading();
                            if (isRedeem) {
                                showScanResult(result, temp, scale);
                            } else {
                                redeemOrder(result);
                            }
                        }
                    });
                } catch (final ReaderException pe) {
                    // On a miss the task is reposted, which clears isDecoding and requests a new
                    // frame, so scanning loops until a code decodes.
                    cameraHandler.post(decodeTask);
                } finally {
                    // Clears the reader's internal state before the next attempt, whether or not
                    // this one succeeded.
                    decoder.reset();
                }
            }
        }

        // Clears the gate and asks for a single preview frame, so each run leads to at most one
        // decode.
        public void run() {
            isDecoding = false;
            cameraManager.requestPreviewFrame(new Camera.PreviewCallback() {
                public void onPreviewFrame(final byte[] data, final Camera camera) {
                    decode(data);
                }
            });
        }


    };

    /**
     * true leaves the screen through onBackPressed; false reposts decodeTask so scanning resumes.
     */
    private void finishOrRestartScan(Boolean isFinished) {
        if (isFinished) {
            onBackPressed();
        } else {
            cameraHandler.post(decodeTask);
        }
    }

    private void onDialogConfirmed(Boolean isFinished,DialogInterface dialog, int which) {
        runOnUiThread(() -> {
            finishOrRestartScan(isFinished);
        });
    }

    /**
     * The dialog has only a confirm button, and isFinished decides whether confirming exits or
     * rescans.
     */
    private void showResultDialog(String message,Boolean isFinished) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(getResources().getString(R.string.message_prompt));
        dialog.setMessage(message);
        dialog.setPositiveButton(getResources().getString(R.string.text_confirm), (d, i) -> {
            onDialogConfirmed(isFinished,d, i);
        });
        dialog.show();
    }

    /**
     * Used outside redeem mode: the raw decoded text goes to DeepLinkHandler with the value 2. If
     * it cannot handle the text, an error dialog appears whose confirm resumes scanning. The
     * scanner view is shown again in both cases.
     */
    private void redeemOrder(Result result) {
        DeepLinkHandler deepLinkHandler = new DeepLinkHandler();
        boolean couldHandle = deepLinkHandler.handleUrl(this, result.getText(), 2);
        if (!couldHandle) {
            showErrorDialog(getResources().getString(R.string.message_order_redeem_error),false);
        }
        showScannerView();
    }

    private void showCameraErrorDialog() {
        // Returns early so no dialog is built while the activity is finishing.
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this).setMessage(
                getString(R.string.error_camera_is_unavailable)).
                setPositiveButton(getString(R.string.text_know_more), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // Opens the system settings screen for this app's package, where camera
                        // access can be changed.
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).
                setNegativeButton(R.string.confirm, null).
                show();
    }

    private void onRedeemButtonClick() {
        redeemer.showInputDialog();
    }

    private ScannerView scannerView;
    private Button redeemButton;
    private SurfaceHolder surfaceHolder;
    private BaseActivity activity;
    private Camera camera;
    private Handler cameraHandler;
    private HandlerThread cameraThread;
    private RedeemHandler redeemer;
    private ImageView loadingImage;
    private Vibrator vibrator;

    /**
     * Public entry point that resumes scanning after a result has been handled.
     */
    public void restartScan() {
        cameraHandler.post(decodeTask);
    }

    public void showScanResult(Result result, Bitmap source, float scaleFactor) {
        // Vibrates for 50 ms to confirm a successful decode.
        vibrator.vibrate(50);
        final ResultPoint[] points = result.getResultPoints();
        if (points != null && points.length > 0) {
            final Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.scan_result_dots));
            paint.setStrokeWidth(10.0f);
            final Canvas canvas = new Canvas(source);
            // Scaling the canvas lets full-frame point coordinates be drawn directly: a point at
            // (400, 300) with a 0.5 scale lands at (200, 150) on the thumbnail.
            canvas.scale(scaleFactor, scaleFactor);
            for (final ResultPoint point : points) {
                canvas.drawPoint(point.getX(), point.getY(), paint);
            }
        }
        DeepLinkHandler deepLinkHandler = new DeepLinkHandler();
        // A non-empty id extracted from the text goes to redeemer.onScan; an empty one shows an
        // error dialog that resumes scanning and restores the scanner view.
        String orderId = deepLinkHandler.extractStoreId(result.getText());
        if(!TextUtils.isEmpty(orderId)) {
            redeemer.onScan(orderId);
        }else{
            showErrorDialog(getResources().getString(R.string.message_order_redeem_error),false);
            showScannerView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_redeem_activity);

        activity = this;
        // The order is read from the "current_order" parcelable and may be null; the checks below
        // allow for that.
        order = ((Order) getIntent().getExtras().getParcelable("current_order"));
        redeemNumber = getIntent().getIntExtra("redeem_number",1);
        isRedeem = getIntent().getBooleanExtra("is_redeem",true);
        isPrepay = getIntent().getBooleanExtra("is_prepay",false);
        multiLayout = findViewById(R.id.multi_layout);
        multiLayout.setVisibility(View.GONE);
        redeemNumberText = findViewById(R.id.redeem_number);
        redeemNumberView = findViewById(R.id.redeem_number_view);
        descriptionText = findViewById(R.id.description);
        // The multi-item panel appears only when the total quantity parses above 1. For example,
        // "3" shows redeemNumber and the product name, while "1" leaves the panel hidden.
        if(order != null && order.getTotalQuantity() != null && NumberUtils.parseInt(order.getTotalQuantity()) > 1){
            multiLayout.setVisibility(View.VISIBLE);
            redeemNumberText.setText(String.valueOf(redeemNumber));
            descriptionText.setText(order.getProductName());
        }
        // Prepay mode always shows the panel but hides the redeem count, and fills the description
        // with the prepay amount and store name taken from the extras.
        if(isPrepay){
            StorePrepay storePrepay = (StorePrepay) getIntent().getSerializableExtra("store_prepay");
            String prepayMoney = getIntent().getStringExtra("prepay_money");
            multiLayout.setVisibility(View.VISIBLE);
            redeemNumberView.setVisibility(View.GONE);
            descriptionText.setText(String.format("金額：$%S元\n商店：%s",prepayMoney,storePrepay.getStoreName()));
        }
        scannerView = (ScannerView)
                findViewById(R.id.scan_activity_mask);

        redeemButton = findViewById(R.id.order_redeem_button);
        loadingImage = findViewById(R.id.qr_code_loading_image);
        cancelButton = findViewById(R.id.order_cancel_button);

        redeemButton.setVisibility(isRedeem ? View.VISIBLE : View.GONE);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRedeemButtonClick();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The factory picks the redeem handler for this activity; the redeem button and
        // showScanResult both depend on it.
        redeemer = RedeemHandlerFactory.create(this);

        AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
        loadingAnimation.start();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // startScanner runs here and again in onResume; each call quits any existing camera thread
        // before creating a new one, so the second call replaces the first.
        startScanner();

        onScanPrepared();
    }

    @Override
    public void onPause() {
        // Closing runs on the current camera thread; removing the surface callback keeps surface
        // events from reopening the camera until onResume adds it again.
        stopScanner();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already queued, such as closeCameraTask, finish before the
        // thread's looper stops.
        cameraThread.quitSafely();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 matches the code used in surfaceCreated.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: the camera opens on the camera thread. If it is refused,
                    // a dialog offers the settings screen, and cancelling the dialog or pressing
                    // its negative button finishes the activity.
                    cameraHandler.post(openCameraTask);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.message_system));
                    builder.setMessage(getString(R.string.request_permission_camera));
                    builder.setPositiveButton(getString(R.string.text_know_more), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startScanner();
        // Shows the scanner view again, clearing the loading state a previous scan may have left.
        showScannerView();
    }

    public void showLoading() {
        loadingImage.setVisibility(View.VISIBLE);
        scannerView.setVisibility(View.INVISIBLE);
    }

    public void showScannerView() {
        scannerView.setVisibility(View.VISIBLE);
        loadingImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Posts to the UI thread so callers on the camera thread or inside callbacks can use it.
     */
    public void showErrorDialog(String message, Boolean isFinished) {
        runOnUiThread(() -> {
            showResultDialog(message,isFinished);
        });
    }

    /**
     * Each call creates a new background-priority camera thread and handler and registers this
     * activity for surface events, so camera opening is driven by surfaceCreated.
     */
    public void startScanner() {
        Logger.info(TAG, "start scanner called");
        if (cameraThread != null) {
            cameraThread.quitSafely();
        }
        cameraThread = new HandlerThread("cameraThread", Process.THREAD_PRIORITY_BACKGROUND);
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        final SurfaceView surfaceView = findViewById(R.id.scan_activity_preview);
        surfaceHolder = surfaceView.getHolder();

        surfaceHolder.addCallback(this);
    }

    public void stopScanner() {
        Logger.info(TAG, "stop scanner called");

        cameraHandler.post(closeCameraTask);
        surfaceHolder.removeCallback(this);
    }

    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    }

    /**
     * Checks the camera permission through the PackageManager. If it is missing, permission is
     * requested with code 1 and the result arrives in onRequestPermissionsResult; otherwise the
     * camera opens right away on the camera thread.
     */
    public void surfaceCreated(final SurfaceHolder holder) {
        Context context = getApplicationContext();
        PackageManager pkManager = context.getPackageManager();
        int result = pkManager.checkPermission(Manifest.permission.CAMERA,
                context.getPackageName());
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        1);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        1);
            }
        } else {
            cameraHandler.post(openCameraTask);
        }
    }

    public void surfaceDestroyed(final SurfaceHolder holder) {
    }

}
