package com.dortano.offline.database.persistent.changes

/**
 * Root DAO of the persistent database.
 */
public interface PersistentRootDao
