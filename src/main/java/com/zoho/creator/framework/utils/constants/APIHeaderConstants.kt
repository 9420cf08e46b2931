/*
 * Holds two key strings, environment and demo_user_id, and maps each ZCEnvironment constant to the
 * lower-case string of the ZCEnvironmentValues entry with the same name.
 */
package com.zoho.creator.framework.utils.constants

import com.zoho.creator.framework.model.ZCEnvironment

object APIHeaderConstants {

    const val ENVIRONMENT = "environment"
    const val DEMO_USER_ID = "demo_user_id"

enum class ZCEnvironmentValues(val value: String) {
    DEVELOPMENT("development"),
    STAGE("stage"),
    PRODUCTION("production");

    companion object {
        /**
         * The mapping is one to one by name, so ZCEnvironment.STAGE gives "stage".
         */
        fun getValue(env: ZCEnvironment): String {
            // The when has no else branch, so adding a constant to ZCEnvironment stops this
            // compiling until it is given a string here.
            return when (env) {
                ZCEnvironment.DEVELOPMENT -> ZCEnvironmentValues.DEVELOPMENT.value
                ZCEnvironment.STAGE -> ZCEnvironmentValues.STAGE.value
                ZCEnvironment.PRODUCTION -> ZCEnvironmentValues.PRODUCTION.value
            }
        }
    }
}
}
