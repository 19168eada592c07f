/*
 * Adapts the list of tab names to rows, each with a title and a grab handle. Touching a handle
 * reports the row's position and layout to the Listener, which starts a drag. Item ids come from
 * each name's position when the adapter was built, so a name keeps its id after rows are swapped.
 */
package com.quamelio.hfmobile.settings;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamelio.hfmobile.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabReorderAdapter extends ArrayAdapter<String> {

    /**
     * Maps each name to its starting index. Duplicate names collapse into one entry that holds the
     * last index.
     */
    final Map<String, Integer> mIdMap = new HashMap<>();
    final Listener listener;

    public TabReorderAdapter(Context context, List<String> items, Listener listener) {
        super(context, 0, items);
        this.listener = listener;
        // Each item gets its initial position as a stable id
        for (int i = 0; i < items.size(); ++i) {
            mIdMap.put(items.get(i), i);
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        Context context = getContext();

        String data = getItem(position);
        View view = convertView;

        if (view == null) {
            // Inflating with a null parent means the row's root layout parameters are not applied
            // from a parent.
            view = LayoutInflater.from(context).inflate(R.layout.fragment_tab_item, null);
        }

        final RelativeLayout row = (RelativeLayout) view.findViewById(R.id.lytPattern);
        TextView textView = (TextView) view.findViewById(R.id.textViewTitle);
        textView.setText(data);

        View grab = view.findViewById(R.id.imageViewGrab);
        // A new listener is set on each bind, so a recycled row always reports its current
        // position.
        grab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listener.onGrab(position, row);
                // Returning false leaves the touch unconsumed, so the event keeps being
                // dispatched.
                return false;
            }
        });
        return view;
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give INVALID_ID.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        // For example, starting from [A, B, C] and swapping A with C, position 0 now holds C and
        // returns id 2.
        String item = getItem(position);
        return mIdMap.get(item);
    }

    final int INVALID_ID = -1;

    @Override
    public boolean hasStableIds() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Receives the start of a drag from a row's grab handle.
     */
    public static interface Listener {
        void onGrab(int position, RelativeLayout row);
    }

}
