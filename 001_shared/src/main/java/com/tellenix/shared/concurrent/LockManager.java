package com.tellenix.shared.concurrent;

/**
 * Interface for lock management
 *
 *
 */
public interface LockManager {

    /**
     * Get lock
     *
     * @param lockBuilder builder
     * @return lock
     */
    Lock acquireLock(LockBuilder lockBuilder);

    /**
     * Get lock
     *
     * @param key key
     * @return lock
     */
    Lock acquireLock(String key);

    /**
     * Get lock
     *
     * @param waitTimeMillis lock activation timeout
     * @param key            key
     * @return lock
     */
    Lock acquireLock(String key, long waitTimeMillis);

    /**
     * Get lock
     *
     * @param waitTimeMillis lock waiting duration
     * @param duration       lock lease duration
     * @param key            key
     * @return lock
     */
    Lock acquireLock(String key, long waitTimeMillis, long duration);

    /**
     * Test lock. Indicate whether lock still exists.
     *
     * @param lock lock object obtained from acquire
     * @return <code>true</code> when held
     */
    boolean isLockHeld(Lock lock);

    /**
     * Release lock
     *
     * @param lock lock
     * @return <code>true</code> when released
     */
    boolean releaseLock(Lock lock);

    /**
     * Extend lease
     *
     * @param lockObject lock object
     * @param leaseExtension how much time you want to add
     *
     * @return <code>true</code> when successful
     */
    boolean extendLockLease(Lock lockObject, long leaseExtension);

    /**
     * @return a builder instance to construct a LockBuilder object
     */
    LockBuilder builder(String... keys);

    /**
     * Clean up held locks
     */
    void shutdown();
}
