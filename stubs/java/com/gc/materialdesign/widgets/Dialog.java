/*
 * Stand-in for the Material Design widgets library's Dialog, which no registry serves: a plain
 * dialog showing its title and message with an accept button and, when added, a cancel button.
 * Only the members the app calls.
 */
package com.gc.materialdesign.widgets;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Dialog extends android.app.Dialog {

    private final LinearLayout buttons;
    private View.OnClickListener onAcceptButtonClickListener;

    public Dialog(Context context, String message) {
        this(context, null, message);
    }

    public Dialog(Context context, String title, String message) {
        super(context);
        if (title == null) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(title);
        }
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 16);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        root.addView(messageView);

        buttons = new LinearLayout(context);
        Button accept = new Button(context);
        accept.setText("确定");
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAcceptButtonClickListener != null) {
                    onAcceptButtonClickListener.onClick(v);
                }
                dismiss();
            }
        });
        buttons.addView(accept);
        root.addView(buttons);
        setContentView(root);
    }

    public void setOnAcceptButtonClickListener(View.OnClickListener listener) {
        onAcceptButtonClickListener = listener;
    }

    public void addCancelButton(String text) {
        Button cancel = new Button(getContext());
        cancel.setText(text);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        buttons.addView(cancel, 0);
    }
}
