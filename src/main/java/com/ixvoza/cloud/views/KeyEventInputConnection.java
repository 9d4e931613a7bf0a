package com.ixvoza.cloud.views;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

class KeyEventInputConnection extends InputConnectionWrapper {

	final VodafoneEditText editText;
	
	public KeyEventInputConnection(VodafoneEditText editText, InputConnection target, boolean mutable) {
		super(target, mutable);
		this.editText = editText;
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		
		// forward DEL key events to the edit text's key listener
		if(action==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_DEL) {
			
			// The listener runs before the event is passed on, so it sees the text as it was
			// before this delete. A delete it consumed is not passed on, where the focused view's
			// listener would handle it again.
			if (editText.sendDeleteKey()) {
				return true;
			}
		}
		
		return super.sendKeyEvent(event);
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength) {
		// Keyboards may delete through this call instead of a DEL key; the listener is told once
		// per call, whatever the lengths.
		editText.sendDeleteKey();
		return super.deleteSurroundingText(beforeLength, afterLength);
	}
}
