/*
 * Implements UserDao on a RoomDatabase by writing user rows through two statement adapters and
 * reading users back with their pictures, roles and account. Each read runs one query on the user
 * table and steps through it once to collect keys into three maps. It then resets the statement,
 * fills those maps with loadPictures, loadUserRoles and loadAccounts, and steps again to build
 * UserWithDetails objects from each row plus its map entries. getById returns one snapshot, while
 * observeById and observeByAccount wrap the same work in a Flow that re-runs when any of the four
 * tables involved changes. Ids cross the database as text made by TypeConverters, so matching
 * between tables depends on every writer using the same text form.
 */
package com.dortano.offline.database.cache.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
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

import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.offline.database.cache.model.AccountEntity
import com.dortano.offline.database.cache.model.PictureEntity
import com.dortano.offline.database.cache.model.UserEntity
import com.dortano.offline.database.cache.model.UserRoleEntity
import com.dortano.offline.database.cache.model.UserWithDetails
import com.dortano.offline.database.converter.TypeConverters

import io.fluidsonic.currency.Currency

import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow

/**
 * Takes the database in its constructor and keeps it for every query. The adapters built in init
 * hold the SQL and binding logic for writes and are reused on each call.
 */
public class UserDaoImpl(
    __db: RoomDatabase,
) : UserDao {
    /**
     * Database that every read and write goes through; it is assigned once in init.
     */
    private val __db: RoomDatabase

    /**
     * One TypeConverters instance shared by all methods here; it turns Uuid, Instant, Currency and
     * Money values to and from column values.
     */
    private val __converters: TypeConverters = TypeConverters()

    /**
     * Insert adapter whose statement uses INSERT OR REPLACE, so inserting a user whose id already
     * exists replaces that row instead of failing.
     */
    private val __insertAdapterOfUserEntity: EntityInsertAdapter<UserEntity>

    /**
     * Update adapter that matches rows by id; OR ABORT makes a constraint violation end the
     * statement with an error rather than being skipped.
     */
    private val __updateAdapterOfUserEntity: EntityDeleteOrUpdateAdapter<UserEntity>
    init {
        // Both adapters read __converters only when they bind, and that field is already set by
        // its initializer before this block runs.
        this.__db = __db
        this.__insertAdapterOfUserEntity = object : EntityInsertAdapter<UserEntity>() {
            // Parameter order is id, account_id, email, name, weighmaster_license, and bind below
            // fills indexes 1 to 5 in exactly that order.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user` (`id`,`account_id`,`email`,`name`,`weighmaster_license`) VALUES (?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
                // The id is an inline class whose uuid is typed nullable. A null here cannot go
                // into the NOT NULL id column, so binding stops with an IllegalStateException
                // before anything is written.
                val _data: Uuid? = entity.id.uuid
                if (_data == null) {
                    error("Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column.")
                }
                // The converter turns the uuid into text; if it returns null, SQL NULL is bound
                // instead of text.
                val _tmpId: String? = __converters.uuidToString(_data)
                if (_tmpId == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, _tmpId)
                }
                // account_id follows the same rule as id: a null uuid stops the bind, otherwise
                // its text form goes to parameter 2.
                val _data_1: Uuid? = entity.accountId.uuid
                if (_data_1 == null) {
                    error("Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column.")
                }
                val _tmpAccountId: String? = __converters.uuidToString(_data_1)
                if (_tmpAccountId == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, _tmpAccountId)
                }
                // email and name are non-null strings and are bound directly without a null
                // branch.
                statement.bindText(3, entity.email)
                statement.bindText(4, entity.name)
                // weighmaster_license is optional, so null becomes SQL NULL at parameter 5.
                val _tmpWeighmasterLicense: String? = entity.weighmasterLicense
                if (_tmpWeighmasterLicense == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpWeighmasterLicense)
                }
            }
        }
        this.__updateAdapterOfUserEntity = object : EntityDeleteOrUpdateAdapter<UserEntity>() {
            // The SET list uses parameters 1 to 5 and the WHERE clause uses parameter 6. Because
            // id is both set and matched, the row is found by its current id and the id value is
            // rewritten unchanged.
            protected override fun createQuery(): String = "UPDATE OR ABORT `user` SET `id` = ?,`account_id` = ?,`email` = ?,`name` = ?,`weighmaster_license` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
                val _data: Uuid? = entity.id.uuid
                if (_data == null) {
                    error("Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column.")
                }
                val _tmpId: String? = __converters.uuidToString(_data)
                if (_tmpId == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindText(1, _tmpId)
                }
                val _data_1: Uuid? = entity.accountId.uuid
                if (_data_1 == null) {
                    error("Cannot bind NULLABLE value 'uuid' of inline class 'AccountId' to a NOT NULL column.")
                }
                val _tmpAccountId: String? = __converters.uuidToString(_data_1)
                if (_tmpAccountId == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, _tmpAccountId)
                }
                statement.bindText(3, entity.email)
                statement.bindText(4, entity.name)
                val _tmpWeighmasterLicense: String? = entity.weighmasterLicense
                if (_tmpWeighmasterLicense == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpWeighmasterLicense)
                }
                // Parameter 6 repeats the id for the WHERE clause, converted the same way as
                // parameter 1, so the update targets the row whose stored id text equals this
                // entity's id text.
                val _data_2: Uuid? = entity.id.uuid
                if (_data_2 == null) {
                    error("Cannot bind NULLABLE value 'uuid' of inline class 'UserId' to a NOT NULL column.")
                }
                val _tmpId_1: String? = __converters.uuidToString(_data_2)
                if (_tmpId_1 == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmpId_1)
                }
            }
        }
    }

    /**
     * Runs in a writable transaction (read-only false, transaction true), where the adapter
     * prepares and runs the INSERT OR REPLACE for this one entity.
     */
    public override suspend fun insert(entity: UserEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfUserEntity.insert(_connection, entity)
    }

    /**
     * All entities share one transaction, so if any bind or insert throws, the whole batch is
     * rolled back. An empty list performs no inserts. Two entries with the same id leave only the
     * later one, because REPLACE overwrites the earlier row.
     */
    public override suspend fun insertAll(entities: List<UserEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfUserEntity.insert(_connection, entities)
    }

    /**
     * handle runs the UPDATE for this entity. An id with no stored row updates nothing without
     * raising an error, and the affected-row count is not returned to the caller.
     */
    public override suspend fun update(entity: UserEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfUserEntity.handle(_connection, entity)
    }

    /**
     * Reads inside a read-only transaction, so the user row and the three relation queries all see
     * the same database state.
     */
    public override suspend fun getById(uuid: UserId): UserWithDetails? {
        // SELECT * takes its column positions from the table, so they are looked up by name below
        // rather than fixed.
        val _sql: String = "SELECT * FROM user WHERE id = ?"
        return performSuspending(__db, true, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // modelIdToString turns the UserId into text. It must give the same text that
                // uuidToString stored, because the comparison with the id column is on text.
                val _tmpUuid: String? = __converters.modelIdToString(uuid)
                if (_tmpUuid == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpUuid)
                }
                // getColumnIndexOrThrow fails at once if a column is missing, for example after a
                // schema change, instead of reading a wrong column later.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
                val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfWeighmasterLicense: Int = getColumnIndexOrThrow(_stmt, "weighmaster_license")
                // Three maps collect relation keys. Pictures and roles are keyed by user id and
                // start as empty lists, while accounts are keyed by account_id and start as null
                // until loadAccounts fills them.
                val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf<String, MutableList<PictureEntity>>()
                val _collectionUserRoles: MutableMap<String, MutableList<UserRoleEntity>> = mutableMapOf<String, MutableList<UserRoleEntity>>()
                val _collectionAccounts: MutableMap<String, AccountEntity?> = mutableMapOf<String, AccountEntity?>()
                // This first pass only gathers keys and builds no entity. containsKey keeps a
                // single list per user even if an id repeats, and put on the account map just
                // rewrites null for a repeated account.
                while (_stmt.step()) {
                    val _key: String = _stmt.getText(_columnIndexOfId)
                    if (!_collectionPictures.containsKey(_key)) {
                        _collectionPictures.put(_key, mutableListOf<PictureEntity>())
                    }
                    val _key_1: String = _stmt.getText(_columnIndexOfId)
                    if (!_collectionUserRoles.containsKey(_key_1)) {
                        _collectionUserRoles.put(_key_1, mutableListOf<UserRoleEntity>())
                    }
                    val _key_2: String = _stmt.getText(_columnIndexOfAccountId)
                    _collectionAccounts.put(_key_2, null)
                }
                // reset rewinds the statement to before its first row while keeping the bound id,
                // so the second pass sees the same rows again.
                _stmt.reset()
                // The relation loaders must run between the two passes, because they fill the
                // lists and account entries that the second pass reads. When no user matches, all
                // three maps are empty and each loader returns at once.
                loadPictures(_connection, _collectionPictures)
                loadUserRoles(_connection, _collectionUserRoles)
                loadAccounts(_connection, _collectionAccounts)
                // Only the first row is read. If the query found no user, the result is null and
                // the relation maps go unused.
                val _result: UserWithDetails?
                if (_stmt.step()) {
                    val _tmpId: Uuid
                    val _tmp: String?
                    if (_stmt.isNull(_columnIndexOfId)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(_columnIndexOfId)
                    }
                    // The id is read as text and then converted. A NULL column, or any null
                    // returned by the converter, ends the call with an IllegalStateException.
                    val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
                    if (_tmp_1 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpId = _tmp_1
                    }
                    val _tmpId_1: UserId = UserId(_tmpId)
                    val _tmpAccountId: AccountId
                    val _tmp_2: String?
                    if (_stmt.isNull(_columnIndexOfAccountId)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
                    }
                    val _tmp_3: Uuid? = __converters.stringToUuid(_tmp_2)
                    if (_tmp_3 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpAccountId = AccountId(_tmp_3)
                    }
                    val _tmpEmail: String
                    // email and name are read without a null check, so the table is expected to
                    // hold non-null values in these columns.
                    _tmpEmail = _stmt.getText(_columnIndexOfEmail)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpWeighmasterLicense: String?
                    if (_stmt.isNull(_columnIndexOfWeighmasterLicense)) {
                        _tmpWeighmasterLicense = null
                    } else {
                        _tmpWeighmasterLicense = _stmt.getText(_columnIndexOfWeighmasterLicense)
                    }
                    // UserEntity is built positionally in the order id, account id, email, name,
                    // licence, and these arguments must stay in that order.
                    val _tmpRelation: UserEntity = UserEntity(_tmpId_1, _tmpAccountId, _tmpEmail, _tmpName, _tmpWeighmasterLicense)
                    // getValue cannot miss here, because the first pass put an entry for every id
                    // it saw and the same rows are read again.
                    val _tmpPicturesCollection: MutableList<PictureEntity> = _collectionPictures.getValue(_stmt.getText(_columnIndexOfId))
                    val _tmpUserRolesCollection: MutableList<UserRoleEntity> = _collectionUserRoles.getValue(_stmt.getText(_columnIndexOfId))
                    // get is used for the account because its map value stays null when
                    // loadAccounts found no account row with that id. For example, a user whose
                    // account_id has no account row still loads, with a null account in
                    // UserWithDetails.
                    val _tmpAccountCollection: AccountEntity? = _collectionAccounts.get(_stmt.getText(_columnIndexOfAccountId))
                    _result = UserWithDetails(_tmpRelation,_tmpPicturesCollection,_tmpUserRolesCollection,_tmpAccountCollection)
                } else {
                    _result = null
                }
                _result
            } finally {
                // Closing in finally releases the statement whether building the result succeeds
                // or throws.
                _stmt.close()
            }
        }
    }

    /**
     * Runs the same query and assembly as getById, but wrapped in a Flow. createFlow runs the
     * block in a transaction and again whenever picture, user_role, account or user changes, so a
     * new picture or role for this user also emits a fresh value.
     */
    public override fun observeById(uuid: UserId): Flow<UserWithDetails?> {
        val _sql: String = "SELECT * FROM user WHERE id = ?"
        // The table list must name every table the block reads; a table left out would not trigger
        // a new emission when it changes.
        return createFlow(__db, true, arrayOf("picture", "user_role", "account", "user")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                val _tmpUuid: String? = __converters.modelIdToString(uuid)
                if (_tmpUuid == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpUuid)
                }
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
                val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfWeighmasterLicense: Int = getColumnIndexOrThrow(_stmt, "weighmaster_license")
                val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf<String, MutableList<PictureEntity>>()
                val _collectionUserRoles: MutableMap<String, MutableList<UserRoleEntity>> = mutableMapOf<String, MutableList<UserRoleEntity>>()
                val _collectionAccounts: MutableMap<String, AccountEntity?> = mutableMapOf<String, AccountEntity?>()
                // Each run prepares a new statement and new maps, so no relation data carries over
                // from one emission to the next.
                while (_stmt.step()) {
                    val _key: String = _stmt.getText(_columnIndexOfId)
                    if (!_collectionPictures.containsKey(_key)) {
                        _collectionPictures.put(_key, mutableListOf<PictureEntity>())
                    }
                    val _key_1: String = _stmt.getText(_columnIndexOfId)
                    if (!_collectionUserRoles.containsKey(_key_1)) {
                        _collectionUserRoles.put(_key_1, mutableListOf<UserRoleEntity>())
                    }
                    val _key_2: String = _stmt.getText(_columnIndexOfAccountId)
                    _collectionAccounts.put(_key_2, null)
                }
                _stmt.reset()
                loadPictures(_connection, _collectionPictures)
                loadUserRoles(_connection, _collectionUserRoles)
                loadAccounts(_connection, _collectionAccounts)
                // Emits null while no user with this id exists. Because the user table is watched,
                // it emits again once such a user is inserted.
                val _result: UserWithDetails?
                if (_stmt.step()) {
                    val _tmpId: Uuid
                    val _tmp: String?
                    if (_stmt.isNull(_columnIndexOfId)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(_columnIndexOfId)
                    }
                    val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
                    if (_tmp_1 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpId = _tmp_1
                    }
                    val _tmpId_1: UserId = UserId(_tmpId)
                    val _tmpAccountId: AccountId
                    val _tmp_2: String?
                    if (_stmt.isNull(_columnIndexOfAccountId)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
                    }
                    val _tmp_3: Uuid? = __converters.stringToUuid(_tmp_2)
                    if (_tmp_3 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpAccountId = AccountId(_tmp_3)
                    }
                    val _tmpEmail: String
                    _tmpEmail = _stmt.getText(_columnIndexOfEmail)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpWeighmasterLicense: String?
                    if (_stmt.isNull(_columnIndexOfWeighmasterLicense)) {
                        _tmpWeighmasterLicense = null
                    } else {
                        _tmpWeighmasterLicense = _stmt.getText(_columnIndexOfWeighmasterLicense)
                    }
                    val _tmpRelation: UserEntity = UserEntity(_tmpId_1, _tmpAccountId, _tmpEmail, _tmpName, _tmpWeighmasterLicense)
                    val _tmpPicturesCollection: MutableList<PictureEntity> = _collectionPictures.getValue(_stmt.getText(_columnIndexOfId))
                    val _tmpUserRolesCollection: MutableList<UserRoleEntity> = _collectionUserRoles.getValue(_stmt.getText(_columnIndexOfId))
                    val _tmpAccountCollection: AccountEntity? = _collectionAccounts.get(_stmt.getText(_columnIndexOfAccountId))
                    _result = UserWithDetails(_tmpRelation,_tmpPicturesCollection,_tmpUserRolesCollection,_tmpAccountCollection)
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
     * Lists every user of one account, sorted by name under SQLite's default text ordering, and
     * re-queries whenever any of the four watched tables changes.
     */
    public override fun observeByAccount(uuid: AccountId): Flow<List<UserWithDetails>> {
        val _sql: String = "SELECT * FROM user WHERE account_id = ? ORDER BY name"
        return createFlow(__db, true, arrayOf("picture", "user_role", "account", "user")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                val _tmpUuid: String? = __converters.modelIdToString(uuid)
                if (_tmpUuid == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, _tmpUuid)
                }
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
                val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfWeighmasterLicense: Int = getColumnIndexOrThrow(_stmt, "weighmaster_license")
                val _collectionPictures: MutableMap<String, MutableList<PictureEntity>> = mutableMapOf<String, MutableList<PictureEntity>>()
                val _collectionUserRoles: MutableMap<String, MutableList<UserRoleEntity>> = mutableMapOf<String, MutableList<UserRoleEntity>>()
                val _collectionAccounts: MutableMap<String, AccountEntity?> = mutableMapOf<String, AccountEntity?>()
                // Every row shares the requested account_id, so the account map ends with one key
                // however many users there are; three users give three picture keys, three role
                // keys and one account key.
                while (_stmt.step()) {
                    val _key: String = _stmt.getText(_columnIndexOfId)
                    if (!_collectionPictures.containsKey(_key)) {
                        _collectionPictures.put(_key, mutableListOf<PictureEntity>())
                    }
                    val _key_1: String = _stmt.getText(_columnIndexOfId)
                    if (!_collectionUserRoles.containsKey(_key_1)) {
                        _collectionUserRoles.put(_key_1, mutableListOf<UserRoleEntity>())
                    }
                    val _key_2: String = _stmt.getText(_columnIndexOfAccountId)
                    _collectionAccounts.put(_key_2, null)
                }
                _stmt.reset()
                loadPictures(_connection, _collectionPictures)
                loadUserRoles(_connection, _collectionUserRoles)
                loadAccounts(_connection, _collectionAccounts)
                // An account with no users yields an empty list, not null.
                val _result: MutableList<UserWithDetails> = mutableListOf<UserWithDetails>()
                // The second pass builds one item per row, keeping the name order of the query.
                while (_stmt.step()) {
                    val _item: UserWithDetails
                    val _tmpId: Uuid
                    val _tmp: String?
                    if (_stmt.isNull(_columnIndexOfId)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(_columnIndexOfId)
                    }
                    val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
                    if (_tmp_1 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpId = _tmp_1
                    }
                    val _tmpId_1: UserId = UserId(_tmpId)
                    val _tmpAccountId: AccountId
                    val _tmp_2: String?
                    if (_stmt.isNull(_columnIndexOfAccountId)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getText(_columnIndexOfAccountId)
                    }
                    val _tmp_3: Uuid? = __converters.stringToUuid(_tmp_2)
                    if (_tmp_3 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpAccountId = AccountId(_tmp_3)
                    }
                    val _tmpEmail: String
                    _tmpEmail = _stmt.getText(_columnIndexOfEmail)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpWeighmasterLicense: String?
                    if (_stmt.isNull(_columnIndexOfWeighmasterLicense)) {
                        _tmpWeighmasterLicense = null
                    } else {
                        _tmpWeighmasterLicense = _stmt.getText(_columnIndexOfWeighmasterLicense)
                    }
                    val _tmpRelation: UserEntity = UserEntity(_tmpId_1, _tmpAccountId, _tmpEmail, _tmpName, _tmpWeighmasterLicense)
                    // Each user gets its own list objects from the maps, keyed by that user's id
                    // text, so one user's pictures or roles never appear under another user.
                    val _tmpPicturesCollection: MutableList<PictureEntity> = _collectionPictures.getValue(_stmt.getText(_columnIndexOfId))
                    val _tmpUserRolesCollection: MutableList<UserRoleEntity> = _collectionUserRoles.getValue(_stmt.getText(_columnIndexOfId))
                    val _tmpAccountCollection: AccountEntity? = _collectionAccounts.get(_stmt.getText(_columnIndexOfAccountId))
                    _item = UserWithDetails(_tmpRelation,_tmpPicturesCollection,_tmpUserRolesCollection,_tmpAccountCollection)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Fills each user's picture list from the picture table by matching entity_id to the map keys.
     * The lists inside _map are filled in place, so callers read the results from the same map
     * they passed in.
     */
    private suspend fun loadPictures(_connection: SQLiteConnection, _map: MutableMap<String, MutableList<PictureEntity>>) {
        // No keys means nothing to fetch, so no statement is prepared.
        if (_map.isEmpty()) {
            return
        }
        // Large key sets are fetched in batches
        if (_map.size > 999) {
            // recursiveFetchMap splits the map into chunks of at most 999 keys and calls this
            // method for each chunk, so 2500 users need at least three queries. true is passed for
            // this list-valued map, while loadAccounts passes false for its single-value map.
            recursiveFetchMap(_map, true) { _tmpMap ->
                loadPictures(_connection, _tmpMap)
            }
            return
        }
        // _keySet is the map's key view and is only read here; its iteration order sets the order
        // of the bound parameters.
        val _keySet: MutableSet<String> = _map.keys
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT `account_id`, `entity_id`, `label`, `entity_path`, `modified_at`, `local_path` FROM `picture`")
        _stringBuilder.append(" WHERE `entity_id` IN (")
        val _inputSize: Int = _keySet.size
        // appendPlaceholders writes one placeholder per key, separated by commas, so three keys
        // give IN (?,?,?).
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        // Parameters are numbered from 1 to match the placeholders in key order.
        for (_item: String in _keySet) {
            _stmt.bindText(_argIndex, _item)
            _argIndex++
        }
        try {
            // entity_id is looked up by name. If it is absent, the method returns with every list
            // still empty, and finally still closes the statement.
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "entity_id")
            if (_itemKeyIndex == -1) {
                return
            }
            // Rows whose key is not in the map are skipped. One user can receive many pictures,
            // appended in the order the rows arrive, which this query does not sort.
            while (_stmt.step()) {
                val _tmpKey: String = _stmt.getText(_itemKeyIndex)
                val _tmpRelation: MutableList<PictureEntity>? = _map.get(_tmpKey)
                if (_tmpRelation != null) {
                    val _item_1: PictureEntity
                    // Positions 0 to 5 follow the SELECT list above, so changing that list
                    // requires changing these indexes too.
                    val _tmpAccountId: AccountId
                    val _tmp: String?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(0)
                    }
                    // account_id and entity_id must convert to non-null uuids, or the whole load
                    // fails with an IllegalStateException.
                    val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
                    if (_tmp_1 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpAccountId = AccountId(_tmp_1)
                    }
                    val _tmpEntityId: Uuid
                    val _tmp_2: String?
                    if (_stmt.isNull(1)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getText(1)
                    }
                    val _tmp_3: Uuid? = __converters.stringToUuid(_tmp_2)
                    if (_tmp_3 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpEntityId = _tmp_3
                    }
                    val _tmpLabel: String
                    _tmpLabel = _stmt.getText(2)
                    val _tmpEntityPath: String
                    _tmpEntityPath = _stmt.getText(3)
                    // modified_at is stored as text and parsed by stringToInstant; a NULL column
                    // or a null result fails the load.
                    val _tmpModifiedAt: Instant
                    val _tmp_4: String?
                    if (_stmt.isNull(4)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getText(4)
                    }
                    val _tmp_5: Instant? = __converters.stringToInstant(_tmp_4)
                    if (_tmp_5 == null) {
                        error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    } else {
                        _tmpModifiedAt = _tmp_5
                    }
                    // local_path is the only optional picture field and stays null when the column
                    // is NULL.
                    val _tmpLocalPath: String?
                    if (_stmt.isNull(5)) {
                        _tmpLocalPath = null
                    } else {
                        _tmpLocalPath = _stmt.getText(5)
                    }
                    _item_1 = PictureEntity(_tmpAccountId,_tmpEntityId,_tmpLabel,_tmpEntityPath,_tmpModifiedAt,_tmpLocalPath)
                    _tmpRelation.add(_item_1)
                }
            }
        } finally {
            _stmt.close()
        }
    }

    /**
     * Maps stored role names back to UserRole by exact, case-sensitive match. Any other text, such
     * as a lowercase name, throws IllegalArgumentException and aborts the query in progress.
     */
    private fun __UserRole_stringToEnum(_value: String): UserRole = when (_value) {
        "WEIGHMASTER" -> UserRole.WEIGHMASTER
        "ADMIN" -> UserRole.ADMIN
        "CASHIER" -> UserRole.CASHIER
        "MANAGER" -> UserRole.MANAGER
        else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
    }

    /**
     * Fills each user's role list from user_role by matching user_id, with the same batching,
     * placeholder and in-place rules as loadPictures.
     */
    private suspend fun loadUserRoles(_connection: SQLiteConnection, _map: MutableMap<String, MutableList<UserRoleEntity>>) {
        if (_map.isEmpty()) {
            return
        }
        // Large key sets are fetched in batches
        if (_map.size > 999) {
            recursiveFetchMap(_map, true) { _tmpMap ->
                loadUserRoles(_connection, _tmpMap)
            }
            return
        }
        val _keySet: MutableSet<String> = _map.keys
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT `user_id`, `role_id`, `account_id` FROM `user_role`")
        _stringBuilder.append(" WHERE `user_id` IN (")
        val _inputSize: Int = _keySet.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        for (_item: String in _keySet) {
            _stmt.bindText(_argIndex, _item)
            _argIndex++
        }
        try {
            // If user_id is missing from the result, the method returns and every role list stays
            // empty.
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "user_id")
            if (_itemKeyIndex == -1) {
                return
            }
            while (_stmt.step()) {
                val _tmpKey: String = _stmt.getText(_itemKeyIndex)
                val _tmpRelation: MutableList<UserRoleEntity>? = _map.get(_tmpKey)
                if (_tmpRelation != null) {
                    val _item_1: UserRoleEntity
                    val _tmpUserId: UserId
                    val _tmp: String?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(0)
                    }
                    val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
                    if (_tmp_1 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpUserId = UserId(_tmp_1)
                    }
                    // role_id is read without a null check and turned into a UserRole by its exact
                    // stored name.
                    val _tmpRoleId: UserRole
                    val _tmp_2: String
                    _tmp_2 = _stmt.getText(1)
                    _tmpRoleId = __UserRole_stringToEnum(_tmp_2)
                    val _tmpAccountId: AccountId
                    val _tmp_3: String?
                    if (_stmt.isNull(2)) {
                        _tmp_3 = null
                    } else {
                        _tmp_3 = _stmt.getText(2)
                    }
                    val _tmp_4: Uuid? = __converters.stringToUuid(_tmp_3)
                    if (_tmp_4 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpAccountId = AccountId(_tmp_4)
                    }
                    _item_1 = UserRoleEntity(_tmpUserId,_tmpRoleId,_tmpAccountId)
                    _tmpRelation.add(_item_1)
                }
            }
        } finally {
            _stmt.close()
        }
    }

    /**
     * Applies the same exact-name mapping to UnitOfMeasure for the account unit column; unknown
     * text throws IllegalArgumentException.
     */
    private fun __UnitOfMeasure_stringToEnum(_value: String): UnitOfMeasure = when (_value) {
        "COUNT" -> UnitOfMeasure.COUNT
        "POUND" -> UnitOfMeasure.POUND
        "KILOGRAM" -> UnitOfMeasure.KILOGRAM
        else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
    }

    /**
     * Replaces the null placeholder for each account id in _map with the AccountEntity read from
     * the account table; ids with no account row keep null.
     */
    private suspend fun loadAccounts(_connection: SQLiteConnection, _map: MutableMap<String, AccountEntity?>) {
        if (_map.isEmpty()) {
            return
        }
        // Large key sets are fetched in batches
        if (_map.size > 999) {
            // false is passed here, unlike the list-valued loaders, because each key maps to a
            // single entity.
            recursiveFetchMap(_map, false) { _tmpMap ->
                loadAccounts(_connection, _tmpMap)
            }
            return
        }
        val _keySet: MutableSet<String> = _map.keys
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT `id`, `owner_id`, `created_at`, `email`, `name`, `phone_number`, `rounding_increment`, `signature_message`, `unit`, `currency`, `leads_username`, `leads_password`, `leads_store_id`, `leads_auto_submit`, `cash_drawer_enabled`, `address1`, `address2`, `town`, `region`, `postcode`, `country` FROM `account`")
        _stringBuilder.append(" WHERE `id` IN (")
        val _inputSize: Int = _keySet.size
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        for (_item: String in _keySet) {
            _stmt.bindText(_argIndex, _item)
            _argIndex++
        }
        try {
            // The key column is looked up by name, while every other column below is read by its
            // fixed position in the SELECT list.
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "id")
            if (_itemKeyIndex == -1) {
                return
            }
            while (_stmt.step()) {
                val _tmpKey: String = _stmt.getText(_itemKeyIndex)
                // containsKey is used rather than a null check because every value starts as null;
                // a key that is present with null is exactly the entry to fill.
                if (_map.containsKey(_tmpKey)) {
                    val _tmpRelation: AccountEntity
                    val _tmpId: AccountId
                    val _tmp: String?
                    if (_stmt.isNull(0)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getText(0)
                    }
                    val _tmp_1: Uuid? = __converters.stringToUuid(_tmp)
                    if (_tmp_1 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpId = AccountId(_tmp_1)
                    }
                    val _tmpOwnerId: UserId
                    val _tmp_2: String?
                    if (_stmt.isNull(1)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getText(1)
                    }
                    val _tmp_3: Uuid? = __converters.stringToUuid(_tmp_2)
                    if (_tmp_3 == null) {
                        error("Expected NON-NULL 'kotlin.uuid.Uuid', but it was NULL.")
                    } else {
                        _tmpOwnerId = UserId(_tmp_3)
                    }
                    val _tmpCreatedAt: Instant
                    val _tmp_4: String?
                    if (_stmt.isNull(2)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getText(2)
                    }
                    val _tmp_5: Instant? = __converters.stringToInstant(_tmp_4)
                    if (_tmp_5 == null) {
                        error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
                    } else {
                        _tmpCreatedAt = _tmp_5
                    }
                    val _tmpEmail: String?
                    if (_stmt.isNull(3)) {
                        _tmpEmail = null
                    } else {
                        _tmpEmail = _stmt.getText(3)
                    }
                    val _tmpName: String
                    _tmpName = _stmt.getText(4)
                    val _tmpPhoneNumber: String?
                    if (_stmt.isNull(5)) {
                        _tmpPhoneNumber = null
                    } else {
                        _tmpPhoneNumber = _stmt.getText(5)
                    }
                    // rounding_increment is read as a whole number and handed to longToMoney, with
                    // null passed through when the column is NULL.
                    val _tmp_6: Long?
                    if (_stmt.isNull(6)) {
                        _tmp_6 = null
                    } else {
                        _tmp_6 = _stmt.getLong(6)
                    }
                    val _tmpRoundingIncrement: Money? = __converters.longToMoney(_tmp_6)
                    val _tmpSignatureMessage: String?
                    if (_stmt.isNull(7)) {
                        _tmpSignatureMessage = null
                    } else {
                        _tmpSignatureMessage = _stmt.getText(7)
                    }
                    // unit is a non-null text column mapped through __UnitOfMeasure_stringToEnum.
                    val _tmpUnit: UnitOfMeasure
                    val _tmp_8: String
                    _tmp_8 = _stmt.getText(8)
                    _tmpUnit = __UnitOfMeasure_stringToEnum(_tmp_8)
                    val _tmpCurrency: Currency
                    val _tmp_9: String?
                    if (_stmt.isNull(9)) {
                        _tmp_9 = null
                    } else {
                        _tmp_9 = _stmt.getText(9)
                    }
                    // The currency text must convert to a Currency, and a null result fails the
                    // load.
                    val _tmp_10: Currency? = __converters.stringToCurrency(_tmp_9)
                    if (_tmp_10 == null) {
                        error("Expected NON-NULL 'io.fluidsonic.currency.Currency', but it was NULL.")
                    } else {
                        _tmpCurrency = _tmp_10
                    }
                    val _tmpLeadsUsername: String?
                    if (_stmt.isNull(10)) {
                        _tmpLeadsUsername = null
                    } else {
                        _tmpLeadsUsername = _stmt.getText(10)
                    }
                    val _tmpLeadsPassword: String?
                    if (_stmt.isNull(11)) {
                        _tmpLeadsPassword = null
                    } else {
                        _tmpLeadsPassword = _stmt.getText(11)
                    }
                    // leads_store_id is stored as a 64-bit integer and narrowed with toInt, which
                    // keeps only the low 32 bits, so values beyond the Int range wrap.
                    val _tmpLeadsStoreId: Int?
                    if (_stmt.isNull(12)) {
                        _tmpLeadsStoreId = null
                    } else {
                        _tmpLeadsStoreId = _stmt.getLong(12).toInt()
                    }
                    // Booleans are stored as integers: 0 reads as false and any other value, such
                    // as 1 or 2, reads as true.
                    val _tmpLeadsAutoSubmit: Boolean
                    val _tmp_11: Int
                    _tmp_11 = _stmt.getLong(13).toInt()
                    _tmpLeadsAutoSubmit = _tmp_11 != 0
                    val _tmpCashDrawerEnabled: Boolean
                    val _tmp_12: Int
                    _tmp_12 = _stmt.getLong(14).toInt()
                    _tmpCashDrawerEnabled = _tmp_12 != 0
                    // Columns 15 to 20 hold the six address parts in SELECT order and are passed
                    // to Address in that same order; each one may be null.
                    val _tmp_13: String?
                    if (_stmt.isNull(15)) {
                        _tmp_13 = null
                    } else {
                        _tmp_13 = _stmt.getText(15)
                    }
                    val _tmp_14: String?
                    if (_stmt.isNull(16)) {
                        _tmp_14 = null
                    } else {
                        _tmp_14 = _stmt.getText(16)
                    }
                    val _tmp_15: String?
                    if (_stmt.isNull(17)) {
                        _tmp_15 = null
                    } else {
                        _tmp_15 = _stmt.getText(17)
                    }
                    val _tmp_16: String?
                    if (_stmt.isNull(18)) {
                        _tmp_16 = null
                    } else {
                        _tmp_16 = _stmt.getText(18)
                    }
                    val _tmp_17: String?
                    if (_stmt.isNull(19)) {
                        _tmp_17 = null
                    } else {
                        _tmp_17 = _stmt.getText(19)
                    }
                    val _tmp_18: String?
                    if (_stmt.isNull(20)) {
                        _tmp_18 = null
                    } else {
                        _tmp_18 = _stmt.getText(20)
                    }
                    val _tmpAddress: Address = Address(_tmp_13,_tmp_14,_tmp_15,_tmp_16,_tmp_17,_tmp_18)
                    // AccountEntity takes the address third, after id and owner, so the
                    // constructor order differs from the SELECT order. The arguments are
                    // positional and must follow the constructor.
                    _tmpRelation = AccountEntity(_tmpId,_tmpOwnerId,_tmpAddress,_tmpCreatedAt,_tmpEmail,_tmpName,_tmpPhoneNumber,_tmpRoundingIncrement,_tmpSignatureMessage,_tmpUnit,_tmpCurrency,_tmpLeadsUsername,_tmpLeadsPassword,_tmpLeadsStoreId,_tmpLeadsAutoSubmit,_tmpCashDrawerEnabled)
                    // put on an existing key changes only its value, so the key set keeps the same
                    // size while the statement is stepped.
                    _map.put(_tmpKey, _tmpRelation)
                }
            }
        } finally {
            _stmt.close()
        }
    }

    /**
     * Both lists are empty, so no converter classes have to be supplied from outside; this class
     * creates its own TypeConverters.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()

        public fun getRequiredTypeConverters(): List<KClass<*>> = emptyList()
    }
}
