/*
 * Stand-in for the handset maker's sound API, which no registry serves. It keeps the clip's data
 * and whether it is playing, and makes no sound.
 */
package com.samsung.util;

public class AudioClip
{

    private final byte data[];
    private boolean playing;

    public AudioClip(int type, byte abyte0[], int offset, int length)
    {
        data = new byte[length];
        System.arraycopy(abyte0, offset, data, 0, length);
    }

    /**
     * Loop and volume are ignored here and nothing sounds, unlike the handset's class, which plays
     * the clip.
     */
    public void play(int loop, int volume)
    {
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }

}
