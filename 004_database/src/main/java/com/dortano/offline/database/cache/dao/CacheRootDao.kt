package com.dortano.offline.database.cache.dao

/**
 * DAO for the signed-in account row.
 */
public interface CacheRootDao
