package com.quamelio.hfmobile.forum;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

// SKELETON: replaced by the list helper
public class ForumDisplayFragment extends Fragment {
    public RecyclerView v;
    public RecyclerView.Adapter mAdapter;
    private List<ForumThread> threads = new ArrayList<>();

    public interface OnForumInteractionListener {
        void onListFragmentInteraction(ForumThread t, boolean lastpost);
    }

    public static class ForumThread {
        public int id;
        public String name, author, action, icon;
        public List<ForumThread> mChildrenList;

        public ForumThread() {
        }

        public ForumThread(ForumThread t) {
            id = t.id;
            name = t.name;
            author = t.author;
            action = t.action;
            icon = t.icon;
            mChildrenList = t.mChildrenList;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public List<ForumThread> getThreads() { return threads; }
    public ForumThread getThread(int i) { return threads.get(i); }
    public void setThread(int i, ForumThread t) { threads.set(i, t); }
    public void removeThread(int i) { threads.remove(i); }
    public void listThreads() { }
    public void setLoading(boolean loading) { }
    public void handleLoad() { }
}
