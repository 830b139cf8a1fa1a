/*
 * Stores packages in the SQLite `package` table and reads them back as plain entities or as
 * PackageWithDetails values that also carry the linked commodity and pictures. Ids, weights,
 * instants and statuses pass through the shared TypeConverters, while unit of measure and package
 * type use the local name tables, and each string-to-enum helper accepts the same names its
 * enum-to-string partner writes. Writes run inside performSuspending with a writable transaction.
 * Reads are Flows from createFlow that run the query block again after a watched table changes.
 * Most detail reads step the package query twice: once to collect commodity and package keys,
 * then, after both relation loaders have filled those maps, again to build the results.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.room3.util.recursiveFetchMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.PackageEntity
import com.dortano.offline.database.cache.model.PackageWithDetails
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Data access for the `package` table, which also attaches each package's commodity and pictures.
 * Every write runs in a transaction, and every observer re-queries whenever one of its listed
 * tables changes.
 */
public class PackageDaoImpl(
    __db: RoomDatabase,
) : CacheBucketDao {
    /**
     * Every write and every flow goes through this database. Transactions are opened with
     * performSuspending, and table watching is done through createFlow.
     */
    private val db: RoomDatabase

    /**
     * Used by insertAll. A row whose key already exists is replaced instead of failing.
     */
    private val insertOrReplaceAdapter: EntityInsertAdapter<PackageEntity>

    /**
     * This one instance serves both insert adapters, every query, readParentId and both relation
     * loaders, so each uuid, weight, instant and status is written and read in the same text or
     * Long form. It is initialised before the init block runs, because Kotlin runs property
     * initialisers and init blocks in declaration order.
     */
    internal val converters: TypeConverters = TypeConverters()

    /**
     * Used by insert. A row whose key already exists makes the statement abort, so insert throws
     * instead of overwriting.
     */
    private val insertAdapter: EntityInsertAdapter<PackageEntity>

    /**
     * Both adapters are built once per DAO and reused for every insert. Each one supplies its SQL
     * through createQuery and its values through bind. The only difference between them is the
     * conflict clause, which decides whether a duplicate key replaces the old row or fails.
     */
    init {
        this.db = __db
        // insertAll uses this adapter, so writing the same id twice leaves the second entity's
        // values in the row.
        this.insertOrReplaceAdapter = object : EntityInsertAdapter<PackageEntity>() {
            // Fourteen columns and fourteen placeholders. A column's position in this list is the
            // index that bind must use for it.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `package` (`id`,`account_id`,`commodity_id`,`unit_of_measure`,`gross`,`tare`,`notes`,`package_type`,`created_at`,`created_by`,`reconciliation_id`,`shipment_id`,`status`,`parent_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Every position from 1 to 14 is set, either to a value or to an explicit NULL. On a
            // statement that is reused for a batch, no binding from the previous entity can carry
            // over into the next row.
            protected override fun bind(statement: SQLiteStatement, entity: PackageEntity) {
                // The id, account and creator columns must not be null. A wrapper whose uuid is
                // null fails here, before any SQL runs.
                val _tmpPackageId: kotlin.uuid.Uuid = checkNotNull(entity.id.uuid) {
                    "Cannot bind NULLABLE value 'uuid' of inline class 'PackageId' to a NOT NULL column."
                }
                // uuidToString is declared to return a nullable String, so a NULL branch is kept
                // even though the uuid is non-null at this point.
                val _tmp: String? = converters.uuidToString(_tmpPackageId)
                if (_tmp == null) {
                    // Bind positions 1 to 14 follow the column order in createQuery. Reordering
                    // either one without the other writes values into the wrong columns.
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, _tmp)
                }
                // account_id follows the same checked path as id. A wrapper holding a null uuid
                // stops the insert before the statement runs.
                val _tmpAccountId: kotlin.uuid.Uuid = checkNotNull(entity.accountId.uuid) {
                    "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column."
                }
                val _tmp_1: String? = converters.uuidToString(_tmpAccountId)
                if (_tmp_1 == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, _tmp_1)
                }
                // The optional links (commodity, reconciliation, shipment and parent) skip the
                // converter whenever the wrapper or its uuid is null, and store NULL in that case.
                val _tmpCommodityId: kotlin.uuid.Uuid? = entity.commodityId?.uuid
                val _tmp_2: String? = _tmpCommodityId?.let { it -> converters.uuidToString(it) }
                if (_tmp_2 == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmp_2)
                }
                // The unit of measure is always bound, because unitOfMeasureToString never returns
                // null.
                statement.bindText(4, unitOfMeasureToString(entity.unitOfMeasure))
                // Weights are stored as Long values, in whatever form converters.weightToLong
                // produces. A null gross or tare is stored as NULL.
                val _tmp_3: Long? = converters.weightToLong(entity.gross)
                if (_tmp_3 == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindLong(5, _tmp_3)
                }
                val _tmp_4: Long? = converters.weightToLong(entity.tare)
                if (_tmp_4 == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmp_4)
                }
                // Notes are stored exactly as given, with no converter. Only null becomes NULL, so
                // an empty string stays an empty string.
                val _tmpNotes: String? = entity.notes
                if (_tmpNotes == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpNotes)
                }
                // package_type can be null in the entity, but packageTypeToString itself always
                // returns one of its four names.
                val _tmpPackageType: PackageType? = entity.packageType
                if (_tmpPackageType == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, packageTypeToString(_tmpPackageType))
                }
                // created_at is stored in whatever text form instantToString produces.
                // observeFiltered, observeUnshippedByAccount and the list queries with ORDER BY
                // created_at DESC sort on this stored value.
                val _tmp_5: String? = converters.instantToString(entity.createdAt)
                if (_tmp_5 == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmp_5)
                }
                // created_by is the third required id. checkNotNull throws IllegalStateException
                // carrying the message below, which aborts the whole transaction that
                // performSuspending opened.
                val _tmpCreatedBy: kotlin.uuid.Uuid = checkNotNull(entity.createdBy.uuid) {
                    "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column."
                }
                val _tmp_6: String? = converters.uuidToString(_tmpCreatedBy)
                if (_tmp_6 == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindText(10, _tmp_6)
                }
                // A package with no reconciliation stores NULL here. That NULL is what the
                // unreconciled queries and sums select on.
                val _tmpReconciliationId: kotlin.uuid.Uuid? = entity.reconciliationId?.uuid
                val _tmp_7: String? = _tmpReconciliationId?.let { it -> converters.uuidToString(it)
                    }
                if (_tmp_7 == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmp_7)
                }
                // A NULL shipment_id is the condition that observeUnshippedByAccount and
                // observeUnshippedNetWeight filter on.
                val _tmpShipmentId: kotlin.uuid.Uuid? = entity.shipmentId?.uuid
                val _tmp_8: String? = _tmpShipmentId?.let { it -> converters.uuidToString(it) }
                if (_tmp_8 == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmp_8)
                }
                // Status text comes from packageStatusToString. observeFiltered and updateStatus
                // bind statuses through the same converter, so the stored text and the filter text
                // agree.
                val _tmp_9: String? = converters.packageStatusToString(entity.status)
                if (_tmp_9 == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindText(13, _tmp_9)
                }
                // parent_id is the last bound column. The readers do not fetch it through their
                // fixed list of column indices; readParentId looks it up by name instead.
                val _tmpParentId: kotlin.uuid.Uuid? = entity.parentId?.uuid
                val _tmp_10: String? = _tmpParentId?.let { it -> converters.uuidToString(it) }
                if (_tmp_10 == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindText(14, _tmp_10)
                }
            }
        }
        // The binding must stay identical to insertOrReplaceAdapter. Only the conflict clause
        // differs.
        this.insertAdapter = object : EntityInsertAdapter<PackageEntity>() {
            // Same column list as insertOrReplaceAdapter. With ABORT, a row whose key already
            // exists fails the statement, and the exception leaves insert's transaction.
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `package` (`id`,`account_id`,`commodity_id`,`unit_of_measure`,`gross`,`tare`,`notes`,`package_type`,`created_at`,`created_by`,`reconciliation_id`,`shipment_id`,`status`,`parent_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // This binding repeats the one above position for position. Any column change has to
            // be made in both bind methods and in both createQuery strings.
            protected override fun bind(statement: SQLiteStatement, entity: PackageEntity) {
                val _tmpPackageId: kotlin.uuid.Uuid = checkNotNull(entity.id.uuid) {
                    "Cannot bind NULLABLE value 'uuid' of inline class 'PackageId' to a NOT NULL column."
                }
                val _tmp: String? = converters.uuidToString(_tmpPackageId)
                if (_tmp == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, _tmp)
                }
                val _tmpAccountId: kotlin.uuid.Uuid = checkNotNull(entity.accountId.uuid) {
                    "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column."
                }
                val _tmp_1: String? = converters.uuidToString(_tmpAccountId)
                if (_tmp_1 == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, _tmp_1)
                }
                val _tmpCommodityId: kotlin.uuid.Uuid? = entity.commodityId?.uuid
                val _tmp_2: String? = _tmpCommodityId?.let { it -> converters.uuidToString(it) }
                if (_tmp_2 == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmp_2)
                }
                // No null check is needed here, because unitOfMeasure is non-null and
                // unitOfMeasureToString returns a name for every unit.
                statement.bindText(4, unitOfMeasureToString(entity.unitOfMeasure))
                val _tmp_3: Long? = converters.weightToLong(entity.gross)
                if (_tmp_3 == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindLong(5, _tmp_3)
                }
                val _tmp_4: Long? = converters.weightToLong(entity.tare)
                if (_tmp_4 == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmp_4)
                }
                val _tmpNotes: String? = entity.notes
                if (_tmpNotes == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpNotes)
                }
                val _tmpPackageType: PackageType? = entity.packageType
                if (_tmpPackageType == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, packageTypeToString(_tmpPackageType))
                }
                val _tmp_5: String? = converters.instantToString(entity.createdAt)
                if (_tmp_5 == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmp_5)
                }
                // Same checkNotNull rule as the other adapter: a UserId holding a null uuid throws
                // before anything is stepped.
                val _tmpCreatedBy: kotlin.uuid.Uuid = checkNotNull(entity.createdBy.uuid) {
                    "Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column."
                }
                val _tmp_6: String? = converters.uuidToString(_tmpCreatedBy)
                if (_tmp_6 == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindText(10, _tmp_6)
                }
                val _tmpReconciliationId: kotlin.uuid.Uuid? = entity.reconciliationId?.uuid
                val _tmp_7: String? = _tmpReconciliationId?.let { it -> converters.uuidToString(it)
                    }
                if (_tmp_7 == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmp_7)
                }
                val _tmpShipmentId: kotlin.uuid.Uuid? = entity.shipmentId?.uuid
                val _tmp_8: String? = _tmpShipmentId?.let { it -> converters.uuidToString(it) }
                if (_tmp_8 == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmp_8)
                }
                val _tmp_9: String? = converters.packageStatusToString(entity.status)
                if (_tmp_9 == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindText(13, _tmp_9)
                }
                val _tmpParentId: kotlin.uuid.Uuid? = entity.parentId?.uuid
                val _tmp_10: String? = _tmpParentId?.let { it -> converters.uuidToString(it) }
                if (_tmp_10 == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindText(14, _tmp_10)
                }
            }
        }
    }

    /**
     * Duplicate ids replace the existing rows. The whole list is written in one writable
     * transaction, so a failure leaves none of it.
     */
    public override suspend fun insertAll(entities: List<PackageEntity>): Unit = performSuspending(db, false, true) { _connection ->
        insertOrReplaceAdapter.insert(_connection, entities)
    }

    /**
     * Fails if the id already exists, because of the ABORT conflict clause.
     */
    public override suspend fun insert(entity: PackageEntity): Unit = performSuspending(db, false, true) { _connection ->
        insertAdapter.insert(_connection, entity)
    }

    /**
     * Emits the package with this id together with its commodity and pictures, or null when no row
     * has the id. Only the first row of the second pass becomes the result. A new value is emitted
     * after any change to package, commodity or picture, even one that does not touch this
     * package.
     */
    public override fun observeById(packageId: kotlin.uuid.Uuid): Flow<PackageWithDetails?> {
        val _sql: String = "SELECT * FROM package WHERE id = ?"
        // Emits again when commodity or picture changes as well as package, because the result
        // embeds rows from all three. Reading in a transaction keeps both passes and the relation
        // queries on one snapshot.
        return createFlow(db, true, arrayOf("commodity", "picture", "package")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The statement is closed in finally, so it is released even when a decode error below
            // throws out of the flow's query block.
            try {
                var _argIndex: Int = 1
                // The id is compared as text, so it matches only if uuidToString gives the same
                // text here that it gave when the row was inserted.
                val _tmpPackageId: String? = converters.uuidToString(packageId)
                if (_tmpPackageId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpPackageId)
                }
                // Column indices are found by name once per run, and a missing column throws
                // before any row is read. parent_id is not among them, because readParentId finds
                // it for each row.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
                val _columnIndexOfCommodityId: Int = getColumnIndexOrThrow(_stmt, "commodity_id")
                val _columnIndexOfUnitOfMeasure: Int = getColumnIndexOrThrow(_stmt, "unit_of_measure")
                val _columnIndexOfGross: Int = getColumnIndexOrThrow(_stmt, "gross")
                val _columnIndexOfTare: Int = getColumnIndexOrThrow(_stmt, "tare")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfPackageType: Int = getColumnIndexOrThrow(_stmt, "package_type")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "created_by")
                val _columnIndexOfReconciliationId: Int = getColumnIndexOrThrow(_stmt, "reconciliation_id")
                val _columnIndexOfShipmentId: Int = getColumnIndexOrThrow(_stmt, "shipment_id")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                // Keyed by the raw commodity_id text of the rows. Each value starts as null and is
                // replaced by fetchCommodityRelation when a matching commodity row is found.
                val _collectionCommodity: MutableMap<String, CommodityEntity?> = mutableMapOf()
                // Keyed by the package id text, which is the value fetchPictureRelation matches
                // against picture.entity_id.
                val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf()
                // First pass: collect only the keys needed to load the relations. The statement is
                // then reset and stepped again to build the result.
                while (_stmt.step()) {
                    // A package with no commodity adds no key here, so it never causes a commodity
                    // lookup.
                    val _tmpKey: String? = if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId)
                    if (_tmpKey != null) {
                        // The commodity is seeded as null. If no commodity row matches, the
                        // package gets a null commodity.
                        _collectionCommodity.put(_tmpKey, null)
                    }
                    // The id is read with getText and no null check, so the key is exactly the
                    // stored text.
                    val _tmpKey_1: String = _stmt.getText(_columnIndexOfId)
                    // Every package id gets an empty list here. That lets the later getValue
                    // always find an entry, so a package without pictures gets an empty list.
                    if (!_collectionPictures.containsKey(_tmpKey_1)) {
                        _collectionPictures.put(_tmpKey_1, mutableListOf())
                    }
                }
                // Reset rewinds to the first row and keeps the bound id, so the second pass reads
                // the same rows again.
                _stmt.reset()
                // Both loaders run on the same connection before the second pass, so every map
                // entry is final by the time rows are built. They fill separate maps, so their
                // order does not matter.
                fetchCommodityRelation(_connection, _collectionCommodity)
                fetchPictureRelation(_connection, _collectionPictures)
                // The result stays null when the second pass finds no row.
                val _result: PackageWithDetails?
                if (_stmt.step()) {
                    // Each field is decoded with the partner of the converter that wrote it.
                    // Changing one converter without its partner breaks reads of existing rows.
                    val _tmpId: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfId)) null else _stmt.getText(_columnIndexOfId))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpAccountId: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfAccountId)) null else _stmt.getText(_columnIndexOfAccountId))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpCommodityId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId))
                    // unit_of_measure is read without a null check. A NULL or an unknown name
                    // throws in stringToUnitOfMeasure.
                    val _tmpUnitOfMeasure: UnitOfMeasure = stringToUnitOfMeasure(_stmt.getText(_columnIndexOfUnitOfMeasure))
                    // A NULL gross or tare passes null into longToWeight, and whatever that
                    // returns is stored in the entity.
                    val _tmpGross: Weight? = converters.longToWeight(if (_stmt.isNull(_columnIndexOfGross)) null else _stmt.getLong(_columnIndexOfGross))
                    val _tmpTare: Weight? = converters.longToWeight(if (_stmt.isNull(_columnIndexOfTare)) null else _stmt.getLong(_columnIndexOfTare))
                    val _tmpNotes: String? = if (_stmt.isNull(_columnIndexOfNotes)) null else _stmt.getText(_columnIndexOfNotes)
                    // package_type is checked for NULL before decoding, so a NULL becomes a null
                    // type. Any non-null name outside the four known ones still throws in
                    // stringToPackageType.
                    val _tmpPackageType: PackageType? = if (_stmt.isNull(_columnIndexOfPackageType)) null else stringToPackageType(_stmt.getText(_columnIndexOfPackageType))
                    // created_at, created_by, status, id and account_id must decode to a value. A
                    // NULL in any of them raises an error, so the row is not returned partially.
                    val _tmpCreatedAt: Instant = converters.stringToInstant(if (_stmt.isNull(_columnIndexOfCreatedAt)) null else _stmt.getText(_columnIndexOfCreatedAt))
                        ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    val _tmpCreatedBy: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfCreatedBy)) null else _stmt.getText(_columnIndexOfCreatedBy))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpReconciliationId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfReconciliationId)) null else _stmt.getText(_columnIndexOfReconciliationId))
                    val _tmpShipmentId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfShipmentId)) null else _stmt.getText(_columnIndexOfShipmentId))
                    val _tmpStatus: PackageStatus = converters.stringToPackageStatus(if (_stmt.isNull(_columnIndexOfStatus)) null else _stmt.getText(_columnIndexOfStatus))
                        ?: error("Expected NON-NULL 'com.dortano.core.model.PackageStatus', but it was NULL.")
                    // Optional ids are wrapped only when they are present. parentId comes from
                    // readParentId, which reads the current row of this same statement.
                    val _tmpPackage: PackageEntity = PackageEntity(PackageId(_tmpId), AccountId(_tmpAccountId),
                            _tmpCommodityId?.let { CommodityId(it) }, _tmpUnitOfMeasure, _tmpGross, _tmpTare, _tmpNotes,
                            _tmpPackageType, _tmpCreatedAt, UserId(_tmpCreatedBy),
                            _tmpReconciliationId?.let { ReconciliationId(it) }, _tmpShipmentId?.let { ShipmentId(it) },
                            _tmpStatus, parentId = readParentId(_stmt))
                    // The commodity key is read again as raw text rather than rebuilt from
                    // _tmpCommodityId. The lookup therefore uses the exact text the first pass
                    // stored as the key.
                    val _tmpKey_2: String? = if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId)
                    // This is null either when the package has no commodity or when no commodity
                    // row matched its key.
                    val _tmpCommodity: CommodityEntity? = if (_tmpKey_2 != null) _collectionCommodity.get(_tmpKey_2) else null
                    val _tmpKey_3: String = _stmt.getText(_columnIndexOfId)
                    // getValue cannot miss, because the first pass added every id read here.
                    val _tmpPicturesCollection: MutableList<PictureEntity> = _collectionPictures.getValue(_tmpKey_3)
                    // The pictures list placed in the result is the same mutable list the loader
                    // filled, not a copy.
                    _result = PackageWithDetails(_tmpPackage, _tmpCommodity, _tmpPicturesCollection)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits every package linked to the commodity, with details. The query has no ORDER BY, so the
     * list keeps the order in which the database returns the rows.
     */
    public override fun observeByCommodityId(commodityId: kotlin.uuid.Uuid): Flow<List<PackageWithDetails>> {
        val _sql: String = "SELECT * FROM package WHERE commodity_id = ?"
        // Uses the same two-pass read as observeById, but collects every matching row into a list.
        // The list is empty when nothing matches.
        return createFlow(db, true, arrayOf("commodity", "picture", "package")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // commodity_id = ? never matches a NULL column, so packages without a commodity
                // are never part of this list.
                val _tmpCommodityIdArg: String? = converters.uuidToString(commodityId)
                if (_tmpCommodityIdArg == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpCommodityIdArg)
                }
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
                val _columnIndexOfCommodityId: Int = getColumnIndexOrThrow(_stmt, "commodity_id")
                val _columnIndexOfUnitOfMeasure: Int = getColumnIndexOrThrow(_stmt, "unit_of_measure")
                val _columnIndexOfGross: Int = getColumnIndexOrThrow(_stmt, "gross")
                val _columnIndexOfTare: Int = getColumnIndexOrThrow(_stmt, "tare")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfPackageType: Int = getColumnIndexOrThrow(_stmt, "package_type")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "created_by")
                val _columnIndexOfReconciliationId: Int = getColumnIndexOrThrow(_stmt, "reconciliation_id")
                val _columnIndexOfShipmentId: Int = getColumnIndexOrThrow(_stmt, "shipment_id")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _collectionCommodity: MutableMap<String, CommodityEntity?> = mutableMapOf()
                val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf()
                // Several packages can share one commodity. A put on an existing key only sets it
                // to null again, so that commodity is fetched once.
                while (_stmt.step()) {
                    val _tmpKey: String? = if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId)
                    if (_tmpKey != null) {
                        _collectionCommodity.put(_tmpKey, null)
                    }
                    val _tmpKey_1: String = _stmt.getText(_columnIndexOfId)
                    // The containsKey check keeps one list per id, even if an id were read twice.
                    if (!_collectionPictures.containsKey(_tmpKey_1)) {
                        _collectionPictures.put(_tmpKey_1, mutableListOf())
                    }
                }
                _stmt.reset()
                fetchCommodityRelation(_connection, _collectionCommodity)
                fetchPictureRelation(_connection, _collectionPictures)
                // The list starts empty and stays empty when the second pass finds no row.
                val _result: MutableList<PackageWithDetails> = mutableListOf()
                while (_stmt.step()) {
                    val _tmpId: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfId)) null else _stmt.getText(_columnIndexOfId))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpAccountId: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfAccountId)) null else _stmt.getText(_columnIndexOfAccountId))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpCommodityId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId))
                    val _tmpUnitOfMeasure: UnitOfMeasure = stringToUnitOfMeasure(_stmt.getText(_columnIndexOfUnitOfMeasure))
                    val _tmpGross: Weight? = converters.longToWeight(if (_stmt.isNull(_columnIndexOfGross)) null else _stmt.getLong(_columnIndexOfGross))
                    val _tmpTare: Weight? = converters.longToWeight(if (_stmt.isNull(_columnIndexOfTare)) null else _stmt.getLong(_columnIndexOfTare))
                    val _tmpNotes: String? = if (_stmt.isNull(_columnIndexOfNotes)) null else _stmt.getText(_columnIndexOfNotes)
                    val _tmpPackageType: PackageType? = if (_stmt.isNull(_columnIndexOfPackageType)) null else stringToPackageType(_stmt.getText(_columnIndexOfPackageType))
                    val _tmpCreatedAt: Instant = converters.stringToInstant(if (_stmt.isNull(_columnIndexOfCreatedAt)) null else _stmt.getText(_columnIndexOfCreatedAt))
                        ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    val _tmpCreatedBy: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfCreatedBy)) null else _stmt.getText(_columnIndexOfCreatedBy))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpReconciliationId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfReconciliationId)) null else _stmt.getText(_columnIndexOfReconciliationId))
                    val _tmpShipmentId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfShipmentId)) null else _stmt.getText(_columnIndexOfShipmentId))
                    val _tmpStatus: PackageStatus = converters.stringToPackageStatus(if (_stmt.isNull(_columnIndexOfStatus)) null else _stmt.getText(_columnIndexOfStatus))
                        ?: error("Expected NON-NULL 'com.dortano.core.model.PackageStatus', but it was NULL.")
                    val _tmpPackage: PackageEntity = PackageEntity(PackageId(_tmpId), AccountId(_tmpAccountId),
                            _tmpCommodityId?.let { CommodityId(it) }, _tmpUnitOfMeasure, _tmpGross, _tmpTare, _tmpNotes,
                            _tmpPackageType, _tmpCreatedAt, UserId(_tmpCreatedBy),
                            _tmpReconciliationId?.let { ReconciliationId(it) }, _tmpShipmentId?.let { ShipmentId(it) },
                            _tmpStatus, parentId = readParentId(_stmt))
                    val _tmpKey_2: String? = if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId)
                    val _tmpCommodity: CommodityEntity? = if (_tmpKey_2 != null) _collectionCommodity.get(_tmpKey_2) else null
                    val _tmpKey_3: String = _stmt.getText(_columnIndexOfId)
                    val _tmpPicturesCollection: MutableList<PictureEntity> = _collectionPictures.getValue(_tmpKey_3)
                    // Each element shares its pictures list with _collectionPictures. Changing the
                    // map after this point would change the emitted results too.
                    _result.add(PackageWithDetails(_tmpPackage, _tmpCommodity, _tmpPicturesCollection))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Same result shape as observeByCommodityId. A package drops out after updateReconciliationId
     * gives it a reconciliation, and comes back when a null reconciliation clears it.
     */
    public override fun observeUnreconciledByCommodityId(commodityId: kotlin.uuid.Uuid):
            Flow<List<PackageWithDetails>> {
        val _sql: String =
                "SELECT * FROM package WHERE commodity_id = ? AND reconciliation_id IS NULL"
        // Only packages that are not yet reconciled are returned: reconciliation_id IS NULL.
        return createFlow(db, true, arrayOf("commodity", "picture", "package")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                val _tmpCommodityIdArg: String? = converters.uuidToString(commodityId)
                if (_tmpCommodityIdArg == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpCommodityIdArg)
                }
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
                val _columnIndexOfCommodityId: Int = getColumnIndexOrThrow(_stmt, "commodity_id")
                val _columnIndexOfUnitOfMeasure: Int = getColumnIndexOrThrow(_stmt, "unit_of_measure")
                val _columnIndexOfGross: Int = getColumnIndexOrThrow(_stmt, "gross")
                val _columnIndexOfTare: Int = getColumnIndexOrThrow(_stmt, "tare")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfPackageType: Int = getColumnIndexOrThrow(_stmt, "package_type")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "created_by")
                val _columnIndexOfReconciliationId: Int = getColumnIndexOrThrow(_stmt, "reconciliation_id")
                val _columnIndexOfShipmentId: Int = getColumnIndexOrThrow(_stmt, "shipment_id")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _collectionCommodity: MutableMap<String, CommodityEntity?> = mutableMapOf()
                val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf()
                // Same first pass as the other readers: only commodity keys and package id keys
                // are gathered, and no entity is built yet.
                while (_stmt.step()) {
                    val _tmpKey: String? = if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId)
                    if (_tmpKey != null) {
                        _collectionCommodity.put(_tmpKey, null)
                    }
                    val _tmpKey_1: String = _stmt.getText(_columnIndexOfId)
                    if (!_collectionPictures.containsKey(_tmpKey_1)) {
                        _collectionPictures.put(_tmpKey_1, mutableListOf())
                    }
                }
                _stmt.reset()
                fetchCommodityRelation(_connection, _collectionCommodity)
                fetchPictureRelation(_connection, _collectionPictures)
                val _result: MutableList<PackageWithDetails> = mutableListOf()
                // The second pass sees the same filtered rows, because the statement keeps its
                // bound commodity id across reset.
                while (_stmt.step()) {
                    val _tmpId: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfId)) null else _stmt.getText(_columnIndexOfId))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpAccountId: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfAccountId)) null else _stmt.getText(_columnIndexOfAccountId))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpCommodityId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId))
                    val _tmpUnitOfMeasure: UnitOfMeasure = stringToUnitOfMeasure(_stmt.getText(_columnIndexOfUnitOfMeasure))
                    val _tmpGross: Weight? = converters.longToWeight(if (_stmt.isNull(_columnIndexOfGross)) null else _stmt.getLong(_columnIndexOfGross))
                    val _tmpTare: Weight? = converters.longToWeight(if (_stmt.isNull(_columnIndexOfTare)) null else _stmt.getLong(_columnIndexOfTare))
                    val _tmpNotes: String? = if (_stmt.isNull(_columnIndexOfNotes)) null else _stmt.getText(_columnIndexOfNotes)
                    val _tmpPackageType: PackageType? = if (_stmt.isNull(_columnIndexOfPackageType)) null else stringToPackageType(_stmt.getText(_columnIndexOfPackageType))
                    val _tmpCreatedAt: Instant = converters.stringToInstant(if (_stmt.isNull(_columnIndexOfCreatedAt)) null else _stmt.getText(_columnIndexOfCreatedAt))
                        ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    val _tmpCreatedBy: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfCreatedBy)) null else _stmt.getText(_columnIndexOfCreatedBy))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpReconciliationId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfReconciliationId)) null else _stmt.getText(_columnIndexOfReconciliationId))
                    val _tmpShipmentId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfShipmentId)) null else _stmt.getText(_columnIndexOfShipmentId))
                    val _tmpStatus: PackageStatus = converters.stringToPackageStatus(if (_stmt.isNull(_columnIndexOfStatus)) null else _stmt.getText(_columnIndexOfStatus))
                        ?: error("Expected NON-NULL 'com.dortano.core.model.PackageStatus', but it was NULL.")
                    val _tmpPackage: PackageEntity = PackageEntity(PackageId(_tmpId), AccountId(_tmpAccountId),
                            _tmpCommodityId?.let { CommodityId(it) }, _tmpUnitOfMeasure, _tmpGross, _tmpTare, _tmpNotes,
                            _tmpPackageType, _tmpCreatedAt, UserId(_tmpCreatedBy),
                            _tmpReconciliationId?.let { ReconciliationId(it) }, _tmpShipmentId?.let { ShipmentId(it) },
                            _tmpStatus, parentId = readParentId(_stmt))
                    val _tmpKey_2: String? = if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId)
                    val _tmpCommodity: CommodityEntity? = if (_tmpKey_2 != null) _collectionCommodity.get(_tmpKey_2) else null
                    val _tmpKey_3: String = _stmt.getText(_columnIndexOfId)
                    val _tmpPicturesCollection: MutableList<PictureEntity> = _collectionPictures.getValue(_tmpKey_3)
                    _result.add(PackageWithDetails(_tmpPackage, _tmpCommodity, _tmpPicturesCollection))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The SQL is built once per call from the number of statuses. Its text stays fixed for the
     * life of the flow, and every rerun binds all parameters again inside the query block.
     */
    public override fun observeFiltered(
        accountId: kotlin.uuid.Uuid,
        statuses: Set<PackageStatus>,
        categoryId: kotlin.uuid.Uuid?,
        commodityId: kotlin.uuid.Uuid?,
    ): Flow<List<PackageWithDetails>> {
        // A null categoryId or commodityId disables that filter, through the "? IS NULL OR ? =
        // column" pairs. Each pair therefore needs the same value bound twice.
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("\n")
        // Selecting package.* keeps the commodity columns out of the result, so the lookups below
        // by name find the package's own id and commodity_id.
        _stringBuilder.append("            SELECT package.*")
        _stringBuilder.append("\n")
        _stringBuilder.append("            FROM package")
        _stringBuilder.append("\n")
        // category_id is not qualified and is taken from the joined commodity. A package without a
        // commodity has a NULL category, so it passes only when categoryId is null.
        _stringBuilder.append("            LEFT JOIN commodity ON commodity_id = commodity.id")
        _stringBuilder.append("\n")
        _stringBuilder.append("            WHERE")
        _stringBuilder.append("\n")
        // The account filter always applies. Unlike category and commodity, it has no
        // null-means-all form.
        _stringBuilder.append("                package.account_id = ")
        _stringBuilder.append("?")
        _stringBuilder.append("\n")
        _stringBuilder.append("                AND package.status IN (")
        // The size is captured here so the query block can work out the positions that follow the
        // status list.
        val _inputSize: Int = statuses.size
        // There is one placeholder per status. An empty set gives an empty IN list, which SQLite
        // accepts and which matches no row.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        _stringBuilder.append("\n")
        _stringBuilder.append("                AND (")
        // The same categoryId fills both placeholders of this pair; the query block binds it
        // twice.
        _stringBuilder.append("?")
        _stringBuilder.append(" IS NULL OR ")
        _stringBuilder.append("?")
        _stringBuilder.append(" = category_id)")
        _stringBuilder.append("\n")
        // The commodity pair works the same way. When commodityId is null, every commodity passes,
        // including packages with no commodity at all.
        _stringBuilder.append("                AND (")
        _stringBuilder.append("?")
        _stringBuilder.append(" IS NULL OR ")
        _stringBuilder.append("?")
        _stringBuilder.append(" = commodity_id)")
        _stringBuilder.append("\n")
        // Newest first.
        _stringBuilder.append("            ORDER BY package.created_at DESC")
        _stringBuilder.append("\n")
        _stringBuilder.append("        ")
        val _sql: String = _stringBuilder.toString()
        // commodity is watched as well, because the join reads category_id from it. A change to a
        // commodity's category can add packages to this list or remove them.
        return createFlow(db, true, arrayOf("commodity", "picture", "package")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                val _tmpAccountId: String? = converters.uuidToString(accountId)
                if (_tmpAccountId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpAccountId)
                }
                // Parameter layout: 1 is the account, 2 to 1+n are the statuses, and then come
                // category, category, commodity, commodity. For example, with 3 statuses the
                // category is bound at 5 and 6 and the commodity at 7 and 8.
                _argIndex = 2
                // Statuses are bound in the set's iteration order. Order does not matter inside
                // IN.
                for (_item: PackageStatus in statuses) {
                    // A status whose text comes back null binds NULL. An IN entry of NULL never
                    // equals any status, so that entry matches nothing.
                    val _tmp: String? = converters.packageStatusToString(_item)
                    if (_tmp == null) {
                        _stmt.bindNull(_argIndex)
                    } else {
                        _stmt.bindText(_argIndex, _tmp)
                    }
                    _argIndex++
                }
                // The position is recomputed from the status count rather than taken from the loop
                // counter. Both give the same value.
                _argIndex = 2 + _inputSize
                // Worked example with no categoryId: both placeholders are NULL, NULL IS NULL is
                // true, and the category test passes for every row.
                val _tmpCategoryId: String? = categoryId?.let { it -> converters.uuidToString(it) }
                if (_tmpCategoryId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpCategoryId)
                }
                // The second copy of the category value, one position after the first.
                _argIndex = 3 + _inputSize
                val _tmpCategoryId_1: String? = categoryId?.let { it -> converters.uuidToString(it) }
                if (_tmpCategoryId_1 == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpCategoryId_1)
                }
                // With an empty status set the pairs sit at 2 and 3 and at 4 and 5. The empty IN
                // list still rejects every row.
                _argIndex = 4 + _inputSize
                val _tmpCommodityIdArg: String? = commodityId?.let { it -> converters.uuidToString(it) }
                if (_tmpCommodityIdArg == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpCommodityIdArg)
                }
                _argIndex = 5 + _inputSize
                val _tmpCommodityIdArg_1: String? = commodityId?.let { it -> converters.uuidToString(it) }
                if (_tmpCommodityIdArg_1 == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpCommodityIdArg_1)
                }
                // Names are resolved against the package columns only, because the join selects
                // none of its own.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
                val _columnIndexOfCommodityId: Int = getColumnIndexOrThrow(_stmt, "commodity_id")
                val _columnIndexOfUnitOfMeasure: Int = getColumnIndexOrThrow(_stmt, "unit_of_measure")
                val _columnIndexOfGross: Int = getColumnIndexOrThrow(_stmt, "gross")
                val _columnIndexOfTare: Int = getColumnIndexOrThrow(_stmt, "tare")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfPackageType: Int = getColumnIndexOrThrow(_stmt, "package_type")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "created_by")
                val _columnIndexOfReconciliationId: Int = getColumnIndexOrThrow(_stmt, "reconciliation_id")
                val _columnIndexOfShipmentId: Int = getColumnIndexOrThrow(_stmt, "shipment_id")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _collectionCommodity: MutableMap<String, CommodityEntity?> = mutableMapOf()
                val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf()
                while (_stmt.step()) {
                    val _tmpKey: String? = if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId)
                    if (_tmpKey != null) {
                        _collectionCommodity.put(_tmpKey, null)
                    }
                    val _tmpKey_1: String = _stmt.getText(_columnIndexOfId)
                    if (!_collectionPictures.containsKey(_tmpKey_1)) {
                        _collectionPictures.put(_tmpKey_1, mutableListOf())
                    }
                }
                _stmt.reset()
                fetchCommodityRelation(_connection, _collectionCommodity)
                fetchPictureRelation(_connection, _collectionPictures)
                val _result: MutableList<PackageWithDetails> = mutableListOf()
                while (_stmt.step()) {
                    val _tmpId: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfId)) null else _stmt.getText(_columnIndexOfId))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    // The name differs from the bound account text declared earlier in this block,
                    // so the two values do not clash.
                    val _tmpAccountIdValue: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfAccountId)) null else _stmt.getText(_columnIndexOfAccountId))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpCommodityId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId))
                    val _tmpUnitOfMeasure: UnitOfMeasure = stringToUnitOfMeasure(_stmt.getText(_columnIndexOfUnitOfMeasure))
                    val _tmpGross: Weight? = converters.longToWeight(if (_stmt.isNull(_columnIndexOfGross)) null else _stmt.getLong(_columnIndexOfGross))
                    val _tmpTare: Weight? = converters.longToWeight(if (_stmt.isNull(_columnIndexOfTare)) null else _stmt.getLong(_columnIndexOfTare))
                    val _tmpNotes: String? = if (_stmt.isNull(_columnIndexOfNotes)) null else _stmt.getText(_columnIndexOfNotes)
                    val _tmpPackageType: PackageType? = if (_stmt.isNull(_columnIndexOfPackageType)) null else stringToPackageType(_stmt.getText(_columnIndexOfPackageType))
                    val _tmpCreatedAt: Instant = converters.stringToInstant(if (_stmt.isNull(_columnIndexOfCreatedAt)) null else _stmt.getText(_columnIndexOfCreatedAt))
                        ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    val _tmpCreatedBy: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfCreatedBy)) null else _stmt.getText(_columnIndexOfCreatedBy))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpReconciliationId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfReconciliationId)) null else _stmt.getText(_columnIndexOfReconciliationId))
                    val _tmpShipmentId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfShipmentId)) null else _stmt.getText(_columnIndexOfShipmentId))
                    val _tmpStatus: PackageStatus = converters.stringToPackageStatus(if (_stmt.isNull(_columnIndexOfStatus)) null else _stmt.getText(_columnIndexOfStatus))
                        ?: error("Expected NON-NULL 'com.dortano.core.model.PackageStatus', but it was NULL.")
                    val _tmpPackage: PackageEntity = PackageEntity(PackageId(_tmpId), AccountId(_tmpAccountIdValue),
                            _tmpCommodityId?.let { CommodityId(it) }, _tmpUnitOfMeasure, _tmpGross, _tmpTare, _tmpNotes,
                            _tmpPackageType, _tmpCreatedAt, UserId(_tmpCreatedBy),
                            _tmpReconciliationId?.let { ReconciliationId(it) }, _tmpShipmentId?.let { ShipmentId(it) },
                            _tmpStatus, parentId = readParentId(_stmt))
                    val _tmpKey_2: String? = if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId)
                    val _tmpCommodity: CommodityEntity? = if (_tmpKey_2 != null) _collectionCommodity.get(_tmpKey_2) else null
                    val _tmpKey_3: String = _stmt.getText(_columnIndexOfId)
                    val _tmpPicturesCollection: MutableList<PictureEntity> = _collectionPictures.getValue(_tmpKey_3)
                    _result.add(PackageWithDetails(_tmpPackage, _tmpCommodity, _tmpPicturesCollection))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Net weight is computed in SQL as the sum of gross minus tare over unreconciled packages of
     * the commodity.
     */
    public override fun observeUnreconciledNetWeight(commodityId: kotlin.uuid.Uuid): Flow<Weight?> {
        // COALESCE turns a missing gross or tare into 0 for each row. Example: rows with gross 10
        // and tare 2 and with gross 5 and tare NULL give 8 + 5 = 13, in the stored Long form,
        // before longToWeight is applied.
        val _sql: String = """
            |
            |            SELECT SUM(COALESCE(gross,0) - COALESCE(tare,0))
            |            FROM package
            |            WHERE commodity_id = ? AND reconciliation_id IS NULL
            |        
            """.trimMargin()
        // Only package is watched, because the aggregate reads no other table.
        return createFlow(db, false, arrayOf("package")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                val _tmpCommodityId: String? = converters.uuidToString(commodityId)
                if (_tmpCommodityId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpCommodityId)
                }
                // An aggregate without GROUP BY always returns one row. With no matching packages
                // SUM yields NULL, and longToWeight receives null.
                val _result: Weight?
                if (_stmt.step()) {
                    val _tmp: Long? = if (_stmt.isNull(0)) null else _stmt.getLong(0)
                    _result = converters.longToWeight(_tmp)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * This is the same sum as observeUnreconciledNetWeight, further limited to packages without a
     * shipment.
     */
    public override fun observeUnshippedNetWeight(commodityId: kotlin.uuid.Uuid): Flow<Weight?> {
        // Same arithmetic as observeUnreconciledNetWeight, plus shipment_id IS NULL. The net alias
        // is unused, because the value is read at index 0.
        val _sql: String = """
            |
            |            SELECT SUM(COALESCE(gross,0) - COALESCE(tare,0)) AS net
            |            FROM package
            |            WHERE commodity_id = ? AND reconciliation_id IS NULL AND shipment_id IS NULL
            |        
            """.trimMargin()
        // No transaction is requested here. The single aggregate statement is the entire read.
        return createFlow(db, false, arrayOf("package")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                val _tmpCommodityId: String? = converters.uuidToString(commodityId)
                if (_tmpCommodityId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpCommodityId)
                }
                val _result: Weight?
                if (_stmt.step()) {
                    // A sum that exists but is 0 is passed on as 0 rather than treated as missing.
                    val _tmp: Long? = if (_stmt.isNull(0)) null else _stmt.getLong(0)
                    _result = converters.longToWeight(_tmp)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns every unshipped package of the account, newest first, whether or not it is
     * reconciled.
     */
    public override fun observeUnshippedByAccount(accountId: kotlin.uuid.Uuid):
            Flow<List<PackageWithDetails>> {
        // Reconciled and unreconciled packages both appear here. Only the account and the missing
        // shipment decide which packages are included.
        val _sql: String =
                "SELECT * FROM package WHERE account_id = ? AND shipment_id IS NULL ORDER BY created_at DESC"
        // The flow reruns when picture or commodity rows change as well as package rows, because
        // each element carries both.
        return createFlow(db, true, arrayOf("commodity", "picture", "package")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                val _tmpAccountIdArg: String? = converters.uuidToString(accountId)
                if (_tmpAccountIdArg == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpAccountIdArg)
                }
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
                val _columnIndexOfCommodityId: Int = getColumnIndexOrThrow(_stmt, "commodity_id")
                val _columnIndexOfUnitOfMeasure: Int = getColumnIndexOrThrow(_stmt, "unit_of_measure")
                val _columnIndexOfGross: Int = getColumnIndexOrThrow(_stmt, "gross")
                val _columnIndexOfTare: Int = getColumnIndexOrThrow(_stmt, "tare")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfPackageType: Int = getColumnIndexOrThrow(_stmt, "package_type")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "created_by")
                val _columnIndexOfReconciliationId: Int = getColumnIndexOrThrow(_stmt, "reconciliation_id")
                val _columnIndexOfShipmentId: Int = getColumnIndexOrThrow(_stmt, "shipment_id")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _collectionCommodity: MutableMap<String, CommodityEntity?> = mutableMapOf()
                val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf()
                // The first pass covers every unshipped package of the account, so the relation
                // loaders query once per run rather than once per package.
                while (_stmt.step()) {
                    val _tmpKey: String? = if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId)
                    if (_tmpKey != null) {
                        _collectionCommodity.put(_tmpKey, null)
                    }
                    val _tmpKey_1: String = _stmt.getText(_columnIndexOfId)
                    if (!_collectionPictures.containsKey(_tmpKey_1)) {
                        _collectionPictures.put(_tmpKey_1, mutableListOf())
                    }
                }
                _stmt.reset()
                fetchCommodityRelation(_connection, _collectionCommodity)
                fetchPictureRelation(_connection, _collectionPictures)
                val _result: MutableList<PackageWithDetails> = mutableListOf()
                // Rows come back in created_at DESC order, and that order is kept in the list.
                while (_stmt.step()) {
                    val _tmpId: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfId)) null else _stmt.getText(_columnIndexOfId))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpAccountId: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfAccountId)) null else _stmt.getText(_columnIndexOfAccountId))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpCommodityId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId))
                    val _tmpUnitOfMeasure: UnitOfMeasure = stringToUnitOfMeasure(_stmt.getText(_columnIndexOfUnitOfMeasure))
                    val _tmpGross: Weight? = converters.longToWeight(if (_stmt.isNull(_columnIndexOfGross)) null else _stmt.getLong(_columnIndexOfGross))
                    val _tmpTare: Weight? = converters.longToWeight(if (_stmt.isNull(_columnIndexOfTare)) null else _stmt.getLong(_columnIndexOfTare))
                    val _tmpNotes: String? = if (_stmt.isNull(_columnIndexOfNotes)) null else _stmt.getText(_columnIndexOfNotes)
                    val _tmpPackageType: PackageType? = if (_stmt.isNull(_columnIndexOfPackageType)) null else stringToPackageType(_stmt.getText(_columnIndexOfPackageType))
                    val _tmpCreatedAt: Instant = converters.stringToInstant(if (_stmt.isNull(_columnIndexOfCreatedAt)) null else _stmt.getText(_columnIndexOfCreatedAt))
                        ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    val _tmpCreatedBy: Uuid = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfCreatedBy)) null else _stmt.getText(_columnIndexOfCreatedBy))
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpReconciliationId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfReconciliationId)) null else _stmt.getText(_columnIndexOfReconciliationId))
                    val _tmpShipmentId: Uuid? = converters.stringToUuid(if (_stmt.isNull(_columnIndexOfShipmentId)) null else _stmt.getText(_columnIndexOfShipmentId))
                    val _tmpStatus: PackageStatus = converters.stringToPackageStatus(if (_stmt.isNull(_columnIndexOfStatus)) null else _stmt.getText(_columnIndexOfStatus))
                        ?: error("Expected NON-NULL 'com.dortano.core.model.PackageStatus', but it was NULL.")
                    val _tmpPackage: PackageEntity = PackageEntity(PackageId(_tmpId), AccountId(_tmpAccountId),
                            _tmpCommodityId?.let { CommodityId(it) }, _tmpUnitOfMeasure, _tmpGross, _tmpTare, _tmpNotes,
                            _tmpPackageType, _tmpCreatedAt, UserId(_tmpCreatedBy),
                            _tmpReconciliationId?.let { ReconciliationId(it) }, _tmpShipmentId?.let { ShipmentId(it) },
                            _tmpStatus, parentId = readParentId(_stmt))
                    val _tmpKey_2: String? = if (_stmt.isNull(_columnIndexOfCommodityId)) null else _stmt.getText(_columnIndexOfCommodityId)
                    val _tmpCommodity: CommodityEntity? = if (_tmpKey_2 != null) _collectionCommodity.get(_tmpKey_2) else null
                    val _tmpKey_3: String = _stmt.getText(_columnIndexOfId)
                    val _tmpPicturesCollection: MutableList<PictureEntity> = _collectionPictures.getValue(_tmpKey_3)
                    _result.add(PackageWithDetails(_tmpPackage, _tmpCommodity, _tmpPicturesCollection))
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits the packages whose parent_id equals parentId. attachPackages is what sets that column.
     * The SQL, this DAO and the parent id are handed to PackageListLambda, and its result is what
     * the flow emits.
     */
    public override fun observeChildPackages(parentId: kotlin.uuid.Uuid): Flow<List<PackageWithDetails>> {
        val _sql: String = "SELECT * FROM package WHERE parent_id = ?"
        return createFlow(db, true, arrayOf("commodity", "picture", "package")) { _connection ->
            PackageListLambda(_sql, this, parentId).runQuery(_connection)
        }
    }

    /**
     * Reads the single gross column of one package. The flow reruns after any change to the
     * package table, not only after changes to this row.
     */
    public override fun observeGrossWeight(id: kotlin.uuid.Uuid): Flow<Weight?> {
        val _sql: String = "SELECT gross FROM package WHERE id = ?"
        return createFlow(db, false, arrayOf("package")) { _connection ->
            CommodityWeightQuery(_sql, this, id).runOnConnection(_connection)
        }
    }

    /**
     * Uses the same helper as observeGrossWeight, with the tare column selected instead.
     */
    public override fun observeTareWeight(id: kotlin.uuid.Uuid): Flow<Weight?> {
        val _sql: String = "SELECT tare FROM package WHERE id = ?"
        return createFlow(db, false, arrayOf("package")) { _connection ->
            CommodityWeightQuery(_sql, this, id).runOnConnection(_connection)
        }
    }

    /**
     * Every package of the account, newest first, with no filter on status, shipment,
     * reconciliation or parent.
     */
    public override fun observePackageList(accountId: kotlin.uuid.Uuid): Flow<List<PackageWithDetails>> {
        val _sql: String = "SELECT * FROM package WHERE account_id = ? ORDER BY created_at DESC"
        return createFlow(db, true, arrayOf("commodity", "picture", "package")) { _connection ->
            PackageQueryLoader(_sql, this, accountId).invoke(_connection)
        }
    }

    /**
     * Unlike observeFiltered, there is no commodity join here and no category filter. The optional
     * pairs filter on commodity and on parent.
     */
    public override fun observePackagesByStatus(
        accountId: kotlin.uuid.Uuid,
        statuses: Set<PackageStatus>,
        commodityId: kotlin.uuid.Uuid?,
        parentId: kotlin.uuid.Uuid?,
    ): Flow<List<PackageWithDetails>> {
        // The SQL is built for each call, because the length of the IN list depends on
        // statuses.size.
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT * FROM package WHERE account_id = ")
        _stringBuilder.append("?")
        _stringBuilder.append(" AND status IN (")
        // The status count goes to PackageListQuery together with the set. Example: with two
        // statuses the account sits at 1, the statuses at 2 and 3, the commodity pair at 4 and 5,
        // and the parent pair at 6 and 7.
        val _inputSize: Int = statuses.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(") AND (")
        _stringBuilder.append("?")
        _stringBuilder.append(" IS NULL OR ")
        _stringBuilder.append("?")
        _stringBuilder.append(" = commodity_id) AND (")
        _stringBuilder.append("?")
        _stringBuilder.append(" IS NULL OR ")
        _stringBuilder.append("?")
        _stringBuilder.append(" = parent_id) ORDER BY created_at DESC")
        val _sql: String = _stringBuilder.toString()
        // The account, statuses, status count, commodityId and parentId are all passed in, and the
        // helper's returned list is what the flow emits.
        return createFlow(db, true, arrayOf("commodity", "picture", "package")) { _connection ->
            // PackageListQuery binds its two filter pairs in the order the SQL names them: here
            // the commodity, then the parent.
            PackageListQuery(_sql, this, accountId, statuses, _inputSize, commodityId, parentId).queryPackages(_connection)
        }
    }

    /**
     * A missing id is not an error. The statement simply deletes nothing.
     */
    public override suspend fun deleteById(packageId: kotlin.uuid.Uuid): Unit =
            performSuspending(db, false, true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM package WHERE id = ?")
        try {
            var _argIndex: Int = 1
            val _tmp: String? = converters.uuidToString(packageId)
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp)
            }
            // A single step runs the DELETE. The statement returns no rows to read.
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * One placeholder per id. An empty list gives an empty IN list, so nothing is deleted. Ids are
     * bound individually, so this path does not split batches to stay under the 999-placeholder
     * limit.
     */
    public override suspend fun deleteByIds(packageIds: List<PackageId>): Unit {
        // The SQL is built before the transaction opens, because only its placeholder count
        // depends on the input.
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("DELETE FROM package WHERE id IN (")
        val _inputSize: Int = packageIds.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Example: ids a and b give IN (?,?), with a bound at 1 and b at 2.
                for (_item: PackageId in packageIds) {
                    val _tmp: String? = converters.uuidToString(_item.uuid)
                    if (_tmp == null) {
                        _stmt.bindNull(_argIndex)
                    } else {
                        _stmt.bindText(_argIndex, _tmp)
                    }
                    _argIndex++
                }
                // One step removes every matching row. Ids that have no row are simply not
                // matched.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * A null commodityId clears the link and binds NULL.
     */
    public override suspend fun updateCommodityId(packageId: kotlin.uuid.Uuid, commodityId: kotlin.uuid.Uuid?): Unit =
            performSuspending(db, false, true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("UPDATE package SET commodity_id = ? WHERE id = ?")
        try {
            var _argIndex: Int = 1
            // Moving a package to another commodity changes which commodity lists and net-weight
            // sums include it, the next time those flows rerun.
            val _tmp: String? = commodityId?.let { it -> converters.uuidToString(it) }
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp)
            }
            // The package id is always parameter 2, after the new value.
            _argIndex = 2
            val _tmp_1: String? = converters.uuidToString(packageId)
            if (_tmp_1 == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp_1)
            }
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * A null weight clears the gross column, and the net-weight sums then count that gross as 0
     * through COALESCE.
     */
    public override suspend fun updateGross(packageId: kotlin.uuid.Uuid, gross: Weight?): Unit =
            performSuspending(db, false, true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("UPDATE package SET gross = ? WHERE id = ?")
        try {
            var _argIndex: Int = 1
            val _tmp: Long? = converters.weightToLong(gross)
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindLong(_argIndex, _tmp)
            }
            _argIndex = 2
            val _tmp_1: String? = converters.uuidToString(packageId)
            if (_tmp_1 == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp_1)
            }
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * A null weight clears tare. The sums then subtract 0 for this package, so its net becomes its
     * full gross.
     */
    public override suspend fun updateTare(packageId: kotlin.uuid.Uuid, tare: Weight?): Unit =
            performSuspending(db, false, true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("UPDATE package SET tare = ? WHERE id = ?")
        try {
            var _argIndex: Int = 1
            val _tmp: Long? = converters.weightToLong(tare)
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindLong(_argIndex, _tmp)
            }
            _argIndex = 2
            val _tmp_1: String? = converters.uuidToString(packageId)
            if (_tmp_1 == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp_1)
            }
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * A null notes clears them to NULL.
     */
    public override suspend fun updateNotes(packageId: kotlin.uuid.Uuid, notes: String?): Unit =
            performSuspending(db, false, true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("UPDATE package SET notes = ? WHERE id = ?")
        try {
            var _argIndex: Int = 1
            // Notes are bound directly, with no converter, just as they are on insert.
            if (notes == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, notes)
            }
            _argIndex = 2
            val _tmp: String? = converters.uuidToString(packageId)
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp)
            }
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * The status text comes from packageStatusToString, the same form that the status filters
     * bind.
     */
    public override suspend fun updateStatus(packageId: kotlin.uuid.Uuid, status: PackageStatus): Unit =
            performSuspending(db, false, true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("UPDATE package SET status = ? WHERE id = ?")
        try {
            var _argIndex: Int = 1
            val _tmp: String? = converters.packageStatusToString(status)
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp)
            }
            _argIndex = 2
            val _tmp_1: String? = converters.uuidToString(packageId)
            if (_tmp_1 == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp_1)
            }
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * A null shipmentId marks the package as unshipped again. That puts it back into the unshipped
     * queries and sums.
     */
    public override suspend fun updateShipmentId(packageId: kotlin.uuid.Uuid, shipmentId: kotlin.uuid.Uuid?): Unit =
            performSuspending(db, false, true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("UPDATE package SET shipment_id = ? WHERE id = ?")
        try {
            var _argIndex: Int = 1
            // A non-null shipment removes the package from the unshipped list and from the
            // unshipped sum when those flows rerun.
            val _tmp: String? = shipmentId?.let { it -> converters.uuidToString(it) }
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp)
            }
            _argIndex = 2
            val _tmp_1: String? = converters.uuidToString(packageId)
            if (_tmp_1 == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp_1)
            }
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * type is non-null, and packageTypeToString always returns a name, so there is no NULL branch
     * for this column.
     */
    public override suspend fun updatePackageType(packageId: kotlin.uuid.Uuid, type: PackageType): Unit =
            performSuspending(db, false, true) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("UPDATE package SET package_type = ? WHERE id = ?")
        try {
            var _argIndex: Int = 1
            // The type is always parameter 1, and the package id is parameter 2.
            _stmt.bindText(_argIndex, packageTypeToString(type))
            _argIndex = 2
            val _tmp: String? = converters.uuidToString(packageId)
            if (_tmp == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, _tmp)
            }
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Sets, or with a null id clears, the reconciliation on many packages in one statement. The
     * reconciliation id is parameter 1 and the package ids start at 2.
     */
    public override suspend fun updateReconciliationId(reconciliationId: kotlin.uuid.Uuid?, packageIds: List<PackageId>): Unit {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("UPDATE package SET reconciliation_id = ")
        _stringBuilder.append("?")
        _stringBuilder.append(" WHERE id IN (")
        // Example: three ids give IN (?,?,?). The reconciliation is bound at 1 and the ids at 2, 3
        // and 4.
        val _inputSize: Int = packageIds.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // A null reconciliationId binds NULL, which puts the packages back into the
                // unreconciled lists and sums.
                val _tmp: String? = reconciliationId?.let { it -> converters.uuidToString(it) }
                if (_tmp == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmp)
                }
                _argIndex = 2
                for (_item: PackageId in packageIds) {
                    val _tmp_1: String? = converters.uuidToString(_item.uuid)
                    if (_tmp_1 == null) {
                        _stmt.bindNull(_argIndex)
                    } else {
                        _stmt.bindText(_argIndex, _tmp_1)
                    }
                    _argIndex++
                }
                // One step updates every listed package. Ids with no row are not matched, and an
                // empty list updates nothing.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets parent_id to parentId on each listed package in one statement, after which those
     * packages appear in observeChildPackages for that parent. An empty list builds IN (), which
     * matches no row.
     */
    public override suspend fun attachPackages(parentId: kotlin.uuid.Uuid, packageIds: List<PackageId>): Unit {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("UPDATE package SET parent_id = ? WHERE id IN (")
        appendPlaceholders(_stringBuilder, packageIds.size)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The layout matches updateReconciliationId: the parent at 1 and the ids from 2.
                // The !! assertions throw if uuidToString returns null, before step runs.
                _stmt.bindText(1, converters.uuidToString(parentId)!!)
                var _argIndex: Int = 2
                for (_item: PackageId in packageIds) {
                    _stmt.bindText(_argIndex, converters.uuidToString(_item.uuid)!!)
                    _argIndex++
                }
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * These names are what the column stores, and stringToUnitOfMeasure must accept the same set.
     */
    private fun unitOfMeasureToString(_value: UnitOfMeasure): String = when (_value) {
        // The when is exhaustive over the enum with no else branch, so a new unit fails to compile
        // until it is given a name here.
        UnitOfMeasure.POUND -> "POUND"
        UnitOfMeasure.KILOGRAM -> "KILOGRAM"
        UnitOfMeasure.COUNT -> "COUNT"
    }

    /**
     * Also exhaustive. A new PackageType needs a name here and a matching branch in
     * stringToPackageType, or stored rows of that type cannot be read back.
     */
    internal fun packageTypeToString(_value: PackageType): String = when (_value) {
        PackageType.BOX -> "BOX"
        PackageType.BALE -> "BALE"
        PackageType.TRAILER -> "TRAILER"
        PackageType.CONTAINER -> "CONTAINER"
    }

    /**
     * Only the three stored names are accepted. Any other text throws IllegalArgumentException.
     */
    internal fun stringToUnitOfMeasure(_value: String): UnitOfMeasure = when (_value) {
        "COUNT" -> UnitOfMeasure.COUNT
        "POUND" -> UnitOfMeasure.POUND
        "KILOGRAM" -> UnitOfMeasure.KILOGRAM
        else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
    }

    // Reads the nullable parent_id column of the current row.
    internal fun readParentId(_stmt: SQLiteStatement): PackageId? {
        // The column is looked up by name on every call, so this works on any statement whose
        // result includes parent_id. A result without that column throws.
        val _index: Int = getColumnIndexOrThrow(_stmt, "parent_id")
        // A NULL parent_id yields null, so top-level packages carry no parent.
        return converters.stringToUuid(if (_stmt.isNull(_index)) null else _stmt.getText(_index))?.let { PackageId(it) }
    }

    // The names the query helpers beside this class call these two loaders by.
    internal suspend fun fetchCommodities(_connection: SQLiteConnection, _map: MutableMap<String, CommodityEntity?>) = fetchCommodityRelation(_connection, _map)
    internal suspend fun fetchPictures(_connection: SQLiteConnection, _map: MutableMap<String, MutableList<PictureEntity>>) = fetchPictureRelation(_connection, _map)

    // Loads the commodities whose ids are the map's keys; large key sets are fetched in chunks.
    private suspend fun fetchCommodityRelation(_connection: SQLiteConnection,
            _map: MutableMap<String, CommodityEntity?>) {
        // The keys bound below come from the key set view, so they are exactly the keys the
        // results are later written back under.
        val __mapKeySet: Set<String> = _map.keys
        // No commodity keys means no query at all, and the map stays empty.
        if (__mapKeySet.isEmpty()) {
            return
        }
        // Maps larger than 999 keys are split into smaller maps and this method is called for each
        // one, so no single IN list exceeds 999 bound parameters.
        if (_map.size > 999) {
            // false tells recursiveFetchMap that each key holds one commodity.
            // fetchPictureRelation passes true because it fills lists.
            recursiveFetchMap(_map, false) { _tmpMap ->
                fetchCommodityRelation(_connection, _tmpMap)
            }
            return
        }
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT `id`, `account_id`, `name`, `button_name`, `category_id`, `unit_of_measure`, `is_vehicle`, `text_color`, `background_color`, `purchasable`, `sellable`, `public_price` FROM `commodity`")
        _stringBuilder.append(" WHERE `id` IN (")
        val _inputSize: Int = __mapKeySet.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        // Keys are bound in the key set's iteration order, and order does not matter inside IN.
        for (_item: String in __mapKeySet) {
            _stmt.bindText(_argIndex, _item)
            _argIndex++
        }
        try {
            // getColumnIndex returns -1 when the column is absent instead of throwing, which is
            // what the check below relies on.
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "id")
            // If the key column is missing from the result, the map is left unchanged and every
            // commodity stays null.
            if (_itemKeyIndex == -1) {
                return
            }
            // These fixed indices rely on the column order in the SELECT above. Changing that list
            // means changing these too.
            val _columnIndexOfId: Int = 0
            val _columnIndexOfAccountId: Int = 1
            val _columnIndexOfName: Int = 2
            val _columnIndexOfButtonName: Int = 3
            val _columnIndexOfCategoryId: Int = 4
            val _columnIndexOfUnitOfMeasure: Int = 5
            val _columnIndexOfIsVehicle: Int = 6
            val _columnIndexOfTextColor: Int = 7
            val _columnIndexOfBackgroundColor: Int = 8
            val _columnIndexOfPurchasable: Int = 9
            val _columnIndexOfSellable: Int = 10
            val _columnIndexOfPublicPrice: Int = 11
            while (_stmt.step()) {
                // The key is read through the id column found by name. That is the same column as
                // fixed index 0.
                val _tmpKey: String = _stmt.getText(_itemKeyIndex)
                // Rows whose id is not a requested key are skipped. Requested keys with no row
                // keep their null value.
                if (_map.containsKey(_tmpKey)) {
                    val _tmp: String? = if (_stmt.isNull(_columnIndexOfId)) null else _stmt.getText(_columnIndexOfId)
                    // The commodity id, account id and category id must all decode. A NULL in any
                    // of them throws, so each commodity loaded here carries a category.
                    val _tmp_1: Uuid = converters.stringToUuid(_tmp)
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpId: CommodityId = CommodityId(_tmp_1)
                    val _tmp_2: String? = if (_stmt.isNull(_columnIndexOfAccountId)) null else _stmt.getText(_columnIndexOfAccountId)
                    val _tmp_3: Uuid = converters.stringToUuid(_tmp_2)
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpAccountId: AccountId = AccountId(_tmp_3)
                    val _tmpName: String = _stmt.getText(_columnIndexOfName)
                    val _tmpButtonName: String? = if (_stmt.isNull(_columnIndexOfButtonName)) null else _stmt.getText(_columnIndexOfButtonName)
                    val _tmp_4: String? = if (_stmt.isNull(_columnIndexOfCategoryId)) null else _stmt.getText(_columnIndexOfCategoryId)
                    val _tmp_5: Uuid = converters.stringToUuid(_tmp_4)
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpCategoryId: CategoryId = CategoryId(_tmp_5)
                    // This uses the same name table as the package rows, so the two tables store
                    // units of measure as the same names.
                    val _tmpUnitOfMeasure: UnitOfMeasure = stringToUnitOfMeasure(_stmt.getText(_columnIndexOfUnitOfMeasure))
                    // Booleans are stored as integers, and any non-zero value reads as true.
                    val _tmpIsVehicle: Boolean = _stmt.getLong(_columnIndexOfIsVehicle).toInt() != 0
                    val _tmpTextColor: String? = if (_stmt.isNull(_columnIndexOfTextColor)) null else _stmt.getText(_columnIndexOfTextColor)
                    val _tmpBackgroundColor: String? = if (_stmt.isNull(_columnIndexOfBackgroundColor)) null else _stmt.getText(_columnIndexOfBackgroundColor)
                    // Same integer rule as is_vehicle: 0 reads as false and any other value as
                    // true.
                    val _tmpPurchasable: Boolean = _stmt.getLong(_columnIndexOfPurchasable).toInt() != 0
                    val _tmpSellable: Boolean = _stmt.getLong(_columnIndexOfSellable).toInt() != 0
                    val _tmpPublicPrice: Boolean = _stmt.getLong(_columnIndexOfPublicPrice).toInt() != 0
                    // This replaces the null that the caller seeded for this key.
                    _map.put(_tmpKey, CommodityEntity(_tmpId, _tmpAccountId, _tmpName, _tmpButtonName, _tmpCategoryId,
                            _tmpUnitOfMeasure, _tmpIsVehicle, _tmpTextColor, _tmpBackgroundColor, _tmpPurchasable,
                            _tmpSellable, _tmpPublicPrice))
                }
            }
        } finally {
            _stmt.close()
        }
    }

    // Adds the pictures whose entity id is one of the map's keys to that key's list; large key sets are fetched in chunks.
    private suspend fun fetchPictureRelation(_connection: SQLiteConnection,
            _map: MutableMap<String, MutableList<PictureEntity>>) {
        // The keys are package ids, because pictures point at their owner through entity_id.
        val __mapKeySet: Set<String> = _map.keys
        if (__mapKeySet.isEmpty()) {
            return
        }
        // Maps larger than 999 keys are split so each IN list stays at or under 999 parameters.
        // The true flag marks values as lists that are filled in place.
        if (_map.size > 999) {
            // Each chunk shares its lists with the full map, so pictures added for a chunk land in
            // the caller's lists.
            recursiveFetchMap(_map, true) { _tmpMap ->
                fetchPictureRelation(_connection, _tmpMap)
            }
            return
        }
        val _stringBuilder: StringBuilder = StringBuilder()
        // Only these six picture columns are read, in this order, and the fixed indices below
        // depend on it.
        _stringBuilder.append("SELECT `account_id`, `entity_id`, `label`, `entity_path`, `modified_at`, `local_path` FROM `picture`")
        _stringBuilder.append(" WHERE `entity_id` IN (")
        val _inputSize: Int = __mapKeySet.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        for (_item: String in __mapKeySet) {
            _stmt.bindText(_argIndex, _item)
            _argIndex++
        }
        try {
            // Only the key column is found by name. The other columns rely on their position in
            // the SELECT.
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "entity_id")
            // If entity_id is missing from the result, every list stays empty.
            if (_itemKeyIndex == -1) {
                return
            }
            // These fixed indices follow the SELECT column order above.
            val _columnIndexOfAccountId: Int = 0
            val _columnIndexOfEntityId: Int = 1
            val _columnIndexOfLabel: Int = 2
            val _columnIndexOfEntityPath: Int = 3
            val _columnIndexOfModifiedAt: Int = 4
            val _columnIndexOfLocalPath: Int = 5
            while (_stmt.step()) {
                // Pictures are matched to packages through entity_id as text. They are appended to
                // the list created during the caller's first pass.
                val _tmpRelation: MutableList<PictureEntity>? = _map.get(_stmt.getText(_itemKeyIndex))
                // A row whose entity_id is not a key in this map is skipped.
                if (_tmpRelation != null) {
                    val _tmp: String? = if (_stmt.isNull(_columnIndexOfAccountId)) null else _stmt.getText(_columnIndexOfAccountId)
                    val _tmp_1: Uuid = converters.stringToUuid(_tmp)
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpAccountId: AccountId = AccountId(_tmp_1)
                    val _tmp_2: String? = if (_stmt.isNull(_columnIndexOfEntityId)) null else _stmt.getText(_columnIndexOfEntityId)
                    // entity_id is decoded back to a Uuid for the entity, while the map lookup
                    // above used its raw text.
                    val _tmpEntityId: Uuid = converters.stringToUuid(_tmp_2)
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val _tmpLabel: String = _stmt.getText(_columnIndexOfLabel)
                    val _tmpEntityPath: String = _stmt.getText(_columnIndexOfEntityPath)
                    val _tmp_3: String? = if (_stmt.isNull(_columnIndexOfModifiedAt)) null else _stmt.getText(_columnIndexOfModifiedAt)
                    // modified_at must decode to an Instant. A NULL throws out of the whole read,
                    // so no partial result is emitted.
                    val _tmpModifiedAt: Instant = converters.stringToInstant(_tmp_3)
                        ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    val _tmpLocalPath: String? = if (_stmt.isNull(_columnIndexOfLocalPath)) null else _stmt.getText(_columnIndexOfLocalPath)
                    // Pictures are appended in the order the database returns them, because the
                    // query has no ORDER BY.
                    _tmpRelation.add(PictureEntity(_tmpAccountId, _tmpEntityId, _tmpLabel, _tmpEntityPath,
                            _tmpModifiedAt, _tmpLocalPath))
                }
            }
        } finally {
            _stmt.close()
        }
    }

    /**
     * Only the four stored names are accepted. Any other text throws IllegalArgumentException.
     */
    internal fun stringToPackageType(_value: String): PackageType = when (_value) {
        "CONTAINER" -> PackageType.CONTAINER
        "TRAILER" -> PackageType.TRAILER
        "BOX" -> PackageType.BOX
        "BALE" -> PackageType.BALE
        else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
    }

    public companion object {
        /**
         * This DAO needs no externally supplied converters and declares no index names.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()

        public fun getIndexNames(): List<KClass<*>> = emptyList()
    }
}
