/*
 * The eight compass directions, listed clockwise starting from north.
 */
package com.fenlatro.mobile.tripjournal.trip;

enum CardinalPoints {
    N,
    NE,
    E,
    SE,
    S,
    SW,
    W,
    NW
}
