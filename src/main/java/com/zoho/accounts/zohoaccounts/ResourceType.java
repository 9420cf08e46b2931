/*
 * Lower-case constants, so name() gives the resource type string directly.
 */
package com.zoho.accounts.zohoaccounts;

/**
 * Resource types, named as Resources.getIdentifier expects them.
 */
enum ResourceType {
    string, drawable, color, layout, id
}
