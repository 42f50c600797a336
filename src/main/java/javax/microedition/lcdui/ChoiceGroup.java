/*
 * ChoiceGroup keeps its model in three parallel vectors indexed alike; the widgets only mirror it.
 * createWidget builds the views from the model. update copies the selection into whichever widget
 * exists, and widget listeners write a user's change back through setSelected before calling
 * notifyStateChanged. For types other than MULTIPLE, setSelected keeps exactly one entry true once
 * any exists.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.Vector;

/**
 * Choices in a Form: POPUP is a Spinner on a ChoiceAdapter, MULTIPLE check boxes, EXCLUSIVE
 * radio buttons. A user's change reaches the form's ItemStateListener.
 */
public class ChoiceGroup extends Item implements Choice {
	private final int mType;
	private final Vector<String> mStrings = new Vector<String>();
	private final Vector<Image> mImages = new Vector<Image>();
	private final Vector<Boolean> mSelected = new Vector<Boolean>();
	private Spinner mSpinner;
	private CompoundButton[] mButtons;

	public ChoiceGroup(String label, int choiceType) {
		super(label);
		mType = choiceType;
	}

	public ChoiceGroup(String label, int choiceType, String[] stringElements, Image[] imageElements) {
		this(label, choiceType);
		for (int i = 0; i < stringElements.length; i++)
			append(stringElements[i], imageElements != null ? imageElements[i] : null);
	}

	public int append(String stringPart, Image imagePart) {
		mStrings.addElement(stringPart);
		mImages.addElement(imagePart);
		// The first element of a single-choice group starts selected: appending A then B gives
		// [true, false]. In MULTIPLE, all start cleared.
		mSelected.addElement(mType != MULTIPLE && mSelected.isEmpty());
		return mStrings.size() - 1;
	}

	public boolean isSelected(int elementNum) {
		return mSelected.elementAt(elementNum);
	}

	public int getSelectedIndex() {
		if (mType == MULTIPLE)
			return -1;
		// -1 when the group is empty.
		return mSelected.indexOf(Boolean.TRUE);
	}

	public void setSelectedIndex(int elementNum, boolean selected) {
		// Deselecting in a single-choice group is ignored, so one entry stays selected.
		if (selected || mType == MULTIPLE)
			setSelected(elementNum, selected);
		// Widgets may not exist yet, and update skips whatever is missing.
		Display.runOnUi(new Runnable() {
			public void run() {
				update();
			}
		});
	}

	View createWidget(Context ctx) {
		final int n = mStrings.size();
		if (mType == POPUP) {
			mSpinner = new Spinner(ctx, Spinner.MODE_DROPDOWN);
			ChoiceAdapter adapter = new ChoiceAdapter(ctx, mSpinner);
			for (int i = 0; i < n; i++)
				adapter.append(mStrings.elementAt(i), mImages.elementAt(i));
			mSpinner.setAdapter(adapter);
			update();
			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// setSelection in update also fires this listener; comparing with the model
					// keeps program changes from reaching the form's listener.
					if (position != getSelectedIndex()) {
						setSelected(position, true);
						notifyStateChanged();
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			return mSpinner;
		}
		// RadioGroup unchecks its other radio buttons by view id, which is why each button gets a
		// generated id.
		LinearLayout group = mType == EXCLUSIVE ? new RadioGroup(ctx) : new LinearLayout(ctx);
		group.setOrientation(LinearLayout.VERTICAL);
		mButtons = new CompoundButton[n];
		for (int i = 0; i < n; i++) {
			mButtons[i] = mType == EXCLUSIVE ? new RadioButton(ctx) : new CheckBox(ctx);
			mButtons[i].setId(View.generateViewId());
			mButtons[i].setText(mStrings.elementAt(i));
			group.addView(mButtons[i]);
		}
		// Runs before the listeners are attached, so the initial checks send no notifications.
		update();
		for (int i = 0; i < n; i++) {
			final int idx = i;
			mButtons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton b, boolean checked) {
					// When a radio button is picked, the old one fires with checked false. That
					// event is ignored, and only the new one updates the model.
					if (checked != isSelected(idx) && (checked || mType == MULTIPLE)) {
						setSelected(idx, checked);
						notifyStateChanged();
					}
				}
			});
		}
		return group;
	}

	private void setSelected(int elementNum, boolean selected) {
		if (mType == MULTIPLE)
			mSelected.setElementAt(selected, elementNum);
		else
			for (int i = 0; i < mSelected.size(); i++)
				mSelected.setElementAt(i == elementNum, i);
	}

	private void update() {
		// Skipped when nothing is selected, since -1 is no valid spinner position.
		if (mSpinner != null && getSelectedIndex() >= 0)
			mSpinner.setSelection(getSelectedIndex());
		if (mButtons != null)
			for (int i = 0; i < mButtons.length; i++)
				mButtons[i].setChecked(isSelected(i));
	}
}
