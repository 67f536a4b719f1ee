/*
 * Two-value focus flag that AudioService updates on each request, abandon and focus callback.
 */
package com.talnolix.balkisee;

/**
 * Whether AudioService holds the audio focus.
 */
enum AudioFocusState {
    NO_FOCUS,
    FOCUSED
}
