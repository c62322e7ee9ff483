package com.fenvetor.newjersey;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
