package com.zallatia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zallatia.listener.DragListener;
import com.zallatia.listener.DropListener;
import com.zallatia.listener.RemoveListener;

/**
 * Draggable list of the download manager. A long press on a row picks it up, and the row then
 * follows the finger. Released over another row, the drop listener gets onDrop(from, to).
 * Released after a sideways slide of more than half the list width, the remove listener gets
 * onRemove(from). An adapter that implements DropListener or RemoveListener becomes that listener
 * when it is set.
 */
public class DownloadManagerListview extends ListView {

	private DragListener dragListener;
	private DropListener dropListener;
	private RemoveListener removeListener;

	private int startPosition = INVALID_POSITION;
	private int downX;
	private int downY;
	private View dragView = null;
	private final int touchSlop;

	private final Runnable startDrag = new Runnable() {
		@Override
		public void run() {
			startDrag();
		}
	};

	public DownloadManagerListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof DropListener) {
			dropListener = (DropListener) adapter;
		}
		if (adapter instanceof RemoveListener) {
			removeListener = (RemoveListener) adapter;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(startDrag);
			downX = x;
			downY = y;
			startPosition = pointToPosition(x, y);
			if (startPosition != INVALID_POSITION) {
				postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragView != null) {
				drag(x, y);
				return true;
			}
			// Moving before the long press ends is a scroll, not a drag.
			if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
				removeCallbacks(startDrag);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(startDrag);
			if (dragView != null) {
				stopDrag(x, y, ev.getAction() == MotionEvent.ACTION_UP);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startDrag() {
		View itemView = getChildAt(startPosition - getFirstVisiblePosition());
		if (itemView == null) {
			return;
		}
		// The list stops its own press, click and scroll handling for this gesture.
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, downX, downY, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
		dragView = itemView;
		if (dragListener != null) {
			dragListener.onStartDrag(dragView);
		}
	}

	private void drag(int x, int y) {
		dragView.setTranslationX(x - downX);
		dragView.setTranslationY(y - downY);
		if (dragListener != null) {
			dragListener.onDrag(x, y, this);
		}
	}

	private void stopDrag(int x, int y, boolean dropped) {
		View itemView = dragView;
		dragView = null;
		itemView.setTranslationX(0);
		itemView.setTranslationY(0);
		if (dragListener != null) {
			dragListener.onStopDrag(itemView);
		}
		if (!dropped) {
			return;
		}
		boolean changed = false;
		if (Math.abs(x - downX) > getWidth() / 2) {
			if (removeListener != null) {
				removeListener.onRemove(startPosition);
				changed = true;
			}
		} else {
			int endPosition = getDropPosition(y);
			if (endPosition != startPosition && dropListener != null) {
				dropListener.onDrop(startPosition, endPosition);
				changed = true;
			}
		}
		if (changed) {
			if (getAdapter() instanceof BaseAdapter) {
				((BaseAdapter) getAdapter()).notifyDataSetChanged();
			}
			invalidateViews();
		}
	}

	/**
	 * The row under y; above the rows it is the first visible one, below them the last.
	 */
	private int getDropPosition(int y) {
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION) {
			View first = getChildAt(0);
			if (first != null && y < first.getTop()) {
				position = getFirstVisiblePosition();
			} else {
				position = getLastVisiblePosition();
			}
		}
		return position;
	}
}
