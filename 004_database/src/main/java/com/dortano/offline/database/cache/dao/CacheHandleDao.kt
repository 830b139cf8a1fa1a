package com.dortano.offline.database.cache.dao

/**
 * DAO for buyers.
 */
public interface CacheHandleDao
