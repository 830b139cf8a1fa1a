package com.dortano.offline.database.cache.dao

import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room3.RoomDatabase
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A paging source over one query, paged with LIMIT and OFFSET and invalidated when one of
 * [tables] changes: the part of room-paging's LimitOffsetPagingSource that the DAOs use (room-paging
 * is not served for room3 here). [bind] binds the query's arguments and gives how many it bound;
 * [read] reads a page's rows on the same connection.
 */
internal class QueryPagingSource<T : Any>(
  private val db: RoomDatabase,
  private val tables: Array<String>,
  private val sql: String,
  private val bind: (SQLiteStatement) -> Int,
  private val read: suspend (SQLiteConnection, SQLiteStatement) -> List<T>,
) : PagingSource<Int, T>() {
  /**
   * The watcher lives in the database's scope rather than the caller's, so it lasts until the
   * source is invalidated.
   */
  init {
    val observer = db.getCoroutineScope().launch {
      // Without the initial emission, the first value to arrive is a real change to one of the
      // tables.
      db.invalidationTracker.createFlow(*tables, emitInitialState = false).first()
      invalidate()
    }
    // Cancelling here stops the watcher once the source is invalidated, for whatever reason.
    registerInvalidatedCallback { observer.cancel() }
  }

  /**
   * This centres the reload on the anchor. For example, anchor 50 and initialLoadSize 30 reload
   * from offset 35.
   */
  override fun getRefreshKey(state: PagingState<Int, T>): Int? =
    state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }

  override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> {
    // A prepend's key is where the page ends; other loads' keys are where it starts.
    val key = params.key ?: 0
    // For example, prepend key 40 with loadSize 20 reads offset 20 and limit 20, and key 10 reads
    // offset 0 and limit 10.
    val offset = if (params is LoadParams.Prepend) maxOf(0, key - params.loadSize) else key
    val limit = if (params is LoadParams.Prepend) key - offset else params.loadSize
    val rows = performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare("$sql LIMIT ? OFFSET ?")
      try {
        val _argCount = bind(_stmt)
        // LIMIT and OFFSET come after however many arguments bind used.
        _stmt.bindLong(_argCount + 1, limit.toLong())
        _stmt.bindLong(_argCount + 2, offset.toLong())
        read(_connection, _stmt)
      } finally {
        _stmt.close()
      }
    }
    // A page shorter than its limit is the last one.
    return LoadResult.Page(
      data = rows,
      prevKey = if (offset == 0) null else offset,
      nextKey = if (rows.size < limit) null else offset + rows.size,
      itemsBefore = offset,
    )
  }
}
