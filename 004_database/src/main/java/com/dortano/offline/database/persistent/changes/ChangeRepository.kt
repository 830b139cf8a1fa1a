package com.dortano.offline.database.persistent.changes

/**
 * The queue of local changes waiting to be sent.
 */
public interface ChangeRepository
