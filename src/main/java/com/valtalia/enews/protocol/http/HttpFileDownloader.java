package com.valtalia.enews.protocol.http;

import android.util.Log;

import com.valtalia.enews.protocol.files.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches one URL into a file. It makes up to three attempts and can send an If-None-Match ETag or
 * resume a partial file.
 */
public class HttpFileDownloader {

	public interface Result {
	}

	public class SuccesResult implements Result {
		public String eTag;

		public SuccesResult(String eTag) {
			this.eTag = eTag;
		}
	}

	public class NotModifiedResult implements Result {
	}

	public class FailedResult implements Result {
		public String message;

		public FailedResult(String message) {
			this.message = message;
		}
	}

	/**
	 * Waits grow linearly: 5000 ms after the first failed attempt, 10000 ms after the second. A
	 * third failure is returned.
	 */
	private static final int MAX_DOWNLOAD_ATTEMPTS = 3;
	private static final long RETRY_INCREMENTAL_WAIT = 5000;
	private static final int HTTP_TIMEOUT = 20000;
	private static final int BUFFER_SIZE = 8 * 1024;

	/**
	 * One buffer per instance, so one instance must not run two get calls at the same time.
	 */
	private byte[] buffer;

	public HttpFileDownloader() {
		buffer = new byte[BUFFER_SIZE];
	}

    /**
     * Resuming writes into a temp file that survives failures. A later call then requests only the
     * missing bytes.
     */
    public Result get(String urlString, File savePath) {
        return get(urlString, null, savePath, true);
    }

    public Result get(String urlString, String eTag, File savePath) {
		return get(urlString, eTag, savePath, false);
	}
	
	public Result get(String urlString, String eTag, File savePath, boolean resume) {

		Result result = null;
		File destFile = null;
		URL url = null;

		FileOutputStream fileOutputStream = null;
		InputStream inputStream = null;
		HttpURLConnection urlConnection = null;

        if (resume) {
            // The destination file will later be moved to the correct position
            // when we're done downloading.
            destFile = FileManager.getTempFile(savePath);
        } else {
            // The destination file to use is the file provided
            destFile = savePath;
            // Deleting first means no Range header is sent and a stale file is never appended to.
            destFile.delete();
        }

        // Make sure the directory hierarchy exists that the file will be
        // stored in.
        destFile.getParentFile().mkdirs();

		// Attempt to download the file at the given url
		for (int i = 0; i < MAX_DOWNLOAD_ATTEMPTS; i++) {

			// Flag describing if the current attempt should be retried on
			// failure
			boolean retryOnFailure = true;

			// Exception handling
			try {
				// Get the url; a malformed url is never retried
				try {
					url = new URL(urlString);
				} catch (MalformedURLException malformedURLException) {
					retryOnFailure = false;
					throw malformedURLException;
				}

				// Open the connection
				urlConnection = (HttpURLConnection) url.openConnection();
				if (eTag != null)
					urlConnection.setRequestProperty("If-None-Match", eTag);
				urlConnection.setReadTimeout(HTTP_TIMEOUT);
				urlConnection.setConnectTimeout(HTTP_TIMEOUT);
				urlConnection.setRequestMethod("GET");

				// Determine how many bytes we already have.
                if (destFile.exists()) {
                    // For example, 12000 bytes on disk give "bytes=12000-".
                    long fileSize = destFile.length();
                    String rangeHeader = "bytes=" + fileSize + "-";
                    urlConnection.setRequestProperty("Range", rangeHeader);
                }

				// Open the connection
				urlConnection.connect();

				// Check if the response code is as expected
				int responseCode = urlConnection.getResponseCode();
				// Returned at once without retrying. In non-resume mode the target file is already
				// gone.
				if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					return new NotModifiedResult();
                } else if (responseCode !=  HttpURLConnection.HTTP_OK &&
                        !(destFile.exists() &&
                          responseCode == HttpURLConnection.HTTP_PARTIAL)) {
					// Set an error message
					String message = "HTTP request failed with response code=" + responseCode + ": " + url;
					// The server responded with an error
					return new FailedResult(message);
				}

				// Retrieves the downloaded bytes
				inputStream = null;
				int b = 0;
				try {
					inputStream = urlConnection.getInputStream();
					// Only a partial response continues the existing file
                    fileOutputStream = new
                        FileOutputStream(destFile, destFile.exists() && responseCode == HttpURLConnection.HTTP_PARTIAL);
					int bytesRead = 0;
					// Bytes collect in the buffer until it is full. b is the fill level, and each
					// write stores exactly 8 KiB until the tail.
					while ((bytesRead = inputStream.read(buffer, b, BUFFER_SIZE - b)) > -1) {
						b += bytesRead;
						if (b == BUFFER_SIZE) {
							// A failure while storing a full buffer is not retried
							try {
								fileOutputStream.write(buffer, 0, BUFFER_SIZE);
							} catch (IOException ioException) {
								retryOnFailure = false;
								throw ioException;
							}
							b = 0;
						}
					}
					if (b > 0) {
						fileOutputStream.write(buffer, 0, b);
					}
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				}

				// Everything went ok: the result carries the ETag header
				result = new SuccesResult(urlConnection.getHeaderField("Etag"));

				// Ensure that the directory structure exists before moving
				// the file to it's place.
				savePath.getParentFile().mkdirs();

				// Move the downloaded file to it's place
                if (destFile != savePath) {
                    // In resume mode the temp file replaces the target only after the whole body
                    // has been read.
                    destFile.renameTo(savePath);
                }

				// Break the loop
				break;

			} catch (IOException ioException) {
				// Wait a while before calling next attempt
				if (i + 1 < MAX_DOWNLOAD_ATTEMPTS && retryOnFailure) {
					try {
						long waitTime = (i + 1) * RETRY_INCREMENTAL_WAIT;
						Log.e(getClass().toString(), "Retrying in " + waitTime
								+ " seconds to download after something went wrong with attempt "
								+ (i + 1) + " out of " + MAX_DOWNLOAD_ATTEMPTS, ioException);
						Thread.sleep(waitTime);
						continue;
					} catch (InterruptedException interruptedException) {
						// An interrupt ends retrying and falls through to returning a failure.
						retryOnFailure = false;
					}
				}
				// If we want to resume, we should not delete the partial file.
                if (!resume) {
                    // Resume mode keeps the partial temp file so the next call continues it with a
                    // Range request.
                    destFile.delete();
                }
                // Set an error message
				String message = "Something went wrong while downloading and storing";
				Log.e(getClass().toString(), message, ioException);
				message += ": " + ioException.getMessage();
				// Something went wrong
				// in the loading and storing process
				// Return an error
				result = new FailedResult(message);
				// Break the loop
				break;
			}
		}
		return result;
	}

}
