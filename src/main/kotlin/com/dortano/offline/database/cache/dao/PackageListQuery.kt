/*
 * Runs a filtered package list query on a SQLite connection and builds package rows with their
 * commodity and pictures. PackageListQuery holds the SQL text and the filter values, and
 * queryPackages binds the values as positional arguments. It then steps through the result twice.
 * The first pass gathers the commodity ids and package ids that the DAO helpers use to load
 * related rows. The second pass maps each row to a PackageWithDetails.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.UserId
import com.dortano.offline.database.cache.model.CommodityEntity
import com.dortano.offline.database.cache.model.PackageEntity
import com.dortano.offline.database.cache.model.PackageWithDetails
import com.dortano.offline.database.cache.model.PictureEntity
import kotlin.uuid.Uuid

/**
 * The SQL text must list its placeholders in a fixed order: account id, one per status, then two
 * each for category and commodity. statusCount sets the offset of the filter arguments, so it must
 * equal the number of status placeholders in the query.
 */
internal class PackageListQuery(
    private val query: String,
    private val dao: PackageDaoImpl,
    val accountId: Uuid,
    val statuses: Set<PackageStatus>,
    val statusCount: Int,
    val categoryId: Uuid?,
    val commodityId: Uuid?,
) {

    suspend fun queryPackages(connection: SQLiteConnection): List<PackageWithDetails> {
        // The statement is prepared once and used for both passes. The finally block closes it
        // whether the method returns or throws.
        val _stmt = connection.prepare(query)
        try {
            // Argument indexes start at 1, and the account id always takes the first slot.
            val _argIndex = 1

            dao.converters.modelIdToString(AccountId(accountId))
                .let { if (it == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, it) }

            // Statuses bind in the set's iteration order to slots 2 through 1 + statuses.size.
            statuses.forEachIndexed { index, status ->
                dao.converters.packageStatusToString(status)
                    .let { if (it == null) _stmt.bindNull(2 + index) else _stmt.bindText(2 + index, it) }
            }

            // Each optional filter is bound twice (null check and comparison)
            dao.converters.modelIdToString(categoryId?.let { CategoryId(it) })
                .let { if (it == null) _stmt.bindNull(2 + statusCount) else _stmt.bindText(2 + statusCount, it) }

            // Example: with statusCount = 3, statuses fill slots 2..4, category fills slots 5 and
            // 6, and commodity fills slots 7 and 8. A null filter binds SQL NULL into both of its
            // slots.
            dao.converters.modelIdToString(categoryId?.let { CategoryId(it) })
                .let { if (it == null) _stmt.bindNull(3 + statusCount) else _stmt.bindText(3 + statusCount, it) }

            dao.converters.modelIdToString(commodityId?.let { CommodityId(it) })
                .let { if (it == null) _stmt.bindNull(4 + statusCount) else _stmt.bindText(4 + statusCount, it) }

            dao.converters.modelIdToString(commodityId?.let { CommodityId(it) })
                .let { if (it == null) _stmt.bindNull(5 + statusCount) else _stmt.bindText(5 + statusCount, it) }

            // Column indexes are resolved by name once, before any rows are read.
            // getColumnIndexOrThrow throws if the query does not select a column with that name.
            val _colPackageId = getColumnIndexOrThrow(_stmt, "id")
            val _colPackageAccountId = getColumnIndexOrThrow(_stmt, "account_id")
            val _colPackageCommodityId = getColumnIndexOrThrow(_stmt, "commodity_id")
            val _colPackageUnitOfMeasure = getColumnIndexOrThrow(_stmt, "unit_of_measure")
            val _colPackageGross = getColumnIndexOrThrow(_stmt, "gross")
            val _colPackageTare = getColumnIndexOrThrow(_stmt, "tare")
            val _colPackageNotes = getColumnIndexOrThrow(_stmt, "notes")
            val _colPackagePackageType = getColumnIndexOrThrow(_stmt, "package_type")
            val _colPackageCreatedAt = getColumnIndexOrThrow(_stmt, "created_at")
            val _colPackageCreatedBy = getColumnIndexOrThrow(_stmt, "created_by")
            val _colPackageReconciliationId = getColumnIndexOrThrow(_stmt, "reconciliation_id")
            val _colPackageShipmentId = getColumnIndexOrThrow(_stmt, "shipment_id")
            val _colPackageStatus = getColumnIndexOrThrow(_stmt, "status")

            // Keys are raw commodity id strings from the package rows. Each starts with a null
            // value, and fetchCommodities receives the map once all keys are collected.
            val commodityEntitiesById = mutableMapOf<String, CommodityEntity?>()
            // Keyed by raw package id string. Each key gets an empty list that fetchPictures
            // receives after the first pass.
            val picturesMap = mutableMapOf<String, MutableList<PictureEntity>>()

            // First pass collects the keys of the related rows to load
            while (_stmt.step()) {
                // Packages without a commodity add no key, so they never reach the commodity
                // lookup.
                val pkgCommodityIdRaw = if (_stmt.isNull(_colPackageCommodityId)) null else _stmt.getText(_colPackageCommodityId)
                if (pkgCommodityIdRaw != null) {
                    // Writing null again for a repeated commodity id leaves a single key. Many
                    // packages sharing one commodity cause only one entry.
                    commodityEntitiesById[pkgCommodityIdRaw] = null
                }
                val pkgIdRaw = _stmt.getText(_colPackageId)
                // The membership check keeps a package id that appears twice from having its list
                // replaced by a new empty list.
                if (pkgIdRaw !in picturesMap) {
                    picturesMap[pkgIdRaw] = mutableListOf()
                }
            }

            // reset rewinds the statement so that the next step() starts again at the first row.
            // The bound filter arguments stay in place, so the second pass reads the same rows.
            _stmt.reset()
            // Both related-row loads run after the first pass and before the second. They run on
            // the same connection while the main statement is open but rewound.
            dao.fetchCommodities(connection, commodityEntitiesById)
            dao.fetchPictures(connection, picturesMap)

            val _result = mutableListOf<PackageWithDetails>()

            // The second pass maps each row in result order. Non-null columns that read as NULL,
            // or that fail conversion, raise an IllegalStateException through error().
            while (_stmt.step()) {
                // Nullable id columns are tested for NULL first, and only then converted. A
                // present but unconvertible value still fails, while a missing value becomes null.
                // parentId is read by a DAO helper from the current row, not through the column
                // indexes above.
                _result.add(
                    PackageWithDetails(
                        `package` = PackageEntity(
                            id = PackageId(
                                    dao.converters.stringToUuid(
                                        if (_stmt.isNull(_colPackageId)) null else _stmt.getText(_colPackageId)
                                    ) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                                ),

                            accountId = AccountId(
                                    dao.converters.stringToUuid(
                                        if (_stmt.isNull(_colPackageAccountId)) null else _stmt.getText(_colPackageAccountId)
                                    ) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                                ),

                            commodityId = (
                                    if ((if (_stmt.isNull(_colPackageCommodityId)) null else _stmt.getText(_colPackageCommodityId)) == null) null
                                    else CommodityId(
                                        dao.converters.stringToUuid(
                                            if (_stmt.isNull(_colPackageCommodityId)) null else _stmt.getText(_colPackageCommodityId)
                                        ) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                                    )
                                ),

                            unitOfMeasure = dao.stringToUnitOfMeasure(
                                    _stmt.getText(_colPackageUnitOfMeasure)
                                ),

                            gross = dao.converters.longToWeight(
                                    if (_stmt.isNull(_colPackageGross)) null else _stmt.getLong(_colPackageGross)
                                ),

                            tare = dao.converters.longToWeight(
                                    if (_stmt.isNull(_colPackageTare)) null else _stmt.getLong(_colPackageTare)
                                ),

                            notes = if (_stmt.isNull(_colPackageNotes)) null else _stmt.getText(_colPackageNotes),

                            packageType = (
                                    if (_stmt.isNull(_colPackagePackageType)) null
                                    else dao.stringToPackageType(
                                        _stmt.getText(_colPackagePackageType)
                                    )
                                ),

                            createdAt = dao.converters.stringToInstant(
                                    if (_stmt.isNull(_colPackageCreatedAt)) null else _stmt.getText(_colPackageCreatedAt)
                                ) ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL."),

                            createdBy = UserId(
                                    dao.converters.stringToUuid(
                                        if (_stmt.isNull(_colPackageCreatedBy)) null else _stmt.getText(_colPackageCreatedBy)
                                    ) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                                ),

                            reconciliationId = (
                                    if ((if (_stmt.isNull(_colPackageReconciliationId)) null else _stmt.getText(_colPackageReconciliationId)) == null) null
                                    else ReconciliationId(
                                        dao.converters.stringToUuid(
                                            if (_stmt.isNull(_colPackageReconciliationId)) null else _stmt.getText(_colPackageReconciliationId)
                                        ) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                                    )
                                ),

                            shipmentId = (
                                    if ((if (_stmt.isNull(_colPackageShipmentId)) null else _stmt.getText(_colPackageShipmentId)) == null) null
                                    else ShipmentId(
                                        dao.converters.stringToUuid(
                                            if (_stmt.isNull(_colPackageShipmentId)) null else _stmt.getText(_colPackageShipmentId)
                                        ) ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                                    )
                                ),

                            status = dao.converters.stringToPackageStatus(
                                    if (_stmt.isNull(_colPackageStatus)) null else _stmt.getText(_colPackageStatus)
                                ) ?: error("Expected NON-NULL 'com.dortano.core.model.PackageStatus', but it was NULL."),

                            parentId = dao.readParentId(_stmt),
                        ),

                        commodity = (if (_stmt.isNull(_colPackageCommodityId)) null else _stmt.getText(_colPackageCommodityId))
                            ?.let { commodityEntitiesById[it] },

                        pictures = picturesMap.getValue(_stmt.getText(_colPackageId))
                    )
                )
            }

            // The list keeps row order from the query. An empty result gives an empty list after
            // both passes and both fetch calls.
            return _result
        } finally {
            // The statement is closed here on every exit path, including the error() failures
            // thrown while mapping rows.
            _stmt.close()
        }
    }
}
