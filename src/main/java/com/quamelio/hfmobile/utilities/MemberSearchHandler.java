package com.quamelio.hfmobile.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.quamelio.hfmobile.search.SearchMembersActivity;

public class MemberSearchHandler {
    private ErrorHandler errorHandler;

    private Context mContext;

    public MemberSearchHandler(Context context) {
        this.mContext = context;
        errorHandler = new ErrorHandler(mContext);
    }

    public void displaySearch() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        alert.setTitle("Enter username");

        final EditText input = new EditText(mContext);
        alert.setView(input);

        alert.setPositiveButton("Go", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A backslash goes before each single quote, so O'Neil becomes O\'Neil; empty
                // input is passed on unchanged, with no length check.
                String query = input.getText().toString().replace("'", "\\'");

                searchMembers(query, false);

            }
        });

        alert.setNeutralButton("I'm feeling lucky", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String query = input.getText().toString().replace("'", "\\'");

                searchMembers(query, true);
            }
        });

        alert.show();
    }

    /**
     * The query and the flag travel as the intent extras query and feeling_lucky.
     */
    private void searchMembers(String query, boolean feelingLucky) {
        Intent i = new Intent(mContext, SearchMembersActivity.class);
        i.putExtra("query", query);
        i.putExtra("feeling_lucky", feelingLucky);
        mContext.startActivity(i);
    }


}
