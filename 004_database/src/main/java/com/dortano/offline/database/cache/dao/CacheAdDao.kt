package com.dortano.offline.database.cache.dao

/**
 * DAO for customers.
 */
public interface CacheAdDao
