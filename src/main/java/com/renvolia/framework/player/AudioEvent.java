package com.renvolia.framework.player;

/**
 * A state change of the live or the on-demand player, sent to the AudioEventListeners.
 */
public class AudioEvent {

    public enum AudioType { LIVE, ON_DEMAND }

    public final AudioType type;
    public final StreamingApplication.PlayerState state;

    public AudioEvent(AudioType type, StreamingApplication.PlayerState state) {
        this.type = type;
        this.state = state;
    }
}
