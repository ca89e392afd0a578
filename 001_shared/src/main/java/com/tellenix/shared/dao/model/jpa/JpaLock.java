package com.tellenix.shared.dao.model.jpa;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Lock row: one per lock key.
 */
@Entity
public class JpaLock {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so a second insert of the same key fails with a constraint violation.
     */
    @Column(unique = true)
    private String lockKey;

    private long expTimeMillis;

    protected JpaLock() {
    }

    public JpaLock(Long id, String lockKey, long expTimeMillis) {
        this.id = id;
        this.lockKey = lockKey;
        this.expTimeMillis = expTimeMillis;
    }

    public Long getId() {
        return id;
    }

    public String getLockKey() {
        return lockKey;
    }

    public long getExpTimeMillis() {
        return expTimeMillis;
    }
}
