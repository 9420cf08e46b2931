/*
 * Value holder for an accounts domain with its sign-up URL and parameters, all set once by the
 * package-private constructor; equality and hashing use the domain alone.
 */
package com.zoho.accounts.zohoaccounts;

import java.util.Map;
import java.util.Objects;

/**
 * An accounts domain with its sign-up URL. Two entries for the same domain are equal.
 */
public class ServerDomain {
    private final String domain;
    private final String signUpUrl;
    private final Map<String, String> signUpParams;

    ServerDomain(String domain, String signUpUrl, Map<String, String> signUpParams) {
        this.domain = domain;
        this.signUpUrl = signUpUrl;
        this.signUpParams = signUpParams;
    }

    @Override
    public boolean equals(Object other) {
        // signUpUrl and signUpParams play no part here, and two null domains compare equal.
        return other instanceof ServerDomain && Objects.equals(domain, ((ServerDomain) other).domain);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(domain);
    }
}
