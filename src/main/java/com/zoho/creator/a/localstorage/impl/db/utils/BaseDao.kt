/*
 * Generic Room DAO base whose upsert first tries an insert that ignores conflicts, then updates
 * the row by primary key when that insert is skipped.
 */
package com.zoho.creator.a.localstorage.impl.db.utils

import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

abstract class BaseDao<T> {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insert(item : T) : Long

    @Update
    abstract fun update(item : T)

    open fun insertOrUpdate(list : List<T>) = list.forEach { insertOrUpdate(it) }

    open fun insertOrUpdate(item : T) {
        // With IGNORE, a primary-key or unique conflict makes insert return -1 instead of
        // throwing.
        if (insert(item) == -1L) {
            update(item)
        }
    }

}
