@file:JvmName("ZCDatabaseKt")

package com.zoho.creator.a.localstorage.impl.db

import android.database.Cursor

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQueryBuilder

/**
 * Builds a SELECT from the parts in the same way SQLiteDatabase.query does; any null part is left
 * out of the statement.
 */
fun SupportSQLiteDatabase.query(
    distinct: Boolean,
    table: String,
    columns: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    groupBy: String?,
    having: String?,
    orderBy: String?,
    limit: String?
): Cursor {
    val builder = SupportSQLiteQueryBuilder.builder(table)
    /**
     * If you specify just the table name at first, you can return all columns.
     * ex) Select * From customer
     *
     * String out columns
     * If you return just some of the names, the columns you return are specified.
     * ex) Select customerId, firstName From customer
     */
    builder.columns(columns)
    /**
     * Specifies the case (WHERE) of the statement.
     * ex)  Select * From customer Where customerId = ?
     */
    builder.selection(selection, selectionArgs)
    /**
     * Specifies aggregates (GROUP BY)
     * ex) Select * from customer GroupBy firstName.
     */
    builder.groupBy(groupBy)
    // HAVING applies only together with a groupBy clause.
    builder.having(having)
    /**
     * Specifies the sort criteria.
     * ex) Select * From customer Order By firstName Asc
     */
    builder.orderBy(orderBy)
    /**
     * Sets the limit criteria for the statement. Limit the number of queries you want to return
     * ex) Select * From customer Limit 5
     */
    if (limit != null) builder.limit(limit)
    // DISTINCT drops duplicate result rows, e.g. columns ["country"] over three users from two
    // countries gives two rows.
    if (distinct) {
        builder.distinct()
    }
    // selectionArgs are bound to the ? placeholders in selection rather than spliced into the SQL
    // text.
    return query(builder.create())
}

/**
 * Runs with no limit and without DISTINCT.
 */
fun SupportSQLiteDatabase.query(
    table: String,
    columns: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    groupBy: String?,
    having: String?,
    orderBy: String?
): Cursor {
    return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null)
}

fun SupportSQLiteDatabase.query(
    table: String,
    columns: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    groupBy: String?,
    having: String?,
    orderBy: String?,
    limit: String?
): Cursor {
    // Always non-distinct; use the overload that takes distinct for DISTINCT.
    return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
}
