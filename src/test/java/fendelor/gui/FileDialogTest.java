/*
 * Drives a FileDialog through GuiUser on a temporary storage folder. It browses from the roots
 * down to work/a, picks a file, then copies, cuts, pastes, renames, creates a folder and deletes
 * it. Each step checks both the list rows and the files on disk. Every step starts in the folder
 * the previous step left open, so the order of the steps matters.
 */
package fendelor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import fendelor.MidpRunner;

/** The file explorer: roots and folders, "..", pick, copy/cut/paste, rename, create a folder, delete. */
@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the whole file so its content can be compared with the bytes written.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void browsePickCopyCutPasteRenameCreateDelete() throws Exception {
		File storage = tmp.getRoot();
		GuiUser u = GuiUser.start(storage);
		File work = new File(storage, "work"), a = new File(work, "a");
		a.mkdirs();
		new File(work, "b").mkdirs();
		Files.write(new File(a, "x.trk").toPath(), "abc".getBytes("UTF-8"));
		// picked[0] receives the path passed to onFileSelected, and picked[1] becomes "hidden"
		// once hide runs.
		final String[] picked = { null, null };
		FileDialog fd = new FileDialog("Explorer", "file:///", FileDialog.MODE_DEFAULT, null) {
			public void onFileSelected(String fileName) {
				picked[0] = fileName;
			}

			public void hide() {
				picked[1] = "hidden";
			}
		};
		fd.showDisplayable();
		u.d.runUntil(ListWithContext.class, 5000);
		// The first list shows the roots, and row matches the storage path as a prefix of the row
		// text.
		u.row(storage.getAbsolutePath());
		// Only requires that ".." comes first and that a work row follows.
		assertTrue(u.rows(), u.rows().matches("\\.\\.,.*work.*"));
		u.row("work");
		// Folders are listed with a trailing slash.
		assertEquals("..,b/,a/", u.rows());
		u.row("a");
		assertEquals("..,x.trk", u.rows());
		u.row("x.trk");
		assertTrue(picked[0], picked[0].endsWith("/work/a/x.trk"));
		assertEquals(picked[0], fd.getResult());

		// copy into work: the overwrite question comes first
		u.rowCommand("x.trk", "Kopieren");
		u.row("..");
		assertEquals("..,b/,a/", u.rows());
		// The long press is on row b, yet the copy lands in the folder shown, as work/x.trk.
		u.rowCommand("b", "Einfügen");
		assertTrue(u.dialogText(), u.dialogText().matches("Frage\\|Datei \".*/work/x.trk\" existiert bereits!\n\nÜberschreiben\\?"));
		u.answer("Ja");
		assertEquals("abc", read(new File(work, "x.trk")));
		assertTrue(new File(a, "x.trk").exists());
		// into the empty folder b, whose only row ".." is selected, through the options menu
		u.row("b");
		assertEquals("..", u.rows());
		// The empty folder offers no file row to long-press, so paste comes from the options menu.
		assertTrue(u.d.press("Einfügen"));
		u.answer("Ja");
		assertEquals("abc", read(new File(work, "b/x.trk")));
		u.row("..");

		// cut work/x.trk and paste it over a/x.trk
		Files.write(new File(work, "x.trk").toPath(), "new".getBytes("UTF-8"));
		u.rowCommand("x.trk", "Ausschneiden");
		u.row("a");
		u.rowCommand("x.trk", "Einfügen");
		u.answer("Ja");
		assertEquals("new", read(new File(a, "x.trk")));
		// A cut moves the file: the source is gone once the paste is confirmed.
		assertFalse(new File(work, "x.trk").exists());

		// rename and create a folder through the value dialog
		u.rowCommand("x.trk", "Umbenennen");
		assertTrue(u.d.current() instanceof MyGetValueDialog);
		u.type("Neuer Name", "y.trk");
		u.d.press("Ok");
		u.d.run(500);
		assertEquals("..,y.trk", u.rows());
		// The folder is created in a, the folder shown, not inside y.trk.
		u.rowCommand("y.trk", "Erzeuge");
		u.type("Name", "neu");
		u.d.press("Ok");
		u.d.run(500);
		assertTrue(new File(a, "neu").isDirectory());

		// delete asks; "Nein" keeps, "Ja" deletes
		u.rowCommand("neu", "Löschen");
		// dialogText joins the title and the message with "|".
		assertEquals("Frage|Willst du \"neu/\" wirklich löschen?", u.dialogText());
		u.answer("Nein");
		assertTrue(new File(a, "neu").exists());
		u.rowCommand("neu", "Löschen");
		u.answer("Ja");
		assertFalse(new File(a, "neu").exists());
		assertEquals("..,y.trk", u.rows());

		u.d.press("Zurück");
		// Leaving with Zurück calls hide.
		assertEquals("hidden", picked[1]);
	}
}
