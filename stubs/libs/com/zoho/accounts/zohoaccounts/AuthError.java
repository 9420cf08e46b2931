// Stand-in for the sign-in library's error enum of its login flows (the library's core is not in the tree).
package com.zoho.accounts.zohoaccounts;

public enum AuthError {
    OK("Success"),
    NETWORK_ERROR("Network error"),
    user_cancelled("The user cancelled sign-in"),
    user_feedback("The user asked to send feedback"),
    user_change_dc("The user switched data centre"),
    chrome_tab_dismissed("The sign-in tab was closed"),
    user_already_logged_in("The user is already signed in"),
    invalid_mobile_code("The refresh token is no longer valid"),
    device_verification_failed("The device could not be verified"),
    close_account("The account was closed");

    private String description;
    private Throwable trace;

    AuthError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The description, which for user_already_logged_in holds the signed-in user's zuid.
     */
    public String message() {
        return description;
    }

    public Throwable getTrace() {
        return trace;
    }

    public void setTrace(Throwable trace) {
        this.trace = trace;
    }

    public void setCause(Throwable cause) {
        setTrace(cause);
    }
}
