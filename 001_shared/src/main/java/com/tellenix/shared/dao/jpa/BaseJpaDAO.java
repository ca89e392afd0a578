package com.tellenix.shared.dao.jpa;

import com.tellenix.shared.concurrent.FlexeraDistributedLockManager;

import java.lang.reflect.ParameterizedType;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * DAO basics encapsulating the EntityManager
 *
 *
 */
public abstract class BaseJpaDAO<T> {

    private static final Logger LOGGER = Logger.getLogger(FlexeraDistributedLockManager.class);

    // JPA persistence context
    @PersistenceContext(unitName = "springJpaPersistenceUnit")
    protected EntityManager entityManager;

    private Class<T> type;

    public BaseJpaDAO() {
        // The entity type is read from the subclass's generic superclass. This only works for a
        // direct subclass with a concrete argument, such as BaseJpaDAO<JpaLock>; otherwise the
        // cast fails.
        ParameterizedType pt = (ParameterizedType) getClass().getGenericSuperclass();
        type = (Class) pt.getActualTypeArguments()[0];
    }

    /**
     * Method that enables fetching objects based on a unique id value
     *
     * @param uniqueId: unique id of the object
     * @return the object corresponding to the unique id
     */
    public T findByUniqueId(Object uniqueId) {
        // Any failure, including a null id or a non-Long id, is logged and returns null. A missing
        // row and an error look the same to callers.
        try {
            if (uniqueId != null) {
                //there is possibilty for uniqueId to be of a different type than Long
                return entityManager.find(type, (Long)uniqueId);
            } else {
                throw new IllegalArgumentException("Null primary key passed to getByUniqueId()");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to find entity by id", e);
        }
        return null;
    }
    
    /**
     * Find single entity by JPQL. Named parameters :param1, ..., :paramN only! Note the call
     * assumes there is exactly one result
     *
     * @param query the JPQL string
     * @param parameters - values for :param1, ..., :paramN in order
     * @return T entity
     */
    public T findByQuery(String query, Object... parameters) {
        // Binds :param1..:paramN in order. getSingleResult throws NoResultException for no row and
        // NonUniqueResultException for several rows.
        Query q = entityManager.createQuery(query);
        int pos = 1;
        for (Object parameter : parameters) {
            q.setParameter("param" + pos, parameter);
            pos++;
        }
        return (T) q.getSingleResult();
    }    

    /**
     * Generic JPA entity persist. Flush everything.
     *
     * @param jpaEntity the entity
     * @return the entity
     */
    public T persist(T jpaEntity) {
        entityManager.persist(jpaEntity);
        // Flushing makes the insert, its generated id and any constraint violation happen inside
        // this call.
        entityManager.flush();
        return jpaEntity;
    }
    

    /**
     * Generic JPA delete entity by unique id.
     *
     * @param uniqueId unique id of the object
     */
    public void deleteByUniqueId(Long uniqueId) {
        // The row is not loaded here, so a missing row shows up as EntityNotFoundException here or
        // on remove.
        T object = entityManager.getReference(type, uniqueId);
        delete(object);
    }

    /**
     * Generic JPA delete entity.
     *
     * @param jpaEntity the entity
     */
    public void delete(T jpaEntity) {
        entityManager.remove(jpaEntity);
        entityManager.flush();
        LOGGER.debug("Successfully deleted entity " + jpaEntity.getClass().getName());
    }
    
    /**
     * Update JPQL query. Named parameters :p1, ..., :pN only!
     *
     * @param query the JPQL string
     * @param parameters - values for :p1, ..., :pN in order
     * @return number of updated entities
     */
    public int update(String query, Object... parameters) {
        // Unlike findByQuery, the names are :p1..:pN. A null parameter array binds nothing.
        Query q = entityManager.createQuery(query);
        if (parameters != null) {
            int i = 1;
            for (Object p : parameters) {
                q.setParameter("p" + i, p);
                i++;
            }
        }
        return q.executeUpdate();
    }    

}
