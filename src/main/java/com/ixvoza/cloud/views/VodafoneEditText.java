/*
 * An EditText that keeps its own reference to the key listener and wraps every input connection it
 * creates. The wrapper gets this view and calls sendDeleteKey, which replays a DEL down event to
 * the stored listener. This way soft-keyboard deletes reach that listener.
 */
package com.ixvoza.cloud.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class VodafoneEditText extends EditText {

	private OnKeyListener keyListener = null;
	
	public VodafoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VodafoneEditText(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
	}
	
	public VodafoneEditText(Context context) {
		super(context);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		// The wrapper receives this view so it can call back into sendDeleteKey on deletes.
		KeyEventInputConnection keyEventConnection = new KeyEventInputConnection(this, connection, true);
		return keyEventConnection;
	}
	
	@Override
	public void setOnKeyListener(OnKeyListener keyListener) {
		super.setOnKeyListener(keyListener);
		// The listener is kept locally so sendDeleteKey can call it directly. Passing null clears
		// it, and sendDeleteKey then returns false.
		this.keyListener = keyListener;
	}
	
	/**
	 * Sends only a synthetic ACTION_DOWN; does nothing without a listener. Returns whether the
	 * listener consumed it.
	 */
	final boolean sendDeleteKey() {
		if(keyListener!=null) {
			KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL);
			return keyListener.onKey(this, KeyEvent.KEYCODE_DEL, keyEvent);
		}
		return false;
	}
}
