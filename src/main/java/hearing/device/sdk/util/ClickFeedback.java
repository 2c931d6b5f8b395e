/*
 * Plays the system key-click sound via the app instance's AudioManager, skipping it when no audio
 * service is returned.
 */
package hearing.device.sdk.util;

import android.content.Context;
import android.media.AudioManager;

import cn.sellavia.hxtws.ui.MyApp;

/**
 * The system click sound.
 */
public class ClickFeedback {
    public static void play() {
        AudioManager audio = (AudioManager) MyApp.instance.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }
}
