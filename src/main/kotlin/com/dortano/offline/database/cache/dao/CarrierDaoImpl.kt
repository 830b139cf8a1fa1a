/*
 * Maps the carrier table to CarrierEntity and back. Both upserts share one insert adapter whose
 * INSERT OR REPLACE binds every column, so saving an existing key rewrites the whole row. Each
 * read prepares its own statement on the connection it is handed, binds the id as text, decodes
 * rows through readList and closes the statement in a finally block. The Flow read names the
 * carrier table, so Room re-runs it after writes there.
 */
package com.dortano.offline.database.cache.dao

import androidx.paging.PagingSource
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.CarrierId
import com.dortano.offline.database.cache.model.CarrierEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Written in the shape Room generates for [CacheQueryDao].
 */
public class CarrierDaoImpl(
  __db: RoomDatabase,
) : CacheQueryDao {
  private val __db: RoomDatabase = __db

  /**
   * Converts ids and Uuids to and from the text form the id columns hold.
   */
  private val __converters: TypeConverters = TypeConverters()

  /**
   * Built once and reused by both upserts; its 13 placeholders match the 13 listed columns, and
   * bind must fill them in that order.
   */
  private val __insertAdapterOfCarrierEntity: EntityInsertAdapter<CarrierEntity> = object : EntityInsertAdapter<CarrierEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `carrier` (`id`,`account_id`,`name`,`account_number`,`tax_id`,`address1`,`address2`,`town`,`region`,`postcode`,`country`,`phone_number`,`email`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CarrierEntity) {
      // Both id columns are NOT NULL, so a null from the converter throws IllegalStateException
      // before anything is written.
      statement.bindText(1, checkNotNull(__converters.modelIdToString(entity.id)) { "Cannot bind NULLABLE value 'uuid' of inline class 'CarrierId' to a NOT NULL column." })
      statement.bindText(2, checkNotNull(__converters.modelIdToString(entity.accountId)) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." })
      statement.bindText(3, entity.name)
      // The ten nullable columns are bound by position: offset 0 (accountNumber) goes to parameter
      // 4 and offset 9 (email) to parameter 13, so this list must follow the INSERT's column
      // order.
      val _values: List<String?> = listOf(entity.accountNumber, entity.taxId, entity.address.address1, entity.address.address2,
          entity.address.town, entity.address.region, entity.address.postcode, entity.address.country, entity.phone, entity.email)
      for ((_offset, _value) in _values.withIndex()) {
        if (_value == null) {
          statement.bindNull(4 + _offset)
        } else {
          statement.bindText(4 + _offset, _value)
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction, so a failure partway through the list leaves none of it
   * written.
   */
  public override suspend fun upsert(entities: List<CarrierEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCarrierEntity.insert(_connection, entities)
  }

  public override suspend fun upsert(entity: CarrierEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCarrierEntity.insert(_connection, entity)
  }

  /**
   * Read-only and outside a transaction; a missing carrier throws IllegalStateException through
   * error() instead of returning null, so callers must know the id exists.
   */
  public override suspend fun findById(uuid: Uuid): CarrierEntity {
    val _sql: String = "SELECT * FROM carrier WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.uuidToString(uuid)!!)
        readList(_stmt).firstOrNull() ?: error("The query result was empty, but expected a single row to return a NON-NULL object of type 'CarrierEntity'.")
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Repeats the lookup each time the carrier table changes; if the row is missing or later
   * deleted, the query block throws instead of yielding null.
   */
  public override fun observeById(uuid: Uuid): Flow<CarrierEntity> {
    val _sql: String = "SELECT * FROM carrier WHERE id = ?"
    return createFlow(__db, false, arrayOf("carrier")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.uuidToString(uuid)!!)
        readList(_stmt).firstOrNull() ?: error("The query result was empty, but expected a single row to return a NON-NULL object of type 'CarrierEntity'.")
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * id breaks ties between equal names, so those rows keep a fixed order from one page load to the
   * next.
   */
  public override fun pagingSource(accountId: Uuid): PagingSource<Int, CarrierEntity> =
    QueryPagingSource(__db, arrayOf("carrier"), "SELECT * FROM carrier WHERE account_id = ? ORDER BY name, id", { _stmt ->
      _stmt.bindText(1, __converters.uuidToString(accountId)!!)
      // The bind lambda returns how many arguments it bound: one, the account id.
      1
    }) { _, _stmt -> readList(_stmt) }

  /**
   * Resolves each column index by name once before stepping, so SELECT * column order does not
   * matter and a missing column throws. Reads every row, so single-row callers take firstOrNull.
   */
  private fun readList(_stmt: SQLiteStatement): List<CarrierEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfAccountNumber: Int = getColumnIndexOrThrow(_stmt, "account_number")
    val _columnIndexOfTaxId: Int = getColumnIndexOrThrow(_stmt, "tax_id")
    val _columnIndexOfAddress1: Int = getColumnIndexOrThrow(_stmt, "address1")
    val _columnIndexOfAddress2: Int = getColumnIndexOrThrow(_stmt, "address2")
    val _columnIndexOfTown: Int = getColumnIndexOrThrow(_stmt, "town")
    val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
    val _columnIndexOfPostcode: Int = getColumnIndexOrThrow(_stmt, "postcode")
    val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
    val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phone_number")
    val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
    val _result: MutableList<CarrierEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(
        CarrierEntity(
          CarrierId(__converters.stringToUuid(_stmt.getText(_columnIndexOfId))),
          AccountId(__converters.stringToUuid(_stmt.getText(_columnIndexOfAccountId))),
          _stmt.getText(_columnIndexOfName),
          readNullableText(_stmt, _columnIndexOfAccountNumber),
          readNullableText(_stmt, _columnIndexOfTaxId),
          Address(
            readNullableText(_stmt, _columnIndexOfAddress1),
            readNullableText(_stmt, _columnIndexOfAddress2),
            readNullableText(_stmt, _columnIndexOfTown),
            readNullableText(_stmt, _columnIndexOfRegion),
            readNullableText(_stmt, _columnIndexOfPostcode),
            readNullableText(_stmt, _columnIndexOfCountry),
          ),
          readNullableText(_stmt, _columnIndexOfPhoneNumber),
          readNullableText(_stmt, _columnIndexOfEmail),
        ),
      )
    }
    return _result
  }

  /**
   * Maps a NULL column to null instead of calling getText on it.
   */
  private fun readNullableText(_stmt: SQLiteStatement, _index: Int): String? =
    if (_stmt.isNull(_index)) null else _stmt.getText(_index)
}
