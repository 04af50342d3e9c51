/*
 * Lays out a handle and a content child from one coordinate, mPosition, along the drawer's axis.
 * onLayout places both children from it, and moveTo shifts them by offsets without asking for a
 * new layout. onInterceptTouchEvent takes a down on the handle, and onTouchEvent drags and then
 * decides on release. animateTo drives moveTo from a ValueAnimator and finishes with openDrawer or
 * closeDrawer, which set mExpanded, the content's visibility and the sibling drawers' handles.
 * Every jump or new slide first calls stopAnimation, so a slide that was replaced cannot move the
 * drawer or finish it later.
 */
package com.android.dxtop.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * A handle and a content panel. Closed, the handle rests at the bottom (vertical) or right
 * (horizontal) edge and the content is hidden past it; open, the handle sits at topOffset with the
 * content after it. A down on the handle starts a drag that moves both; on release a tap toggles
 * the drawer, a fling goes its way and anything else settles at the nearer end.
 */
public class SlidingDrawer extends ViewGroup {

    /**
     * Length of each slide in milliseconds, however far it has to go.
     */
    private static final int ANIMATION_DURATION = 250;

    private final int mHandleId;
    private final int mContentId;
    private View mHandle;
    private View mContent;
    /**
     * The handle's leading edge when the drawer is open. The content measures to fill the space
     * after it.
     */
    private final int mTopOffset;
    /**
     * Added to the closed position: a positive value pushes the handle past the edge, a negative
     * one keeps it further inside.
     */
    private final int mBottomOffset;
    private final boolean mVertical;
    private final boolean mAllowSingleTap;
    private final boolean mAnimateOnClick;
    /**
     * A release within this many pixels of the down point counts as a tap.
     */
    private final int mTouchSlop;
    /**
     * 500 density-independent pixels per second, in pixels; at density 2 it is 1000 px/s.
     */
    private final float mFlingVelocity;

    private boolean mExpanded;
    private boolean mTracking;
    /** True while the drawer slides on its own after a release or an animate call. */
    boolean mAnimating;
    /** Leading edge of the handle: its top when vertical, its left when horizontal. */
    private int mPosition;
    /**
     * Offset from the handle's leading edge to the finger, so the handle does not jump when
     * grabbed. With the handle at 740 and a down at 760 it is 20, so a move to 500 puts the handle
     * at 480.
     */
    private int mTouchDelta;
    private int mDownCoord;
    private VelocityTracker mVelocityTracker;
    /**
     * The current slide, if any. Its end listener compares itself with this field to tell whether
     * it was replaced.
     */
    private ValueAnimator mAnimator;
    /**
     * Reused for each hit test on the handle.
     */
    private final Rect mFrame = new Rect();

    public SlidingDrawer(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingDrawer, defStyle, 0);
	// orientation: 0 horizontal, 1 vertical (attrs.xml)
	mVertical = a.getInt(R.styleable.SlidingDrawer_orientation, 1) == 1;
	mBottomOffset = (int) a.getDimension(R.styleable.SlidingDrawer_bottomOffset, 0);
	mTopOffset = (int) a.getDimension(R.styleable.SlidingDrawer_topOffset, 0);
	mAllowSingleTap = a.getBoolean(R.styleable.SlidingDrawer_allowSingleTap, true);
	mAnimateOnClick = a.getBoolean(R.styleable.SlidingDrawer_animateOnClick, true);
	// These ids must name children of this view, or onFinishInflate fails on the lookups.
	mHandleId = a.getResourceId(R.styleable.SlidingDrawer_handle, 0);
	mContentId = a.getResourceId(R.styleable.SlidingDrawer_content, 0);
	a.recycle();
	mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	// Flings are measured in pixels per second, so the threshold is scaled by density.
	mFlingVelocity = 500 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
	super.onFinishInflate();
	mHandle = findViewById(mHandleId);
	mContent = findViewById(mContentId);
	// The drawer starts closed, with mExpanded false and the content hidden.
	mContent.setVisibility(View.INVISIBLE);
	// A key press on the focused handle toggles the drawer like a tap.
	mHandle.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		animateToggle();
	    }
	});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	int width = MeasureSpec.getSize(widthMeasureSpec);
	int height = MeasureSpec.getSize(heightMeasureSpec);
	// The handle gets the drawer's own measure specs; only the content is given an exact size.
	measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
	if (mVertical) {
	    // The content gets what is left after the handle at its open position. For example, height
	    // 800, handle 60 and topOffset 40 give 700; the result never goes below 0.
	    int contentHeight = Math.max(0, height - mHandle.getMeasuredHeight() - mTopOffset);
	    mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
	} else {
	    int contentWidth = Math.max(0, width - mHandle.getMeasuredWidth() - mTopOffset);
	    mContent.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	// A drag or slide in progress keeps its place; otherwise the drawer rests at its end.
	if (!mTracking && !mAnimating) {
	    mPosition = mExpanded ? mTopOffset : closedPosition();
	}
	int handleWidth = mHandle.getMeasuredWidth();
	int handleHeight = mHandle.getMeasuredHeight();
	if (mVertical) {
	    // The handle is centred across the axis. The content spans the full cross size, starting
	    // right after the handle.
	    int left = (r - l - handleWidth) / 2;
	    mHandle.layout(left, mPosition, left + handleWidth, mPosition + handleHeight);
	    // When the drawer is closed, the content lies past the drawer's far edge, and it is also
	    // set INVISIBLE.
	    mContent.layout(0, mPosition + handleHeight, mContent.getMeasuredWidth(), mPosition + handleHeight + mContent.getMeasuredHeight());
	} else {
	    int top = (b - t - handleHeight) / 2;
	    mHandle.layout(mPosition, top, mPosition + handleWidth, top + handleHeight);
	    mContent.layout(mPosition + handleWidth, 0, mPosition + handleWidth + mContent.getMeasuredWidth(), mContent.getMeasuredHeight());
	}
    }

    private int closedPosition() {
	// Computed from the current size, so it is only meaningful after layout. For example, height
	// 800, handle 60 and offset 0 give 740.
	if (mVertical)
	    return getHeight() - mHandle.getMeasuredHeight() + mBottomOffset;
	return getWidth() - mHandle.getMeasuredWidth() + mBottomOffset;
    }

    private void moveTo(int position) {
	// Clamps the position between open and closed. Because delta is measured from mPosition,
	// moving to the current place changes nothing.
	position = Math.max(mTopOffset, Math.min(position, closedPosition()));
	int delta = position - mPosition;
	mPosition = position;
	if (mVertical) {
	    // Offsetting the children avoids a layout pass on each frame. onLayout keeps mPosition
	    // during a drag or slide, so a layout in the middle does not snap the drawer back.
	    mHandle.offsetTopAndBottom(delta);
	    mContent.offsetTopAndBottom(delta);
	} else {
	    mHandle.offsetLeftAndRight(delta);
	    mContent.offsetLeftAndRight(delta);
	}
	invalidate();
    }

    /** Only a down on the handle is taken; the gesture then stays here until it ends. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
	if (mTracking)
	    return true;
	mHandle.getHitRect(mFrame);
	// Only a down inside the handle of a visible handle is taken. Handles hidden by another
	// drawer's showOtherHandles let the touch through.
	if (event.getAction() != MotionEvent.ACTION_DOWN || mHandle.getVisibility() != View.VISIBLE || !mFrame.contains((int) event.getX(), (int) event.getY()))
	    return false;
	// Grabbing the handle during a slide stops the slide, and the finger carries on from where the
	// drawer is.
	stopAnimation();
	mTracking = true;
	mHandle.setPressed(true);
	// The content is shown for the drag, since a closed drawer keeps it hidden.
	mContent.setVisibility(View.VISIBLE);
	mDownCoord = (int) (mVertical ? event.getY() : event.getX());
	mTouchDelta = mDownCoord - mPosition;
	mVelocityTracker = VelocityTracker.obtain();
	mVelocityTracker.addMovement(event);
	return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	if (mTracking) {
	    mVelocityTracker.addMovement(event);
	    int coord = (int) (mVertical ? event.getY() : event.getX());
	    int action = event.getAction();
	    if (action == MotionEvent.ACTION_MOVE) {
		moveTo(coord - mTouchDelta);
	    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
		// Velocity in pixels per second, to compare with mFlingVelocity.
		mVelocityTracker.computeCurrentVelocity(1000);
		float velocity = mVertical ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		mTracking = false;
		mHandle.setPressed(false);
		// Only an up within touch slop counts as a tap; a cancel never does and goes on to the
		// fling or nearest-end choice.
		if (action == MotionEvent.ACTION_UP && mAllowSingleTap && Math.abs(coord - mDownCoord) < mTouchSlop) {
		    if (mAnimateOnClick)
			animateToggle();
		    else
			toggle();
		} else if (Math.abs(velocity) > mFlingVelocity) {
		    // Towards the top or left opens.
		    animateTo(velocity < 0);
		} else {
		    // Settles at the nearer end. With open 0 and closed 740 the midpoint is 370, so a
		    // position of 300 opens the drawer.
		    animateTo(mPosition < (mTopOffset + closedPosition()) / 2);
		}
	    }
	}
	// Events are consumed while dragging or sliding, so nothing below reacts to them.
	return mTracking || mAnimating || super.onTouchEvent(event);
    }

    private void animateTo(final boolean open) {
	// Stopping first leaves any older slide's end listener with a mismatched mAnimator, so it
	// returns without finishing.
	stopAnimation();
	mContent.setVisibility(View.VISIBLE);
	mAnimating = true;
	// The slide starts from wherever the drawer is, so a partial slide covers less distance in the
	// same time.
	final ValueAnimator animator = ValueAnimator.ofInt(mPosition, open ? mTopOffset : closedPosition());
	animator.setDuration(ANIMATION_DURATION);
	animator.setInterpolator(new DecelerateInterpolator());
	animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	    public void onAnimationUpdate(ValueAnimator animation) {
		moveTo((Integer) animation.getAnimatedValue());
	    }
	});
	animator.addListener(new AnimatorListenerAdapter() {
	    @Override
	    public void onAnimationEnd(Animator animation) {
		// A cancelled slide has already been replaced and must not finish.
		if (mAnimator != animator)
		    return;
		// The field is cleared before openDrawer or closeDrawer so that isMoving is already false.
		mAnimator = null;
		mAnimating = false;
		if (open)
		    openDrawer();
		else
		    closeDrawer();
	    }
	});
	mAnimator = animator;
	animator.start();
    }

    private void stopAnimation() {
	// The field is cleared before cancel, because cancel calls onAnimationEnd, which must see a
	// mismatch and return.
	ValueAnimator animator = mAnimator;
	mAnimator = null;
	mAnimating = false;
	if (animator != null)
	    animator.cancel();
    }

    private void openDrawer() {
	// Snaps exactly to the end, whatever the animator's last value was.
	moveTo(mTopOffset);
	mContent.setVisibility(View.VISIBLE);
	mExpanded = true;
	showOtherHandles(false);
    }

    private void closeDrawer() {
	moveTo(closedPosition());
	// The content is hidden only once it has moved off past the edge.
	mContent.setVisibility(View.INVISIBLE);
	mExpanded = false;
	showOtherHandles(true);
    }

    /** An open drawer hides the handles of the drawers beside it, so that they take no press over its content. */
    private void showOtherHandles(boolean show) {
	// Only sibling SlidingDrawers are changed; siblings of any other kind are left alone.
	ViewGroup parent = (ViewGroup) getParent();
	for (int i = 0; i < parent.getChildCount(); i++) {
	    if (parent.getChildAt(i) instanceof SlidingDrawer && parent.getChildAt(i) != this)
		((SlidingDrawer) parent.getChildAt(i)).mHandle.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
    }

    /** Opens at once, without sliding. */
    public void open() {
	stopAnimation();
	openDrawer();
    }

    /** Closes at once, without sliding. */
    public void close() {
	stopAnimation();
	closeDrawer();
    }

    /**
     * Toggles without sliding.
     */
    public void toggle() {
	if (mExpanded)
	    close();
	else
	    open();
    }

    public void animateOpen() {
	animateTo(true);
    }

    public void animateClose() {
	animateTo(false);
    }

    public void animateToggle() {
	// Decided by the settled state, since mExpanded changes only when a slide ends; a toggle
	// during a slide toward open slides open again.
	animateTo(!mExpanded);
    }

    public boolean isOpened() {
	return mExpanded;
    }

    public boolean isMoving() {
	// True from the down on the handle until the slide that follows it ends.
	return mTracking || mAnimating;
    }

    public boolean isVertical() {
	return mVertical;
    }

    /** The two dial-bar drawers are told apart by their ids. */
    public boolean isDial() {
	return getId() == R.id.drawer_dial || getId() == R.id.drawer_dial_recent;
    }

    public View getHandle() {
	return mHandle;
    }
}
