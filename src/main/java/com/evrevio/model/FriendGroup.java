package com.evrevio.model;

/**
 * Alphabetical section of the friend list, one per initial letter, Ñ included. The order is the
 * order of the sections in the fast scroller.
 */
public enum FriendGroup {
    A, B, C, D, E, F, G, H, I, J, K, L, M, N, Ñ, O, P, Q, R, S, T, U, V, W, X, Y, Z;

    /**
     * The letter shown as the section title.
     */
    public String getName() {
        return name();
    }
}
