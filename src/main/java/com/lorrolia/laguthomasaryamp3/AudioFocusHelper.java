package com.lorrolia.laguthomasaryamp3;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for an AudioService and tells it of focus changes.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service)
    {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request)
    {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    // Before API O: the focus gain is asked for on the service's stream.
    @SuppressWarnings("deprecation")
    boolean requestFocus(int focusGain)
    {
        return audioManager.requestAudioFocus(this, service.getStreamType(), focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request)
    {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean abandonFocus()
    {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        service.onAudioFocusChange(focusChange);
    }
}
