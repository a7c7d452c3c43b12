/*
 * Gathers files, one at a time or from folders, each with an optional alias that sets its folder
 * inside the archive. It then writes them into a single zip in a tinyterm folder under the public
 * Downloads directory, in the order they were added.
 */
package com.dalnemex.tinyterm;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CenFileCollection {
	
	private class CenFile {
		public File path;
		public String pathAlias;
	}
	
	private ArrayList<CenFile> mFiles;
	private Context mContext;
	
	public CenFileCollection(Context context) {
		mContext = context;
		mFiles = new ArrayList<CenFileCollection.CenFile>();
	}

	public void addFile(String path, String pathAlias) throws FileNotFoundException {
		addFile(new File(path), pathAlias);
	}
	
	public void addFile(File path, String pathAlias) throws FileNotFoundException {
		if (!path.exists()) {
			throw new FileNotFoundException();
		}
		
		CenFile cenFile = new CenFile();
		cenFile.path = path;
		cenFile.pathAlias = pathAlias;
		
		mFiles.add(cenFile);
	}
	
	public void addPath(String path, boolean recursive) throws FileNotFoundException {
		addPath(path, null, recursive);
	}
	
	public void addPath(String path, String pathAlias, boolean recursive) throws FileNotFoundException {
		addPath(new File(path), pathAlias, recursive);
	}
	
	public void addPath(File path, boolean recursive) throws FileNotFoundException {
		addPath(path, null, recursive);
	}
	

	/**
	 * A path that is not a directory, including one that does not exist, is ignored without error.
	 * Every file in the folder takes the same alias, and subfolders are walked only when recursive
	 * is true.
	 */
	public void addPath(File path, String pathAlias, boolean recursive) throws FileNotFoundException {
		if (!path.isDirectory())
			return;
		
		if (!path.exists()) {
			throw new FileNotFoundException();
		}
		
		for (String subPath : path.list()) {
			File fd = new File(path, subPath);
			
			if (!fd.isDirectory()) {
				addFile(fd, pathAlias);
			}
			else if (recursive) {
				addPath(fd, pathAlias, true);
			}
		}
	}
	
	public Uri getUriForZip(String prefix, String extension) throws FileNotFoundException, IOException {
		File file = getFileForZip(prefix, extension);
		return Uri.parse("file://" + file.getAbsolutePath());
	}
	
	public File getFileForZip(String prefix, String extension) throws FileNotFoundException, IOException {
		File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tinyterm");
		
		if (!exportDir.exists()) {
			exportDir.mkdir();
		}
		
		// The archive name is fixed by prefix and extension, for example TinyTERMConfig.ttconfig,
		// so each export replaces the previous file.
		File fd = new File(exportDir, prefix + "." + extension);
		
		if (fd.exists()) {
			fd.delete();
			fd.createNewFile();
		}
		
		FileOutputStream fos = new FileOutputStream(fd);
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
		
		try {
			String basePath = mContext.getFilesDir().toString();
			
			for (CenFile cenFile : mFiles) {
				String entryPath;
				
				// With an alias, the entry path is built from the alias and the file name only. An
				// empty alias puts the file at the top of the archive, as "a.tpx".
				if (cenFile.pathAlias != null) {
					entryPath = cenFile.pathAlias.isEmpty() ? cenFile.path.getName() : (new File(cenFile.pathAlias, cenFile.path.getName())).getPath();
				}
				else {
					// Without an alias, the entry path is the file's path relative to the files
					// directory, so "<filesDir>/tpxconfigs/a.tpx" becomes "tpxconfigs/a.tpx". This
					// requires the file to lie under that directory.
					entryPath = cenFile.path.getPath().substring(basePath.length() + 1);
				}
				
				ZipEntry entry = new ZipEntry(entryPath);
				// Each file is read whole as UTF-8 text and written back out with the platform's
				// default charset.
				String fileContents = CenFileManager.getContentsOfFile(cenFile.path);
				zos.putNextEntry(entry);
				zos.write(fileContents.getBytes());
				zos.closeEntry();
			}
		}
		finally {
			// Closing zos writes the zip's central directory and closes the streams beneath it.
			zos.close();
			fos.close();
		}
		
		return fd;
	}
}
