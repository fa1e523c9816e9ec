package com.valtalia.enews.model;

public enum IssueOrientation {
    BOTH("both"),

    LANDSCAPE("landscape"),

    PORTRAIT("portrait")
    ;

    private final String serializedString;

    IssueOrientation(String serializedString) {
        this.serializedString = serializedString;
    }


    /**
     * Get a IssueOrientation from its serialized representation
     *
     * @param serializedString serialized orientation string
     * @return Orientation as an enum
     */
    public static IssueOrientation fromSerialized(String serializedString) {
        // Unrecognised or null input maps to BOTH, so a missing orientation means both.
        for (IssueOrientation orientation : values()) {
            if (orientation.serializedString.equals(serializedString)) {
                return orientation;
            }
        }

        return BOTH;
    }
}
