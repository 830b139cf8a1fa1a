/*
 * Stores and reads rows of the `picture` table through Room, converting Uuid and Instant values to
 * text with one shared TypeConverters instance. Saves go through a prebuilt insert adapter. The
 * read and the local-path clear prepare their own SQL, bind arguments by position and close the
 * statement in a finally block. Every operation runs inside performSuspending, with the writes
 * flagged as transactions and the read flagged read-only.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.dortano.core.model.AccountId
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.converter.TypeConverters
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Room implementation of [PictureDao], backed by the `picture` table.
 */
public class PictureDaoImpl(db: RoomDatabase) : PictureDao {

    /**
     * One converter instance serves both adapters and both queries, so values bound on write and
     * parsed on read go through the same conversions.
     */
    private val converters: TypeConverters = TypeConverters()

    private val db: RoomDatabase

    /**
     * Binds six values in the order of the INSERT column list. With OR REPLACE, a row that hits an
     * existing key replaces that row instead of failing.
     */
    private val insertAdapterOfPictureEntity: EntityInsertAdapter<PictureEntity>

    private val deleteAdapterOfPictureEntity: EntityDeleteOrUpdateAdapter<PictureEntity>

    init {
        this.db = db
        this.insertAdapterOfPictureEntity = object : EntityInsertAdapter<PictureEntity>() {
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `picture` (`account_id`,`entity_id`,`label`,`entity_path`,`modified_at`,`local_path`) VALUES (?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: PictureEntity) {
                // An AccountId whose uuid is null throws IllegalStateException here, before any
                // parameter is bound, because account_id must not be NULL.
                val accountUuid: Uuid = checkNotNull(entity.accountId.uuid) {
                    "Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column."
                }
                // If the converter yields null, NULL is bound. The same pattern repeats for
                // entity_id and modified_at.
                val accountIdText: String? = converters.uuidToString(accountUuid)
                if (accountIdText == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, accountIdText)
                }
                val entityIdText: String? = converters.uuidToString(entity.entityId)
                if (entityIdText == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, entityIdText)
                }
                statement.bindText(3, entity.label)
                statement.bindText(4, entity.entityPath)
                val modifiedAtText: String? = converters.instantToString(entity.modifiedAt)
                if (modifiedAtText == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, modifiedAtText)
                }
                // The local path is optional: null binds NULL, which matches the nullable read of
                // local_path in findPictures.
                val localPath: String? = entity.localPath
                if (localPath == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, localPath)
                }
            }
        }
        // Matches rows by entity_id, label and entity_path only, so account_id, modified_at and
        // local_path play no part in choosing which row is deleted.
        this.deleteAdapterOfPictureEntity = object : EntityDeleteOrUpdateAdapter<PictureEntity>() {
            protected override fun createQuery(): String =
                "DELETE FROM `picture` WHERE `entity_id` = ? AND `label` = ? AND `entity_path` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: PictureEntity) {
                val entityIdText: String? = converters.uuidToString(entity.entityId)
                if (entityIdText == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, entityIdText)
                }
                statement.bindText(2, entity.label)
                statement.bindText(3, entity.entityPath)
            }
        }
    }

    /**
     * Runs with the transaction flag on and read-only off, the same flags the other writes use.
     */
    public override suspend fun savePicture(picture: PictureEntity): Unit =
        performSuspending(db, false, true) { connection ->
            insertAdapterOfPictureEntity.insert(connection, picture)
        }

    /**
     * The whole list goes through one call flagged as a transaction, so an exception on one item
     * rolls back the items inserted before it.
     */
    public override suspend fun savePictures(pictures: List<PictureEntity>): Unit =
        performSuspending(db, false, true) { connection ->
            insertAdapterOfPictureEntity.insert(connection, pictures)
        }

    /**
     * Returns the pictures for one entity and path, sorted by label, or an empty list when nothing
     * matches.
     */
    public override suspend fun findPictures(entityId: Uuid, entityPath: String): List<PictureEntity> {
        val sql = "SELECT * FROM picture WHERE entity_id = ? AND entity_path = ? ORDER BY label"
        return performSuspending(db, true, false) { connection ->
            val statement: SQLiteStatement = connection.prepare(sql)
            try {
                val entityIdArg: String? = converters.uuidToString(entityId)
                if (entityIdArg == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, entityIdArg)
                }
                statement.bindText(2, entityPath)
                // SELECT * gives no fixed column order, so each index is looked up by name. A
                // missing column throws before any row is read.
                val accountIdColumn: Int = getColumnIndexOrThrow(statement, "account_id")
                val entityIdColumn: Int = getColumnIndexOrThrow(statement, "entity_id")
                val labelColumn: Int = getColumnIndexOrThrow(statement, "label")
                val entityPathColumn: Int = getColumnIndexOrThrow(statement, "entity_path")
                val modifiedAtColumn: Int = getColumnIndexOrThrow(statement, "modified_at")
                val localPathColumn: Int = getColumnIndexOrThrow(statement, "local_path")
                val result: MutableList<PictureEntity> = mutableListOf()
                while (statement.step()) {
                    // A NULL account_id, entity_id or modified_at, or one the converter turns into
                    // null, aborts the whole read with IllegalStateException. No partial list is
                    // returned.
                    val accountIdText: String? =
                        if (statement.isNull(accountIdColumn)) null else statement.getText(accountIdColumn)
                    val accountUuid: Uuid = converters.stringToUuid(accountIdText)
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    val accountId = AccountId(accountUuid)
                    val entityIdText: String? =
                        if (statement.isNull(entityIdColumn)) null else statement.getText(entityIdColumn)
                    val entityIdValue: Uuid = converters.stringToUuid(entityIdText)
                        ?: error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    // label and entity_path are read without a null check, because the insert
                    // adapter always binds them as text.
                    val label: String = statement.getText(labelColumn)
                    val entityPathValue: String = statement.getText(entityPathColumn)
                    val modifiedAtText: String? =
                        if (statement.isNull(modifiedAtColumn)) null else statement.getText(modifiedAtColumn)
                    val modifiedAt: Instant = converters.stringToInstant(modifiedAtText)
                        ?: error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    val localPath: String? =
                        if (statement.isNull(localPathColumn)) null else statement.getText(localPathColumn)
                    result.add(PictureEntity(accountId, entityIdValue, label, entityPathValue, modifiedAt, localPath))
                }
                result
            } finally {
                // Closing in finally releases the statement even when a row fails to convert.
                statement.close()
            }
        }
    }

    /**
     * This only sets local_path to NULL, and only on the row whose stored local_path equals the
     * argument. For example, a stored "/a.jpg" and an argument "/b.jpg" leave the row unchanged
     * and raise no error.
     */
    public override suspend fun updatePicture(entityId: Uuid, label: String, entityPath: String, localPath: String) {
        val sql = "\n            UPDATE picture\n            SET local_path = NULL\n            WHERE entity_id = ? AND label = ? AND entity_path = ?\n                AND local_path = ?\n        "
        return performSuspending(db, false, true) { connection ->
            val statement: SQLiteStatement = connection.prepare(sql)
            try {
                val entityIdArg: String? = converters.uuidToString(entityId)
                if (entityIdArg == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, entityIdArg)
                }
                statement.bindText(2, label)
                statement.bindText(3, entityPath)
                statement.bindText(4, localPath)
                // A single step runs the UPDATE. Its affected-row count is not read, so callers
                // cannot tell whether anything was cleared.
                statement.step()
            } finally {
                statement.close()
            }
            Unit
        }
    }

    /**
     * Both lists are empty: this DAO declares no required type converters or auto-migration specs
     * of its own.
     */
    public companion object {
        public val requiredTypeConverters: List<KClass<*>>
            get() = emptyList()

        public val autoMigrationSpecs: List<KClass<*>>
            get() = emptyList()
    }
}
