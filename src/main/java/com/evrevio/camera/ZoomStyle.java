/*
 * Enumerates the zoom styles NONE, PINCH and SEEKBAR.
 */
package com.evrevio.camera;

public enum ZoomStyle {
    NONE,
    PINCH,
    SEEKBAR
}
