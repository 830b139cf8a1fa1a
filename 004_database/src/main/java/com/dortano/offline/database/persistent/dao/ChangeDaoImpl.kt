package com.dortano.offline.database.persistent.dao

import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.Change
import com.dortano.offline.database.converter.TypeConverters
import com.dortano.offline.database.persistent.changes.ChangeRepository
import com.dortano.offline.database.persistent.model.ChangeEntity
import kotlin.uuid.Uuid

/**
 * Written in the shape Room generates for [ChangeDao].
 */
public class ChangeDaoImpl(
  __db: RoomDatabase,
) : ChangeRepository {
  private val __db: RoomDatabase = __db

  private val __converters: TypeConverters = TypeConverters()

  public override suspend fun getAll(): List<ChangeEntity> {
    val _sql: String = "SELECT * FROM `change` ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  private fun readEntities(_stmt: SQLiteStatement): List<ChangeEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "owner_id")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfChange: Int = getColumnIndexOrThrow(_stmt, "change")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
    val _result: MutableList<ChangeEntity> = mutableListOf()
    while (_stmt.step()) {
      val _tmpOwnerId: Uuid = __converters.stringToUuid(_stmt.getText(_columnIndexOfOwnerId))
          ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
      val _tmpChange: Change = __converters.stringToChange(_stmt.getText(_columnIndexOfChange))
          ?: error("Expected NON-NULL 'com.dortano.core.model.Change', but it was NULL.")
      val _tmpLastError: String? = if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError)
      _result.add(ChangeEntity(_stmt.getLong(_columnIndexOfId), _tmpOwnerId, _stmt.getText(_columnIndexOfType), _tmpChange, _tmpLastError))
    }
    return _result
  }
}
