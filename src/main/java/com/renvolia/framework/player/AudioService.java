package com.renvolia.framework.player;

public class AudioService {

    /**
     * The libraries that the players can be built on.
     */
    public enum AudioLibrary { EXO }
}
