package com.quamelio.hfmobile.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A list whose rows are dragged by their handle: onGrab starts the drag, moving over another row
 * swaps the two, lifting ends it.
 */
public class DraggableListView extends ListView {
    private Listener listener;
    private int dragged = INVALID_POSITION;

    public DraggableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void onGrab(int position, RelativeLayout row) {
        dragged = position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragged == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int over = pointToPosition((int) event.getX(), (int) event.getY());
            if (over != INVALID_POSITION && over != dragged) {
                listener.swapElements(dragged, over);
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                // The dragged row now sits where the finger is.
                dragged = over;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragged = INVALID_POSITION;
        }
        return true;
    }

    public interface Listener {
        void swapElements(int indexOne, int indexTwo);
    }
}
