/*
 * A vertical LinearLayout that inflates a title header as its first child and sets that header's
 * text from the XML title attribute. Content declared inside it in XML is added after the
 * constructor, so it stacks under the title.
 */
package com.brabefen.luna.commons.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.brabefen.luna.commons.R;

public class TitledViewGroup extends LinearLayout {
    public TextView titleView;

    public TitledViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs, 0);
    }

    public TitledViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs, defStyleAttr);
    }

    public TitledViewGroup(Context context) {
        super(context);
        initialize(null, 0);
    }

    public final void initialize(AttributeSet attrs, int defStyle) {
        // Orientation is set before inflating so the title and any later children stack top to
        // bottom.
        setOrientation(VERTICAL);
        Context context = getContext();
        inflate(context, R.layout.view_titled_group, this);

        // Unlike the ripple row, attrs is read even when null; a missing title attribute gives a
        // null string, which TextView shows as empty text.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TitledViewGroup, defStyle, 0);
        String titleText = ta.getString(R.styleable.TitledViewGroup_title);
        ta.recycle();

        titleView = findViewById(R.id.titled_view_group_title);
        titleView.setText(titleText);
    }

    public void setTitle(@StringRes int title) {
        titleView.setText(title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
