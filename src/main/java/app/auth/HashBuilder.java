/*
 * Builds a hash starting from 1 by multiplying by 31 and adding each value's code, with null
 * counted as 0 and true as 1; int overflow simply wraps.
 */
package app.auth;

public class HashBuilder {
    private int hash = 1;

    public HashBuilder append(Object obj) {
        this.hash = (this.hash * 31) + (obj == null ? 0 : obj.hashCode());
        return this;
    }

    public int hash() {
        return this.hash;
    }

    public final HashBuilder appendBoolean(boolean value) {
        this.hash = (this.hash * 31) + (value ? 1 : 0);
        return this;
    }
}
