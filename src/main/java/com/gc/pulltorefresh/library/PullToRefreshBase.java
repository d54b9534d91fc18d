package com.gc.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talritix.driver.R;

/**
 * A vertical layout holding a header label above a refreshable view. Pulling the refreshable view
 * down from its top shows the header; releasing it at least REFRESH_THRESHOLD_DP down starts a
 * refresh, a shorter pull springs back. setRefreshing(true) starts a refresh from code.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Pull distance needed to refresh, also the header height while refreshing. */
	private static final int REFRESH_THRESHOLD_DP = 60;

	/** The header grows by half the finger travel. */
	private static final float FRICTION = 2.0f;

	public enum Mode {
		/** Pull down from the top of the refreshable view. */
		PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final TextView mHeader;
	private final T mRefreshableView;
	private final int mThreshold;
	private final int mTouchSlop;

	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mScrollingWhileRefreshingEnabled = true;
	private boolean mRefreshing;
	private boolean mIsBeingDragged;
	private float mInitialMotionX;
	private float mInitialMotionY;
	private int mPullDistance;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mThreshold = (int) (REFRESH_THRESHOLD_DP * getResources().getDisplayMetrics().density + 0.5f);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setVisibility(GONE);
		addViewInternal(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		mRefreshableView = createRefreshableView(context, attrs);
		// The layout's id belongs to this widget alone.
		mRefreshableView.setId(NO_ID);
		addViewInternal(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Creates the view that scrolls inside this widget. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its top, so a downward move is a pull. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/** Pulling from the start is the only mode. */
	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** With false, the refreshable view does not scroll while refreshing. */
	public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
		mScrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
	}

	/**
	 * true shows the refreshing header and calls onRefresh (nothing happens if already refreshing);
	 * false ends the refresh like onRefreshComplete.
	 */
	public final void setRefreshing(boolean refreshing) {
		if (!refreshing) {
			onRefreshComplete();
			return;
		}
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		mIsBeingDragged = false;
		mPullDistance = 0;
		showHeader(mThreshold, R.string.pull_to_refresh_refreshing_label);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	/** Hides the header. */
	public final void onRefreshComplete() {
		mRefreshing = false;
		setPullDistance(0);
	}

	/** Children declared inside the widget in a layout belong to the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) mRefreshableView).addView(child, index, params);
	}

	/** Adds a view to this widget itself, below the views already there. */
	protected final void addViewInternal(View child, ViewGroup.LayoutParams params) {
		super.addView(child, -1, params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialMotionX = ev.getX();
				mInitialMotionY = ev.getY();
				mIsBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mRefreshing) {
					// Vertical moves are taken from the refreshable view so that it cannot scroll.
					float dy = Math.abs(ev.getY() - mInitialMotionY);
					return !mScrollingWhileRefreshingEnabled && dy > mTouchSlop
							&& dy > Math.abs(ev.getX() - mInitialMotionX);
				}
				if (!mIsBeingDragged) {
					startDragIfPulled(ev);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return !mScrollingWhileRefreshingEnabled;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Reached when no child took the touch, e.g. over the empty view.
				mInitialMotionX = ev.getX();
				mInitialMotionY = ev.getY();
				mIsBeingDragged = false;
				return isReadyForPull();
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					startDragIfPulled(ev);
				}
				if (mIsBeingDragged) {
					setPullDistance(Math.max(0, (int) ((ev.getY() - mInitialMotionY) / FRICTION)));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					if (ev.getActionMasked() == MotionEvent.ACTION_UP && mPullDistance >= mThreshold) {
						setRefreshing(true);
					} else {
						setPullDistance(0);
					}
				}
				return true;
		}
		return false;
	}

	/** Starts a pull on a downward move past the touch slop while the top is shown. */
	private void startDragIfPulled(MotionEvent ev) {
		float dy = ev.getY() - mInitialMotionY;
		if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mInitialMotionX) && isReadyForPull()) {
			mIsBeingDragged = true;
			// The pull distance is counted from here.
			mInitialMotionY = ev.getY();
		}
	}

	private void setPullDistance(int distance) {
		mPullDistance = distance;
		showHeader(distance, distance >= mThreshold ? R.string.pull_to_refresh_release_label
				: R.string.pull_to_refresh_pull_label);
	}

	private void showHeader(int height, int labelRes) {
		mHeader.setText(labelRes);
		mHeader.getLayoutParams().height = height;
		mHeader.setVisibility(height > 0 ? VISIBLE : GONE);
		mHeader.requestLayout();
	}
}
