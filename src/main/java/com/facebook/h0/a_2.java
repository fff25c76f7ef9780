/*
 * Wraps an access-token string and an app id as one value that can serve as a map key and be
 * serialized. Equality compares both fields through x.b, and the hash XORs their string hashes,
 * with a null field counting as 0. Serialization writes the nested b_2 proxy instead of this
 * object, and readResolve rebuilds it through the two-string constructor, so that constructor's
 * token check runs again.
 */
package com.facebook.h0;

import com.facebook.internal.x;

import java.io.Serializable;

class a_2 implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String b;
    private final String c;

    /**
     * Takes the token string from v() on the given token and the app id from com.facebook.o.f().
     */
    public a_2(com.facebook.a_2 accessToken) {
        this(accessToken.v(), com.facebook.o.f());
    }

    public a_2(String accessTokenString, String appId) {
        // A token string for which x.O returns true is stored as null.
        this.b = x.O(accessTokenString) ? null : accessTokenString;
        this.c = appId;
    }

    private Object writeReplace() {
        return new b_2(this.b, this.c);
    }

    public String a() {
        return this.b;
    }

    public String b() {
        return this.c;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (!(o instanceof a_2)) {
            return false;
        }
        a_2 other = (a_2) o;
        if (x.b(other.b, this.b) && x.b(other.c, this.c)) {
            equal = true;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        String accessTokenString = this.b;
        int i = 0;
        int hashCode = accessTokenString == null ? 0 : accessTokenString.hashCode();
        String appId = this.c;
        if (appId != null) {
            i = appId.hashCode();
        }
        // XOR is symmetric, so a pair with its two strings swapped hashes the same; equals still
        // tells them apart.
        return hashCode ^ i;
    }

    static class b_2 implements Serializable {
        private static final long serialVersionUID = -2488473066578201069L;
        private final String b;
        private final String c;

        private b_2(String accessTokenString, String appId) {
            this.b = accessTokenString;
            this.c = appId;
        }

        private Object readResolve() {
            return new a_2(this.b, this.c);
        }
    }
}
