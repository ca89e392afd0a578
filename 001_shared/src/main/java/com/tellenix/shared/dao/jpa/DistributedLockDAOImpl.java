/*
 * Stores locks as JpaLock rows and converts them to and from DistributedLockDTO through the JPA
 * helpers of BaseJpaDAO. Each write method runs in its own new transaction on the "jpaManager"
 * manager, so it commits or rolls back apart from any caller's transaction, while the two lookups
 * run in whatever context the caller has. Inserting flushes at once, so database constraint errors
 * surface from the insert call itself and the generated id is copied back onto the DTO.
 */
package com.tellenix.shared.dao.jpa;

import com.tellenix.shared.dao.DistributedLockDAO;
import com.tellenix.shared.dao.model.DistributedLockDTO;
import com.tellenix.shared.dao.model.jpa.JpaLock;

import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository("LockDAO")
public class DistributedLockDAOImpl extends BaseJpaDAO<JpaLock> implements DistributedLockDAO {

    @Override
    public DistributedLockDTO findByKey(String key) {
        try {
            // getSingleResult throws NoResultException when no row has the key; that case becomes
            // null.
            JpaLock l = findByQuery("SELECT l FROM JpaLock l WHERE l.lockKey = :param1", key);
            // The DTO carries the row id, which isLockHeld and delete later rely on.
            return new DistributedLockDTO(l.getId(), l.getLockKey(), l.getExpTimeMillis());
        } catch (NoResultException e) {
            return null;
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, transactionManager = "jpaManager")
    public void delete(DistributedLockDTO lock) throws EntityNotFoundException {
            // Deletes by id through a reference, so the key and expiration in the DTO are not
            // used.
            deleteByUniqueId(lock.getId());
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, transactionManager = "jpaManager")
    public int updateExpirationTime(Long id, Long expTime) {
        // Parameters bind in order, so expTime fills :p1 and id fills :p2; returns the rows
        // changed, 0 when no row has this id.
        return update("UPDATE JpaLock l set l.expTimeMillis = :p1 where l.id = :p2", expTime, id);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, transactionManager = "jpaManager")
    public void deleteAllByIds(List<Long> ids) {
        // All ids are deleted in one shared transaction, so the batch commits together; an empty
        // list does nothing.
        for(Long id : ids) {
            deleteByUniqueId(id);
        }
    }

    @Override
       @Transactional(propagation = Propagation.REQUIRES_NEW, transactionManager = "jpaManager")
       public DistributedLockDTO insert(DistributedLockDTO lock) throws EntityExistsException {
           return doInsert(lock);
    }

    private DistributedLockDTO doInsert(DistributedLockDTO lock) {
        // A null id lets the persistence layer generate one, and persist flushes, so the id is
        // available right after.
        JpaLock l = new JpaLock(null, lock.getKey(), lock.getExpirationTimeMillis());
        JpaLock persisted = super.persist(l);
        // Mutates and returns the caller's DTO instead of building a new one.
        lock.setId(persisted.getId());
        return lock;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, transactionManager = "jpaManager")
    public DistributedLockDTO replace(DistributedLockDTO oldLock, DistributedLockDTO newLock) throws EntityExistsException {
        // Delete and insert share one transaction, so a failed insert also restores the old row.
        // An already missing old row is ignored: the query deletes nothing and, unlike remove, does
        // not mark the transaction rollback-only.
        try {
            update("DELETE FROM JpaLock l WHERE l.id = :p1", oldLock.getId());
        } catch (EntityNotFoundException e) {
            // do nothing
        }
        // newLock receives a newly generated id, so code holding the old id no longer finds a row.
        return doInsert(newLock);
    }

    @Override
    public boolean existsByUniqueId(Object id) {
        // findByUniqueId logs and returns null on any exception, so a failed lookup also reports
        // false.
        return findByUniqueId(id) != null;
    }
}
