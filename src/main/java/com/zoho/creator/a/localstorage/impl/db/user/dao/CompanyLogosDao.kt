/*
 * Looks up the stored company logo row for one workspace by workspace_id, returning null when none
 * exists; other operations are inherited from BaseDao.
 */
package com.zoho.creator.a.localstorage.impl.db.user.dao

import androidx.room.Dao
import androidx.room.Query

import com.zoho.creator.a.localstorage.impl.db.user.entities.CompanyLogosTable
import com.zoho.creator.a.localstorage.impl.db.utils.BaseDao

@Dao
abstract class CompanyLogosDao : BaseDao<CompanyLogosTable>() {

    @Query("Select * from company_logos where workspace_id = :workspaceId")
    abstract fun getCompanyLogoFileName(workspaceId: String): CompanyLogosTable?
}
