/*
 * Distinguishes the two kinds of demo user that ZCDemoUser can carry.
 */
package com.zoho.creator.framework.model

enum class ZCDemoUserType {
    USER,
    PORTAL_USER;
}
