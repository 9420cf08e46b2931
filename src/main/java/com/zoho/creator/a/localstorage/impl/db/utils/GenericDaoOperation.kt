/*
 * Gives the same insert-then-update upsert as BaseDao, but through generic methods, so one
 * implementer can serve several item types; a -1 from insertGeneric leads to updateGeneric.
 */
package com.zoho.creator.a.localstorage.impl.db.utils

interface GenericDaoOperation {
    fun <TG> insertGeneric(item : TG) : Long

    fun <TG> updateGeneric(item: TG)

    fun <TG> insertOrUpdateGeneric(list : List<TG>) = list.forEach { insertOrUpdateGeneric(it) }

    fun <TG> insertOrUpdateGeneric(item : TG) {
        if (insertGeneric(item) == -1L) {
            updateGeneric(item)
        }
    }
}
