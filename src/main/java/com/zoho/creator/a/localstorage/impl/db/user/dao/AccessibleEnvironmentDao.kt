/*
 * DAO for AccessibleEnvironmentsTable rows, offering only what it inherits from BaseDao.
 */
package com.zoho.creator.a.localstorage.impl.db.user.dao

import androidx.room.Dao

import com.zoho.creator.a.localstorage.impl.db.user.entities.AccessibleEnvironmentsTable
import com.zoho.creator.a.localstorage.impl.db.utils.BaseDao

@Dao
abstract class AccessibleEnvironmentDao : BaseDao<AccessibleEnvironmentsTable>()
