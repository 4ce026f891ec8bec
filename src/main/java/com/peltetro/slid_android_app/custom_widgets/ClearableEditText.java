/*
 * Builds a single-line URL entry field and a clear button inside this RelativeLayout, in code;
 * every constructor ends in init, so both children exist however the view is created. A text
 * watcher ties the button's visibility to whether the field holds text, and the button empties the
 * field.
 */
package com.peltetro.slid_android_app.custom_widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.peltetro.slid_android_app.R;

/**
 * A one-line text field (id clearable_edit) with a button that empties it, shown while it holds
 * text.
 */
public class ClearableEditText extends RelativeLayout {

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		final EditText edit = new EditText(getContext());
		// The fixed id lets the screen holding this widget reach the inner field with
		// findViewById.
		edit.setId(R.id.clearable_edit);
		edit.setSingleLine(true);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edit.setTextColor(getResources().getColor(R.color.white));
		edit.setHintTextColor(getResources().getColor(R.color.white_50_alpha));
		edit.setHint("http://");

		// Starts GONE because a new field is empty; afterTextChanged makes it VISIBLE on the first
		// character.
		final Button clear = new Button(getContext());
		clear.setText("\u00D7");
		clear.setVisibility(GONE);
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged with length 0, which hides this button
				// again.
				edit.setText("");
			}
		});
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				clear.setVisibility(s.length() > 0 ? VISIBLE : GONE);
			}
		});

		LayoutParams clearParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		clearParams.addRule(ALIGN_PARENT_RIGHT);
		clearParams.addRule(CENTER_VERTICAL);
		// The button must have its id before the field's LEFT_OF rule reads it, so the field's
		// right edge stops at the button.
		clear.setId(generateViewId());
		addView(clear, clearParams);

		LayoutParams editParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editParams.addRule(LEFT_OF, clear.getId());
		addView(edit, editParams);
	}
}
