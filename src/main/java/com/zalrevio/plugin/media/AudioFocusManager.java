/*
 * Requests transient audio focus on the music stream and turns the result, and later focus
 * changes, into calls on a two-method listener. requestTheAudioFocus looks up the system
 * AudioManager and builds the change listener on first use, then keeps both. releaseTheAudioFocus
 * abandons focus with that same change listener and does nothing before a request has been made.
 */
package com.zalrevio.plugin.media;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusManager {

    private AudioManager mAudioManager;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;

    public AudioFocusManager() {
    }

    public  void requestTheAudioFocus(Context context, final AudioListener listener){
        if (mAudioManager==null) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // Built only once per manager, so later requests reuse it and focus changes keep reaching
        // the listener passed with the first request.
        if (mAudioFocusChangeListener == null) {
//           focusChange – 音频焦点的更改。有以下值: AUDIOFOCUS_GAIN, AUDIOFOCUS_LOSS, AUDIOFOCUS_LOSS_TRANSIENT 或 AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
            mAudioFocusChangeListener = focusChange -> {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK: {
                        listener.audioFocus();
                        break;
                    }
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                        listener.audioFocusLoss();
                        break;
                    }

                }
            };
        }

        //注册监听器listener，临时获取焦点
       int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
       // A granted request is reported at once, inside this call; any other result is reported as
       // a loss.
       if (result==AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
              listener.audioFocus();
       }else{
              listener.audioFocusLoss();
       }
    }

    public  void releaseTheAudioFocus(){
        if (mAudioManager!=null&&mAudioFocusChangeListener!=null){
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        }
    }

    public interface AudioListener{
        void audioFocus();

        void audioFocusLoss();
    }

}
