/*
 * Validates a `${key}` placeholder and strips its delimiters to return the bare key.
 */
package com.tellenix.shared.config;

public class SpringExpressionLanguageParser {

    private static final String VALID_FORMAT_START = "^\\$\\{";
    private static final String VALID_FORMAT_END = "}$";
    /**
     * Keys allow only letters, digits and dots, so defaults such as `${a:b}` or hyphens are
     * rejected.
     */
    private static final String VALID_CONFIG_KEY_NAME = "[.A-Za-z0-9]+";
    private static final String VALID_FORMAT = VALID_FORMAT_START + VALID_CONFIG_KEY_NAME + VALID_FORMAT_END;

    public String getPlaceHolderName(String name) {
        validate(name);
        // For example, `${db.url}` yields `db.url`.
        return name.replaceFirst(VALID_FORMAT_START, "").replaceFirst(VALID_FORMAT_END, "");
    }

    private void validate(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("name is null or blank");
        }
        if (!name.matches(VALID_FORMAT)) {
            throw new IllegalArgumentException(name + " must match the regex: " + VALID_FORMAT);
        }
        // `${port}` passes the regex but fails here.
        if (!name.contains(".")) {
            throw new IllegalArgumentException(name + " must contain at least one dot");
        }
    }
}
