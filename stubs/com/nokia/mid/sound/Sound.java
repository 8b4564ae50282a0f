/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. The phone's speaker is
 * a device and is not rebuilt: a Sound keeps its data, gain and playing state and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private final int type;
    private int gain = 255;
    private int loops;
    private boolean playing;

    /** Data may be null, as the game passes for an empty chunk. */
    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        loops = loop;
        // Stays set until stop(); Nokia's Sound stops itself when its loops end.
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }
}
