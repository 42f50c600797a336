package fendelor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;

/** The message boxes as the jobs use them: ids of MessageBoxMe, AlertBox's timed info, list and choice. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs box on a worker, as the app does (showModal blocks), answers it with cmd and returns the id. */
	private static int modal(GuiUser u, final java.util.concurrent.Callable<Integer> box, String cmd) throws Exception {
		final int[] id = { 99 };
		Thread t = new Thread() {
			public void run() {
				try {
					id[0] = box.call();
				} catch (Exception e) {
				}
			}
		};
		t.start();
		u.d.runUntil(MessageBoxMe.class, 3000);
		u.d.run(200);
		assertTrue(u.d.press(cmd));
		t.join(3000);
		return id[0];
	}

	@Test
	public void boxesReturnTheChosenIdAndListenersGetThePick() throws Exception {
		final GuiUser u = GuiUser.start(tmp.getRoot());
		Displayable map = u.d.current();
		assertEquals(2, modal(u, () -> MessageBoxMe.showYesNoBox("Weiter?", "Frage"), "Ja"));
		assertSame(map, u.d.current());
		assertEquals(3, modal(u, () -> MessageBoxMe.showYesNoBox("Weiter?", "Frage"), "Nein"));
		assertEquals(-1, modal(u, () -> MessageBoxMe.showOkCancelBox("Weiter?", "Frage"), "Abbrechen"));
		assertEquals(1, modal(u, () -> MessageBoxMe.showInfoBox("Info"), "Ok"));

		// a timed info goes away by itself
		AlertBox.showInfo2("Info", "kurz", 300);
		u.d.run(100);
		assertEquals("Info|kurz", u.dialogText());
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		assertNull(u.dialogText());

		// a pick list hands the List to the listener; the previous screen comes back
		final Object[] got = new Object[2];
		CommandListener l = new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				got[0] = c;
				got[1] = d instanceof List ? Integer.valueOf(((List) d).getSelectedIndex()) : d;
			}
		};
		AlertBox.showList("Speicher", new String[] { "/sdcard/", "/ext/" }, l, null);
		u.d.run(300);
		u.row("/ext/");
		assertEquals(Integer.valueOf(1), got[1]);
		assertSame(map, u.d.current());

		// a choice form offers its commands and a cancel
		Command ok = new Command("Übernehmen", Command.OK, 1);
		AlertBox.showChoice("Auswahl", new Item[] { new StringItem(null, "Text") }, null, l, AlertType.INFO, new Command[] { ok });
		u.d.run(300);
		assertTrue(u.d.press("Übernehmen"));
		assertSame(ok, got[0]);
		AlertBox.showChoice("Auswahl", new Item[0], null, l, AlertType.INFO, new Command[] { ok });
		u.d.run(300);
		assertTrue(u.d.press("Abbrechen"));
		assertEquals(Command.CANCEL, ((Command) got[0]).getCommandType());
		assertSame(map, u.d.current());
	}
}
