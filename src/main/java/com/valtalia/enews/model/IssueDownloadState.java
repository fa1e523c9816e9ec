package com.valtalia.enews.model;

/**
 * Define every possible download state of an issue
 */
public enum IssueDownloadState {
    /**
     * Serialized strings are stored in state.json, so renaming one makes existing files read back
     * as DOWNLOADED.
     */
    DOWNLOADED("downloaded", "DOWNLOADED", 0),

    DOWNLOADING("downloading", "DOWNLOADING", 1),

    SUSPENDED("suspended", "SUSPENDED", 2),

    FAILED("failed", "FAILED", 3)
    ;

    private final String serializedString;
    private final String humanString;
    private final int number;

    IssueDownloadState(String serializedString, String humanString, int number) {
        this.serializedString = serializedString;
        this.humanString = humanString;
        this.number = number;
    }


    /**
     * Get a IssueDownloadState from its serialized representation
     *
     * @param serializedString serialized string returned by `getSerializedString()`
     * @return Download state as an enum
     */
    public static IssueDownloadState fromSerialized(String serializedString) {
        // Unknown or null input returns DOWNLOADED, the same state used when no state file exists.
        for (IssueDownloadState state : values()) {
            if (state.serializedString.equals(serializedString)) {
                return state;
            }
        }

        return DOWNLOADED;
    }

    /**
     * Get download state serialized string
     *
     * @return serialized value
     */
    public String getSerializedString() {
        return serializedString;
    }

    /**
     * Get human readable representation of the download state
     *
     * @return human readable representation
     */
    public String getHumanString() {
        return humanString;
    }

    /**
     * Get download state as an integer
     *
     * @return integer that represent the download state
     */
    public int getNumber() {
        return number;
    }
}
