/*
 * Shows the saved tab order as a draggable list and saves the new order when the fragment is
 * destroyed. onCreate loads the names into TABS, and that same list is given to the adapter. Swap
 * callbacks from the list view then reorder TABS in place. onResume and onPause show and hide the
 * activity's restore menu item in pairs.
 */
package com.quamelio.hfmobile.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.custom.DraggableListView;
import com.quamelio.hfmobile.utilities.SharedTabPreference;

import java.util.ArrayList;
import java.util.List;

public class TabReorderFragment extends Fragment {
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private SharedTabPreference sharedTabPreference;
    private List<String> TABS = new ArrayList<>();

    public TabReorderFragment() {
    }

    /**
     * Passes the column count through the arguments bundle, which onCreate reads back.
     */
    public static TabReorderFragment newInstance(int columnCount) {
        TabReorderFragment fragment = new TabReorderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedTabPreference = new SharedTabPreference();
        // The storage object must exist before initTabs, which uses it. getActivity is available
        // here because the fragment is already attached.
        initTabs();
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_list, container, false);
        // The adapter and listeners are wired only when the inflated root is a DraggableListView;
        // any other root is returned unwired.
        if (view instanceof DraggableListView) {
            final DraggableListView v = (DraggableListView)view;
            TabReorderAdapter adapter = new TabReorderAdapter(getActivity(), TABS, new TabReorderAdapter.Listener() {
                @Override
                public void onGrab(int position, RelativeLayout row) {
                    // A grab on a row's handle is forwarded to the list view, which runs the drag.
                    v.onGrab(position, row);
                }
            });
            v.setAdapter(adapter);
            //Add list listener to listen for swapping
            v.setListener(new DraggableListView.Listener() {
                @Override
                public void swapElements(int indexOne, int indexTwo) {
                    // ArrayAdapter keeps the list it was given, so swapping TABS in place also
                    // changes what the adapter shows.
                    String temp = TABS.get(indexOne);
                    TABS.set(indexOne, TABS.get(indexTwo));
                    TABS.set(indexTwo, temp);
                }
            });
        }
        return view;
    }

    private void initTabs() {
        TABS = sharedTabPreference.getTabs(getActivity());
    }

    /**
     * Replaces the list reference only; the adapter already built keeps the list it was given.
     */
    public void setTabs(ArrayList<String> replacement){TABS = replacement;};

    @Override
    public void onResume() {
        super.onResume();
        ((SettingsActivity) getActivity()).restore.setVisible(true);
        ((SettingsActivity) getActivity()).getSupportActionBar().setTitle("Rearrange Tabs");
    }

    @Override
    public void onPause() {
        // Hides the restore item shown in onResume, so it appears only while this screen is in
        // front.
        super.onPause();
        ((SettingsActivity) getActivity()).restore.setVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saving in onDestroy keeps the order the user left when the fragment is popped from the
        // back stack.
        sharedTabPreference.saveTabs(getActivity(), TABS);
    }

}
