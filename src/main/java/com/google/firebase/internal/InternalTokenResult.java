/*
 * Value object that wraps one token string; equality, hashing and the debug string all come from
 * that field alone, so two results with the same token, or both null, count as equal.
 */
package com.google.firebase.internal;

import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class InternalTokenResult
{
    /**
     * Set only in the constructor; the class offers no setter.
     */
    private String token;

    public InternalTokenResult(final String token) {
        this.token = token;
    }

    @Override
    public final boolean equals(final Object o) {
        // Equality and hash depend only on the token. With Arrays.hashCode over one element, a
        // null token hashes to 31.
        return o instanceof InternalTokenResult && Objects.equal(this.token, ((InternalTokenResult)o).token);
    }

    public final String getToken() {
        return this.token;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[] { this.token });
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper(this).add("token", this.token).toString();
    }
}
