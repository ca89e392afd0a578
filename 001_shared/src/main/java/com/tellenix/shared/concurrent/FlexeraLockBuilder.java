/*
 * Joins keys with single spaces into one lock key, swapping keys longer than 64 characters for
 * their MurmurHash3 string hash so stored keys stay short.
 */
package com.tellenix.shared.concurrent;

import com.tellenix.shared.util.MurmurHash3;

public class FlexeraLockBuilder extends LockBuilder {

    private static final int MAX_CLEARTEXT_LENGTH = 64;

    FlexeraLockBuilder() {
    }

    @Override
    public LockBuilder build(String... keys) {
        // Null or empty keys leave the default key unchanged.
        if (keys != null && keys.length > 0) {
            String key = String.join(" ", keys);
            if (key.length() > MAX_CLEARTEXT_LENGTH) {
                key = MurmurHash3.getStringHash(key);
            }

            setLockKey(key);
        }

        return this;
    }
}
