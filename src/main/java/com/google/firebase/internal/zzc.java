package com.google.firebase.internal;

import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class zzc
{
    private String zzecl;

    public zzc(final String zzecl) {
        this.zzecl = zzecl;
    }

    @Override
    public final boolean equals(final Object o) {
        // Equality and hash depend only on the token. With Arrays.hashCode over one element, a
        // null token hashes to 31.
        return o instanceof zzc && Objects.equal((Object)this.zzecl, (Object)((zzc)o).zzecl);
    }

    public final String getToken() {
        return this.zzecl;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[] { this.zzecl });
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper((Object)this).add("token", (Object)this.zzecl).toString();
    }
}
