/*
 * Draws a bitmap shifted by an offset along one axis. It either wraps the strip pushed out on one
 * side round to the other, or, when tab cross-fading is on, draws only the shifted main part with
 * its open edge faded out. A caller picks the offset with slideHorizontal or slideVertical, which
 * rebuild the source and destination rectangles and then call configureDraw to work out the fade
 * strip, shader matrix and paint; draw only reads that state. The fade mode and edge orientation
 * are read from Launcher once in the constructor, so later changes to them need a new instance.
 */
package com.android.dxtop.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class SlideDrawable extends Drawable {

    static final int flags = 0x04; //Canvas.HAS_ALPHA_LAYER_SAVE_FLAG

    static final float topFadeStrength = 1;
    static final float bottomFadeStrength = 1;
    static final float leftFadeStrength = 1;
    static final float rightFadeStrength = 1;


    final boolean fadeTabs;
    final boolean verticalEdges;

    /**
     * Bounds of the faded piece after trimming, copied from drawDest by configureDraw and used by
     * draw for both the layer and the erase rectangle.
     */
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    Rect source1;
    Rect source2;
    Rect dest1;
    Rect dest2;
    boolean drawTop;
    boolean drawBottom;
    boolean drawLeft;
    boolean drawRight;

    /**
     * Point at either the first or the second source/destination pair; in fade mode only this pair
     * is drawn.
     */
    Rect drawSource;
    Rect drawDest;

    Paint paint;
    Matrix matrix;
    Shader fade;
    private Bitmap mBitmap;

    /**
     * Current offsets; at most one is non-zero, because each slide method zeroes the other. A
     * positive value moves the content toward the left or top.
     */
    int slideLeft = 0;
    int slideUp = 0;

    /**
     * fadeHeight is the distance over which the gradient goes from full erase to none; length
     * starts as the same value and is clamped so the strip never exceeds half the piece along the
     * faded axis.
     */
    private int fadeHeight;
    private int length;

    SlideDrawable(Bitmap b) {
        fadeTabs = Launcher.thisInstance.crossFadeTabs();
        verticalEdges = Launcher.isLandscape();
        mBitmap = b;
        paint = new Paint();
        matrix  = new Matrix();
        // Unit gradient from opaque at y=0 to transparent at y=1; configureDraw scales it to
        // fadeHeight, then turns it and moves it onto the faded edge through its local matrix.
        fade = new LinearGradient(0, 0, 0, 1f, 0xff000000, 0x00000000, Shader.TileMode.CLAMP);
    }

    /**
     * Does work only in fade mode. It changes the chosen rectangles in place, so it must run
     * exactly once after each rebuild of them, which the slide methods ensure; a second call would
     * trim another 40 pixels.
     */
    void configureDraw(){
        if (fadeTabs){
            drawTop = slideUp < 0;
            drawBottom = slideUp > 0;
            drawLeft = slideLeft < 0;
            drawRight = slideLeft > 0;
            // A positive offset fades the right or bottom edge of the first piece, which moved
            // toward the left or top; a negative one fades the left or top edge of the second
            // piece, which moved toward the right or bottom. The wrapped strip is never drawn in
            // this mode.
            drawSource = source1;
            drawDest = dest1;
            if (drawTop || drawLeft){
                drawSource = source2;
                drawDest = dest2;
            }

            // Source and destination are trimmed by the same amount so the bitmap is not scaled;
            // e.g. width 480 and slideHorizontal(100) give dest1 0..380, trimmed to 0..340.
            int topBuffer = drawTop ? 40 : 0 ;
            int bottomBuffer = drawBottom ? 40 : 0 ;
            int leftBuffer = drawLeft ? 40 : 0 ;
            int rightBuffer = drawRight ? 40 : 0 ;
            // Trim a fixed margin off the side that is being faded
            drawSource.top += topBuffer;
            drawDest.top += topBuffer;
            drawSource.bottom -= bottomBuffer;
            drawDest.bottom -=  bottomBuffer;
            drawSource.left += leftBuffer;
            drawDest.left += leftBuffer;
            drawSource.right -= rightBuffer;
            drawDest.right -= rightBuffer;


            left = drawDest.left;
            top = drawDest.top;
            right = left + drawDest.width();
            bottom = top + drawDest.height();
            // The fade depth is a quarter of the height in landscape and a quarter of the width
            // otherwise, whichever way the slide goes, so a landscape horizontal slide gets a left
            // or right strip as wide as a quarter of the height. In portrait the 0..340 piece
            // above gets fadeHeight 85.
            fadeHeight = verticalEdges ? (drawDest.height() / 4) : (drawDest.width() / 4);
            length = fadeHeight;
            if (verticalEdges && top + length > bottom - length){
                length = (bottom - top) / 2;
            }
            if (!verticalEdges && left + length > right - length){
                length = (right - left) / 2;
            }
            paint.setAntiAlias(true);
            // DST_OUT removes destination pixels in proportion to the paint's alpha, so drawing
            // the gradient rectangle over the bitmap erases it fully at the edge and not at all
            // fadeHeight further in.
            paint.setShader(fade);
            paint
                    .setXfermode(new PorterDuffXfermode(
                            PorterDuff.Mode.DST_OUT));


            // Each branch scales the unit gradient to fadeHeight and turns it so it runs inward
            // from the faded edge: 180° upward from the bottom, -90° rightward from the left edge,
            // 90° leftward from the right edge. It then moves the gradient's start onto that edge.
            if (drawTop){
                matrix.setScale(1, 1.0f * fadeHeight);
                matrix.postTranslate(left, top);
                fade.setLocalMatrix(matrix);
            } else if (drawBottom){
                matrix.setScale(1, 1.0f * fadeHeight);
                matrix.postRotate(180);
                matrix.postTranslate(left, bottom);
                fade.setLocalMatrix(matrix);
            } else if (drawLeft){
                matrix.setScale(1, 1.0f * fadeHeight);
                matrix.postRotate(-90);
                matrix.postTranslate(left, top);
                fade.setLocalMatrix(matrix);
            } else if (drawRight){
                matrix.setScale(1, 1.0f * fadeHeight);
                matrix.postRotate(90);
                matrix.postTranslate(right, top);
                fade.setLocalMatrix(matrix);
            }
        }
    }

    /**
     * In fade mode this draws the chosen piece into an offscreen layer over the fade strip, erases
     * the strip with the gradient paint, and restores to the saved count, which pops the layer or
     * does nothing if none was saved. Otherwise both pieces are drawn, so the strip pushed out on
     * one side shows up on the other.
     */
    @Override
    public void draw(Canvas canvas) {
        if (fadeTabs){
            int save = canvas.getSaveCount();

            if (drawTop) {
                canvas.saveLayer(left, top, right, top + length, null, flags);
            } else if (drawBottom) {
                canvas.saveLayer(left, bottom - length, right, bottom, null, flags);
            } else if (drawLeft){
                canvas.saveLayer(left, top, left + length, bottom, null, flags);
            } else if (drawRight){
                canvas.saveLayer(right - length, top, right, bottom, null, flags);
            }
            canvas.drawBitmap(mBitmap, drawSource, drawDest, null);
            if (drawTop) {
                canvas.drawRect(left, top, right, top + length, paint);
            } else if (drawBottom) {
                canvas.drawRect(left, bottom - length, right, bottom, paint);
            } else if (drawLeft){
                canvas.drawRect(left, top, left + length, bottom, paint);
            } else if (drawRight){
                canvas.drawRect(right - length, top, right, bottom, paint);
            }
            canvas.restoreToCount(save);
        } else {
            canvas.drawBitmap(mBitmap, source1, dest1, null);
            canvas.drawBitmap(mBitmap, source2, dest2, null);
        }
    }
    /**
     * Always draws both pieces with no fade, whatever fadeTabs holds.
     */
    public void draw2(Canvas canvas) {
       canvas.drawBitmap(mBitmap, source1, dest1, null);
       canvas.drawBitmap(mBitmap, source2, dest2, null);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return mBitmap.getWidth();
    }

    /**
     * Reported translucent because in fade mode the edge is erased and the wrapped strip's area is
     * left empty.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }


    /**
     * With width 480, deltaX 100 maps source 100..480 to 0..380 and the strip 0..100 to 380..480;
     * deltaX -100 maps 380..480 to 0..100 and 0..380 to 100..480. Either way the content moves by
     * deltaX with wraparound, with the offset taken to lie within the width. It returns this so
     * calls can be chained.
     */
    public SlideDrawable slideHorizontal(int deltaX){
        slideUp = 0;
        slideLeft = deltaX;
        if (slideLeft > 0){
            source1 = new Rect(slideLeft, 0, mBitmap.getWidth(), mBitmap.getHeight());
            dest1 = new Rect(0, 0, mBitmap.getWidth() - slideLeft, mBitmap.getHeight());
            source2 = new Rect(0, 0, slideLeft, mBitmap.getHeight());
            dest2 = new Rect(mBitmap.getWidth() - slideLeft, 0, mBitmap.getWidth(), mBitmap.getHeight());
        } else {
            source1 = new Rect(mBitmap.getWidth() - -slideLeft, 0, mBitmap.getWidth(), mBitmap.getHeight());
            dest1 = new Rect(0, 0,  -slideLeft, mBitmap.getHeight());
            source2 = new Rect(0, 0, mBitmap.getWidth() - -slideLeft, mBitmap.getHeight());
            dest2 = new Rect(-slideLeft, 0, mBitmap.getWidth(), mBitmap.getHeight());
        }
        configureDraw();
        return this;
    }

    /**
     * Same layout as slideHorizontal along the height: a positive deltaY moves the content up and
     * wraps the top strip to the bottom, and a negative one moves it down and wraps the bottom
     * strip to the top.
     */
    public SlideDrawable slideVertical(int deltaY){
        slideUp = deltaY;
        slideLeft = 0;
        if (slideUp > 0){
            source1 = new Rect(0, slideUp, mBitmap.getWidth(), mBitmap.getHeight());
            dest1 = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight() - slideUp);
            source2 = new Rect(0, 0, mBitmap.getWidth(), slideUp);
            dest2 = new Rect(0, mBitmap.getHeight() - slideUp, mBitmap.getWidth(), mBitmap.getHeight());
        } else {
            source1 = new Rect(0, mBitmap.getHeight() - -slideUp, mBitmap.getWidth(), mBitmap.getHeight());
            dest1 = new Rect(0, 0, mBitmap.getWidth(), -slideUp);
            source2 = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight() - -slideUp);
            dest2 = new Rect(0, -slideUp, mBitmap.getWidth(), mBitmap.getHeight());
        }
        configureDraw();
        return this;
    }
}
