/*
 * Handles one gesture at a time. ACTION_DOWN picks the row under the finger if canDismiss allows
 * it. ACTION_MOVE starts a swipe once the finger passes the touch slop, then drags and fades the
 * row. ACTION_UP or ACTION_CANCEL animates the row out or back. downX, downTime, downPosition,
 * downView and swiping hold the current gesture's state; paused is set from the scroll listener.
 */
package com.melvovio.app.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a row of a ListView sideways to dismiss it: a row dragged past half its width
 * (or flung) slides out and DismissCallbacks.onDismiss gets its position; a shorter drag slides it
 * back. Swiping is paused while the list scrolls (makeScrollListener).
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		/**
		 * Positions come as a one-element array holding the swiped row's position.
		 */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView listView;
	private final DismissCallbacks callbacks;
	private final int slop;
	private final int minFlingVelocity;
	private final long animationTime;
	private float downX;
	private long downTime;
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;
	private boolean swiping;
	private boolean paused;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		this.listView = listView;
		this.callbacks = callbacks;
		slop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Cleared first so the move and up events of a gesture that began off a row, on a
				// row canDismiss refused, or while paused are ignored.
				downView = null;
				if (paused)
					return false;
				downPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
				if (downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
					// ListView children are only the visible rows, so the child index is the
					// position minus the first visible position.
					downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
					downX = event.getRawX();
					downTime = event.getEventTime();
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (downView == null)
					return false;
				float dx = event.getRawX() - downX;
				// The swipe starts only past the touch slop. From then on the parent is told not
				// to intercept, so the list stops scrolling for this gesture.
				if (!swiping && Math.abs(dx) > slop) {
					swiping = true;
					listView.requestDisallowInterceptTouchEvent(true);
				}
				if (swiping) {
					downView.setTranslationX(dx);
					// Fades as the row moves; e.g. on a 400 px list, dx 100 gives alpha 0.5, and
					// 200 or more gives 0.
					downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(dx) / listView.getWidth()));
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (downView == null || !swiping) {
					downView = null;
					return false;
				}
				final View row = downView;
				final int position = downPosition;
				float moved = event.getRawX() - downX;
				// Pixels per second from down to now; the max(1, …) avoids dividing by zero. E.g.
				// 300 px in 150 ms gives 2000.
				float velocity = 1000f * Math.abs(moved) / Math.max(1, event.getEventTime() - downTime);
				// A cancel never dismisses. An up dismisses when the row moved more than half the
				// list width, or when it reached fling speed and also moved past the slop.
				boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
						&& (Math.abs(moved) > listView.getWidth() / 2 || velocity >= minFlingVelocity && Math.abs(moved) > slop);
				downView = null;
				swiping = false;
				if (dismiss) {
					row.animate().translationX(moved > 0 ? listView.getWidth() : -listView.getWidth()).alpha(0)
							.setDuration(animationTime).withEndAction(new Runnable() {
								@Override
								public void run() {
									// Translation and alpha are restored before onDismiss because
									// the list may reuse this view for another row.
									row.setTranslationX(0);
									row.setAlpha(1);
									callbacks.onDismiss(listView, new int[] {position});
								}
							});
				} else {
					row.animate().translationX(0).alpha(1).setDuration(animationTime);
				}
				// Any gesture that became a swipe is consumed, whether it dismisses or not.
				return true;
		}
		return false;
	}
}
