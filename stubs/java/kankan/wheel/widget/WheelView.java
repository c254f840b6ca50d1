/*
 * Stand-in for the android-wheel library's WheelView: a small picker wheel. It draws the
 * adapter's items as text, visibleItems rows high, with the current item in the middle band. The
 * current item is set by code, or moved by dragging, flinging or tapping a row, and each change
 * is told to the changing listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
	/** How far a fling carries on, in seconds of its starting speed. */
	private static final float FLING_SECONDS = 0.25f;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint itemPaint;
	private final Paint currentPaint;
	private final Paint bandPaint;

	/** How far the rows are dragged down from their places, within half a row. */
	private float scrollOffset = 0;
	private float lastY;
	private float downY;
	private boolean dragged;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minFlingVelocity;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray colors = context.obtainStyledAttributes(new int[] {
				android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
		int primary = colors.getColor(0, 0xFF222222);
		int secondary = colors.getColor(1, 0xFF888888);
		colors.recycle();
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setTextSize(18 * scaledDensity);
		itemPaint.setColor(secondary);
		currentPaint = new Paint(itemPaint);
		currentPaint.setColor(primary);
		currentPaint.setFakeBoldText(true);
		bandPaint = new Paint();
		bandPaint.setColor(primary);
		bandPaint.setAlpha(0x22);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	/** The current item stays as it is; the caller sets it for the new items. */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index outside the items is ignored. */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, currentItem);
		}
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private float getItemHeight() {
		int inner = getHeight() - getPaddingTop() - getPaddingBottom();
		if (inner > 0 && visibleItems > 0) {
			return (float) inner / visibleItems;
		}
		return getNaturalItemHeight();
	}

	/** A row's height when the view's own height does not set it: twice the text size. */
	private float getNaturalItemHeight() {
		return itemPaint.getTextSize() * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			CharSequence text = viewAdapter.getItemText(i);
			if (text != null) {
				textWidth = Math.max(textWidth, currentPaint.measureText(text.toString()));
			}
		}
		float rowHeight = getNaturalItemHeight();
		int width = (int) (textWidth + rowHeight) + getPaddingLeft() + getPaddingRight();
		int height = (int) (rowHeight * Math.max(visibleItems, 1)) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float itemHeight = getItemHeight();
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, bandPaint);
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= getItemsCount()) {
				continue;
			}
			CharSequence text = viewAdapter.getItemText(index);
			if (text == null) {
				continue;
			}
			float rowCenter = centerY + i * itemHeight + scrollOffset;
			Paint paint = i == 0 ? currentPaint : itemPaint;
			canvas.drawText(text.toString(), centerX,
					rowCenter - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float itemHeight = getItemHeight();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = downY = event.getY();
			dragged = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getY() - downY) > touchSlop) {
				dragged = true;
			}
			if (dragged) {
				scrollRows(event.getY() - lastY, itemHeight);
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int steps = 0;
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getYVelocity();
				if (!dragged) {
					// a tap on a row above or below the middle one selects it
					float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
					steps = Math.round((event.getY() - centerY) / itemHeight);
				} else if (Math.abs(velocity) > minFlingVelocity) {
					// dragging down brings up the earlier items
					steps = -Math.round(velocity * FLING_SECONDS / itemHeight);
				}
			}
			scrollOffset = 0;
			setCurrentItem(Math.max(0, Math.min(getItemsCount() - 1, currentItem + steps)));
			invalidate();
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	/** Moves the rows by dy; each row that passes the middle becomes the current item. */
	private void scrollRows(float dy, float itemHeight) {
		scrollOffset += dy;
		while (scrollOffset > itemHeight / 2) {
			if (currentItem <= 0) {
				scrollOffset = itemHeight / 2;
				break;
			}
			scrollOffset -= itemHeight;
			setCurrentItem(currentItem - 1);
		}
		while (scrollOffset < -itemHeight / 2) {
			if (currentItem >= getItemsCount() - 1) {
				scrollOffset = -itemHeight / 2;
				break;
			}
			scrollOffset += itemHeight;
			setCurrentItem(currentItem + 1);
		}
		invalidate();
	}
}
