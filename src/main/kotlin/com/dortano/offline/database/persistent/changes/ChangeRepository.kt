package com.dortano.offline.database.persistent.changes

import com.dortano.offline.database.persistent.dao.ChangeDao

/**
 * The queue of local changes waiting to be sent, as the persistent database hands it out.
 */
public interface ChangeRepository : ChangeDao
