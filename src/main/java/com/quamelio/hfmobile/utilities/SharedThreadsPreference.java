/*
 * Stores a list of forum threads as one JSON string under a caller-chosen key in the preferences
 * file named by SharedTabPreference.PREFS_NAME. Each add or remove reads the whole list, edits it
 * in memory and writes it all back with a blocking commit, so instances created with the same key
 * share the same data. Threads are matched by id alone.
 */
package com.quamelio.hfmobile.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.quamelio.hfmobile.forum.ForumDisplayFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedThreadsPreference {
    /**
     * Distinct keys give independent lists within the same preferences file.
     */
    private final String key;

    /**
     * key is the list's name in the preferences, such as "READ_THREADS" or "HIDDEN_THREADS".
     */
    public SharedThreadsPreference(String key) {
        this.key = key;
    }

    /**
     * Gson serialises the whole list, and commit blocks until the write has finished.
     */
    private void saveThreads(Context context, List<ForumDisplayFragment.ForumThread> threads) {
        SharedPreferences settings = context.getSharedPreferences(SharedTabPreference.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        editor.putString(key, gson.toJson(threads));

        editor.commit();
    }

    /**
     * A thread already stored under the same id is replaced, so each id is kept once.
     */
    public void addThread(Context context, ForumDisplayFragment.ForumThread thread) {
        List<ForumDisplayFragment.ForumThread> threads = getThreads(context);
        if (threads == null) {
            threads = new ArrayList<ForumDisplayFragment.ForumThread>();
        }
        // Example: with stored ids [3, 1], adding id 3 gives [1, 3], so a re-added thread moves to
        // the end.
        removeId(threads, thread.id);
        threads.add(thread);
        saveThreads(context, threads);
    }

    public void removeThread(Context context, ForumDisplayFragment.ForumThread thread) {
        List<ForumDisplayFragment.ForumThread> threads = getThreads(context);
        // Nothing is written if the key was never stored; otherwise the list is saved again even
        // when no id matched.
        if (threads != null) {
            removeId(threads, thread.id);
            saveThreads(context, threads);
        }
    }

    private void removeId(List<ForumDisplayFragment.ForumThread> threads, int id) {
        // Walks backwards so each removal does not shift entries still to be checked, and drops
        // every entry with the id.
        for (int i = threads.size() - 1; i >= 0; i--) {
            if (threads.get(i).id == id) {
                threads.remove(i);
            }
        }
    }

    /**
     * Returns null when no threads have been saved yet.
     */
    public ArrayList<ForumDisplayFragment.ForumThread> getThreads(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SharedTabPreference.PREFS_NAME, Context.MODE_PRIVATE);
        List<ForumDisplayFragment.ForumThread> threads = null;

        // An absent key gives null rather than an empty list, while a stored empty JSON array
        // gives an empty list.
        if (settings.contains(key)) {
            Gson gson = new Gson();
            ForumDisplayFragment.ForumThread[] items = gson.fromJson(settings.getString(key, null),
                    ForumDisplayFragment.ForumThread[].class);
            // Copied into an ArrayList because Arrays.asList is fixed-size and the add and remove
            // paths change the list.
            threads = new ArrayList<ForumDisplayFragment.ForumThread>(Arrays.asList(items));
        }

        return (ArrayList<ForumDisplayFragment.ForumThread>) threads;
    }
}
