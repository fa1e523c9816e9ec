package com.valtalia.enews.protocol.http;

import android.os.AsyncTask;
import android.util.Log;

import com.valtalia.enews.protocol.files.FileManager;
import com.valtalia.enews.protocol.internal.InternalURLHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches the portal's offline.zip when it has changed and replaces the "offline" directory with
 * its contents.
 */
public class OfflineDownloader extends AsyncTask<Void, Void, Void> {

	private HttpFileDownloader httpFileDownloader;
    private String portalUrl;
    private static final int BUFFER_SIZE = 8 * 1024;

	/**
	 * Downloads the offline.zip and extract it to local storage
	 */
	public OfflineDownloader(String portalUrl) {
		this.portalUrl = portalUrl;
        httpFileDownloader = new HttpFileDownloader();
	}

	@Override
	protected Void doInBackground(Void... voids) {
        String offlineUrl = portalUrl + "offline.zip";
		File offlineZipFile = FileManager.getFile("offline.zip");

		// Download the file
		HttpFileDownloader.Result result = httpFileDownloader.get(offlineUrl, InternalURLHandler.getOfflineETag(), offlineZipFile);

		// Evaluate the result
		if (result instanceof HttpFileDownloader.SuccesResult) {
			// If successful unpack the file
			HttpFileDownloader.SuccesResult successResult = (HttpFileDownloader.SuccesResult) result;

			File offlineDir = FileManager.getFile("offline");

			// Extraction goes to a temp directory first, so a failed unzip leaves the current
			// offline directory as it was.
			File tempOfflineDir = FileManager.getTempFile(offlineDir);
			// Clears leftovers from an earlier failed run so stale entries don't mix with the new
			// ones.
			FileManager.delete(tempOfflineDir);

			try {
				// Entries are written relative to the temp directory's parent. Only entries under
				// the temp directory's own name end up in what is renamed to offline.
				unzip(offlineZipFile, tempOfflineDir.getParent());
				// If this throws, the existing files are still intact
				FileManager.delete(offlineDir);
				// Stored only after a successful swap, so a failed unzip or rename leads to a full
				// download next time.
				if (tempOfflineDir.renameTo(offlineDir))
					InternalURLHandler.storeOfflineETag(successResult.eTag);
			} catch(IOException exception) {
				// Unzipping failed
				Log.e(getClass().toString(), "Offline.zip unzipping failed", exception);
				FileManager.delete(tempOfflineDir);
			}

		} else if (result instanceof HttpFileDownloader.NotModifiedResult) {
			// If not modified do nothing
			Log.i(getClass().toString(), "Offline.zip not modified");
		} else if (result instanceof HttpFileDownloader.FailedResult) {
			// If failed also do nothing, but diagnose
			HttpFileDownloader.FailedResult failedResult = (HttpFileDownloader.FailedResult) result;
			Log.i(getClass().toString(), "Offline.zip download failed: " + failedResult.message);
		}

		return null;
	}

	private void unzip(File zipFilePath, String destDirPath) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		// The trailing separator stops a sibling sharing the prefix, such as "offline2" beside
		// "offline", from passing the startsWith check.
		String destDirCanonicalPath = new File(destDirPath).getCanonicalPath() + File.separator;
		ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath));
		ZipEntry zipEntry = zipInputStream.getNextEntry();
		while (zipEntry != null) {
			String zipEntryName = zipEntry.getName();
			File newFile = new File(destDirPath + File.separator + zipEntryName);
			// Skip entries that would end up outside the destination directory
			if (!newFile.getCanonicalPath().startsWith(destDirCanonicalPath)) {
				zipInputStream.closeEntry();
				zipEntry = zipInputStream.getNextEntry();
				continue;
			}
			(newFile.getParentFile()).mkdirs();
			if (!zipEntry.isDirectory()) {
				FileOutputStream fileOutputStream = new FileOutputStream(newFile);
				try {
					int b = 0;
					int bytesRead = 0;

					while ((bytesRead = zipInputStream.read(buffer, b, BUFFER_SIZE - b)) > -1) {
						b += bytesRead;
						if (b == BUFFER_SIZE) {
							fileOutputStream.write(buffer, 0, BUFFER_SIZE);
							b = 0;
						}
					}
					if (b > 0) {
						fileOutputStream.write(buffer, 0, b);
					}
				} finally {
					fileOutputStream.close();
				}
			} else {
				newFile.mkdirs();
			}
			zipInputStream.closeEntry();
			zipEntry = zipInputStream.getNextEntry();
		}
		zipInputStream.close();
	}


}
