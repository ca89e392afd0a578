package com.tellenix.shared.dao;

import com.tellenix.shared.dao.model.DistributedLockDTO;

import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;

/**
 * Lock DAO
 *
 */
public interface DistributedLockDAO {


    /**
     * @param key lock key
     * @return <code>DistributedLockDTO</code> instance with persisted data
     */
    DistributedLockDTO findByKey(String key);


    /**
     * @param id distributed lock id.
     * @return true if lock with given id could be found.
     */
    boolean existsByUniqueId(Object id);


    /**
     *
     * @param lock lock object obtained from acquire
     */
    void delete(DistributedLockDTO lock) throws EntityNotFoundException;

    /**
     * Deletes the rows with the given ids.
     */
    void deleteAllByIds(List<Long> ids);

    /**
     * Store new lock value.
     *
     * @param lock lock to persist.
     */
    DistributedLockDTO insert(DistributedLockDTO lock) throws EntityExistsException;

    /**
     * Removes the row of oldLock and stores newLock in its place, returning newLock with its new
     * id.
     */
    DistributedLockDTO replace(DistributedLockDTO oldLock, DistributedLockDTO newLock) throws EntityExistsException;

    /**
     * Returns the number of rows updated, 0 when the id is absent.
     */
    int updateExpirationTime(Long id, Long time);
}
