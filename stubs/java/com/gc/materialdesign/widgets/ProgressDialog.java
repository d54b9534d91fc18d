/*
 * Stand-in for the Material Design widgets library's ProgressDialog, which no registry serves: a
 * plain dialog with a title, a spinning progress bar and a content line. Only the members the app
 * calls.
 */
package com.gc.materialdesign.widgets;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog extends android.app.Dialog {

    private final TextView contentView;

    public ProgressDialog(Context context, String title) {
        super(context);
        setTitle(title);
        LinearLayout root = new LinearLayout(context);
        root.setPadding(32, 32, 32, 32);
        root.addView(new ProgressBar(context));
        contentView = new TextView(context);
        root.addView(contentView);
        setContentView(root);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }
}
