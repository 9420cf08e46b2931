/*
 * Keeps per-session tokens as JwtToken rows read and written through engagementStatsDao, wrapping
 * every database access in runWithRetry. getToken decides whether to return the stored token, a
 * newly generated one or a refreshed one. updateSession inserts or updates the row that getToken
 * later reads. addSessionEntry adds a scope to a stored, unexpired session and replaces its token.
 * All methods except findSession move their work to Dispatchers.IO.
 */
package app.session

import app.storage.ZennonixDBWrapper
import com.zoho.zennonix.core.getCurrentTimeMillis
import com.zoho.zennonix.core.runWithRetry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SessionRepository2(
    private val zennonixDb: ZennonixDBWrapper,
    private val freshTokenGenerator: TokenGenerator,
    private val tokenRefresher: SessionRepository
) : SessionStore {

    /**
     * Only getToken locks this, so its read-then-generate-or-refresh sequence runs for one caller
     * at a time per instance.
     */
    private val mutex = Mutex()

    override suspend fun addSessionEntry(sessionId: String, entryToAdd: String, tokenValue: String) {
        withContext(Dispatchers.IO) {
            val session = zennonixDb.runWithRetry{
                it.engagementStatsDao.getSession(sessionId)
            } ?: return@withContext
            // Expired sessions are left untouched, so the scope and token are not stored.
            if (session.isExpired()) return@withContext
            session.scopes.add(entryToAdd)
            session.token = tokenValue
            zennonixDb.runWithRetry{
                it.engagementStatsDao.updateSession(session)
            }
        }
    }

    override suspend fun getToken(
        sessionId: String,
        isScreenshotToken: Boolean,
        isRetry: Boolean
    ): String? = withContext(Dispatchers.IO) {
        mutex.withLock {
            val session = zennonixDb.runWithRetry{
                it.engagementStatsDao.getSession(sessionId)
            }
            if (session == null) {
                // With no stored session, a first attempt asks the generator for a new token, and
                // an empty result becomes null; a retry returns null without generating.
                return@withContext if (isRetry) {
                    null
                } else {
                    freshTokenGenerator.generate()?.takeIf { it.isNotEmpty() }
                }
            }
            // A stored token is reused only while it is younger than one hour.
            val forceRefresh = getCurrentTimeMillis() - session.issuedAt >= 60 * 60 * 1000 || isScreenshotToken
            // Example: a token issued 59 minutes ago returns as stored, while one issued 3,600,000
            // ms or more ago, or any screenshot request, goes to refresh.
            if (!forceRefresh) {
                return@withContext session.token
            }
            return@withContext if (isRetry) {
                null
            } else {
                tokenRefresher.refreshTokenAndRetry(session)?.takeIf { it.isNotEmpty() }
            }
        }
    }


    /**
     * This runs on the caller's dispatcher, unlike the other methods.
     */
    override suspend fun findSession(sessionId: String): JwtToken? =
        zennonixDb.runWithRetry {
            it.engagementStatsDao.getSession(sessionId)
        }

    override suspend fun updateSession(
        sessionId: String,
        token: String,
        issuedAt: Long,
        refreshToken: String,
        expiresAt: Long
    ) {
        withContext(Dispatchers.IO) {
            val session = zennonixDb.runWithRetry{
                it.engagementStatsDao.getSession(sessionId)
            }
            if (session == null) {
                // hasRefreshTokenToUse is true only when a non-empty refresh token was passed.
                val newSession = JwtToken(
                    sessionId = sessionId, token = token, issuedAt = issuedAt, hasRefreshTokenToUse = refreshToken.isNotEmpty()
                ).apply {
                    this.refreshToken = refreshToken
                    this.expiresAt = expiresAt
                }
                zennonixDb.runWithRetry{
                    it.engagementStatsDao.insertSession(newSession)
                }
                return@withContext
            }
            session.token = token
            session.issuedAt = issuedAt
            // A zero expiresAt or an empty refreshToken keeps the stored value, while token and
            // issuedAt are always overwritten.
            if (expiresAt != 0L) session.expiresAt = expiresAt
            if (refreshToken.isNotEmpty()) {
                session.refreshToken = refreshToken
            }
            zennonixDb.runWithRetry{
                it.engagementStatsDao.updateSession(session)
            }
        }

    }

}
