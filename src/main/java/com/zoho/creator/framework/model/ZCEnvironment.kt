/*
 * The order of constants matters because ZCApplication parcels environments by ordinal.
 */
package com.zoho.creator.framework.model

enum class ZCEnvironment {
    DEVELOPMENT,
    STAGE,
    PRODUCTION;
}
