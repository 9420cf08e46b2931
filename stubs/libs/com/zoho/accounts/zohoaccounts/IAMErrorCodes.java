// Stand-in for the sign-in library's error code enum (the library's core is not in the tree).
package com.zoho.accounts.zohoaccounts;

/**
 * Error codes of the sign-in library. A code's name is the "error" value the accounts server
 * sends, so Util.getErrorCode can map a server error to its constant.
 */
public enum IAMErrorCodes {
    OK("Success"),
    NETWORK_ERROR("Network error"),
    SSL_ERROR("SSL error"),
    general_error("Something went wrong"),
    no_user("No user signed in"),
    user_cancelled("The user cancelled sign-in"),
    invalid_mobile_code("The refresh token is no longer valid"),
    unconfirmed_user("The user has not confirmed the account"),
    inactive_refreshtoken("The refresh token is inactive"),
    invalid_client_secret("The client secret is not valid"),
    UNAUTHORISED_USER("This user may not sign in to this app"),
    INVALID_OAUTHTOKEN("The access token is not valid"),
    invalid_authtoken("The auth token is not valid"),
    seamless_enhance_failed("Scope enhancement needs the user"),
    scope_already_enhanced("The scopes are already enhanced"),
    app_signature_failed("App signatures do not match"),
    invalid_json_response("The response is not valid JSON"),
    one_auth_token_fetch_failure("The shared account token could not be fetched"),
    main_thread_exception("Network call on the main thread"),
    refresh_token_limit_reached("Too many sign-ins for this user");

    private final String description;
    private Throwable trace;

    IAMErrorCodes(String description) {
        this.description = description;
    }

    public String getName() {
        return name();
    }

    public String getDescription() {
        return description;
    }

    public Throwable getTrace() {
        return trace;
    }

    public void setTrace(Throwable trace) {
        this.trace = trace;
    }
}
