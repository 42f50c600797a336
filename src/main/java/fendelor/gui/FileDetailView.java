package fendelor.gui;

/**
 * Shows a file under a display name and builds the real file name back from a new display name.
 */
public interface FileDetailView {
	String getName(String fileNameNoPath);
	String getDetailTail(String newName, String oldFileNameNoPath);
}
