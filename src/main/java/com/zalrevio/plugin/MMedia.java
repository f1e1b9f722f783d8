/*
 * Exposes native audio recording and playback to JavaScript by forwarding each action to the
 * MediaUtils singleton, which holds recorder and player state between calls. onExecute first hands
 * MediaUtils the current activity, then dispatches by action name; file names are resolved with
 * FileManager.getAbsolutePath before being passed on. Query actions turn a -1 result into an error
 * and format any other value as text with two decimals. Recording checks the name, the .wav suffix
 * and the target folder before asking for the microphone permission, and onDestroy releases the
 * shared MediaUtils state.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.plugin.media.MediaUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 原生录音与音频播放插件
 */
public class MMedia extends BaseCordovaPlugin {

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) {

        // Set on every call before dispatch, so MediaUtils works with the activity of the latest
        // request.
        MediaUtils.getInstance().setActivity(activity);
        switch (action) {
            case "startRecord":
                startRecord(args, callback);
                break;
            case "pauseRecord":
                pauseRecord(callback);
                break;
            case "resumeRecord":
                resumeRecord(callback);
                break;
            case "stopRecord":
                stopRecord(callback);
                break;
            case "play":
                play(args, callback);
                break;
            case "pause":
                pause(callback);
                break;
            case "stop":
                stop(callback);
                break;
            case "getCurrentAmplitude":
                getCurrentAmplitude(callback);
                break;
            case "getCurrentPosition":
                getCurrentPosition(callback);
                break;
            case "getDuration":
                getDuration(callback);
                break;
            case "seekTo":
                seekTo(args, callback);
                break;
            case "setVolume":
                setVolume(args, callback);
                break;
            case "release":
                release(callback);
                break;
            default:
                // Unknown action names return false; every recognised action returns true even
                // when it reports an error through the callback.
                return false;
        }

        return true;
    }

    private void startRecord(JSONArray array, CallbackWrapper callback) {
        final String fileName = array.optString(0);

        // optString yields an empty string for a missing or null argument, so both cases stop
        // here.
        if (TextUtils.isEmpty(fileName)) {
            callback.error(CallbackWrapper.PARAMS_ERROR, "请填写存储的路径");
            return;
        }

        //目前仅支持wav
        if (!fileName.toLowerCase().endsWith(".wav")) {
            callback.error(CallbackWrapper.PARAMS_ERROR, "仅支持wav格式");
            return;
        }

        // Only the parent folder of the resolved path is created here; the file itself is left to
        // MediaUtils.
        String path = new File(FileManager.getAbsolutePath(fileName)).getParent();

        if (!IOUtils.createFolder(path)) {
            callback.error(CallbackWrapper.PARAMS_ERROR, "存储路径不存在");
            return;
        }

        // Recording starts only from granted, after all checks pass, so an invalid name never
        // triggers a permission prompt.
        requestPermission(callback, new PermissionRequester.Callback(

        ) {
            @Override
            public void granted() {
                MediaUtils.getInstance().startRecording(FileManager.getAbsolutePath(fileName), callback);
            }

            @Override
            public void denied(String[] permissions) {
                super.denied(permissions);
                // 1100 marks a refused microphone permission, kept apart from PARAMS_ERROR.
                callback.error(1100, "拒绝了录音");

            }
        }, Manifest.permission.RECORD_AUDIO);


    }

    private void pauseRecord(CallbackWrapper callback) {
        MediaUtils.getInstance().pauseRecord(callback);
    }


    private void resumeRecord(CallbackWrapper callback) {
        MediaUtils.getInstance().resumeRecord(callback);
    }

    private void stopRecord(CallbackWrapper callback) {
        MediaUtils.getInstance().stopRecording(callback);
    }

    private void play(JSONArray array, CallbackWrapper callback) {
        String fileName = array.optString(0);

        if (TextUtils.isEmpty(fileName)) {
            callback.error(CallbackWrapper.PARAMS_ERROR, "请填写播放的路径");
            return;
        }
        MediaUtils.getInstance().startPlaying(FileManager.getAbsolutePath(fileName), callback);
    }

    private void pause(CallbackWrapper callback) {
        MediaUtils.getInstance().onPause(callback);
    }

    private void stop(CallbackWrapper callback) {
        MediaUtils.getInstance().stopPlaying(callback);
    }

    private void getCurrentAmplitude(CallbackWrapper callback) {
        float amplitude = MediaUtils.getInstance().getCurrentAmplitude();
        // A -1 result is reported with RECORD_TIP; any other value is formatted with Locale.CHINA
        // and %.2f, so 0.5 becomes "0.50" with a dot decimal.
        if (amplitude == -1) {
            callback.error(-1, MediaUtils.RECORD_TIP);
        } else {
            callback.success(String.format(Locale.CHINA, "%.2f", amplitude));
        }
    }

    private void getCurrentPosition(CallbackWrapper callback) {
        float position = MediaUtils.getInstance().getCurrentPositionAudio();
        // Same -1 check as the amplitude, but reported with the playback hint.
        if (position == -1) {
            callback.error(-1, MediaUtils.PLAY_TIP);
        } else {
            callback.success(String.format(Locale.CHINA, "%.2f", position));
        }
    }

    private void getDuration(CallbackWrapper callback) {
        float duration = MediaUtils.getInstance().getDuration();
        if (duration == -1) {
            callback.error(-1, MediaUtils.PLAY_TIP);
        } else {
            callback.success(String.format(Locale.CHINA, "%.2f", duration));
        }
    }

    private void seekTo(JSONArray array, CallbackWrapper callback) {
        // optInt falls back to 0 when the argument is missing or not a number, which seeks to the
        // start.
        int position = array.optInt(0);
        MediaUtils.getInstance().seekToAudio(position, callback);
    }

    private void setVolume(JSONArray array, CallbackWrapper callback) {
        try {
            // getString throws JSONException when there is no first argument, which lands in the
            // catch below with the same range message.
            float volume = Float.parseFloat(array.getString(0));
            // Both ends are allowed: 0.0 and 1.0 pass, while 1.5 or -0.1 is rejected.
            if (volume < 0.0f || volume > 1.0f) {
                callback.error(CallbackWrapper.PARAMS_ERROR, "取值范围为0.0 ~ 1.0");
                return;
            }
            MediaUtils.getInstance().setVolume(volume, callback);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error(CallbackWrapper.PARAMS_ERROR, "取值范围为0.0 ~ 1.0");
        }
    }

    private void release(CallbackWrapper callback) {
        MediaUtils.getInstance().release(callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the singleton's recorder and player together with the plugin, so they do not
        // outlive it.
        MediaUtils.getInstance().release(callback);
    }
}
