/*
 * Builds the small navigation-dot images, one per DOT_SELECTION value. Each image shows four dots
 * in a cross (left, top, right, bottom), or those four plus a centre dot, with the dot for that
 * value drawn larger from the selected-dot drawable. The constructor runs init() to read the
 * display size and fix the 50 by 50 image size and the dot diameters. createAllNavDotsDrawables()
 * then fills mNavDotDrawables and mNavDotBitmaps in enum order, so either list is indexed by a
 * value's ordinal. The shared mDrawables array is the working set for the bounds methods and is
 * non-null only while one selection is being built.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class NavDots {

    /**
     * Shared by all instances and -1 until init() sets it. The constructor needs init() to run
     * first because Bitmap.createBitmap rejects a non-positive size. Since dpIntToInt returns its
     * argument, both sizes end up as 50 pixels.
     */
    private static int BITMAP_WIDTH = -1;
    private static int BITMAP_HEIGHT = -1;

    private int displayHeight;

    private int displayWidth;

    /**
     * Side of each unselected dot's square bounds, 10 after init(). DIAMETER_SELECTED becomes 14,
     * so a selected dot is 4 pixels wider and, in the Int bounds methods, keeps the same centre.
     */
    private int DIAMETER = 0;

    private int DIAMETER_SELECTED = 0;

    /**
     * Declaration order matters. The ordinal indexes mNavDotDrawables and mNavDotBitmaps, and the
     * ordinal (for FOUR_ values) or the ordinal minus 4 (for FIVE_ values) gives the dot slot: 0
     * left, 1 top, 2 right, 3 bottom, 4 centre.
     */
    public enum DOT_SELECTION {
        FOUR_LEFT, FOUR_TOP, FOUR_RIGHT, FOUR_BOTTOM, FIVE_LEFT, FIVE_TOP, FIVE_RIGHT, FIVE_BOTTOM, FIVE_CENTER,;
    }

    private DOT_SELECTION mCurrentDots = DOT_SELECTION.FOUR_TOP;
    /**
     * Working array that setBoundsInt, setSelectedBoundsInt, modifySelectedDot and
     * setGradientRadius write into. It holds 4 or 5 entries while one selection is built and is
     * null afterwards.
     */
    private GradientDrawable[] mDrawables;
    private ShapeDrawable[] mShapeDrawables;
    private Bitmap newBitmap;
    private ImageView newImageView;
    private List<Bitmap> mNavDotBitmaps;
    private List<GradientDrawable[]> mNavDotDrawables;
    private GradientDrawable mNavDotSelected;
    private Paint mDotPaint;
    private Paint mSelectedDotPaint;
    private Resources mResources;
    /**
     * Density factor read while the instance is being created, so Launcher.thisInstance must
     * already be set. Only the float dp helpers multiply by it.
     */
    final float scale = Launcher.thisInstance.getResources().getDisplayMetrics().density;

    /**
     * The order of these steps matters. init() sets the sizes and creates the lists, and the
     * paints must exist before createNavBitmap draws with them. newBitmap must exist because
     * createAllNavDotsDrawables reads its width and height.
     */
    public NavDots() {
        init();
        mDotPaint = new Paint();
        mDotPaint.setAntiAlias(true);
        mDotPaint.setColor(Launcher.thisInstance.getCustomColor(ThemeManager.COLOR_NAV_DOT_BORDER));
        mSelectedDotPaint = new Paint();
        mSelectedDotPaint.setAntiAlias(true);
        mSelectedDotPaint.setColor(Launcher.thisInstance.getCustomColor(ThemeManager.COLOR_SELECTED_NAV_DOT_BORDER));
        newBitmap = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT,
                Bitmap.Config.ARGB_8888);
        createAllNavDotsDrawables();
    }

    /**
     * Replaces the slot matching d with a fresh selected-dot drawable and gives it the larger
     * bounds. For example, FIVE_TOP has ordinal 5, so slot 1 (the top dot) is replaced. This must
     * follow setBoundsInt, which sized the unselected drawable that is discarded here.
     */
    private void modifySelectedDot(DOT_SELECTION d) {
        int select = d.ordinal();
        select = (this.dotNumber(d) == 5) ? (select - 4) : select;
        mDrawables[select] = newNavDotSelected();
        setSelectedBoundsInt(d, newBitmap.getWidth(), newBitmap.getHeight());
    }

    private void setGradientRadius(int num, int x, int y) {
        mDrawables[num].setGradientCenter(x, y);
        mDrawables[num].setGradientRadius(dpFloatToFloat(2));
    }

    /**
     * Each pass builds a new array, lays out every dot with unselected bounds, enlarges the chosen
     * one, then stores the array and its rendered bitmap. values() follows declaration order, so a
     * list position equals the ordinal. A second call would append a second set after the first.
     */
    void createAllNavDotsDrawables() {
        for (final DOT_SELECTION d : DOT_SELECTION.values()) {
            if (dotNumber(d) == 4) {
                mDrawables = new GradientDrawable[4];
                mDrawables[0] = newNavDot();
                mDrawables[1] = newNavDot();
                mDrawables[2] = newNavDot();
                mDrawables[3] = newNavDot();
                // Bounds are computed against the 50 by 50 size of the current newBitmap, not
                // against any view.
                setBoundsInt(4, newBitmap.getWidth(), newBitmap.getHeight());
                modifySelectedDot(d);
            } else if (dotNumber(d) == 5) {
                mDrawables = new GradientDrawable[5];
                mDrawables[0] = newNavDot();
                mDrawables[1] = newNavDot();
                mDrawables[2] = newNavDot();
                mDrawables[3] = newNavDot();
                mDrawables[4] = newNavDot();
                setBoundsInt(5, newBitmap.getWidth(), newBitmap.getHeight());
                modifySelectedDot(d);
            }
            mNavDotDrawables.add(mDrawables);
            mNavDotBitmaps.add(createNavBitmap(mDrawables, d));
            mDrawables = null;
        }
    }

    /**
     * Allocates a new bitmap on every call and stores it in newBitmap, so after construction that
     * field holds the FIVE_CENTER image. Each dot is first painted as a filled circle 1 pixel
     * larger in radius, in the selected or normal border colour, and the drawable is then drawn
     * over it, leaving a ring. A 10-pixel dot gets a radius-6 circle and a 14-pixel selected dot
     * gets radius 8.
     */
    Bitmap createNavBitmap(GradientDrawable[] drawables, DOT_SELECTION d) {
        int selected = d.ordinal();
        selected = (this.dotNumber(d) == 5) ? (selected - 4) : selected;
        newBitmap = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(newBitmap);
        // drawables must hold at least dotNumber(d) entries.
        for (int i = 0; i < dotNumber(d); i++) {
            final Rect b = drawables[i].getBounds();
            if (i == selected) {
                c.drawCircle(b.exactCenterX(), b.exactCenterY(), b.width()/2
                        + dpIntToInt(1), mSelectedDotPaint);
            } else {
                c.drawCircle(b.exactCenterX(), b.exactCenterY(), b.width()/2
                        + dpIntToInt(1), mDotPaint);
            }
            drawables[i].draw(c);
        }
        return newBitmap;
    }

    /**
     * Every declared value is listed, so the -1 default is reached by none of them.
     */
    int dotNumber(DOT_SELECTION dot) {
        switch (dot) {
        case FOUR_LEFT:
        case FOUR_RIGHT:
        case FOUR_TOP:
        case FOUR_BOTTOM:
            return 4;
        case FIVE_LEFT:
        case FIVE_TOP:
        case FIVE_RIGHT:
        case FIVE_BOTTOM:
        case FIVE_CENTER:
            return 5;
        default:
            return -1;
        }
    }

    /**
     * For example, with density 1.5, 2 dp gives 3.0.
     */
    float dpFloatToFloat(float dp) {
        return dp * scale;
    }

    float dpIntToFloat(int dp) {
        return dp * scale;
    }

    /**
     * Enlarges dp only at density 1 or below. Below 1 it gives dp*(1+smallScale), at exactly 1 it
     * gives dp*(1+largeScale), and above 1 it returns dp. For example, dp 10 with smallScale 0.5
     * at density 0.75 gives 15.
     */
    float dpIntToFloatAdjust(int dp, float smallScale, float largeScale) {
        return (scale < 1) ? (dp + (dp * smallScale)) : (scale == 1) ? (dp + (dp * largeScale))
                : (scale > 1) ? dp : dp;
    }

    /**
     * Returns dp unscaled, so every size taken through it (image, diameters, spacing, margin) is
     * in raw pixels whatever the density.
     */
    int dpIntToInt(int dp) {
        return dp;
    }

    /**
     * Same choice as dpIntToFloatAdjust, truncated toward zero. For example, dp 10 with largeScale
     * 0.25 at density 1 gives 12.
     */
    int dpIntToIntAdjust(int dp, float smallScale, float largeScale) {
        return (scale < 1) ? (int) (dp + (dp * smallScale))
                : (scale == 1) ? (int) (dp + (dp * largeScale)) : (scale > 1) ? dp
                        : dp;
    }

    /**
     * Paints only the border circles of the current selection, at half the width plus 0.5 dp, not
     * the dot drawables. setCurrentDots only picks which prebuilt set this draws.
     */
    void drawNavDots(Canvas canvas) {
        // the dots of the current selection (mDrawables is cleared once they are all made)
        final GradientDrawable[] gd = mNavDotDrawables.get(mCurrentDots.ordinal());
        for (final GradientDrawable d : gd) {
            final Rect b = d.getBounds();
            canvas.drawCircle(b.centerX(), b.centerY(), b.width()/2 + dpFloatToFloat(0.5f), mDotPaint);
        }
    }

    /**
     * Integer midpoint rounded toward zero, e.g. 3 and 8 give 5.
     */
    int findCenter(int start, int end) {
        return (start + end) / 2;
    }

    public DOT_SELECTION getCurrentDots() {
        return mCurrentDots;
    }

    public List<Bitmap> getNavDotBitmaps() {
        return mNavDotBitmaps;
    }

    public List<GradientDrawable[]> getNavDotDrawables() {
        return mNavDotDrawables;
    }

    public Bitmap getNewBitmap() {
        return newBitmap;
    }

    public ImageView getNewImageView() {
        return newImageView;
    }

    /**
     * Caches the display's pixel size so the bounds methods can tell when the draw width is the
     * full screen width. It also fixes the image and diameter sizes and creates the empty lists
     * that createAllNavDotsDrawables appends to.
     */
    void init() {
        mResources = Launcher.thisInstance.getResources();
        WindowManager wm = (WindowManager) Launcher.thisInstance
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        BITMAP_WIDTH = dpIntToInt(50);
        BITMAP_HEIGHT = dpIntToInt(50);
        mNavDotDrawables = new ArrayList<GradientDrawable[]>();
        mNavDotBitmaps = new ArrayList<Bitmap>();
        DIAMETER = dpIntToInt(10);
        DIAMETER_SELECTED = dpIntToInt(14);
    }

    /**
     * The cast throws ClassCastException unless the returned drawable is a GradientDrawable.
     */
    GradientDrawable newNavDot() {
        return (GradientDrawable) Launcher.thisInstance.getDrawableNoRootInflatorNoCache("nav_dot", R.drawable.nav_dot);
    }

    GradientDrawable newNavDotSelected() {
        return (GradientDrawable) Launcher.thisInstance.getDrawableNoRootInflatorNoCache("nav_dot_selected", R.drawable.nav_dot_selected);
    }

    /**
     * Float form of setBoundsInt, with 12-dp spacing scaled by density and an offset of
     * DIAMETER/2.5 = 4 instead of 5. At density 1 in a 50-wide, non-full-screen area, the left dot
     * spans (9,21)-(19,31). It also sets the size and gradient centre of slot 0 and the size of
     * slot 1.
     */
    void setBounds(int navDotCount, float drawWidth, float drawHeight) {
        float vertMargin = dpIntToFloat(47);
        float dotSpacing = dpIntToFloat(12);
        float hotSpotOffset = DIAMETER / 2.5f;
        float center_w = (drawWidth / 2);
        // When the draw width equals the screen width, the dots are anchored 47 dp above the
        // bottom edge instead of at mid-height.
        float center_h = (drawWidth == displayWidth) ? (drawHeight - vertMargin)
                : (drawHeight / 2);
        float left_dot_x = center_w - dotSpacing - hotSpotOffset;
        float left_dot_y = center_h - hotSpotOffset;
        float top_dot_x = center_w - hotSpotOffset;
        float top_dot_y = center_h - dotSpacing - hotSpotOffset;
        float right_dot_x = center_w + dotSpacing - hotSpotOffset;
        float right_dot_y = center_h - hotSpotOffset;
        float bottom_dot_x = center_w - hotSpotOffset;
        float bottom_dot_y = center_h + dotSpacing - hotSpotOffset;
        float center_dot_x = center_w - hotSpotOffset;
        float center_dot_y = center_h - hotSpotOffset;

        Rect leftDot = new Rect((int) left_dot_x, (int) left_dot_y,
                (int) left_dot_x + DIAMETER, (int) left_dot_y + DIAMETER);
        Rect topDot = new Rect((int) top_dot_x, (int) top_dot_y,
                (int) top_dot_x + DIAMETER, (int) top_dot_y + DIAMETER);
        Rect rightDot = new Rect((int) right_dot_x, (int) right_dot_y,
                (int) right_dot_x + DIAMETER, (int) right_dot_y + DIAMETER);
        Rect bottomDot = new Rect((int) bottom_dot_x, (int) bottom_dot_y,
                (int) bottom_dot_x + DIAMETER, (int) bottom_dot_y + DIAMETER);
        Rect centerDot = new Rect((int) center_dot_x, (int) center_dot_y,
                (int) center_dot_x + DIAMETER, (int) center_dot_y + DIAMETER);
        mDrawables[0].setSize(DIAMETER, DIAMETER);
        mDrawables[0].setGradientCenter((DIAMETER / 2), (DIAMETER / 2));
        mDrawables[1].setSize(DIAMETER, DIAMETER);
        mDrawables[0].setBounds(leftDot);
        mDrawables[1].setBounds(topDot);
        mDrawables[2].setBounds(rightDot);
        mDrawables[3].setBounds(bottomDot);
        if (navDotCount == 5) {
            mDrawables[4].setBounds(centerDot);
        }
        /*
         * If true then mDrawables.length must == 5 & if false then
         * mDrawables.length must == 4
         */
    }

    /**
     * Places each dot as a DIAMETER square centred on its anchor, 16 pixels from the centre of the
     * area. For a 50 by 50 area that is not full screen width, with centre (25,25): left is
     * (4,20)-(14,30), top (20,4)-(30,14), right (36,20)-(46,30), bottom (20,36)-(30,46) and the
     * centre dot (20,20)-(30,30).
     */
    void setBoundsInt(int navDotCount, int drawWidth, int drawHeight) {
        int vertMargin = dpIntToInt(47);
        int dotSpacing = dpIntToInt(16);
        int hotSpotOffset = DIAMETER / 2;
        int center_w = (drawWidth / 2);
        // In the full-width case, the centre row sits 47 pixels above the bottom, e.g. height 800
        // gives 753.
        int center_h = (drawWidth == displayWidth) ? (drawHeight - vertMargin)
                : (drawHeight / 2);
        int left_dot_x = center_w - dotSpacing - hotSpotOffset;
        int left_dot_y = center_h - hotSpotOffset;
        int top_dot_x = center_w - hotSpotOffset;
        int top_dot_y = center_h - dotSpacing - hotSpotOffset;
        int right_dot_x = center_w + dotSpacing - hotSpotOffset;
        int right_dot_y = center_h - hotSpotOffset;
        int bottom_dot_x = center_w - hotSpotOffset;
        int bottom_dot_y = center_h + dotSpacing - hotSpotOffset;
        int center_dot_x = center_w - hotSpotOffset;
        int center_dot_y = center_h - hotSpotOffset;

        Rect leftDot = new Rect(left_dot_x, left_dot_y, left_dot_x
                + DIAMETER, left_dot_y + DIAMETER);
        Rect topDot = new Rect(top_dot_x, top_dot_y, top_dot_x + DIAMETER,
                top_dot_y + DIAMETER);
        Rect rightDot = new Rect(right_dot_x, right_dot_y, right_dot_x
                + DIAMETER, right_dot_y + DIAMETER);
        Rect bottomDot = new Rect(bottom_dot_x, bottom_dot_y, bottom_dot_x
                + DIAMETER, bottom_dot_y + DIAMETER);
        Rect centerDot = new Rect(center_dot_x, center_dot_y, center_dot_x
                + DIAMETER, center_dot_y + DIAMETER);

        mDrawables[0].setBounds(leftDot);
        mDrawables[1].setBounds(topDot);
        mDrawables[2].setBounds(rightDot);
        mDrawables[3].setBounds(bottomDot);
        if (navDotCount == 5) {
            mDrawables[4].setBounds(centerDot);
        }
        /*
         * If true then mDrawables.length must == 5 & if false then
         * mDrawables.length must == 4
         */
    }

    void setCurrentDots(DOT_SELECTION currentDots) {
        mCurrentDots = currentDots;
    }

    public void setNavDotBitmaps(List<Bitmap> navDotBitmaps) {
        mNavDotBitmaps = navDotBitmaps;
    }

    public void setNavDotDrawables(List<GradientDrawable[]> navDotDrawables) {
        mNavDotDrawables = navDotDrawables;
    }

    public void setNewBitmap(Bitmap newBitmap) {
        this.newBitmap = newBitmap;
    }

    public void setNewImageView(ImageView newImageView) {
        this.newImageView = newImageView;
    }

    /**
     * Float form of setSelectedBoundsInt, with offset DIAMETER_SELECTED/2.5 = 5.6 and 12-dp
     * spacing. Only the slot matching d changes.
     */
    void setSelectedBounds(DOT_SELECTION d, int drawWidth, int drawHeight) {
        float vertMargin = dpIntToFloat(47);
        float dotSpacing = dpIntToFloat(12);
        float hotSpotOffset = DIAMETER_SELECTED / 2.5f;
        float center_w = (drawWidth / 2.0f);
        float center_h = (drawWidth == displayWidth) ? (drawHeight - vertMargin)
                : (drawHeight / 2.0f);
        float left_dot_x = center_w - dotSpacing - hotSpotOffset;
        float left_dot_y = center_h - hotSpotOffset;
        float top_dot_x = center_w - hotSpotOffset;
        float top_dot_y = center_h - dotSpacing - hotSpotOffset;
        float right_dot_x = center_w + dotSpacing - hotSpotOffset;
        float right_dot_y = center_h - hotSpotOffset;
        float bottom_dot_x = center_w - hotSpotOffset;
        float bottom_dot_y = center_h + dotSpacing - hotSpotOffset;
        float center_dot_x = center_w - hotSpotOffset;
        float center_dot_y = center_h - hotSpotOffset;

        switch (d) {

        case FOUR_LEFT:
        case FIVE_LEFT:
            Rect leftDot = new Rect((int) left_dot_x, (int) left_dot_y,
                    (int) left_dot_x + DIAMETER_SELECTED, (int) left_dot_y
                            + DIAMETER_SELECTED);
            mDrawables[0].setBounds(leftDot);
            break;
        case FOUR_RIGHT:
        case FIVE_RIGHT:
            Rect rightDot = new Rect((int) right_dot_x, (int) right_dot_y,
                    (int) right_dot_x + DIAMETER_SELECTED, (int) right_dot_y
                            + DIAMETER_SELECTED);
            mDrawables[2].setBounds(rightDot);
            break;
        case FOUR_TOP:
        case FIVE_TOP:
            Rect topDot = new Rect((int) top_dot_x, (int) top_dot_y,
                    (int) top_dot_x + DIAMETER_SELECTED, (int) top_dot_y
                            + DIAMETER_SELECTED);
            mDrawables[1].setBounds(topDot);
            break;
        case FOUR_BOTTOM:
        case FIVE_BOTTOM:
            Rect bottomDot = new Rect((int) bottom_dot_x, (int) bottom_dot_y,
                    (int) bottom_dot_x + DIAMETER_SELECTED, (int) bottom_dot_y
                            + DIAMETER_SELECTED);
            mDrawables[3].setBounds(bottomDot);
            break;
        case FIVE_CENTER:
            Rect centerDot = new Rect((int) center_dot_x, (int) center_dot_y,
                    (int) center_dot_x + DIAMETER_SELECTED, (int) center_dot_y
                            + DIAMETER_SELECTED);
            mDrawables[4].setBounds(centerDot);
            break;
        }
    }

    /**
     * Uses the same anchors as setBoundsInt but offset 7, half of DIAMETER_SELECTED, so the
     * enlarged square keeps its centre. For FOUR_LEFT in 50 by 50, slot 0 becomes (2,18)-(16,32),
     * centred at (9,25) like the (4,20)-(14,30) rect it replaces. FIVE_CENTER needs a 5-entry
     * mDrawables.
     */
    void setSelectedBoundsInt(DOT_SELECTION d, int drawWidth, int drawHeight) {
        int vertMargin = dpIntToInt(47);
        int dotSpacing = dpIntToInt(16);
        int hotSpotOffset = DIAMETER_SELECTED / 2;
        int center_w = (drawWidth / 2);
        int center_h = (drawWidth == displayWidth) ? (drawHeight - vertMargin)
                : (drawHeight / 2);
        int left_dot_x = center_w - dotSpacing - hotSpotOffset;
        int left_dot_y = center_h - hotSpotOffset;
        int top_dot_x = center_w - hotSpotOffset;
        int top_dot_y = center_h - dotSpacing - hotSpotOffset;
        int right_dot_x = center_w + dotSpacing - hotSpotOffset;
        int right_dot_y = center_h - hotSpotOffset;
        int bottom_dot_x = center_w - hotSpotOffset;
        int bottom_dot_y = center_h + dotSpacing - hotSpotOffset;
        int center_dot_x = center_w - hotSpotOffset;
        int center_dot_y = center_h - hotSpotOffset;

        switch (d) {

        case FOUR_LEFT:
        case FIVE_LEFT:
            Rect leftDot = new Rect(left_dot_x, left_dot_y, left_dot_x
                    + DIAMETER_SELECTED, left_dot_y + DIAMETER_SELECTED);
            mDrawables[0].setBounds(leftDot);
            break;
        case FOUR_RIGHT:
        case FIVE_RIGHT:
            Rect rightDot = new Rect(right_dot_x, right_dot_y, right_dot_x
                    + DIAMETER_SELECTED, right_dot_y + DIAMETER_SELECTED);
            mDrawables[2].setBounds(rightDot);
            break;
        case FOUR_TOP:
        case FIVE_TOP:
            Rect topDot = new Rect(top_dot_x, top_dot_y, top_dot_x
                    + DIAMETER_SELECTED, top_dot_y + DIAMETER_SELECTED);
            mDrawables[1].setBounds(topDot);
            break;
        case FOUR_BOTTOM:
        case FIVE_BOTTOM:
            Rect bottomDot = new Rect(bottom_dot_x, bottom_dot_y, bottom_dot_x
                    + DIAMETER_SELECTED, bottom_dot_y + DIAMETER_SELECTED);
            mDrawables[3].setBounds(bottomDot);
            break;
        case FIVE_CENTER:
            Rect centerDot = new Rect(center_dot_x, center_dot_y, center_dot_x
                    + DIAMETER_SELECTED, center_dot_y + DIAMETER_SELECTED);
            mDrawables[4].setBounds(centerDot);
            break;
        }
    }

    // Placeholder view: translucent red background with a label.
    class DotsView extends View {
        public DotsView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawARGB(128, 255, 0, 0);
            Paint paint = new Paint();
            paint.setColor(0xFF0000FF);
            paint.setTextSize(12.0f);
            // The text baseline is at half the canvas height, 10 pixels from the left.
            canvas.drawText("...Some view...", 10.0f, canvas.getHeight() / 2, paint);
        }
    }

}
