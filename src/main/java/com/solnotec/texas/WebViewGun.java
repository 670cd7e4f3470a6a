/*
 * Shows a horizontal strip of picture items, one per entry in WebViewBridge.urlArray, and lets the
 * user drag it sideways when the items are wider than the screen. onLayout sizes and places the
 * items, starts a background image load for each, and records the scroll borders and edges.
 * onTouch drags the row by changing the first item's leftMargin; on release, a ScrollTask moves
 * that margin in 20-pixel steps until it crosses a border, then snaps to the nearest one. A tap
 * opens its item through WebViewBridge.openID only if the last drag step was at most 5 pixels. The
 * touch handler, click listeners and task all share firstItemParams, the edges and the drag
 * coordinates.
 */
package com.solnotec.texas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class WebViewGun extends RelativeLayout implements View.OnTouchListener {

	/**
	 * 判定为快速滑动时，手指滑动需要达到的速度。
	 */
	public static final int SNAP_VELOCITY = 200;

	/**
	 * 屏幕宽度值。
	 */
	private int switcherViewWidth;

	
	/**
	 * gallery子项所在的布局对象。
	 */
	private LinearLayout itemsLayout;
	
	/**
	 * 指示点所在的布局对象。
	 */
	private LinearLayout dotsLayout;

	/**
	 * gallery子项的宽度值。
	 */
	private int itemsWidth;

	/**
	 * gallery子项的数量。
	 */
	private int itemsCount;

	/**
	 * gallery左边缘的值。
	 */
	private int leftEdge = 0;

	/**
	 * gallery右边缘的值。
	 */
	private int rightEdge = 0;

	/**
	 * 自动滚动时判定各个边界值的数组。
	 */
	private int[] borders;

	/**
	 * 当前显示的是第几个gallery子项。
	 */
	private int currentItemIndex;

	/**
	 * 第一个gallery子项的实例，通过该实例的layout params来不断更新leftMargin的值。
	 */
	private View firstItem;

	/**
	 * 第一个gallery子项的layout params，通过该对象不断更新leftMargin的值，再不断调用setLayoutParams方法，
	 * 从而实现滚动。
	 */
	private MarginLayoutParams firstItemParams;

	/**
	 * 所滚动的距离
	 */
	private int distanceX;

	/**
	 * 用于判断手指抬起时，是否应该滚动到下一个gallery子项，还是滚回到原始位置。
	 */
	private float xDown, xMove, xUp;

	/**
	 * 为了计算滚动速度而引入的VelocityTracker对象。
	 */
	private VelocityTracker mVelocityTracker;
	/**
	 * True only when the items together are wider than the screen; it decides whether items get
	 * the touch listener and whether the first item is centered, and only the constructor sets it
	 * back to false.
	 */
	private boolean isOnTouch = false;

	/**
	 * Scale factors from a 640 by 960 design to the real display: a 720-pixel-wide screen gives
	 * adapW 1.125, so a 130-unit item becomes 146 pixels. They are read at construction, so
	 * Texas.instance must already be set then.
	 */
	private float adapW = Texas.instance.getWindowManager().getDefaultDisplay()
			.getWidth() / 640.0f;
	private float adapH = Texas.instance.getWindowManager().getDefaultDisplay()
			.getHeight() / 960.0f;

	public WebViewGun(Context context, AttributeSet attrs) {
		super(context, attrs);
		isOnTouch = false;
	}

	/**
	 * 滚动到下一个gallery子项。
	 */
	public void scrollToNext() {
		new ScrollTask().execute(-20);
	}

	/**
	 * 滚动到上一个gallery子项。
	 */
	public void scrollToPrevious() {
		new ScrollTask().execute(20);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Items are rebuilt only when the bounds change, because initializeItems also resets the
		// first item's margin and starts one image load per item.
		if (changed) {
			initializeItems();
			initializeDots();
		}
	}

	/**
	 * 由于要给所有的子项计算宽度，所以执行一些和子项有关的必要的初始化操作。
	 */
	private void initializeItems() {
		switcherViewWidth = Texas.instance.getWindowManager().getDefaultDisplay().getWidth();

		itemsLayout = (LinearLayout) getChildAt(0);

		// The count comes from the URL list, not from the children, so the loop below expects
		// itemsLayout to hold at least this many children.
		itemsCount = WebViewBridge.urlArray.length();
		// 设置总的布局高度
		MarginLayoutParams itemParams = (MarginLayoutParams) itemsLayout.getLayoutParams();
		itemParams.height = (int)(110*adapH);
		itemsLayout.setLayoutParams(itemParams);

		// An item is 130 design units wide plus a 40-unit margin, so one border step is 170; only
		// the 130-unit widths are summed to decide scrolling. Example: at adapW 1 on a 640 screen,
		// five items total 650, so the strip scrolls.
		int allItemWidth = (int) (itemsCount * (130 * adapW));
		itemsWidth = (int) (170 * adapW);
		if (allItemWidth > switcherViewWidth) {
			isOnTouch = true;
		}

		borders = new int[itemsCount];
		// 为每个gallery子项设置布局参数
		for (int i = 0; i < itemsCount; i++) {
			// Border i is the first-item margin that brings item i to the start: 0, -170, -340 and
			// so on at adapW 1.
			borders[i] = -i * itemsWidth;
			View ilItem = itemsLayout.getChildAt(i);
			
			MarginLayoutParams ilItemParams = (MarginLayoutParams) ilItem.getLayoutParams();
			ilItemParams.width = (int) (130 * adapW);
			// Height is scaled by adapW like the width, so the item keeps its shape on any screen
			// aspect.
			ilItemParams.height = (int) (90 * adapW);
			// 不能滚动时首个Item居中摆放，其它都设一样的leftMargin即可
			if (!isOnTouch && i == 0) {
				// Centers the row; at adapW 1 on a 640 screen with three items this is (640 - 390
				// - 80) / 2 = 85.
				ilItemParams.leftMargin = (int) ((switcherViewWidth
						- itemsCount*(130*adapW)-(itemsCount-1)*(40*adapW)) / 2);
			} else {
				ilItemParams.leftMargin = (int) (40 * adapW);
			}
			ilItem.setLayoutParams(ilItemParams);
			// Only a scrollable strip receives drag events; otherwise the items only take clicks.
			if (isOnTouch) {
				ilItem.setOnTouchListener(this);
			}

			ilItem.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Treats a tiny last drag, either way, as a tap. Clicks still arrive because
					// onTouch returns false.
					if (Math.abs(distanceX) <= 5) {
						// Finds the tapped item's index by matching view ids, and calls openID for
						// each child whose id equals the tapped view's.
						for (int i = 0; i < itemsCount; i++) {
							View vi = itemsLayout.getChildAt(i);
							if(vi.getId() == arg0.getId())
							{
								WebViewBridge.openID(i);
							}
						}
					}
				}
			});
			String picurl = WebViewBridge.getPicArray(i);
			refreshPicBitmap(ilItem, picurl);

		}
		// The right edge equals the starting margin of a scrollable first item, so the strip
		// cannot be dragged right of its start.
		rightEdge = (int) (40 * adapW);
		firstItem = itemsLayout.getChildAt(0);
		firstItemParams = (MarginLayoutParams) firstItem.getLayoutParams();
		// The left edge lets the last item end at the screen edge: five items at adapW 1 on a 640
		// screen give -(850 - 640) = -210.
		leftEdge = -1 * (itemsWidth * itemsCount - switcherViewWidth);
		Log.v("", String.valueOf(leftEdge));
	}

	private void refreshPicBitmap(final View item, final String url) {
		Thread init = new Thread() {

			@Override
			public void run() {
				// The fetch runs off the UI thread and the view is changed only through
				// runOnUiThread; when no bitmap comes back, the item is left as it was.
				Bitmap pic = FeedbackChat.returnBitMap(url);
				BitmapDrawable bpic = new BitmapDrawable(pic);
				if (pic != null) {
					Texas.instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							item.setBackgroundDrawable(bpic);
							item.setVisibility(VISIBLE);

						}
					});
				}
			}

		};
		init.start();
	}

	private void initializeDots() {
		dotsLayout = (LinearLayout) getChildAt(1);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event, including the first down, goes into the tracker so getScrollVelocity sees
		// the whole gesture at ACTION_UP.
		createVelocityTracker(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			xMove = xDown;
			// A new touch has not moved yet, whatever the last drag did.
			distanceX = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			distanceX = (int) (event.getRawX() - xMove);
			Log.v("distanceX", "distanceX=" + distanceX);
			// Within the edges the row follows the finger; past an edge, beAbleToScroll pulls the
			// margin back to that edge and drops this step, and the clamp shows at the next
			// setLayoutParams call.
			if (beAbleToScroll()) {
				firstItemParams.leftMargin = firstItemParams.leftMargin
						+ distanceX;
				firstItem.setLayoutParams(firstItemParams);
			}
			// distanceX is the step since the last event. xDown keeps where the touch began, so
			// at ACTION_UP xUp is compared to the start of the whole drag.
			xMove = event.getRawX();
			break;
		case MotionEvent.ACTION_UP:
			xUp = event.getRawX();
			// If the margin ended past an edge, it is clamped and no release animation starts.
			if (beAbleToScroll()) {
				// A rightward release that is neither far nor fast enough runs scrollToNext,
				// moving the row back left to a border; the leftward case mirrors this.
				// currentItemIndex changes only when the move counts.
				if (wantScrollToPrevious()) {
					if (shouldScrollToPrevious()) {
						currentItemIndex--;
						scrollToPrevious();
					} else {
						scrollToNext();
					}
				} else if (wantScrollToNext()) {
					if (shouldScrollToNext()) {
						currentItemIndex++;
						scrollToNext();
					} else {
						scrollToPrevious();
					}
				}
			}
			recycleVelocityTracker();
			break;
		}
		// Returning false leaves the event unconsumed, so the item's click listener still fires
		// after a short drag.
		return false;
	}

	/**
	 * 判断gallery是否可以滚动。当gallery滚到最左边或者滚到最右边的时候，就不能再滚动了。
	 * 
	 * @return gallery可以滚动返回true，否则返回false。
	 */
	private boolean beAbleToScroll() {
		if (firstItemParams.leftMargin <= rightEdge
				&& firstItemParams.leftMargin >= leftEdge) {
			return true;
		} else {
			// The clamp writes only the params field; it reaches the screen when setLayoutParams
			// is next called with these params.
			if (firstItemParams.leftMargin > rightEdge) {
				firstItemParams.leftMargin = rightEdge;
			}
			if (firstItemParams.leftMargin < leftEdge) {
				firstItemParams.leftMargin = leftEdge;
			}
		}
		return false;
	}

	/**
	 * 判断是否想要滚动到上一个gallery子项。由于向左为负值，向右为正值，所以这里判断xUp大于xDown即可。
	 * 
	 * @return 如果是想要滚动到上一个gallery子项返回true，否则返回false。
	 */
	private boolean wantScrollToPrevious() {
		return xUp - xDown > 0;
	}

	/**
	 * 判断是否想要滚动到下一个gallery子项。由于向左为负值，向右为正值，所以这里判断xUp小于xDown即可。
	 * 
	 * @return 如果是想要滚动到下一个gallery子项返回true，否则返回false。
	 */
	private boolean wantScrollToNext() {
		return xUp - xDown < 0;
	}

	/**
	 * 判断应不应该滚动到下一个gallery子项，这个要根据手指抬起时的位置和手指移动的速度去判断。
	 * 只要手指移动的距离超过了屏幕宽度的一半，或者手指移动的速度达到了指定速度， 就认为应该滚动到下一个gallery子项。
	 * 
	 * @return 如果应该滚动到下一个gallery子项返回true，否则返回false。
	 */
	private boolean shouldScrollToNext() {
		// Example: on a 720-pixel screen, a drag of more than 360 pixels or a release faster than
		// 200 pixels per second counts as a move.
		return xDown - xUp > switcherViewWidth / 2
				|| getScrollVelocity() > SNAP_VELOCITY;
	}

	/**
	 * 判断应不应该滚动到上一个gallery子项，这个要根据手指抬起时的位置和手指移动的速度去判断。
	 * 只要手指移动的距离超过了屏幕宽度的一半，或者手指移动的速度达到了指定速度， 就认为应该滚动到上一个gallery子项。
	 * 
	 * @return 如果应该滚动到上一个gallery子项返回true，否则返回false。
	 */
	private boolean shouldScrollToPrevious() {
		return xUp - xDown > switcherViewWidth / 2
				|| getScrollVelocity() > SNAP_VELOCITY;
	}

	/**
	 * 创建VelocityTracker对象，并将触摸界面的滑动事件加入到VelocityTracker当中。
	 * 
	 * @param event
	 *            子项的触摸事件
	 */
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * 获取手指水平滑动的速度。
	 * 
	 * @return 滑动速度，以每秒钟移动了多少像素值为单位。
	 */
	private int getScrollVelocity() {
		// Units of 1000 give pixels per second. The sign is dropped, so direction comes only from
		// xUp and xDown.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}

	/**
	 * 回收VelocityTracker对象。
	 */
	private void recycleVelocityTracker() {
		// Runs on each ACTION_UP; createVelocityTracker obtains a fresh tracker at the next event.
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	/**
	 * 判断gallery是否达到了判定边界。
	 * 
	 * @param leftMargin
	 *            第一个子项当前的leftMargin。
	 * @param SPEED
	 *            每次滚动的距离，正值向右，负值向左。
	 * @return 越过了某个边界返回true，否则返回false。
	 */
	private boolean isCrossBorder(int leftMargin, int SPEED) {

		boolean isCross = false;
		for (int i = 0; i < borders.length; i++) {
			int border = borders[i];
			// A positive SPEED raises the margin, so a border is crossed when the previous margin
			// (leftMargin - SPEED) was below it and the new one is at or above it. Example: with
			// borders 0, -170, -340 and SPEED 20, going from -180 to -160 crosses -170.
			if (SPEED > 0) // left operation
			{
				if (leftMargin >= border
						&& (leftMargin - SPEED < border)) {
					isCross = true;
					break;
				}
			} else // right operation
			{
				// A negative SPEED lowers the margin, so the test is mirrored: at or below the
				// border now, above it before.
				if (leftMargin <= border && (leftMargin - SPEED > border)) {
					isCross = true;
					break;
				}
			}
		}
		return isCross;
	}

	/**
	 * 找出离leftMargin最近的一个gallery滚动的判定边界值。
	 * 
	 * @param leftMargin
	 *            离左边距的距离。
	 * @return 离leftMargin最近的一个gallery滚动的判定边界值。
	 */
	private int findClosestBorder(int leftMargin) {
		// All borders are zero or negative, so comparing absolute values measures distance for
		// negative margins. Example: margin -100 is 100, 70 and 240 away from 0, -170 and -340, so
		// -170 wins; on a tie the earlier border stays because the test is strict.
		leftMargin = Math.abs(leftMargin);
		int approxBorder = borders[0];
		int approxValue = Math.abs(Math.abs(approxBorder) - leftMargin);
		for (int i = 0; i < borders.length; i++) {
			int currentBorder = borders[i];
			int currentValue = Math.abs(Math.abs(currentBorder) - leftMargin);
			if (currentValue < approxValue) {
				approxValue = currentValue;
				approxBorder = currentBorder;
			}
		}
		return approxBorder;
	}

	/**
	 * 当手指抬起时，gallery会自动滚动到最近的判定边界。 这个方法用于实现gallery自动滚动的算法，
	 * 实质上就是不断地去给第一个gallery子项的leftMargin赋值， 从而使子项整体发生移动。
	 */
	class ScrollTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... speed) {
			// The loop ends when a step crosses one of the borders, or passes the right edge,
			// past which no border lies. The final value is then snapped to the closest border.
			int leftMargin = firstItemParams.leftMargin;
			// 根据传入的速度来滚动界面，当越过判定边界时，跳出循环。
			while (true) {
				// Each pass moves the margin by speed[0], plus or minus 20; the value that crossed
				// is not published, only passed to findClosestBorder.
				leftMargin = leftMargin + speed[0];
				if (isCrossBorder(leftMargin, speed[0]) || leftMargin > rightEdge) {
					break;
				}
				// Each step is applied by onProgressUpdate on the UI thread; with the 10 ms pause,
				// the row moves about 20 pixels per 10 ms.
				publishProgress(leftMargin);
				// 为了要有滚动效果产生，每次循环使线程睡眠一段时间，这样肉眼才能够看到滚动动画。
				sleep(10);
			}
			// A 20-pixel step lands much nearer the border it crossed than any other, so that
			// border is returned.
			return findClosestBorder(leftMargin);
		}

		@Override
		protected void onProgressUpdate(Integer... leftMargin) {
			// Runs on the UI thread; the params object is the same one onTouch edits.
			firstItemParams.leftMargin = leftMargin[0];
			firstItem.setLayoutParams(firstItemParams);
		}

		@Override
		protected void onPostExecute(Integer leftMargin) {
			// Puts the row exactly on the border computed in the background.
			firstItemParams.leftMargin = leftMargin;
			firstItem.setLayoutParams(firstItemParams);
		}

	}

	/**
	 * 使当前线程睡眠指定的毫秒数。
	 * 
	 * @param millis
	 *            指定当前线程睡眠多久，以毫秒为单位
	 */
	private void sleep(long millis) {
		try {
			// An interrupted sleep is only logged, so the animation just takes its next step
			// early.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
}
