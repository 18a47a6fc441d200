package com.renvolia.framework.player;

public class StreamingService {

    /**
     * The library the players are built on; ExoPlayer is the one there is.
     */
    static AudioService.AudioLibrary audioLibrary = AudioService.AudioLibrary.EXO;

    public static void setAudioLibrary(AudioService.AudioLibrary library) {
        audioLibrary = library;
    }
}
