// A plain stand-in for Intel Media for Mobile's Pair (the real library is not served).
package org.m4m.domain;

public class Pair<L, R> {

    public final L left;
    public final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }
}
