package com.dortano.offline.database.persistent.changes

import com.dortano.offline.database.persistent.dao.CameraSettingsDao

/**
 * Root DAO of the persistent database: the IP cameras' settings.
 */
public interface PersistentRootDao : CameraSettingsDao
