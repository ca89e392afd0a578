package com.tellenix.shared.dao.model;

import com.tellenix.shared.concurrent.Lock;

/**
 * DTO object which contains lock key, its id, expiration time, and counter.
 * DTO: data transfer object
 *
 */
public class DistributedLockDTO implements Lock {

    /**
     * Stays 0 unless given through the three-argument constructor or setId.
     */
    private Long id = 0L;
    private String key;
    private long expirationTimeMillis = 0L;
    /**
     * Every new instance starts at 0, and only the increment and decrement methods change it.
     */
    private int counter = 0;

    /**
     * construtor with 2 param
     * @param key
     * @param expirationTimeMillis
     */
    public DistributedLockDTO(String key, long expirationTimeMillis) {
        this.key = key;
        this.expirationTimeMillis = expirationTimeMillis;
        this.counter = 0;
    }

    public DistributedLockDTO(long id, String key, long expirationTimeMillis) {
        // Delegating first resets the counter to 0, then overrides the default id.
        this(key, expirationTimeMillis);
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getExpirationTimeMillis() {
        return expirationTimeMillis;
    }

    public void setExpirationTimeMillis(long expirationTimeMillis) {
        this.expirationTimeMillis = expirationTimeMillis;
    }

    public int getCount() {
        return counter;
    }

    public void increamentCount() {
        counter++;
    }

    public void decrementCounter() {
        counter--;
    }

    /**
     * Two locks are equal when they are the same object or have the same key.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof DistributedLockDTO) {
            DistributedLockDTO l = (DistributedLockDTO) obj;
            // Equality depends only on the key: id, expiration time and counter are ignored, and
            // two locks with null keys are equal.
            return super.equals(obj) || key == null && l.getKey() == null || key != null && key.equals(l.getKey());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
}
