/*
 * Follows a single gesture on a ListView from down to up. The down picks the row under the finger,
 * and a mostly sideways move past the slop becomes a swipe that drags and fades that row. The up
 * then animates the row off the side and reports it, or slides it back. The fields hold one
 * gesture's state and are reset on each up or cancel. The optional scroll listener keeps new
 * gestures from starting while the list is being dragged.
 */
package com.zenmemex.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a list row be swiped sideways out of the list: a row dragged past half the list's width,
 * or flung, slides out and its position is reported to the callback.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface OnDismissCallback {
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView listView;
	private final OnDismissCallback callback;
	private final int slop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private final long animationTime;

	private boolean paused;
	private boolean swiping;
	private float downX;
	private float downY;
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;
	private VelocityTracker velocityTracker;

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
		this.listView = listView;
		this.callback = callback;
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		slop = vc.getScaledTouchSlop();
		// The platform's minimum fling speed is scaled up sixteenfold. So a row not dragged past
		// half the list's width is dismissed only by a fast fling.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	// Swiping pauses while the list scrolls
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a touch scroll pauses swiping. A fling that is still settling leaves
				// swiping allowed.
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
			if (paused) {
				return false;
			}
			downPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
			if (downPosition != ListView.INVALID_POSITION) {
				// Child views index only the visible rows, so the adapter position is offset by
				// the first visible one.
				downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
				downX = event.getRawX();
				downY = event.getRawY();
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
			}
			return false;

		case MotionEvent.ACTION_MOVE:
			if (velocityTracker == null || paused) {
				break;
			}
			velocityTracker.addMovement(event);
			float deltaX = event.getRawX() - downX;
			// A swipe starts once the finger has moved more than the slop sideways while moving
			// vertically less than half as far. For example, 40 px across and 15 px down
			// qualifies, but 40 px across and 25 px down does not.
			if (!swiping && Math.abs(deltaX) > slop && Math.abs(event.getRawY() - downY) < Math.abs(deltaX) / 2) {
				swiping = true;
				// The list is told not to intercept and is sent a cancel, so it drops any press or
				// scroll it had begun for this gesture.
				listView.requestDisallowInterceptTouchEvent(true);
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (swiping) {
				downView.setTranslationX(deltaX);
				// Opacity falls linearly with distance: a drag of a quarter of the list's width
				// leaves 0.75, and a full width or more leaves 0.
				downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / listView.getWidth()));
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (velocityTracker == null) {
				break;
			}
			velocityTracker.addMovement(event);
			velocityTracker.computeCurrentVelocity(1000);
			float distance = event.getRawX() - downX;
			float velocityX = velocityTracker.getXVelocity();
			// A fling counts only during a swipe. It must be within the platform's velocity range,
			// more horizontal than vertical, and in the same direction as the drag.
			boolean flung = swiping && Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityX) <= maxFlingVelocity
					&& Math.abs(velocityTracker.getYVelocity()) < Math.abs(velocityX) && (velocityX > 0) == (distance > 0);
			// A cancel never dismisses; it falls through to the slide-back branch.
			boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP && swiping
					&& (Math.abs(distance) > listView.getWidth() / 2 || flung);
			if (dismiss) {
				final int position = downPosition;
				downView.animate().translationX(distance > 0 ? listView.getWidth() : -listView.getWidth()).alpha(0)
						.setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// The callback runs only after the slide-out ends, with the
								// position captured before the fields were reset. It always
								// receives a one-element array.
								callback.onDismiss(listView, new int[] { position });
							}
						});
			} else if (downView != null) {
				downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
			}
			velocityTracker.recycle();
			velocityTracker = null;
			swiping = false;
			downView = null;
			downPosition = ListView.INVALID_POSITION;
			break;
		}
		return false;
	}
}
