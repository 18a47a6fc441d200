/*
 * Receives each live or on-demand play/stop change sent by StreamingApplication.
 */
package com.renvolia.framework.player;

public interface AudioEventListener {

    void audioEventReceived(AudioEvent audioEvent);
}
