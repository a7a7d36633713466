/*
 * An overlay for barcode scanning that draws inside the rectangle given to setFrames. With a
 * bitmap set, it draws that bitmap scaled into the frame. Otherwise it blinks the laser paint's
 * alpha and draws each recent scan point, mapped from preview coordinates into the frame, fading
 * it out over 500 ms. It schedules the next redraw 100 ms later, which keeps the blink and fade
 * moving. addResultPoint and onDraw share the point map: points are added with their time and
 * removed once too old.
 */
package com.teltatro.alley.layout.item;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.teltatro.alley.R;

import com.google.zxing.ResultPoint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScannerView extends View{



    private final int maskColor;
    private final int resultColor;
    private final Paint dotPaint;
    /**
     * Maps each scan point to the time it was added; entries older than 500 ms are removed while
     * drawing.
     */
    private final Map<ResultPoint, Long> resultPoints = new HashMap<ResultPoint, Long>(16);
    private Bitmap bitmap;
    private final Paint laserPaint;
    private final Paint maskPaint;
    private Rect frameRect;
    private Rect previewRect;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = getResources();
        maskColor = resources.getColor(R.color.scan_mask);
        resultColor = resources.getColor(R.color.scan_result_view);
        int laserColor = resources.getColor(R.color.scan_laser);
        int resultPointColor = resources.getColor(R.color.scan_dot);


        // Initialize paint.
        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);

        laserPaint = new Paint();
        laserPaint.setColor(laserColor);
        laserPaint.setStrokeWidth(8.0f);
        laserPaint.setStyle(Paint.Style.STROKE);

        dotPaint = new Paint();
        dotPaint.setColor(resultPointColor);
        dotPaint.setAlpha(160);
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeWidth(8.0f);
        dotPaint.setAntiAlias(true);
    }

    public void addResultPoint(ResultPoint scanResultPoint) {
        // The timestamp sets how far the point has faded; invalidate shows it on the next frame.
        resultPoints.put(scanResultPoint, System.currentTimeMillis());
        invalidate();
    }

    /**
     * frameRect is the on-screen area, and previewRect is the coordinate space the points are
     * given in; onDraw scales between the two.
     */
    public void setFrames(Rect frameRect, Rect previewRect) {
        this.frameRect = frameRect;
        this.previewRect = previewRect;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = frameRect;

        // Nothing is drawn, and no redraw is scheduled, until a frame has been set.
        if (frame == null) {
            return;
        }


        long time = System.currentTimeMillis();


        int width = canvas.getWidth();
        int height = canvas.getHeight();


        // The same paint draws the bitmap, using the result colour when there is a bitmap and the
        // mask colour otherwise.
        maskPaint.setColor(bitmap != null ? resultColor : maskColor);

        if (bitmap != null) {
            // This branch schedules no follow-up redraw, so the bitmap stays static.
            canvas.drawBitmap(bitmap, null, frame, maskPaint);

        } else {

            // Alternate the laser alpha every 600 ms
            boolean isBlink = (time / 600) % 2 == 0;
            // The alpha switches every 600 ms: at time 1300, 1300 / 600 = 2, which is even, so the
            // alpha is 160.
            laserPaint.setAlpha(isBlink ? 160 : 255);

            // Draw result points.
            int frameLeft = frame.left;
            int frameTop = frame.top;
            // previewRect must be set whenever frame is. For a 600 px frame and a 1200 px preview
            // the scale is 0.5, so a point at x 400 is drawn at frame.left + 200.
            float scaleX = frame.width() / (float) previewRect.width();
            float scaleY = frame.height() / (float) previewRect.height();

            Iterator<Map.Entry<ResultPoint, Long>> iterator = resultPoints.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ResultPoint, Long> point = iterator.next();
                // Age of the point in milliseconds.
                long diff = time - point.getValue();
                if (diff < 500) {
                    // Alpha falls linearly with age: at 250 ms it is (500 - 250) * 256 / 500 =
                    // 128.
                    dotPaint.setAlpha((int) ((500 - diff) * 256 / 500));
                    ResultPoint resultPoint = point.getKey();
                    int x = frameLeft + (int) (resultPoint.getX() * scaleX);
                    int y = frameTop + (int) (resultPoint.getY() * scaleY);
                    canvas.drawPoint(x, y, dotPaint);
                } else {
                    // Removal goes through the iterator so the map can change during the loop
                    // without a ConcurrentModificationException.
                    iterator.remove();
                }
            }

            // Redraw after 100 ms.
            postInvalidateDelayed(100);
        }
    }


}
