/*
 * Runs the lock DAO and the lock manager against an in-memory H2 database in a single Spring
 * context, started once and shared by all tests. Each test uses its own key names, so rows left
 * behind by one test do not clash with another's through the unique key column. The DAO tests
 * cover insert, lookup, update, replace and delete. The manager tests expect host locking to be
 * disabled: it hands out one fixed lock and writes no rows.
 */
package com.tellenix.shared.dao.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenix.shared.concurrent.FlexeraDistributedLockManager;
import com.tellenix.shared.concurrent.Lock;
import com.tellenix.shared.concurrent.LockManager;
import com.tellenix.shared.dao.DistributedLockDAO;
import com.tellenix.shared.dao.model.DistributedLockDTO;

import java.util.List;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.exception.ConstraintViolationException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

class LockPersistenceTest {

    /**
     * Plays the caller's part: supplies the DataSource that JpaConfiguration needs and the lock
     * manager bean.
     */
    @Configuration
    @Import(JpaConfiguration.class)
    static class Caller {
        @Bean
        DataSource dataSource() {
            JdbcDataSource dataSource = new JdbcDataSource();
            // DB_CLOSE_DELAY=-1 keeps the in-memory database, and its rows, alive while no
            // connection is open.
            dataSource.setURL("jdbc:h2:mem:locks;DB_CLOSE_DELAY=-1");
            return dataSource;
        }

        @Bean
        FlexeraDistributedLockManager lockManager() {
            // The first argument is the default lease duration and the second the wait timeout, as
            // LockBuilderTest checks.
            return new FlexeraDistributedLockManager(2000, 500);
        }
    }

    private static AnnotationConfigApplicationContext context;
    private static DistributedLockDAO dao;
    private static LockManager manager;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Caller.class);
        // Looked up by type, so each lookup needs exactly one matching bean in the context.
        dao = context.getBean(DistributedLockDAO.class);
        manager = context.getBean(LockManager.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void insertFindAndUniqueKey() {
        DistributedLockDTO inserted = dao.insert(new DistributedLockDTO("dao-insert", 42L));
        DistributedLockDTO found = dao.findByKey("dao-insert");
        assertEquals(inserted.getId(), found.getId());
        assertEquals(42L, found.getExpirationTimeMillis());

        // The repeated key breaks the unique lockKey column; the exception may be of any type, but
        // its direct cause must be Hibernate's constraint violation.
        Exception e = assertThrows(Exception.class, () -> dao.insert(new DistributedLockDTO("dao-insert", 1L)));
        assertInstanceOf(ConstraintViolationException.class, e.getCause());

        // A missing key yields null rather than an exception, and a null id counts as absent.
        assertNull(dao.findByKey("dao-absent"));
        assertFalse(dao.existsByUniqueId(null));
    }

    @Test
    void updateReplaceAndDelete() {
        DistributedLockDTO old = dao.insert(new DistributedLockDTO("dao-replace", 1L));
        // The result is the count of changed rows: 1 for an existing id, 0 for an id with no row.
        assertEquals(1, dao.updateExpirationTime(old.getId(), 5L));
        assertEquals(5L, dao.findByKey("dao-replace").getExpirationTimeMillis());
        assertEquals(0, dao.updateExpirationTime(-1L, 5L));

        // Replace stores the key under a new row with a new id and removes the old row.
        DistributedLockDTO replaced = dao.replace(old, new DistributedLockDTO("dao-replace", 9L));
        assertNotEquals(old.getId(), replaced.getId());
        assertFalse(dao.existsByUniqueId(old.getId()));
        assertEquals(replaced.getId(), dao.findByKey("dao-replace").getId());

        dao.delete(replaced);
        assertNull(dao.findByKey("dao-replace"));

        // another node already deleted the old row
        DistributedLockDTO taken = dao.replace(replaced, new DistributedLockDTO("dao-replace", 11L));
        // Replace still succeeds when the old row is gone, here because the test deleted it just
        // above.
        assertEquals(taken.getId(), dao.findByKey("dao-replace").getId());
        dao.delete(taken);

        DistributedLockDTO a = dao.insert(new DistributedLockDTO("dao-all-a", 1L));
        DistributedLockDTO b = dao.insert(new DistributedLockDTO("dao-all-b", 1L));
        dao.deleteAllByIds(List.of(a.getId(), b.getId()));
        assertFalse(dao.existsByUniqueId(a.getId()));
        assertFalse(dao.existsByUniqueId(b.getId()));
    }

    @Test
    void hostLockingIsDisabled() {
        // Every acquire variant must return this same object, keyed by a fixed value with expiry
        // 0, and nothing is stored under either key.
        Lock lock = manager.acquireLock(manager.builder("manager-key"));
        assertEquals("disable-hostlocking-key", lock.getKey());
        assertEquals(0L, ((DistributedLockDTO) lock).getExpirationTimeMillis());
        assertSame(lock, manager.acquireLock("manager-key"));
        assertSame(lock, manager.acquireLock("manager-key", 10));
        assertSame(lock, manager.acquireLock("manager-key", 10, 20));
        assertNull(dao.findByKey("manager-key"));
        assertNull(dao.findByKey("disable-hostlocking-key"));

        // Release and extend report success, yet no lock, not even null, counts as held.
        assertTrue(manager.releaseLock(lock));
        assertTrue(manager.extendLockLease(lock, 100));
        assertFalse(manager.isLockHeld(null));
        assertFalse(manager.isLockHeld(lock));
    }

    @Test
    void shutdownKeepsOtherNodesRows() {
        // The row never expires, and the test expects shutdown to leave a row that the manager did
        // not create in place.
        DistributedLockDTO other = dao.insert(new DistributedLockDTO("other-node", Long.MAX_VALUE));
        manager.shutdown();
        assertTrue(dao.existsByUniqueId(other.getId()));
    }
}
