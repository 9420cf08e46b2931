/*
 * Holds a server URL and user name; the extra argument is not stored.
 */
package com.zoho.creator.a.deeplinking

class AutomationConfig(val serverUrl : String, val userName : String, extra : String?)
