package com.talnolix.balkisee;

/**
 * The player type the screens send as PLAYER_TYPE (its ordinal). STREAM must stay ordinal 0.
 */
enum StreamType {
    STREAM
}
