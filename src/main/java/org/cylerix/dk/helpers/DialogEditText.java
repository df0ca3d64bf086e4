/*
 * An EditText that asks for the soft keyboard whenever it gains focus and requests focus whenever
 * it or an ancestor becomes visible, so showing it brings up the keyboard. Every constructor calls
 * setup, so the listener is always attached.
 */
package org.cylerix.dk.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DialogEditText extends EditText {

	public DialogEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}
	
	public DialogEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}
	
	public DialogEditText(Context context) {
		super(context);
		setup();
	}
	
	protected InputMethodManager inputMethodManager;

	private void setup() {
		inputMethodManager =  (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		this.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
					inputMethodManager.showSoftInput(DialogEditText.this, InputMethodManager.SHOW_FORCED);
				}
			}
			
		});
	}

	@Override
	protected void onVisibilityChanged(View changedView,
			int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// changedView may be an ancestor, so showing a containing dialog also triggers focus here.
		if(visibility == EditText.VISIBLE ){
			this.requestFocus();
		}
	}
}
