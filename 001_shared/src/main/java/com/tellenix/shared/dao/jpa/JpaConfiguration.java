/*
 * Builds the JPA setup for the lock DAO: an entity manager factory over the caller's DataSource
 * bean, which maps the entity classes in JpaLock's package through Hibernate, and a JPA
 * transaction manager over that factory. The caller must define the DataSource, and the component
 * scan adds the beans in the DAO implementation's package.
 */
package com.tellenix.shared.dao.jpa;

import com.tellenix.shared.dao.model.jpa.JpaLock;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Persistence unit "springJpaPersistenceUnit" and transaction manager "jpaManager" of the lock
 * DAO, over the caller's DataSource bean. The JpaLock table is created when missing.
 */
@Configuration
@EnableTransactionManagement
@ComponentScan(basePackageClasses = DistributedLockDAOImpl.class)
public class JpaConfiguration {

    /**
     * Spring injects the DataSource bean the caller defines; with no such bean the context fails
     * to start.
     */
    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setPersistenceUnitName("springJpaPersistenceUnit");
        factory.setDataSource(dataSource);
        // Only classes in JpaLock's package are mapped, so an entity placed elsewhere gets no
        // table.
        factory.setPackagesToScan(JpaLock.class.getPackage().getName());
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        // "update" makes Hibernate add missing tables and columns at startup without dropping
        // existing ones.
        factory.getJpaPropertyMap().put("hibernate.hbm2ddl.auto", "update");
        return factory;
    }

    /**
     * Spring passes the EntityManagerFactory that the factory bean above exposes, not the factory
     * bean itself.
     */
    @Bean
    public JpaTransactionManager jpaManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }
}
