/*
 * A vertical panel with a confirm text at the top and an XListView filling the remaining height.
 * Callers fill and configure the list through getRefreshView. A tap on the confirm text only calls
 * onDismiss; the panel does not hide itself, so the listener must do that.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortavia.cling.baseview.xview.XListView;

/**
 * A full panel with a pull-to-refresh list to choose items in, and a button that closes it and
 * tells the listener.
 */
public class ClingSelectSingleTextView extends LinearLayout {

    public interface SelectionListener {
        void onDismiss();
    }

    private final XListView refreshView;
    private SelectionListener selectionListener;

    public ClingSelectSingleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        TextView doneView = new TextView(context);
        // Uses the platform's own OK string as the label.
        doneView.setText(android.R.string.ok);
        doneView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        doneView.setPadding(pad, pad, pad, pad);
        doneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) selectionListener.onDismiss();
            }
        });
        addView(doneView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshView = new XListView(context, null);
        // Height 0 with weight 1 lets the list take all the height left after the confirm row.
        addView(refreshView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * The list is created once in the constructor and never replaced.
     */
    public XListView getRefreshView() {
        return refreshView;
    }
}
