package com.Lanvivio.Musica;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Binds the preference's views and lets the title wrap over
	 * multiple lines.
	 *
	 * @param holder The PreferenceViewHolder which provides references to the views to be
	 *               updated.
	 */
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
	    super.onBindViewHolder(holder);
	    // The view can be missing in a custom layout, so null is skipped below.
	    final TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
	    
	    if (titleTextView != null) {
		// Lets the title wrap over several lines instead of being cut to one.
		titleTextView.setSingleLine(false);
	    }
	}
}
