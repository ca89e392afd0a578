package com.tellenix.shared.concurrent;

public abstract class LockBuilder {

    /**
     * Used when not overridden: 500 ms wait and 2000 ms lease. All builders given no keys share
     * the default key below.
     */
    private long waitTimeout = 500L;
    private long leaseDuration = 2000L;
    private String lockKey = "disablehostlockingkey";

    /**
     * Build lock for list of string. Key should be unique (key describes exactly
     * one entity in the system) and short (lock is stored inside DB, if the key is
     * too long, switch to a hash)<p> If <code>keys</code> are empty the default
     * key is kept.</p>
     *
     * @param keys string values
     * @return this builder
     */
    public abstract LockBuilder build(String... keys);

    /**
     * Sets wait timeout
     *
     * @param waitTimeout in milliseconds
     * @return this builder
     */
    public LockBuilder withWaitTimeout(long waitTimeout) {
        this.waitTimeout = waitTimeout;
        return this;
    }

    /**
     * Sets lease duration
     *
     * @param leaseDuration in milliseconds
     * @return this builder
     */
    public LockBuilder withLeaseDuration(long leaseDuration) {
        this.leaseDuration = leaseDuration;
        return this;
    }

    public long getWaitTimeout() {
        return waitTimeout;
    }

    public long getLeaseDuration() {
        return leaseDuration;
    }


    /**
     * Only a subclass's build sets the key.
     */
    protected void setLockKey(String lockKey) {
        this.lockKey = lockKey;
    }

    public String getLockKey() {
        return lockKey;
    }
}
