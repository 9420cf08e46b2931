/*
 * Bundles an optional cloud project id and Firebase messaging token; either may be null.
 */
package app.verification

data class SilentVerificationConfigs(val cloudProjectId: Long?, val fcmToken: String?)
