/*
 * Builds a scrolling list of thread or post rows from the page the shared browser last loaded.
 * Each table row is parsed with Jsoup into a ForumThread, and any id on the stored hidden list is
 * skipped. When the page links a next page, a placeholder row with id -1 is appended. Once that
 * placeholder is fully visible, the fragment sets its loading flag and passes nextUrl to the host
 * activity's nextPage; listThreads clears the flag when it next appends rows. A long press offers
 * a jump to the last post, or hiding the thread, which records it in the hidden list and drops its
 * row.
 */
package com.quamelio.hfmobile.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.NewPostsActivity;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.search.SearchForumActivity;
import com.quamelio.hfmobile.search.SearchThreadActivity;
import com.quamelio.hfmobile.utilities.SharedThreadsPreference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the thread rows (or, for the post searches, the post rows) of the page in HFBrowser.html,
 * with a trailing "Loading…" row (id -1) while the page has a next link.
 */
public class ForumDisplayFragment extends Fragment {
    public RecyclerView v;
    public RecyclerView.Adapter mAdapter;
    /**
     * Rows in display order; the last one may be the id -1 placeholder. The list survives view
     * recreation, which is why onCreateView only parses when it is empty.
     */
    private List<ForumThread> threads = new ArrayList<>();
    private OnForumInteractionListener mListener;
    private String action;
    /**
     * Href of the page's next link, which handleLoad passes to the host.
     */
    private String nextUrl;
    /**
     * True from the moment a next page is requested until listThreads appends it, so the scroll
     * listener does not ask twice.
     */
    private boolean loading;

    public interface OnForumInteractionListener {
        /**
         * lastpost is true when "Last post" was picked from the long-press menu and false for a
         * plain tap.
         */
        void onListFragmentInteraction(ForumThread t, boolean lastpost);
    }

    /**
     * One list row. id is the tid, or -1 for the placeholder; action holds the post id in post
     * mode and the forum name otherwise; icon is the src of the row's first image.
     */
    public static class ForumThread {
        public int id;
        public String name, author, action, icon;
        public List<ForumThread> mChildrenList;

        public ForumThread() {
        }

        /**
         * Copies the fields one by one; mChildrenList ends up as the same list object, not a copy.
         */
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or this cast throws ClassCastException.
        mListener = (OnForumInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ACTION must be set in the arguments; a value starting with "posts" switches both parsing
        // and the info line to post mode.
        action = getArguments().getString("ACTION");
        v = (RecyclerView) inflater.inflate(R.layout.fragment_thread_list, container, false);
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        v.setLayoutManager(manager);
        mAdapter = new ThreadAdapter();
        v.setAdapter(mAdapter);
        // The next page is asked for once the loading row is fully on screen.
        v.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int last = manager.findLastCompletelyVisibleItemPosition();
                // Example: with 21 rows and the placeholder at 20, last becomes 20 once that row
                // is fully visible, and a load starts. last is -1 while no row is fully visible.
                if (!loading && last != -1 && last == threads.size() - 1 && threads.get(last).id == -1) {
                    setLoading(true);
                    handleLoad();
                }
            }
        });
        if (threads.isEmpty()) {
            listThreads();
        }
        return v;
    }

    public List<ForumThread> getThreads() {
        return threads;
    }

    public ForumThread getThread(int i) {
        return threads.get(i);
    }

    /**
     * notifyItemChanged redraws only row i.
     */
    public void setThread(int i, ForumThread t) {
        threads.set(i, t);
        mAdapter.notifyItemChanged(i);
    }

    public void removeThread(int i) {
        threads.remove(i);
        // Rebinds every row, since all later positions shift down by one.
        mAdapter.notifyDataSetChanged();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void handleLoad() {
        // Each host type has its own nextPage; a host of any other type gets no request.
        Activity host = getActivity();
        if (host instanceof NewPostsActivity) {
            ((NewPostsActivity) host).nextPage(nextUrl);
        } else if (host instanceof SearchForumActivity) {
            ((SearchForumActivity) host).nextPage(nextUrl);
        } else if (host instanceof SearchThreadActivity) {
            ((SearchThreadActivity) host).nextPage(nextUrl);
        }
    }

    /**
     * Appends the rows of the page now in HFBrowser.html, leaving out hidden threads.
     */
    public void listThreads() {
        // Rows are appended to those already listed, so each call adds one page.
        Document doc = Jsoup.parse(HFBrowser.html);
        boolean posts = action.startsWith("posts");
        List<ForumThread> hidden = new SharedThreadsPreference("HIDDEN_THREADS").getThreads(getActivity());
        for (Element row : doc.select("tr.inline_row")) {
            Element subject = row.select("a[href*=showthread.php]").first();
            String href = subject.attr("href");
            ForumThread t = new ForumThread();
            // For href "showthread.php?tid=123&page=2", the pattern keeps only the digits after
            // tid=, giving 123; parseInt throws if no tid= is present.
            t.id = Integer.parseInt(href.replaceAll(".*tid=(\\d+).*", "$1"));
            t.name = subject.text();
            t.author = row.select("a[href*=action=profile]").text();
            t.icon = row.select("img").attr("src");
            // In post mode the text after pid= is kept, for example 456 from
            // "showthread.php?tid=123&pid=456".
            t.action = posts ? href.substring(href.indexOf("pid=") + 4) : row.select("a[href*=forumdisplay.php]").text();
            boolean isHidden = false;
            if (hidden != null) {
                // Matches by id only, checked against every hidden entry.
                for (ForumThread h : hidden) {
                    isHidden |= h.id == t.id;
                }
            }
            if (!isHidden) {
                threads.add(t);
            }
        }
        Element next = doc.select("a.pagination_next").first();
        if (next != null) {
            nextUrl = next.attr("href");
            ForumThread more = new ForumThread();
            more.id = -1;
            more.name = "Loading…";
            threads.add(more);
        }
        mAdapter.notifyDataSetChanged();
        // Cleared only after the new rows are in, so the scroll listener can ask for another page.
        loading = false;
    }

    private void showOptions(final ForumThread t) {
        new AlertDialog.Builder(getActivity())
                .setTitle(t.name)
                .setItems(new String[]{"Last post", "Hide thread"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            mListener.onListFragmentInteraction(t, true);
                        } else {
                            // Stored before the row is removed, so the thread is left out again
                            // whenever a page is parsed.
                            new SharedThreadsPreference("HIDDEN_THREADS").addThread(getActivity(), t);
                            removeThread(threads.indexOf(t));
                        }
                    }
                }).show();
    }

    private class ThreadAdapter extends RecyclerView.Adapter<ThreadAdapter.Holder> {
        class Holder extends RecyclerView.ViewHolder {
            TextView name, info;

            Holder(View view) {
                super(view);
                name = (TextView) view.findViewById(R.id.textViewName);
                info = (TextView) view.findViewById(R.id.textViewInfo);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_thread_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final ForumThread t = threads.get(position);
            holder.name.setText(t.name);
            // unread while the icon name holds "new"
            holder.name.setTypeface(null, t.icon != null && t.icon.contains("new") ? Typeface.BOLD : Typeface.NORMAL);
            // The placeholder shows no info line, and post rows show only the author.
            holder.info.setText(t.id == -1 ? "" : "By " + t.author + (action.startsWith("posts") ? "" : " in " + t.action));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps and long presses on the placeholder do nothing.
                    if (t.id != -1) {
                        mListener.onListFragmentInteraction(t, false);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (t.id != -1) {
                        showOptions(t);
                    }
                    // Returns true even for the placeholder, so the long press always counts as
                    // handled.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return threads.size();
        }
    }
}
