package com.quamelio.hfmobile.search;

import android.support.v4.app.Fragment;

// SKELETON: replaced by the members helper
public class SearchMembersFragment extends Fragment {
    public void listMembers() { }
}
