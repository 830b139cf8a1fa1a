/*
 * Implements CacheBlobDao on the location table. Saves upsert whole rows through one INSERT OR
 * REPLACE adapter, and deletes build an IN list sized to the ids. Both reads share readList to
 * turn rows into LocationEntity values. Writes run through performSuspending as non-read-only work
 * in a transaction, and findLocation runs read-only without one. observeLocations is a Flow whose
 * query runs again whenever the location table changes. One TypeConverters instance does every id
 * and uuid conversion.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.LocationId
import com.dortano.core.model.price.PriceListId
import com.dortano.offline.database.cache.model.LocationEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Written in the shape Room generates for [CacheBlobDao]. [observeLocations] gives the locations
 * of the account with that id.
 */
public class LocationDaoImpl(
  __db: RoomDatabase,
) : CacheBlobDao {
  private val __db: RoomDatabase = __db

  private val __converters: TypeConverters = TypeConverters()

  /**
   * Values are bound in the order of the INSERT column list, so changing that list means
   * renumbering bind below. With REPLACE, saving an existing id overwrites the whole row, and
   * nullable fields that are null in the entity become NULL.
   */
  private val __insertAdapterOfLocationEntity: EntityInsertAdapter<LocationEntity> = object : EntityInsertAdapter<LocationEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `location` (`id`,`account_id`,`name`,`address1`,`address2`,`town`,`region`,`postcode`,`country`,`phone_number`,`email`,`default_price_list_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: LocationEntity) {
      // A null from the id converter throws here instead of binding NULL into a required column.
      statement.bindText(1, checkNotNull(__converters.modelIdToString(entity.id)) { "Cannot bind NULLABLE value 'uuid' of inline class 'LocationId' to a NOT NULL column." })
      statement.bindText(2, checkNotNull(__converters.modelIdToString(entity.parentId)) { "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column." })
      statement.bindText(3, entity.name)
      // The nine nullable text columns are bound from one list so that position 4 + offset lines
      // up with the column list. address1 lands at 4, country at 9 and default_price_list_id at
      // 12.
      val _values: List<String?> = listOf(entity.address.address1, entity.address.address2, entity.address.town, entity.address.region,
          entity.address.postcode, entity.address.country, entity.phoneNumber, entity.email, __converters.modelIdToString(entity.defaultPriceListId))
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
   * Inserts one row per call. saveLocations passes a whole list to the same adapter inside a
   * single performSuspending block, so that batch shares one transaction.
   */
  public override suspend fun saveLocation(client: LocationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocationEntity.insert(_connection, client)
  }

  public override suspend fun saveLocations(locations: List<LocationEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocationEntity.insert(_connection, locations)
  }

  public override suspend fun deleteLocations(ids: List<LocationId>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM location WHERE id IN (")
    // The placeholder count equals ids.size, and ids are bound from 1 in list order. The SQL
    // string is built before the database block, and only preparing and binding run inside it.
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: LocationId in ids) {
          // The !! throws if the converter yields null for any id, before the statement is
          // stepped.
          _stmt.bindText(_argIndex, __converters.modelIdToString(_item)!!)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeLocations(id: Uuid): Flow<List<LocationEntity>> {
    val _sql: String = "SELECT * FROM location WHERE account_id = ? ORDER BY name"
    // createFlow watches only the location table, so changes to other tables do not re-emit. Each
    // emission is a freshly read list ordered by name.
    return createFlow(__db, false, arrayOf("location")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.uuidToString(id)!!)
        readList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findLocation(id: Uuid): LocationEntity? {
    val _sql: String = "SELECT * FROM location WHERE id = ?"
    // Runs read-only and outside a transaction. Every matching row is read through readList, and
    // the first one is kept.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.uuidToString(id)!!)
        readList(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Column indices are looked up by name once, before stepping, so the column order of SELECT *
   * does not matter. A missing column throws from getColumnIndexOrThrow.
   */
  private fun readList(_stmt: SQLiteStatement): List<LocationEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfAddress1: Int = getColumnIndexOrThrow(_stmt, "address1")
    val _columnIndexOfAddress2: Int = getColumnIndexOrThrow(_stmt, "address2")
    val _columnIndexOfTown: Int = getColumnIndexOrThrow(_stmt, "town")
    val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
    val _columnIndexOfPostcode: Int = getColumnIndexOrThrow(_stmt, "postcode")
    val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
    val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phone_number")
    val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
    val _columnIndexOfDefaultPriceListId: Int = getColumnIndexOrThrow(_stmt, "default_price_list_id")
    val _result: MutableList<LocationEntity> = mutableListOf()
    // id, account_id and name are read with no NULL check, and the other nine columns go through
    // readNullableText. A NULL default_price_list_id reaches stringToUuid as null and becomes a
    // PriceListId only if that returns a value.
    while (_stmt.step()) {
      _result.add(
        LocationEntity(
          LocationId(__converters.stringToUuid(_stmt.getText(_columnIndexOfId))),
          AccountId(__converters.stringToUuid(_stmt.getText(_columnIndexOfAccountId))),
          _stmt.getText(_columnIndexOfName),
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
          __converters.stringToUuid(readNullableText(_stmt, _columnIndexOfDefaultPriceListId))?.let { PriceListId(it) },
        ),
      )
    }
    return _result
  }

  /**
   * isNull is checked first, so a NULL column comes back as null rather than as whatever getText
   * returns for it.
   */
  private fun readNullableText(_stmt: SQLiteStatement, _index: Int): String? =
    if (_stmt.isNull(_index)) null else _stmt.getText(_index)
}
