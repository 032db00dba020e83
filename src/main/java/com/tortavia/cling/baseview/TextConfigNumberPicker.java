/*
 * Restyles the number picker's text field: each addView overload the class overrides passes the
 * new child through styleEditText. Any EditText child, such as the picker's input field when its
 * layout is inflated into it, gets the checked-tab color and an 18 sp size as it is attached.
 */
package com.tortavia.cling.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.tortavia.cling.R;

public class TextConfigNumberPicker extends NumberPicker {

    public TextConfigNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Non-EditText children are left untouched; setTextSize(18) is in scaled pixels.
     */
    private void styleEditText(View v){
        if(v instanceof EditText){
            EditText editText = (EditText)v;
            editText.setTextColor(getResources().getColor(R.color.tab_text_color_checked));
            editText.setTextSize(18);
        }
    }

    @Override
    public void addView(View child) {
        // The superclass add comes first so the child is attached before it is restyled.
        super.addView(child);
        styleEditText(child);
    }

    public TextConfigNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleEditText(child);
    }


}
