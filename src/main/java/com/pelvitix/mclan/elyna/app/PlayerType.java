/*
 * Lists the kinds of audio source a player can use; STREAM is the only one.
 */
package com.pelvitix.mclan.elyna.app;

/**
 * How the player gets its audio. Intent extras carry the ordinal (0 for STREAM).
 */
public enum PlayerType {
    STREAM
}
