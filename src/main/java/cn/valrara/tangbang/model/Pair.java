/*
 * Immutable pair of two values, compared and hashed by both components.
 */
package cn.valrara.tangbang.model;

public class Pair<F, S> {
    public final F first;
    public final S second;

 
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
 
 
    public static <A, B> Pair<A, B> create(A a, B b) {
        return new Pair<A, B>(a, b);
    }
 
 
    /**
     * Both first and second must be non-null, since each is dereferenced; pairs match when both
     * components are equal.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Pair)) {
            return false;
        } else {
            Pair that;
            try {
                that = (Pair) obj;
            } catch (ClassCastException e) {
                return false;
            }
 
            return this.first.equals(that.first) && this.second.equals(that.second);
        }
    }
 
 
    /**
     * Example: hashes 1 and 2 give (1 + 527) * 31 + 2 = 16370.
     */
    public int hashCode() {
        return ((first.hashCode() + 17 * 31) * 31 + second.hashCode());
    }
}
