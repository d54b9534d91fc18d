/*
 * Robolectric tests of PullToRefreshBase through its list and scroll subclasses. A long finger
 * pull refreshes once. A short pull springs back and leaves the widget ready for another pull.
 * setRefreshing(true) calls the listener directly. The empty view from
 * PullToRefreshAdapterViewBase takes the list's place while the adapter has no rows. The helpers
 * attach the widget to a bare activity and run the main looper, so layout has happened before any
 * touch.
 */
package com.gc.pulltorefresh.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The pull-to-refresh behaviour the lists and the waybill detail rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	private Activity activity;
	/**
	 * Counted by each test's listener; JUnit builds a new test instance per test, so it starts at
	 * zero.
	 */
	private int refreshCount;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A list with rows at its top, attached and laid out, counting onRefresh calls. */
	private PullToRefreshListView attachedListWithRows() {
		PullToRefreshListView view = new PullToRefreshListView(activity, null);
		view.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
		view.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshCount++;
			}
		});
		// Attaching and idling lays the list out, so its first child exists and isReadyForPull
		// sees the first row at the top.
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/** Down, ten moves and up, the finger travelling dp downwards. */
	private void pull(View view, float dp) {
		// Travel is in dp because the threshold is too. For 300 dp the last move lies 270 dp past
		// the first step, giving a pull of 135 dp, above 60. For 40 dp the pull can never exceed
		// 20 dp, so it springs back.
		float travel = dp * activity.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		// X stays at 50, so every move is purely vertical and passes the horizontal check in
		// startDragIfPulled.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 20 + travel * i / 10, 0));
		}
		// The up event does not resize the header; the refresh decision uses the pull distance set
		// by the last move.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 20 + travel, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pullPastThresholdRefreshesOnce() {
		pull(attachedListWithRows(), 300);
		assertEquals(1, refreshCount);
	}

	@Test
	public void shortPullSpringsBackWithoutRefresh() {
		PullToRefreshListView view = attachedListWithRows();
		pull(view, 40);
		assertEquals(0, refreshCount);
		// Sprung back: a later long pull still refreshes.
		pull(view, 300);
		// Exactly one, so the short pull added nothing and reset the drag state for the long one.
		assertEquals(1, refreshCount);
	}

	@Test
	public void setRefreshingCallsOnRefresh() {
		PullToRefreshScrollView view = new PullToRefreshScrollView(activity, null);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refreshCount++;
			}
		});
		activity.setContentView(view);
		// No touch and no looper run are needed, because setRefreshing(true) calls the listener
		// before returning.
		view.setRefreshing(true);
		assertEquals(1, refreshCount);
	}

	@Test
	public void emptyViewShowsWhileAdapterIsEmpty() {
		PullToRefreshListView view = new PullToRefreshListView(activity, null);
		TextView empty = new TextView(activity);
		// setEmptyView adds the view to the widget itself rather than to the list, which the
		// getParent check below confirms.
		view.setEmptyView(empty);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, new ArrayList<String>());
		view.getRefreshableView().setAdapter(adapter);
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(view, empty.getParent());
		assertEquals(View.VISIBLE, empty.getVisibility());
		// With an empty adapter the list hides itself and shows its empty view.
		assertEquals(View.GONE, view.getRefreshableView().getVisibility());

		// ArrayAdapter notifies the list on add, so after a looper run the list and the empty view
		// swap visibility.
		adapter.add("a");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(View.VISIBLE, view.getRefreshableView().getVisibility());
	}
}
