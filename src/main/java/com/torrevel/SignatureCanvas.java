/*
 * Draws a one-finger signature. Touch events build smoothed Paths, and each Path is wrapped in a
 * Stroke that carries a colour and width. onDraw paints the background and then every stored
 * stroke onto an off-screen bitmap before copying that bitmap to the screen. setupCanvas must be
 * called, and the given view laid out, before the first draw, because the bitmap, colour and width
 * are only set in that layout callback. A listener, if set, hears each handled touch event and
 * each stroke start or clear.
 */
package com.torrevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import drawing.Stroke;

import java.util.ArrayList;

public class SignatureCanvas extends View {
    private Canvas bitmapCanvas;
    private final int defaultStrokeWidth=15;
    private final int defaultColor=Color.BLACK;
    private final int backgroundColorWhite=Color.WHITE;

    private Paint strokePaint;
    private Paint bitmapPaint;
    private ArrayList<Stroke> strokes=new ArrayList<>();;
    private int strokeWidth;
    private int currentColor;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Bitmap bitmap;
    private float lastX,lastY;
    private Path currentPath;

    /**
     * Painted over the whole bitmap on every draw, so strokes removed from the list disappear on
     * the next frame.
     */
    private int backgroundColor=backgroundColorWhite;
    private OnActionPerformListener actionListener;
    /**
     * Becomes false on the first stroke start, and only clear sets it back to true.
     */
    private boolean empty=true;


    public SignatureCanvas( Context context,  AttributeSet attrs) {
        super(context, attrs);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(defaultColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setXfermode(null);
        strokePaint.setAlpha(0xff);
    }

    private void extendPath(float x, float y){
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        // Moves under 5 px on both axes are dropped. Otherwise the previous point becomes the
        // curve's control point and the midpoint becomes its end. For example, last (10,10) and
        // new (20,14) curve to (15,12), and last becomes (20,14), while new (12,13) is ignored.
        if (dx >= 5 || dy >= 5) {
            currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }

    private void startPath(float x, float y){
        currentPath = new Path();
        // currentColor and strokeWidth are still zero here if the layout callback from setupCanvas
        // has not yet run.
        Stroke fp = new Stroke(currentColor, strokeWidth, currentPath);
        strokes.add(fp);
        currentPath.reset();
        currentPath.moveTo(x, y);
        this.lastX = x;
        this.lastY = y;
    }

    private void endPath(){
        // Joins the last curve's midpoint end to the last accepted point, so the stroke reaches
        // it. Movement after that point that fell under the threshold is not drawn.
        currentPath.lineTo(lastX, lastY);
        // Draw a short segment from the last point so a path without movement still has a visible mark.
        currentPath.lineTo(lastX + 0.5f, lastY + 0.5f);
    }

    public void clear(){
        empty=true;
        // Only the strokes and background colour are reset, and the bitmap is kept for the next
        // onDraw to overwrite.
        backgroundColor = Color.WHITE;
        strokes.clear();
        invalidate();
        if (actionListener != null) {
            actionListener.onSignatureChanged();
        }
    }

    /**
     * Sets up the drawing bitmap with the size of the provided view once it has been laid out
     */
    public void setupCanvas(final View view){
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes with a zero size are skipped. Each later pass with a positive size
                // allocates a fresh bitmap and resets colour and width, because the listener stays
                // registered until detach.
                if(view.getMeasuredHeight() > 0 && view.getMeasuredWidth() > 0){
                    int height = view.getMeasuredHeight();
                    int width = view.getMeasuredWidth();
                    bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
                    bitmapCanvas = new Canvas(bitmap);
                    currentColor = defaultColor;
                    strokeWidth = defaultStrokeWidth;

                }

            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public boolean isEmpty(){
        return empty;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // Every frame is rebuilt from scratch, so drawing cost grows with the number of strokes.
        bitmapCanvas.drawColor(backgroundColor);
        for (Stroke fp : strokes) {
            // One shared Paint is reconfigured for each stroke, so strokes keep their own colour
            // and width.
            strokePaint.setColor(fp.getColor());
            strokePaint.setStrokeWidth(fp.getStrokeWidth());
            strokePaint.setMaskFilter(null);
            bitmapCanvas.drawPath(fp.getPath(), strokePaint);
        }

        canvas.drawBitmap(bitmap,0,0,bitmapPaint);
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        // Ignore multi touch
        if (event.getPointerCount() > 1){
            // The event is consumed here, so the listener's onTouch is not called for
            // multi-pointer events.
            return true;
        }
        // Cache the x, y coordinates
        float x = event.getX();
        float y = event.getY();
        // Handle the touch action
        switch(event.getAction()){
            case MotionEvent.ACTION_MOVE:
                extendPath(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endPath();
                invalidate();
                break;
            // Closes the current path and then starts a new one at this position.
            case MotionEvent.ACTION_SCROLL:
                endPath();
                invalidate();
                // falls through to start a new path
            case MotionEvent.ACTION_DOWN:
                // The listener is told of the change before the new path is created.
                empty = false;
                if (actionListener != null) {
                    actionListener.onSignatureChanged();
                }
                startPath(x, y);
                invalidate();
                break;
        }
        // Reached for every single-pointer event, including actions the switch does not handle.
        if (actionListener != null) {
            actionListener.onTouch(event);
        }
        return true;
    }

    public void setOnActionPerformListener(OnActionPerformListener mActionListener) {
       actionListener=mActionListener;
    }

    public interface OnActionPerformListener {
        void onTouch(MotionEvent event);
        void onSignatureChanged();

    }
}
