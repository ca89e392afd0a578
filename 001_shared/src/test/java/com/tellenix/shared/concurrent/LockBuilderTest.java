/*
 * Checks how the lock manager's builder forms lock keys and which lease and wait values it starts
 * from, using managers built directly, with no Spring context or database.
 */
package com.tellenix.shared.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LockBuilderTest {

    private final LockManager manager = new FlexeraDistributedLockManager(2000, 500);

    @Test
    void joinsShortKeysAndHashesLongOnes() {
        // Short key parts are joined with single spaces.
        assertEquals("a b", manager.builder("a", "b").getLockKey());

        // Joined, these two 40-character parts give 81 characters, so the builder must produce a
        // different key of at most 64 characters, and the same one on every call.
        String[] longKeys = {"x".repeat(40), "y".repeat(40)};
        String hash = manager.builder(longKeys).getLockKey();
        assertNotEquals(String.join(" ", longKeys), hash);
        assertTrue(hash.length() <= 64);
        assertEquals(hash, manager.builder(longKeys).getLockKey());

        assertEquals("disablehostlockingkey", manager.builder().getLockKey());
    }

    @Test
    void startsFromManagerDefaultsUntilOverridden() {
        // Other values than LockBuilder's own 2000/500, so that they show the manager's are taken.
        LockBuilder builder = new FlexeraDistributedLockManager(3000, 700).builder("k");
        assertEquals(3000, builder.getLeaseDuration());
        assertEquals(700, builder.getWaitTimeout());

        // The with methods return the builder, so they chain, and their values replace the
        // manager's.
        builder.withWaitTimeout(10).withLeaseDuration(20);
        assertEquals(20, builder.getLeaseDuration());
        assertEquals(10, builder.getWaitTimeout());
    }
}
