/*
 * Stand-in for the CWAC TouchListView library, which no registry serves: a ListView whose rows
 * are dragged by their grabber view and swiped away. A drag that starts on a row's grabber and
 * ends over another row calls drop(from, to); a swipe across a row calls remove(which).
 * Positions are the adapter's. It draws no floating row while dragging.
 */
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private int grabberId = View.NO_ID;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private int dragFrom = INVALID_POSITION;
    private int swipeFrom = INVALID_POSITION;
    private float downX;

    /**
     * Unlike the CWAC library, whose constructor reads the grabber id and the remove mode from the
     * view's XML attributes, this stub ignores attrs apart from passing them to ListView. A row
     * therefore cannot be dragged until setGrabberId is called, and any swipe wider than half the
     * list removes a row whenever a remove listener is set, whatever remove mode the layout names.
     */
    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGrabberId(int grabberId) {
        this.grabberId = grabberId;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    private int positionAt(MotionEvent ev) {
        return pointToPosition((int) ev.getX(), (int) ev.getY());
    }

    /** True when the event lies on the grabber of the row at this position. */
    private boolean onGrabber(int position, MotionEvent ev) {
        View row = getChildAt(position - getFirstVisiblePosition());
        View grabber = row == null ? null : row.findViewById(grabberId);
        if (grabber == null) {
            return false;
        }
        Rect bounds = new Rect();
        grabber.getDrawingRect(bounds);
        offsetDescendantRectToMyCoords(grabber, bounds);
        return bounds.contains((int) ev.getX(), (int) ev.getY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = positionAt(ev);
            if (position != INVALID_POSITION && onGrabber(position, ev)) {
                dragFrom = position;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int headers = getHeaderViewsCount();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                swipeFrom = dragFrom == INVALID_POSITION ? positionAt(ev) : INVALID_POSITION;
                break;
            case MotionEvent.ACTION_UP:
                int to = positionAt(ev);
                if (dragFrom != INVALID_POSITION) {
                    if (to != INVALID_POSITION && dropListener != null) {
                        dropListener.drop(dragFrom - headers, to - headers);
                    }
                    dragFrom = INVALID_POSITION;
                    return true;
                }
                if (swipeFrom != INVALID_POSITION && removeListener != null
                        && Math.abs(ev.getX() - downX) > getWidth() / 2f) {
                    int which = swipeFrom - headers;
                    swipeFrom = INVALID_POSITION;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    removeListener.remove(which);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragFrom = INVALID_POSITION;
                swipeFrom = INVALID_POSITION;
                break;
            default:
                break;
        }
        return dragFrom != INVALID_POSITION || super.onTouchEvent(ev);
    }
}
