package com.valtalia.enews.model;

import com.valtalia.enews.protocol.files.JsonFileBatchIO;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage an issue's state (downloading, failed, downloaded...)
 */
public class IssueDataState {
    /**
     * Lives inside the issue directory and is rewritten in full by every persist() call.
     */
    private final File file;

    /**
     * Volatile so other threads see the latest values without locking; read-then-write updates
     * still need the lock.
     */
    private volatile IssueDownloadState downloadState;
    private volatile String portalUrl;
    private volatile long totalBytes;
    private volatile long downloadedBytes;

    public IssueDataState(Issue issue) {
        // The name is appended directly, so the issue path must end with a separator for the file
        // to sit inside the issue directory.
        file = new File(issue.getPath() + "state.json");

        // Initialize fields
        downloadState = IssueDownloadState.DOWNLOADED;
        portalUrl = null;
        // The total comes from the issue, not from the state file, and is never persisted.
        totalBytes = issue.getSize();
        downloadedBytes = 0;

        // Without a state file the issue counts as DOWNLOADED with zero downloaded bytes.
        if (file.exists()) {
            try {
                JSONObject json = JsonFileBatchIO.read(file);

                if (json.has("download_state")) {
                    // An unrecognised value falls back to DOWNLOADED.
                    downloadState = IssueDownloadState.fromSerialized(json.getString("download_state"));
                }

                if (json.has("original_url")) {
                    portalUrl = json.getString("original_url");
                }

                if (json.has("downloaded_bytes")) {
                    // Stored as a string to match persist(); a non-numeric value throws
                    // NumberFormatException, which this catch does not handle.
                    downloadedBytes = Long.parseLong(json.getString("downloaded_bytes"));
                }
            } catch (JSONException e) {
                throw new RuntimeException("Could not parse state.json from '" + file.getPath() + "'", e);
            }
        }
    }

    /**
     * Persist current state to file
     */
    private synchronized void persist() {
        JSONObject json = new JSONObject();

        try {
            json.put("download_state", downloadState.getSerializedString());

            // Leaving the key out for null makes a reload restore null.
            if (portalUrl != null) {
                json.put("original_url", portalUrl);
            }

            // Written as a string because the constructor reads it with getString and
            // Long.parseLong.
            json.put("downloaded_bytes", "" + downloadedBytes);

            JsonFileBatchIO.write(json, file);
        } catch (JSONException e) {
            throw new RuntimeException("Could not persist '" + file.getPath() + "'", e);
        }
    }

    /**
     * Set every property and persist the state once.
     *
     * @param downloadState the new download state
     * @param portalUrl the new portal url
     * @param downloadedBytes the new downloaded bytes count
     */
    public void set(IssueDownloadState downloadState, String portalUrl, long downloadedBytes) {
        this.downloadState = downloadState;
        this.portalUrl = portalUrl;
        this.downloadedBytes = downloadedBytes;

        persist();
    }

    /**
     * Get the current download state
     *
     * @return the current download state
     */
    public IssueDownloadState getDownloadState() {
        return downloadState;
    }

    /**
     * Set the current download state to the given value if
     * it is different from the current value.
     * <p>
     * A transition to `Suspended` is only applied from a `Downloading` state; otherwise
     * the current state is silently kept.
     *
     * @param newDownloadState the new download state to set
     */
    public synchronized void setDownloadState(IssueDownloadState newDownloadState) {
        if (downloadState != newDownloadState) {
            // SUSPENDED is accepted only from DOWNLOADING, so a FAILED issue stays FAILED; any
            // other change is applied. An unchanged state skips the write.
            if (newDownloadState != IssueDownloadState.SUSPENDED || downloadState == IssueDownloadState.DOWNLOADING) {
                this.downloadState = newDownloadState;
                persist();
            }
        }
    }

    /**
     * Get the portal URL of the issue
     *
     * @return the portal URL of the issue (if available)
     */
    public String getPortalUrl() {
        return portalUrl;
    }

    /**
     * Get downloaded bytes count
     *
     * @return downloaded bytes count
     */
    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * Add to the downloaded bytes count
     *
     * @param downloadedBytes additionally downloaded bytes count
     */
    public synchronized void addToDownloadedBytes(long downloadedBytes) {
        // Synchronized because += on a volatile reads and then writes, and concurrent increments
        // could otherwise be lost.
        this.downloadedBytes += downloadedBytes;

        persist();
    }

    /**
     * Percent downloaded
     *
     * @return percent downloaded (from 0 to 100)
     */
    public long getPercentDownloaded() {
        // Multiplying first keeps integer precision: 512 of 2048 bytes gives 51200 / 2048 = 25,
        // where 512 / 2048 would be 0. A zero total gives 0 instead of dividing by zero.
        return totalBytes != 0 ? 100 * downloadedBytes / totalBytes : 0;
    }
}
