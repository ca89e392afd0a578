package com.tellenix.shared.concurrent;

/**
 * Distributed lock interface.
 */
public interface Lock {

    /**
     * Returns key of lock
     *
     * @return key
     */
    Object getKey();

}
