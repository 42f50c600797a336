package fendelor.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;
import fendelor.gui.LayerCanvas;
import fendelor.util.PropertyManagerMe;

/**
 * Job 2: the storage choices of initDir. A second card is a folder named like a card mount
 * ("sdcard1") on another file system (/dev/shm), which FileSystemRegistry tells apart by its size.
 * The low-memory warning needs a card with less than 32 MB free, which this machine has not.
 */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Path mCard;

	@After
	public void removeCard() throws Exception {
		if (mCard != null)
			Files.walk(mCard).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	@Test
	public void severalRootsAskWhereThenChangeRootMovesTheAppFolder() throws Exception {
		File storage = tmp.getRoot();
		mCard = Files.createTempDirectory(Paths.get("/dev/shm"), "card");
		Files.createSymbolicLink(new File(storage, "sdcard1").toPath(), mCard);
		String phone = "file://" + storage.getAbsolutePath() + "/";
		String card = phone + "sdcard1/";

		// first start: two roots, the user picks the card
		ShellUser u = new ShellUser(storage);
		u.runUntil(List.class, 8000);
		assertEquals("Karten Verzeichnis wählen", String.valueOf(u.app.getTitle()));
		assertEquals(2, u.rows().split("\\|").length);
		u.row("sdcard1/");
		u.accept();
		assertTrue(new File(mCard.toFile(), "navbr/navbr.info").exists());
		assertEquals(card + "navbr/", PropertyManagerMe.getInstance().getProperty("app"));
		new File(mCard.toFile(), "navbr/maps/m.txt").createNewFile();
		// the setting "Anwendungs Verzeichnis" now names a folder on the phone, which is not there yet
		PropertyManagerMe.getInstance().setProperty("app", phone + "navbr/");
		u.exit();

		// next start: the user picks the phone, whose root has no app folder: changeRoot offers
		// to move the one of the card, deleting the old one
		u = new ShellUser(storage);
		u.runUntil(List.class, 8000);
		u.row(storage.getAbsolutePath() + "/");
		assertTrue(u.current() instanceof Form);
		assertTrue(String.valueOf(u.app.getTitle()).endsWith(" Verzeichnis ändern"));
		CheckBox delete = u.find(u.app.getWindow().getDecorView(), CheckBox.class);
		((CheckBox) ((android.view.ViewGroup) delete.getParent()).getChildAt(1)).setChecked(true);
		assertTrue(u.press("Weiter"));
		for (int i = 0; i < 100 && !u.app.isFinishing(); i++)
			u.run(50);
		assertTrue(u.app.isFinishing());
		assertTrue(new File(storage, "navbr/navbr.info").exists());
		assertTrue(new File(storage, "navbr/maps/m.txt").exists());
		assertFalse(new File(mCard.toFile(), "navbr").exists());
		assertEquals(phone + "navbr/", PropertyManagerMe.getInstance().getProperty("app"));
	}

	@Test
	public void noCardAsksThenUsesThePhoneMemory() throws Exception {
		// no card: the storage path is no folder that can be listed
		ShellUser u = new ShellUser(tmp.newFile("card"));
		u.run(2000);
		assertTrue(u.alert() != null);
		u.alertButton("OK");
		u.accept();
		String app = PropertyManagerMe.getInstance().getProperty("app");
		assertEquals("file://" + u.app.getFilesDir().getAbsolutePath() + "/navbr/", app);
		assertTrue(new File(u.app.getFilesDir(), "navbr/navbr.info").exists());
	}
}
