/*
 * Constructs a ClingBaseView subclass that stores the given context and attributes in inherited
 * fields and enables logging under its class-name tag.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;

import app.util.LogUtil;

public class ClingDeletableImageView extends ClingBaseView {
    private String logTag = ClingDeletableImageView.class.getSimpleName();

    public ClingDeletableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attributes = attrs;
        LogUtil.enableTag(logTag);
    }
}
