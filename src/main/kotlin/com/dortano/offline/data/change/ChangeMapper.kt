/*
 * Maps a stored change row to a Change2, leaving the fourth field null.
 */
package com.dortano.offline.data.change

import com.dortano.core.model.Change2
import com.dortano.offline.database.persistent.model.ChangeEntity

fun ChangeEntity.toChange() = Change2(id, type, change, null)
