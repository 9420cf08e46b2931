// Stand-in for the sign-in library's token result (the library's core is not in the tree).
package com.zoho.accounts.zohoaccounts;

/**
 * An access token with the milliseconds it has left, or the error that stopped it.
 */
public class IAMToken {
    private final String token;
    private final long expiresIn;
    private final IAMErrorCodes status;

    public IAMToken(String token, long expiresIn) {
        this.token = token;
        this.expiresIn = expiresIn;
        this.status = IAMErrorCodes.OK;
    }

    public IAMToken(InternalIAMToken token) {
        this(token.getToken(), token.getMillisRemaining());
    }

    public IAMToken(IAMErrorCodes status) {
        this(null, status);
    }

    /**
     * A token that comes with an error, such as the unc_token of an unconfirmed user.
     */
    public IAMToken(String token, IAMErrorCodes status) {
        this.token = token;
        this.expiresIn = 0L;
        this.status = status;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public IAMErrorCodes getStatus() {
        return status;
    }
}
