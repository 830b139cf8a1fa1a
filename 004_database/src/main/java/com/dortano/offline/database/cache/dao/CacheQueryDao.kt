package com.dortano.offline.database.cache.dao

/**
 * DAO for carriers.
 */
public interface CacheQueryDao
