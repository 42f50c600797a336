/*
 * Edits a string in an Android EditText whose input type is the constraints value. Text flows both
 * ways: setString and setConstraints store the value and post update() to the UI thread, and user
 * edits come back through the text watcher into mText and notifyStateChanged(). The mSetting flag
 * marks writes made by update() so they are not reported as user edits.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * A text entry. The constraints are Android InputType values (0 = not editable, 1 = text,
 * 0x1002 = signed number, 0x3002 = signed decimal), as the callers pass them.
 */
public class TextField extends Item {
	public static final int ANY = InputType.TYPE_CLASS_TEXT;
	public static final int EMAILADDR = InputType.TYPE_CLASS_TEXT;
	public static final int PHONENUMBER = InputType.TYPE_CLASS_PHONE;

	private String mText;
	private int mMaxSize;
	private int mConstraints;
	private EditText mEdit;
	private boolean mSetting;

	public TextField(String label, String text, int maxSize, int constraints) {
		super(label);
		mText = text != null ? text : "";
		mMaxSize = maxSize;
		mConstraints = constraints;
	}

	View createWidget(Context ctx) {
		mEdit = new EditText(ctx);
		// Caps typed or pasted input at mMaxSize characters.
		mEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxSize) });
		update();
		mEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Skips changes made by update() and changes that leave the text as it was, so
				// each real edit notifies listeners once.
				if (!mSetting && !s.toString().equals(mText)) {
					mText = s.toString();
					notifyStateChanged();
				}
			}
		});
		return mEdit;
	}

	private void update() {
		if (mEdit != null) {
			mSetting = true;
			mEdit.setInputType(mConstraints);
			// Constraints of 0 (TYPE_NULL) disable the field.
			mEdit.setEnabled(mConstraints != InputType.TYPE_NULL);
			mEdit.setText(mText);
			mSetting = false;
		}
	}

	public String getString() {
		return mText;
	}

	public void setString(String text) {
		mText = text != null ? text : "";
		Display.runOnUi(new Runnable() {
			public void run() {
				update();
			}
		});
	}

	public void setConstraints(int constraints) {
		mConstraints = constraints;
		Display.runOnUi(new Runnable() {
			public void run() {
				update();
			}
		});
	}
}
