/*
 * Runs one pass through the lock manager and the DAO against an in-memory H2 database, then prints
 * the values the custom property source serves. The command-line words become the lock key, which
 * is acquired and released through the manager and then used as a row key for insert, update,
 * replace and delete. The property source registers each @Value name in ExampleSettings and
 * answers it with a default built from the field type. The manager is shut down last, while the
 * context is still open.
 */
package com.tellenix.example;

import com.tellenix.example.settings.ExampleSettings;
import com.tellenix.shared.concurrent.FlexeraDistributedLockManager;
import com.tellenix.shared.concurrent.Lock;
import com.tellenix.shared.concurrent.LockBuilder;
import com.tellenix.shared.concurrent.LockManager;
import com.tellenix.shared.config.CustomPropertySource;
import com.tellenix.shared.dao.DistributedLockDAO;
import com.tellenix.shared.dao.jpa.JpaConfiguration;
import com.tellenix.shared.dao.model.DistributedLockDTO;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * A caller of both parts: takes a lock for the key words given as arguments, stores a lock row
 * through the DAO, and prints the settings that the property source serves.
 */
public class LockExample {

    @Configuration
    @Import(JpaConfiguration.class)
    static class ExampleConfiguration {

        /**
         * Written by the registration callback and read by the provider, so a name only has a
         * value once the scan has registered it.
         */
        private final Map<String, Object> defaults = new HashMap<>();

        @Bean
        DataSource dataSource() {
            JdbcDataSource dataSource = new JdbcDataSource();
            dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
            return dataSource;
        }

        @Bean
        FlexeraDistributedLockManager lockManager() {
            return new FlexeraDistributedLockManager(2000, 500);
        }

        @Bean
        CustomPropertySource propertySource(ConfigurableEnvironment environment) {
            // For example.greeting, a String field, the stored value is "default String of
            // example.greeting".
            return new CustomPropertySource(ExampleSettings.class, ExampleSettings.class.getPackage().getName(),
                    environment, (name, type) -> defaults.put(name, "default " + type.getSimpleName() + " of " + name),
                    defaults::get);
        }
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfiguration.class)) {
            LockManager lockManager = context.getBean(LockManager.class);
            // With no arguments the builder falls back to its fixed key, as LockBuilderTest shows.
            LockBuilder builder = lockManager.builder(args);
            String key = builder.getLockKey();
            // With host locking disabled, the persistence test expects a fixed lock here, so the
            // lock key printed next can differ from key.
            Lock lock = lockManager.acquireLock(builder);
            System.out.println("key: " + key);
            System.out.println("lock key: " + lock.getKey());
            System.out.println("held: " + lockManager.isLockHeld(lock));
            System.out.println("released: " + lockManager.releaseLock(lock));

            DistributedLockDAO lockDAO = context.getBean(DistributedLockDAO.class);
            // Expiry is now plus the lease duration the builder took from the manager, 2000 here:
            // at a clock of 1000 it is 3000.
            long expiration = System.currentTimeMillis() + builder.getLeaseDuration();
            // The unique key column makes this insert fail if a row with this key already exists.
            DistributedLockDTO inserted = lockDAO.insert(new DistributedLockDTO(key, expiration));
            System.out.println("inserted row " + inserted.getId());
            DistributedLockDTO found = lockDAO.findByKey(key);
            System.out.println("found row " + found.getId() + " expiring at " + found.getExpirationTimeMillis());
            System.out.println("rows updated: " + lockDAO.updateExpirationTime(found.getId(), expiration + 1000));
            // Replace removes the found row, so later calls must use replaced, not found.
            DistributedLockDTO replaced = lockDAO.replace(found, new DistributedLockDTO(key, expiration + 2000));
            System.out.println("replaced by row " + replaced.getId());
            lockDAO.delete(replaced);
            // Prints null, because findByKey returns null for a key with no row.
            System.out.println("deleted, found: " + lockDAO.findByKey(key));

            ConfigurableEnvironment environment = context.getEnvironment();
            for (String name : context.getBean(CustomPropertySource.class).getPropertyNames()) {
                System.out.println(name + " = " + environment.getProperty(name));
            }

            // Called inside the try block, so the manager still has its beans before the context
            // closes.
            lockManager.shutdown();
        }
    }
}
