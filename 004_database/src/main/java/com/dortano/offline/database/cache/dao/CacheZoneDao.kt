package com.dortano.offline.database.cache.dao

/**
 * DAO for categories.
 */
public interface CacheZoneDao
