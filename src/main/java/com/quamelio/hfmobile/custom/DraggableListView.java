package com.quamelio.hfmobile.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.RelativeLayout;

// SKELETON: replaced by the settings helper
public class DraggableListView extends ListView {
    public DraggableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) { }

    public void onGrab(int position, RelativeLayout row) { }

    public interface Listener {
        void swapElements(int indexOne, int indexTwo);
    }
}
