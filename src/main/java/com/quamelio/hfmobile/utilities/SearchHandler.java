/*
 * Offers two search dialogs and turns the typed text into intents for the search screens.
 * displaySearch(fid) searches threads, either within forum fid or across all forums.
 * displaySearch() searches posts, either in this thread or everywhere. Every button rejects
 * queries shorter than three characters with an error dialog, and an accepted query is wrapped in
 * double quotes before it is sent.
 */
package com.quamelio.hfmobile.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.quamelio.hfmobile.search.SearchForumActivity;
import com.quamelio.hfmobile.search.SearchThreadActivity;

public class SearchHandler {
    private ErrorHandler errorHandler;

    private Context mContext;

    public SearchHandler(Context context) {
        this.mContext = context;
        errorHandler = new ErrorHandler(mContext);
    }

    public void displaySearch(final int fid) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        alert.setTitle("Search threads");

        final EditText input = new EditText(mContext);
        alert.setView(input);

        // A fid of -1 means there is no forum to limit the search to, so the dialog then offers
        // only the Search all button.
        if(fid != -1) {
            alert.setPositiveButton("Search this forum", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Quotes are escaped before the length check, so the two-character input a'
                    // becomes a\' and passes the three-character minimum.
                    String query = input.getText().toString().replace("'", "\\'");

                    if(query.length() >= 3) {
                        searchThreads(fid, query);
                    } else {
                        errorHandler.displayError("Search error", "Please enter a query that is at least 3 characters.");
                    }

                }
            });
        }

        alert.setNeutralButton("Search all", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String query = input.getText().toString().replace("'", "\\'");

                if(query.length() >= 3) {
                    // Search all ignores the dialog's fid and always sends -1.
                    searchThreads(-1, query);
                } else {
                    errorHandler.displayError("Search error", "Please enter a query that is at least 3 characters.");
                }

            }
        });

        alert.show();
    }

    private void searchThreads(int fid, String query) {
        // Wrapping adds a double quote at each end, so foo bar is sent as "foo bar".
        query = "\""+query+"\"";
        Intent i = new Intent(mContext, SearchForumActivity.class);
        i.putExtra("fid", fid);
        i.putExtra("query", query);
        mContext.startActivity(i);
    }

    /**
     * The action extra is "thread" or "all", matching the button pressed in displaySearch().
     */
    private void searchPosts(final String action, String query) {

        query = "\""+query+"\"";
        Intent i = new Intent(mContext, SearchThreadActivity.class);
        i.putExtra("query", query);
        i.putExtra("action", action);
        mContext.startActivity(i);

    }

    public void displaySearch() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        alert.setTitle("Search posts");

        final EditText input = new EditText(mContext);
        alert.setView(input);

        alert.setPositiveButton("Search this thread", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Unlike the thread search, the post search leaves single quotes unescaped.
                String query = input.getText().toString();

                if(query.length() >= 3) {
                    searchPosts("thread", query);
                } else {
                    errorHandler.displayError("Search error", "Please enter a query that is at least 3 characters.");
                }

            }
        });

        alert.setNeutralButton("Search all", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String query = input.getText().toString();

                if(query.length() >= 3) {
                    searchPosts("all", query);
                } else {
                    errorHandler.displayError("Search error", "Please enter a query that is at least 3 characters.");
                }

            }
        });

        alert.show();
    }


}
