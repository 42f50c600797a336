package javax.microedition.lcdui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

import onyx.microedition.lcdui.ListEx;
import onyx.microedition.lcdui.ListItem;

/**
 * A list screen: a ListView whose rows live in a ChoiceAdapter. A click selects the row and fires
 * the select command; a long press on a row with commands lists them. Rows appended as ListItems
 * (type EXPAND and RichList) are addressed by their item id instead of their position.
 */
public class List extends Displayable implements Choice, ListEx {
	private final int mListType;
	private ListView mListView;
	private final ChoiceAdapter mAdapter;
	private Command mSelectCommand;
	private int mSelected = -1;

	public List(String title, int listType) {
		mTitle = title;
		mListType = listType;
		Context ctx = MIDlet.getContext();
		mListView = new ListView(ctx);
		mAdapter = new ChoiceAdapter(ctx, mListView);
		// rows may be changed from any thread; the adapter posts those changes to the UI thread
		mAdapter.mThread = Looper.getMainLooper().getThread();
	}

	View createView(MIDlet midlet) {
		if (mListView.getContext() != midlet) {
			mListView = new ListView(midlet);
			mAdapter.mView = mListView;
		}
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(position);
				if ((mListType == IMPLICIT || mListType == EXPAND) && mSelectCommand != null)
					fire(mSelectCommand);
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return showRowCommands(position);
			}
		});
		return withTicker(midlet, mListView);
	}

	private boolean showRowCommands(int position) {
		final Command[] cmds = mAdapter.objects.get(position).mCommands;
		if (cmds == null || cmds.length == 0)
			return false;
		select(position);
		String[] labels = new String[cmds.length];
		for (int i = 0; i < cmds.length; i++)
			labels[i] = cmds[i].getLabel();
		new AlertDialog.Builder(mListView.getContext()).setItems(labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				fire(cmds[which]);
			}
		}).show();
		return true;
	}

	private synchronized void select(int position) {
		if (mSelected >= 0 && mSelected < mAdapter.getCount())
			mAdapter.objects.get(mSelected).mSelected = false;
		mSelected = position;
		if (position >= 0 && position < mAdapter.getCount())
			mAdapter.objects.get(position).mSelected = true;
	}

	/** Position of the row with index or item id elementNum. */
	private int position(int elementNum) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			int id = mAdapter.objects.get(i).mId;
			if (id >= 0 && id == elementNum)
				return i;
		}
		return elementNum;
	}

	public int append(String stringPart, Image imagePart) {
		return selectFirst(mAdapter.append(stringPart, imagePart));
	}

	/**
	 * A group's header (the mParent of its items) is one row with the group's items under it: an
	 * item goes after the items already under its header, and a header holding items already is
	 * not appended again (its id is returned).
	 */
	public int append(ListItem item) {
		int h = mAdapter.objects.indexOf(new DataHolder(item.mParent != null ? item.mParent : item));
		DataHolder header = h < 0 ? null : mAdapter.objects.get(h);
		int pos;
		if (header == null || (item.mParent == null && header.mChilds == null)) {
			pos = selectFirst(mAdapter.append(item));
		} else if (item.mParent == null) {
			return header.mId >= 0 ? header.mId : h;
		} else {
			if (header.mChilds == null)
				header.mChilds = new ArrayList<DataHolder>();
			pos = mAdapter.insert(h + header.mChilds.size() + 1, item);
			header.mChilds.add(mAdapter.objects.get(pos));
		}
		return item.mId >= 0 ? item.mId : pos;
	}

	/** As in MIDP, the first row appended to an empty IMPLICIT or EXCLUSIVE list is selected. */
	private int selectFirst(int pos) {
		if (pos == 0 && (mListType == IMPLICIT || mListType == EXCLUSIVE))
			select(0);
		return pos;
	}

	public int set(int elementNum, String stringPart, Image imagePart) {
		return mAdapter.set(position(elementNum), stringPart, imagePart);
	}

	public String getString(int elementNum) {
		return mAdapter.objects.get(position(elementNum)).mText;
	}

	public int size() {
		return mAdapter.getCount();
	}

	public synchronized void deleteAll() {
		mSelected = -1;
		mAdapter.deleteAll();
	}

	public synchronized int getSelectedIndex() {
		if (mSelected < 0 || mSelected >= mAdapter.getCount())
			return -1;
		int id = mAdapter.objects.get(mSelected).mId;
		return id >= 0 ? id : mSelected;
	}

	public void setSelectedIndex(int elementNum, boolean selected) {
		final int pos = position(elementNum);
		if (selected)
			select(pos);
		Display.runOnUi(new Runnable() {
			public void run() {
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(pos);
			}
		});
	}

	public void setSelectCommand(Command command) {
		mSelectCommand = command;
		if (command != null)
			addCommand(command);
	}

	public int getItemIdByItemName(String itemName) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			DataHolder d = mAdapter.objects.get(i);
			if (d.mText != null && d.mText.equals(itemName))
				return d.mId >= 0 ? d.mId : i;
		}
		return -1;
	}
}
