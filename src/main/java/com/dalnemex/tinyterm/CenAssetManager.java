package com.dalnemex.tinyterm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Copies asset folders into the app's files folder, gated by a number stored in the "version"
 * file.
 */
public class CenAssetManager {

	private int versionNumber = 1;
	private static final String versionFile = "version";
	private Context mContext;
	private ArrayList<AssetFolder> mAssetFolders;
	private boolean copyFailed = false;

	public CenAssetManager(Context context) {
		mContext = context;
		mAssetFolders = new ArrayList<AssetFolder>();
	}

	private class AssetFolder {
		
		String path;
		boolean copyIfExists;
		
	}
	
	public void AddAssetFolder(String assetFolder, boolean copyIfExists) {
		AssetFolder folder = new AssetFolder();
		folder.path = assetFolder;
		folder.copyIfExists = copyIfExists;
		mAssetFolders.add(folder);
	}

	public void copyAssetsToInternalStorage() {
		// Nothing is copied unless the stored version is missing or lower than versionNumber; then
		// every registered folder is visited. The version is written only once every copy has
		// succeeded, so a failed or interrupted copy is repeated on the next start.
		if (shouldCopyAssets()) {
			for (AssetFolder assetFolder : mAssetFolders) {
				copyAssetToInternalStorage(assetFolder);
			}
			if (!copyFailed) {
				try {
					FileOutputStream fos = new FileOutputStream(new File(mContext.getFilesDir(), versionFile));
					fos.write(Integer.valueOf(versionNumber).toString().getBytes());
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void createInternalPath(String path) {
		File dir = new File(mContext.getFilesDir(), path);
		
		if (!dir.exists()) {
			// mkdir creates one level only, so a nested path needs its parent to exist already.
			dir.mkdir();
		}
	}

	private void copyAssetToInternalStorage(AssetFolder folder) {
		try {
			// copyIfExists false skips a folder that already exists, whatever its contents.
			if (folder.copyIfExists || !(new File(mContext.getFilesDir(), folder.path).exists())) {
				createInternalPath(folder.path);
				String[] assets = mContext.getResources().getAssets().list(folder.path);
				
				for (String asset : assets) {
					copyAssetToInternalPath(folder.path, asset);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			copyFailed = true;
		}
	}

	private void copyAssetToInternalPath(String assetPath, String assetName) {
		try {
			createInternalPath(assetPath);
			File dir = new File(mContext.getFilesDir(), assetPath);
			File file = new File(dir, assetName);
			
			// An existing file is replaced, not merged.
			if (file.exists())
				file.delete();
			
			file.createNewFile();
			try (InputStream is = mContext.getResources().getAssets().open(new File(assetPath, assetName).toString());
					OutputStream os = new FileOutputStream(file)) {
				byte[] buffer = new byte[1024];
				int length = 0;
				
				while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			copyFailed = true;
		} catch (IOException e) {
			e.printStackTrace();
			copyFailed = true;
		}
	}

	private boolean shouldCopyAssets() {
		try {
			File fd = new File(mContext.getFilesDir(), versionFile);
			
			// First run: report that copying is needed; the version is written after the copy.
			if (!fd.exists()) {
				return true;
			}

			FileInputStream fis = new FileInputStream(fd);
			int size = (int) fd.length();
			byte[] buffer = new byte[size];
			int position = 0, length = 0;
			
			while((length = fis.read(buffer, position, size - position)) > 0) {
				position += length;
			}
			
			fis.close();
			String versionValue = new String(buffer, "UTF-8");
			// The file must hold only the decimal number, because the whole content is parsed. An
			// empty or unreadable one counts as version 0, so the assets are copied again.
			int version = 0;
			try {
				version = Integer.parseInt(versionValue);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// A lower stored version deletes the file and recurses, which returns true; an equal
			// or higher one returns false.
			if (versionNumber > version) {
				fd.delete();
				return shouldCopyAssets();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	public void SetVersion(int version) {
		versionNumber = version;
	}
}
