/*
 * Runs a drag as a small state machine. startDrag snapshots the view into a bitmap and records the
 * touch offset. From then on this layer intercepts every touch, draws the bitmap under the finger
 * and hit-tests its whole view tree on each move to find the drop target. A change of target
 * brings exit and enter calls, and every move an over call. A release asks acceptDrop, then
 * onDrop, before telling the source through onDropCompleted. endDrag is the one cleanup path: it
 * clears the drag state, cancels a pending edge scroll and notifies the listener.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The layer over the home screen that carries a dragged view to the drop targets under the finger. Once the finger
 * has moved, the source (when it is a drop target too) gets onDragMoved and the listener onDragStart; a release
 * without a move asks the target with drop == false, which opens the edit dialog. Resting near an edge of the
 * DragScroller scrolls it. Behind everything it lets the Workspace pan the wall widget.
 */
public class DragLayer extends FrameLayout implements DragController {

	/**
	 * Milliseconds the finger must stay in one edge zone before a scroll.
	 */
	private static final int SCROLL_DELAY = 600;
	/**
	 * Direction codes shared by checkScroll and mScrollRunnable.
	 */
	private static final int SCROLL_NONE = -1;
	private static final int SCROLL_LEFT = 0;
	private static final int SCROLL_RIGHT = 1;
	private static final int SCROLL_UP = 2;
	private static final int SCROLL_DOWN = 3;

	/**
	 * The animated wallpaper plugin, if one is set.
	 */
	DxWallWidgetHandler mWallWidget;

	private DragListener mListener;
	private DragScroller mDragScroller;
	private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();

	private boolean mDragging;
	/**
	 * Set once the finger passes the touch slop from the down point; it decides whether a release
	 * counts as a real drop.
	 */
	private boolean mMoved;
	private View mOriginator;
	private DragSource mDragSource;
	private Object mDragInfo;
	private int mDragAction;
	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();
	/**
	 * mLastX and mLastY are updated even when no drag runs, so startDrag can take the down
	 * position from them.
	 */
	private float mDownX, mDownY, mLastX, mLastY;
	/** The touch point inside the dragged view. */
	private int mTouchOffsetX, mTouchOffsetY;
	private final int mTouchSlop;
	private final int mScrollZone;

	private DropTarget mLastDropTarget;
	/** The target under the point, the point in its coordinates, and the views under the point. */
	private DropTarget mTarget;
	private int mTargetX, mTargetY;
	private final ArrayList<View> mPaths = new ArrayList<View>();

	private int mScrollDirection = SCROLL_NONE;
	private final Runnable mScrollRunnable = new Runnable() {
		public void run() {
			if (mDragScroller != null) {
				switch (mScrollDirection) {
				case SCROLL_LEFT: mDragScroller.scrollLeft(); break;
				case SCROLL_RIGHT: mDragScroller.scrollRight(); break;
				case SCROLL_UP: mDragScroller.scrollUp(); break;
				case SCROLL_DOWN: mDragScroller.scrollDown(); break;
				}
			}
			// The next move inside the zone waits again before the next screen.
			mScrollDirection = SCROLL_NONE;
		}
	};

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A 20 dp edge zone in pixels: 40 px at density 2.0.
		mScrollZone = (int) (20 * context.getResources().getDisplayMetrics().density);
		// An alpha of 0xC0 out of 255 draws the drag image about 75 percent opaque.
		mDragPaint.setAlpha(0xC0);
	}

	/**
	 * The animation of a dragged desktop item leaving its cell.
	 */
	static Animation getDragAnimation() {
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(150);
		return animation;
	}

	public void setDragListener(DragListener l) {
		mListener = l;
	}

	public void removeDragListener() {
		mListener = null;
	}

	public void setDragScoller(DragScroller scroller) {
		mDragScroller = scroller;
	}

	/**
	 * Targets must be views inside this layer; of those under the point, the one drawn last takes the drag.
	 */
	public void addDropTarget(DropTarget target) {
		mDropTargets.add(target);
	}

	public void removeDropTarget(DropTarget target) {
		mDropTargets.remove(target);
	}

	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		mOriginator = v;
		mDragSource = source;
		mDragInfo = dragInfo;
		mDragAction = dragAction;
		mDragging = true;
		mMoved = false;
		// The down point is the last position onInterceptTouchEvent saw before the long press
		// started the drag.
		mDownX = mLastX;
		mDownY = mLastY;
		// The view's own scroll (a centred one-line label scrolls far) is in its coordinates: start from it.
		final Rect r = new Rect(v.getScrollX(), v.getScrollY(), v.getScrollX(), v.getScrollY());
		offsetDescendantRectToMyCoords(v, r);
		// Holds the finger's offset inside the view. A finger at (150, 320) over a view at (120,
		// 300) gives (30, 20), so dispatchDraw places the bitmap's corner at the finger minus (30,
		// 20).
		mTouchOffsetX = (int) mLastX - r.left;
		mTouchOffsetY = (int) mLastY - r.top;
		// The bitmap copies the view as it looked at drag start, and later changes to the view
		// don't show in it. A view of zero width or height makes createBitmap throw.
		mDragBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(mDragBitmap));
		invalidate();
	}

	/**
	 * Ends the drag without a drop.
	 */
	public void endDrag() {
		// Calls made when no drag is running do nothing.
		if (mDragging) {
			mDragging = false;
			removeCallbacks(mScrollRunnable);
			mScrollDirection = SCROLL_NONE;
			if (mLastDropTarget != null) {
				// Refreshes the target coordinates at the last point, for the exit call.
				findTarget(mLastX, mLastY);
				mLastDropTarget.onDragExit(mDragSource, mOriginator, mTargetX, mTargetY, mTouchOffsetX,
						mTouchOffsetY, mDragInfo, mPaths, false);
				mLastDropTarget = null;
			}
			if (mListener != null) {
				mListener.onDragEnd();
			}
			mDragBitmap = null;
			mOriginator = null;
			mDragInfo = null;
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mWallWidget != null) {
			// The Workspace draws the wall widget before any child, so it sits behind all of this
			// layer's content.
			Launcher.thisInstance.getWorkspace().dispatchDrawWallpaper(canvas);
		}
		super.dispatchDraw(canvas);
		if (mDragging && mDragBitmap != null) {
			// Drawn after the children, so the dragged image sits above them.
			canvas.drawBitmap(mDragBitmap, mLastX - mTouchOffsetX, mLastY - mTouchOffsetY, mDragPaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			// Remember where the finger is, for the long press that may start a drag.
			mLastX = ev.getX();
			mLastY = ev.getY();
			return false;
		}
		// A release may come before any move: the drop is made here, as no onTouchEvent follows it.
		handleDragEvent(ev);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		handleDragEvent(ev);
		return true;
	}

	private void handleDragEvent(MotionEvent ev) {
		mLastX = ev.getX();
		mLastY = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Only the first move past the slop enters this block; later moves skip it.
			if (!mMoved && Math.hypot(mLastX - mDownX, mLastY - mDownY) > mTouchSlop) {
				mMoved = true;
				if (mDragSource instanceof DropTarget) {
					findTarget((View) mDragSource);
					((DropTarget) mDragSource).onDragMoved(mDragSource, mOriginator, mTargetX, mTargetY,
							mTouchOffsetX, mTouchOffsetY, mDragInfo, mPaths);
				}
				// The source may have ended the drag.
				if (!mDragging) {
					return;
				}
				if (mListener != null) {
					mListener.onDragStart(mOriginator, mDragSource, mDragInfo, mDragAction);
				}
			}
			// The target lookup runs on every move, even before the slop is passed.
			findTarget(mLastX, mLastY);
			if (mTarget != mLastDropTarget) {
				if (mLastDropTarget != null) {
					mLastDropTarget.onDragExit(mDragSource, mOriginator, mTargetX, mTargetY, mTouchOffsetX,
							mTouchOffsetY, mDragInfo, mPaths, false);
				}
				if (mTarget != null) {
					mTarget.onDragEnter(mDragSource, mOriginator, mTargetX, mTargetY, mTouchOffsetX, mTouchOffsetY,
							mDragInfo, mPaths);
				}
				mLastDropTarget = mTarget;
			}
			if (mTarget != null) {
				mTarget.onDragOver(mDragSource, mOriginator, mTargetX, mTargetY, mTouchOffsetX, mTouchOffsetY,
						mDragInfo, mPaths);
			}
			// Runs after the target update, so checkScroll sees this move's target and
			// coordinates.
			checkScroll();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			drop();
			break;
		case MotionEvent.ACTION_CANCEL:
			// The source hears of the failure before the drag state is cleared.
			mDragSource.onDropCompleted(null, false);
			endDrag();
			break;
		}
	}

	private void drop() {
		// A fresh hit test at the release point.
		findTarget(mLastX, mLastY);
		final DropTarget target = mTarget;
		boolean accepted = false;
		if (target != null) {
			accepted = target.acceptDrop(mDragSource, mOriginator, mTargetX, mTargetY, mTouchOffsetX, mTouchOffsetY,
					mDragInfo, mPaths, mMoved);
			// The exit call reports accepted only when the target that got onDragEnter is the one
			// that accepted.
			if (mLastDropTarget != null) {
				mLastDropTarget.onDragExit(mDragSource, mOriginator, mTargetX, mTargetY, mTouchOffsetX,
						mTouchOffsetY, mDragInfo, mPaths, accepted && mLastDropTarget == target);
				mLastDropTarget = null;
			}
			if (accepted) {
				// onDrop always receives true, and only after acceptance.
				target.onDrop(mDragSource, mOriginator, mTargetX, mTargetY, mTouchOffsetX, mTouchOffsetY,
						mDragInfo, mPaths, true);
			}
		}
		// The source always hears the outcome; with no target under the point it gets null and
		// false.
		mDragSource.onDropCompleted((View) target, accepted);
		endDrag();
	}

	/**
	 * Resting in the scroll zone at an edge of the scroller, while it is the target, scrolls it after a delay.
	 */
	private void checkScroll() {
		int direction = SCROLL_NONE;
		// Scrolls only after a move and while the scroller itself is the target. The horizontal
		// edges are checked first, so a corner scrolls sideways.
		if (mMoved && mDragScroller != null && mTarget == mDragScroller) {
			final View v = (View) mDragScroller;
			if (mTargetX < mScrollZone) {
				direction = SCROLL_LEFT;
			} else if (mTargetX > v.getWidth() - mScrollZone) {
				direction = SCROLL_RIGHT;
			} else if (mTargetY < mScrollZone) {
				direction = SCROLL_UP;
			} else if (mTargetY > v.getHeight() - mScrollZone) {
				direction = SCROLL_DOWN;
			}
		}
		// The timer restarts only when the direction changes: staying in the same zone lets the
		// pending scroll fire, and leaving it cancels the scroll.
		if (direction != mScrollDirection) {
			removeCallbacks(mScrollRunnable);
			mScrollDirection = direction;
			if (direction != SCROLL_NONE) {
				postDelayed(mScrollRunnable, SCROLL_DELAY);
			}
		}
	}

	/**
	 * Finds the views under the point (in this layer's coordinates) and, of the drop targets among them, the one
	 * drawn last, with the point in its coordinates.
	 */
	private void findTarget(float x, float y) {
		mPaths.clear();
		mTarget = null;
		collect(this, (int) x, (int) y);
	}

	private void collect(ViewGroup group, int x, int y) {
		final int count = group.getChildCount();
		// Visits children in index order and each group's children after the group, so the last
		// target that matches, drawn on top and innermost, wins. mPaths lists every view hit, in
		// that order.
		for (int i = 0; i < count; i++) {
			final View child = group.getChildAt(i);
			// The point becomes relative to the child's frame. Descending adds the group's scroll,
			// so the point matches scrolled content.
			final int cx = x - child.getLeft();
			final int cy = y - child.getTop();
			// Skips hidden children and those outside the point, along with their subtrees.
			if (child.getVisibility() != VISIBLE || cx < 0 || cy < 0 || cx >= child.getWidth()
					|| cy >= child.getHeight()) {
				continue;
			}
			mPaths.add(child);
			if (mDropTargets.contains(child)) {
				mTarget = (DropTarget) child;
				mTargetX = cx;
				mTargetY = cy;
			}
			if (child instanceof ViewGroup) {
				collect((ViewGroup) child, cx + child.getScrollX(), cy + child.getScrollY());
			}
		}
	}

	/**
	 * The point in the coordinates of the given view, for the source's onDragMoved.
	 */
	private void findTarget(View v) {
		findTarget(mLastX, mLastY);
		final Rect r = new Rect();
		// An empty rect gives the view's origin in this layer's coordinates; subtracting it from
		// the finger yields the point inside the source. The target found by the hit test stays,
		// and only the coordinates are replaced.
		offsetDescendantRectToMyCoords(v, r);
		mTargetX = (int) mLastX - r.left;
		mTargetY = (int) mLastY - r.top;
	}
}
