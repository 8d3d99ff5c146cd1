package com.dorvevo;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

/**
 * Address bar: an AutoCompleteTextView with a clear button over its right end. Browser keeps 35 px
 * of right padding in the text so typed text does not run under the button.
 */
public class AdvancedAutoCompleteTextView extends RelativeLayout {
    private AutoCompleteTextView editText;
    private ImageView clearButton;

    public AdvancedAutoCompleteTextView(Context context) {
        super(context);
        init(context);
    }

    public AdvancedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        editText = new AutoCompleteTextView(context);
        // One line, so the Done key runs the editor action instead of adding a new line.
        editText.setSingleLine(true);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(editText, textParams);

        clearButton = new ImageView(context);
        clearButton.setImageResource(R.drawable.clear);
        RelativeLayout.LayoutParams clearParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        clearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clearParams.addRule(RelativeLayout.CENTER_VERTICAL);
        clearParams.rightMargin = 8;
        addView(clearButton, clearParams);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editText.setText("");
            }
        });
    }

    public AutoCompleteTextView getEdiTextView() {
        return editText;
    }

    /**
     * Sets the text without filtering, so an address set by the page does not pop up suggestions.
     */
    public void setText(CharSequence text) {
        editText.setText(text, false);
    }

    public Editable getText() {
        return editText.getText();
    }

    public int length() {
        return editText.length();
    }

    public void setThreshold(int threshold) {
        editText.setThreshold(threshold);
    }

    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        editText.setAdapter(adapter);
    }
}
