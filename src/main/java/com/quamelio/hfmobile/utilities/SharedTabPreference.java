/*
 * Saves a list of strings as one JSON array under the key TABS in the HFMobile preferences file,
 * and reads it back. Each call to saveTabs overwrites the whole stored list. getTabs returns null
 * when nothing has been saved yet, and otherwise returns a new modifiable ArrayList.
 */
package com.quamelio.hfmobile.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedTabPreference {
    public static final String PREFS_NAME = "HFMobile";

    public void saveTabs(Context context, List<String> threads) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        String jsonThreads = gson.toJson(threads);

        editor.putString("TABS", jsonThreads);

        editor.commit();
    }

    public ArrayList<String> getTabs(Context context) {
        SharedPreferences settings;
        List<String> threads = null;

        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains("TABS")) {
            String jsonFavorites = settings.getString("TABS", null);
            Gson gson = new Gson();
            String[] threadItems = gson.fromJson(jsonFavorites,
                    String[].class);

            threads = Arrays.asList(threadItems);
            // Arrays.asList gives a fixed-size list, so copying it into an ArrayList lets callers
            // add or remove tabs and makes the cast on return valid.
            threads = new ArrayList<String>(threads);
        }

        return (ArrayList<String>) threads;
    }

}
