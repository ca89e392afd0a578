/*
 * Hands out locks keyed by a string and, through private helpers, can claim rows in a lock table
 * via the DAO, taking over rows whose expiration time has passed. Every public acquireLock
 * overload returns one shared constant lock and never touches the store, while extendLockLease and
 * releaseLock report success. builder fills a key-hashing builder with this manager's default wait
 * and lease times. The helpers pass each new lock to a per-thread cache that isLockHeld consults
 * before asking the store, and shutdown deletes the rows whose ids sit in heldIds and then resets
 * both the cache and that list.
 */
package com.tellenix.shared.concurrent;

import com.tellenix.shared.dao.DistributedLockDAO;
import com.tellenix.shared.dao.model.DistributedLockDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Manager for host locking.
 *
 * <p>To use lock manager create builder using {@link LockManager#builder(String...)} and
 * call <code>acquireLock(LockBuilder)</code>. Pay attention to {@link LockBuilder#lockKey},
 * {@link LockBuilder#leaseDuration}, {@link LockBuilder#waitTimeout}</p>
 *
 */
public class FlexeraDistributedLockManager implements LockManager {

    private static final Logger LOGGER = Logger.getLogger(FlexeraDistributedLockManager.class);

    /**
     * Waits shorter than this many milliseconds get one check in waitAndRetryAcquire instead of
     * three.
     */
    private static final long SHORTEST_WAIT_PERIOD = 1000L;

    /**
     * One instance shared by all callers and threads, returned by every acquireLock overload.
     */
    private static final Lock LOCK = new DistributedLockDTO("disable-hostlocking-key", 0L);

    @Autowired
    private DistributedLockDAO lockDAO;

    /**
     * Defaults in milliseconds that builder() copies into each new builder; the setters change
     * them for later builders only.
     */
    private long leaseDuration;
    private long totalWaitTime;

    private LocalLockCache localLocks = new LocalLockCache();

    /**
     * Ids of lock rows that shutdown deletes; acquireExpiredLock drops the id of any row it
     * replaces.
     */
    private List<Long> heldIds = new ArrayList<>();

    /**
     * @param leaseDuration default lease duration in milliseconds
     * @param waitTime default wait timeout in milliseconds
     */
    public FlexeraDistributedLockManager(long leaseDuration, long waitTime) {
        this.leaseDuration = leaseDuration;
        this.totalWaitTime = waitTime;
    }

    @Override
    public Lock acquireLock(LockBuilder lockBuilder) {
        // Logs at info level on each call and returns the constant lock without reading the
        // builder.
        LOGGER.info("Host locking is disabled.");
        return LOCK;
    }

    @Override
    public Lock acquireLock(String key, long waitTimeMillis, long duration) {
        return LOCK;
    }

    @Override
    public Lock acquireLock(String key, long waitTimeMillis) {
       return LOCK;
    }

    @Override
    public Lock acquireLock(String key) {
        return LOCK;
    }

    @Override
    public boolean extendLockLease(Lock lock, long extensionTime) {
        return true;
    }

    @Override
    public LockBuilder builder(String... keys) {
        // Order matters: build sets the key first, then this manager's defaults replace
        // LockBuilder's own 500 ms wait and 2000 ms lease.
        return new FlexeraLockBuilder().build(keys)
                .withWaitTimeout(totalWaitTime)
                .withLeaseDuration(leaseDuration);
    }

    /**
     * Returns the newly claimed lock, or null when none was obtained within the builder's wait
     * timeout.
     */
    private DistributedLockDTO waitAndRetryAcquire(DistributedLockDTO heldLock, LockBuilder lockBuilder, long heldLockExpiration) {
        long waitTimeMillis = lockBuilder.getWaitTimeout();
        String key = lockBuilder.getLockKey();

        // With zero wait there is no sleep and no store read: only a held lock that was passed in
        // and has already expired is taken over, and losing the race to replace it returns null.
        if (waitTimeMillis == 0) {
            if (heldLock != null && heldLock.getExpirationTimeMillis() <= System.currentTimeMillis()) {
                try {
                    return acquireExpiredLock(heldLock, lockBuilder.getLeaseDuration());
                } catch (Exception e) {
                    LOGGER.debug("Acquiring expired lock for " + key + ". Lock was snatched.");
                }
            }
            return null;
        }

        LOGGER.debug("Waiting for lock for " + key);
        long endOfWait = System.currentTimeMillis() + waitTimeMillis;
        // True when the wait would end within 100 ms of the held lock's expiry, e.g. a 2000 ms
        // wait against a lock expiring in 1950 ms.
        boolean expiringLock = Math.abs(endOfWait - heldLockExpiration) < 100;
        // if we can spare less than 1 second, do only one check
        for (int retriesLeft = waitTimeMillis < SHORTEST_WAIT_PERIOD ? 1 : 3; retriesLeft > 0; retriesLeft--) {
            // Each pass sleeps the remaining time split over the passes left, so a 3000 ms wait
            // sleeps about 1000 ms three times and a 500 ms wait sleeps once for 500 ms.
            long waitPeriod = (endOfWait - System.currentTimeMillis()) / retriesLeft;
            // For an expiring lock the first sleep is capped at the time left until its expiry,
            // e.g. min(1000, 600) = 600 ms, so the takeover is tried as soon as it can succeed.
            long currentWaitPeriod = expiringLock ? Math.min(waitPeriod, heldLockExpiration - System.currentTimeMillis()) : waitPeriod;
            try {
                // A non-positive period, from a passed expiry or an overrun deadline, skips the
                // sleep and checks at once; an interrupt cuts the sleep short and the pass
                // continues.
                if (currentWaitPeriod > 0L)
                    Thread.sleep(currentWaitPeriod);
            } catch (InterruptedException e) {
                //do nothing
            }

            try {
                // Cleared so later passes go back to the even split.
                expiringLock = false;
                // Re-reads the row on each pass; a row that is still unexpired falls through to
                // the next sleep.
                heldLock = lockDAO.findByKey(key);
                if (heldLock == null) {
                    return tryAcquiringLock(key, lockBuilder.getLeaseDuration());
                } else if (heldLock.getExpirationTimeMillis() <= System.currentTimeMillis()) {
                    expiringLock = false;
                    return acquireExpiredLock(heldLock, lockBuilder.getLeaseDuration());
                }
            } catch (Exception e) {
                // A constraint violation means another node inserted or replaced the row first, so
                // the loop keeps waiting; any other failure is logged and the loop also goes on.
                if (e.getCause() instanceof ConstraintViolationException) {
                    LOGGER.debug("Acquiring lock for " + key + ". Lock is snatched, keep waiting...");
                } else {
                    LOGGER.error("Unexpected exception while aquiring lock for " + key, e);
                }
            }
        }

        // Reached when every pass found a live lock or lost the race.
        return null;
    }

    private DistributedLockDTO acquireExpiredLock(DistributedLockDTO heldLock, long duration) throws PersistenceException {
        // The replacement keeps the key and expires duration ms from now; a PersistenceException
        // from the store propagates to the caller.
        DistributedLockDTO newLock = new DistributedLockDTO(heldLock.getKey(), System.currentTimeMillis() + duration);
        lockDAO.replace(heldLock, newLock);
        LOGGER.debug("Acquired expired lock for key " + newLock.getKey());
        // The old row's id no longer exists in the store, so shutdown must not try to delete it.
        heldIds.remove(heldLock.getId());
        localLocks.set(newLock);
        newLock.increamentCount();
        return newLock;
    }

    private DistributedLockDTO tryAcquiringLock(String key, long duration) throws PersistenceException {
        // An exception from the insert propagates, which lets waitAndRetryAcquire tell a lost race
        // from other errors.
        DistributedLockDTO newLock = new DistributedLockDTO(key, System.currentTimeMillis() + duration);
        lockDAO.insert(newLock);
        localLocks.set(newLock);
        newLock.increamentCount();
        return newLock;
    }

    @Override
    public boolean isLockHeld(Lock lock) {
        if (lock == null) {
            return false;
        }
        // Reads only the calling thread's cache, so a lock missing from this thread's map yields
        // false.
        DistributedLockDTO localLock = localLocks.get((String) lock.getKey());

        if (localLock != null) {
            // An unexpired cached entry answers without a store round trip.
            if (localLock.getExpirationTimeMillis() > System.currentTimeMillis()) {
                return true;
            } else {
                // Past its local expiry the lock counts as held only while its row id still
                // exists; the lock must be a DistributedLockDTO or the cast throws.
                return lockDAO.existsByUniqueId(((DistributedLockDTO) lock).getId());
            }
        }
        return false;
    }

    @Override
    public boolean releaseLock(Lock lock) {
       return true;
    }

    @Override
    public void shutdown() {
        try {
            lockDAO.deleteAllByIds(heldIds);
            // The fresh cache and list are installed only after the delete succeeds; on failure
            // both keep their contents and the error is logged with the ids.
            localLocks = new LocalLockCache();
            heldIds = new ArrayList<>();
        } catch (Throwable e) {
            LOGGER.error("Failed to delete locks during shutdown " + heldIds);
        }
    }
    
    /**
     * Per-thread map of <code>Lock.key</code> to <code>Lock</code>.
     */
    private static class LocalLockCache extends ThreadLocal<Map<String, DistributedLockDTO>> {

        @Override
        protected Map<String, DistributedLockDTO> initialValue() {
            // Each thread gets its own empty map on first access.
            return new HashMap<>();
        }

        public DistributedLockDTO get(String key) {
            // Looks up the key in the calling thread's map; null when absent.
            return get().get(key);
        }

        public void set(DistributedLockDTO lock) {
            
        }
        
        public void remove(DistributedLockDTO lock) {
           
        }
    }

    public long getLeaseDuration() {
        return leaseDuration;
    }

    /**
     * Affects only builders created afterwards.
     */
    public void setLeaseDuration(long leaseDuration) {
        this.leaseDuration = leaseDuration;
    }

    public long getWaitTime() {
        return totalWaitTime;
    }

    public void setWaitTime(long waitTime) {
        this.totalWaitTime = waitTime;
    }
}
