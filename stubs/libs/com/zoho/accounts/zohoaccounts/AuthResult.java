// Stand-in for the sign-in library's login result (the library's core is not in the tree).
package com.zoho.accounts.zohoaccounts;

/**
 * A token from a login flow, or the error that ended it.
 */
public class AuthResult {
    private final String token;
    private final AuthError errorCode;

    public AuthResult(String token, AuthError errorCode) {
        this.token = token;
        this.errorCode = errorCode;
    }

    public AuthResult(AuthError errorCode) {
        this(null, errorCode);
    }

    public AuthResult(TokenResponse tokenResponse) {
        this(tokenResponse.getAccessToken(), AuthError.OK);
    }

    public String token() {
        return token;
    }

    public AuthError error() {
        return errorCode;
    }

    public AuthError getErrorCode() {
        return errorCode;
    }
}
