/*
 * A compound row view that inflates a layout holding a title text, a value text and a container,
 * then keeps those three children in public fields. Every constructor funnels into initialize,
 * which must run before any getter or setter because they all dereference those fields. When XML
 * attributes are present, their title, value and valueAllCaps settings are applied once at
 * construction. Later changes go through setters that forward straight to the matching child, and
 * setEnabled spreads one state over all three children.
 */
package com.brabefen.luna.commons.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brabefen.luna.commons.R;

@Deprecated
public class RippleTitleValueView extends LinearLayout {
    public TextView titleView;
    public TextView valueView;
    public View containerView;

    public RippleTitleValueView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs, 0, 0);
    }

    public RippleTitleValueView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs, defStyleAttr, 0);
    }

    public RippleTitleValueView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(attrs, defStyleAttr, defStyleRes);
    }

    public RippleTitleValueView(Context context) {
        super(context);
        initialize(null, 0, 0);
    }

    /**
     * Returns the title's current text as a String, whether it was set from a resource id, a
     * String or XML.
     */
    public String getTitle() {
        return titleView.getText().toString();
    }

    public String getValue() {
        return valueView.getText().toString();
    }

    /**
     * Runs once from each constructor; inflating into this adds the layout's views as children, so
     * the three lookups below find them only after the inflate call.
     */
    public final void initialize(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        inflate(getContext(), R.layout.view_ripple_title_value, this);

        titleView = findViewById(R.id.ripple_title_value_title);
        valueView = findViewById(R.id.ripple_title_value_value);
        containerView = findViewById(R.id.ripple_title_value_container);

        // With no XML attributes, nothing below runs, so valueAllCaps keeps whatever the layout
        // sets, not the true default read further down.
        if (attrs == null) {
            return;
        }

        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.RippleTitleValueView,
                defStyleAttr,
                defStyleRes);

        String titleText = ta.getString(R.styleable.RippleTitleValueView_title);
        String valueText = ta.getString(R.styleable.RippleTitleValueView_value);
        // An absent valueAllCaps attribute counts as true, so XML-declared rows show their value
        // in capitals unless they set it false.
        boolean valueAllCaps = ta.getBoolean(R.styleable.RippleTitleValueView_valueAllCaps, true);
        // The strings and flag are already copied out, so the TypedArray is recycled before they
        // are applied.
        ta.recycle();

        setTitle(titleText);
        setValue(valueText);
        valueView.setAllCaps(valueAllCaps);
    }

    /**
     * One colour is applied to both texts; the container's look is left alone.
     */
    public void setColor(@ColorInt int color) {
        titleView.setTextColor(color);
        valueView.setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Children are set first and the group last, so the ripple container, the texts and the
        // row itself stay in one enabled state.
        titleView.setEnabled(enabled);
        valueView.setEnabled(enabled);
        containerView.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setTitle(@StringRes int title) {
        titleView.setText(title);
    }

    public void setValue(@StringRes int value) {
        valueView.setText(value);
    }

    public void setValueAllCaps(boolean allCaps) {
        valueView.setAllCaps(allCaps);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setValue(CharSequence value) {
        valueView.setText(value);
    }
}
