/*
 * Small stateless helpers over java.io.File for the app's files directory and external storage,
 * which can be called in any order.
 */
package com.dalnemex.tinyterm;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

public class CenFileManager {
	
	public static boolean isExternalStorageWritable()
	{
		boolean writable = false;
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	writable = true;
	    }
	    return writable;
	}

	/**
	 * Returns null, not an empty array, when the arguments are invalid or nothing matches. The
	 * extension is inserted into the pattern as a regular expression.
	 */
	public static File[] findFilesByExtension(File directory, final String extension) {
		File[] files = null;
		
		if (directory == null || !directory.exists() || !directory.isDirectory() || extension == null || extension.isEmpty())
			return files;
		
		String[] names = directory.list();
		
		if (names != null && names.length != 0) {
			ArrayList<File> matchingFiles = new ArrayList<File>();
			for (String name : names) {
				if (Pattern.matches("^.*\\." + extension + "$", name)) {
					matchingFiles.add(new File(directory, name));
				}
			}
			
			if (matchingFiles.size() > 0) {
				files = matchingFiles.toArray(new File[matchingFiles.size()]);
			}
		}
		
		return files;
	}

	public static File generateUniqueFileName(File directory, String prefix, String extension)
	{
		String fileName;
		int i = 0;
		HashSet<String> files;

		String[] list = directory.list();
		
		if (list != null)
			files = new HashSet<String>(Arrays.asList(list));
		else
			files = new HashSet<String>();
		
		// Tries "prefix.ext" first, then "prefix_1.ext", "prefix_2.ext" and so on; with a.txt and
		// a_1.txt present, a_2.txt is returned. The name is only checked against the listing and
		// is not reserved.
		while (true) {
			if (i == 0)
				fileName = prefix + "." + extension;
			else
				fileName = prefix + "_" + Integer.toString(i) + "." + extension;
			i++;
			
			if (!files.contains(fileName))
				break;
		}
		
		return new File(directory, fileName);
	}
	
	public static File getPathFromFilesFolder(Context context, String subPath) {
		File dir = context.getFilesDir();
		File path = new File(dir, subPath);
		return path;
	}
	
	public static String getContentsOfFile(File file) throws IOException {
		int size = (int) file.length();
		byte[] buffer = new byte[size];
		int position = 0, length = 0;
		
		try (FileInputStream fis = new FileInputStream(file)) {
			// Reads until the buffer sized from length() is full or the stream ends, then decodes
			// the bytes as UTF-8.
			while((length = fis.read(buffer, position, size - position)) > 0) {
				position += length;
			}
		}
		return new String(buffer, "UTF-8");
	}
	
}
