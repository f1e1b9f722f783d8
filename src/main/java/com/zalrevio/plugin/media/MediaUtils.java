/*
 * Drives one shared recorder and one shared player, answering each call through a CallbackWrapper.
 * Recording and playback exclude each other: starting either checks the other's field and reports
 * a busy message. Both first request audio focus, and the real start runs inside the focus
 * listener, which is called within the request when focus is granted. From Android N the recorder
 * pauses and resumes natively. Below N each pause ends a segment file in the external cache, and
 * stop joins the segments into the destination path. Releasing the recorder or player also
 * abandons focus and drops the focus manager, so the next start creates a new one.
 */
package com.zalrevio.plugin.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.cordova.LOG;

import timber.log.Timber;

public class MediaUtils implements MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener {
    private static final String LOG_TAG = "MediaUtils";
    public static final String RECORD_TIP = "请先开始录制";
    public static final String PLAY_TIP = "请先开始播放";
    private static final String RECORDING_TIP = "正在音频录音状态，无法进行当前操作！";
    private static final String PLAYING_TIP = "正在音频播放状态，无法进行当前操作！";
    /**
     * Codes passed as the first argument of success: PLAY_START when playback begins,
     * PLAY_COMPLETION when it reaches the end.
     */
    private static final int PLAY_START = 1;
    private static final int PLAY_COMPLETION = 2;
    /**
     * Callback of the latest play request, used later by onPrepared and onCompletion, which
     * receive no callback of their own.
     */
    private CallbackWrapper playCallBack;
    /**
     * Destination path given to startRecording; below N the joined segments are written here on
     * stop.
     */
    private String desFilePath = null;
    private MediaRecorder recorder = null;
    /**
     * Finished segment files below N, in recording order; moveFile joins them in this order.
     */
    private LinkedList<String> tempFiles = null;
    /**
     * Segment currently being recorded below N. It is null while paused or released, which
     * resumeRecord and stopRecording use to tell whether a segment is open.
     */
    private String currentTempFile;
    private Activity activity = null;
    private MediaPlayer player = null;
    /**
     * Source of the current player, compared on the next play request to decide between resuming
     * and reloading.
     */
    private String playerDesPath = null;
    private AudioFocusManager audioFocusManager;
    private MediaUtils() {
    }

    /**
     * The holder class is loaded on the first call, so the single instance is created lazily
     * without locking.
     */
    public static MediaUtils getInstance(){
        return Holder.instance;
    }

    private static class Holder{
        public static final MediaUtils instance=new MediaUtils();
    }

    /**
     * Must be set before recording or playing, since it is the context for the audio focus lookup
     * and, below N, the owner of the cache directory for segment files.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void startRecording(final String fileNamePath,final CallbackWrapper callback){
        if (audioFocusManager==null){
            audioFocusManager=new AudioFocusManager();
        }
        audioFocusManager.requestTheAudioFocus(activity, new AudioFocusManager.AudioListener() {
                    @Override
                    public void audioFocus() {
                        // A non-empty path starts a new recording. An empty one comes from
                        // resumeRecord below N and reuses the existing recorder, reset for a new
                        // segment.
                        if (!TextUtils.isEmpty(fileNamePath)) {
                            if (checkTask(callback, recorder != null, RECORDING_TIP)) {
                                return;
                            }
                            if (checkTask(callback,player!=null,PLAYING_TIP)){
                                return;
                            }
                            desFilePath = fileNamePath;
                            recorder = new MediaRecorder();
                        } else {
                            recorder.reset();
                        }
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        // From N the recorder writes straight to the destination. Below N it
                        // writes to a new temp segment; setTempFiles clears old segments only for
                        // a new recording, because on resume the path is empty and the list is
                        // kept.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            recorder.setOutputFile(fileNamePath);
                        }else{
                            setTempFiles(fileNamePath);
                            currentTempFile = generateTempFile();
                            recorder.setOutputFile(currentTempFile);
                        }
                        // On a prepare or start failure the recorder is released, which also
                        // abandons focus, and the exception message goes to the caller.
                        try {
                            recorder.prepare();
                            recorder.start();
                            if (callback!=null){
                                callback.keep(true).success();
                            }
                        } catch (Exception ex) {
                            Timber.e("prepare() failed");
                            releaseRecorder();
                            errorCallback(callback,ex.getMessage());
                        }
                    }

                    @Override
                    public void audioFocusLoss() {
                        if (recorder==null) {
                            errorCallback(callback,"Unable to record audio: 未能完成操作");
                            releaseRecorder();
                            return;
                        }
                        if (callback!=null){
                            callback.error(-1,"音频录制系统被中断");
                        }
                        stopRecording(callback);
                    }
                });

    }

    public void pauseRecord(CallbackWrapper callback){
        // Returns with an error when nothing is recording.
        if (checkTask(callback, recorder == null, RECORD_TIP)) {
            return;
        }
        if (recorder==null){
            errorCallback(callback,RECORD_TIP);
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                recorder.pause();
            }else{
                // Pre-N pause ends the current segment and queues its file. The null
                // currentTempFile marks the paused state that resumeRecord and stopRecording
                // test, so a second pause while paused changes nothing.
                if (!TextUtils.isEmpty(currentTempFile)) {
                    tempFiles.add(currentTempFile);
                    currentTempFile = null;
                    recorder.stop();
                }
            }
            successCallback(callback);
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback(callback,e.getMessage());
        }
    }

    public void resumeRecord(CallbackWrapper callback){
        if (checkTask(callback, recorder == null, RECORD_TIP)) {
            return;
        }
        // From N the recorder resumes itself. Below N an open segment means recording was never
        // paused, so only success is reported; otherwise startRecording with a null path records
        // the next segment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            try {
                recorder.resume();
                successCallback(callback);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                errorCallback(callback,e.getMessage());
            }
        }else{
            if (TextUtils.isEmpty(currentTempFile)) {
                startRecording(null, callback);
            }else{
                successCallback(callback);
            }
        }
    }

    public void stopRecording(CallbackWrapper callback){
        if (checkTask(callback, recorder == null, RECORD_TIP)) {
            return;
        }
        try {
            // From N the destination already holds the audio, so its path is returned. Below N an
            // open segment is stopped and queued first, so a stop while paused only joins what is
            // already queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                recorder.stop();
                successCallback(callback,desFilePath);
                releaseRecorder();
            }else{
                if (!TextUtils.isEmpty(currentTempFile)) {
                    recorder.stop();
                    tempFiles.add(currentTempFile);
                }
                moveFile(desFilePath,callback);
                releaseRecorder();
            }
        } catch (RuntimeException e) {
            // stop throws when nothing usable was recorded; the recorder is released all the same.
            e.printStackTrace();
            errorCallback(callback,e.getMessage());
            releaseRecorder();
        }

    }

    /**
     * Resets all recording state; afterwards recorder and currentTempFile are null, so later calls
     * report RECORD_TIP. Focus is abandoned and the manager dropped, so the next start builds a
     * new one.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
        }
        if (audioFocusManager!=null){
            audioFocusManager.releaseTheAudioFocus();
        }
        audioFocusManager=null;
        currentTempFile = null;
        recorder = null;
    }
    /**
     * An empty path, as on resume, keeps existing segments; otherwise files left in the list are
     * deleted before a new recording starts.
     */
    private void setTempFiles(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (tempFiles == null) {
            tempFiles = new LinkedList<String>();
        } else {
            for (int i = 0; i < tempFiles.size(); i++) {
                IOUtils.delFileOrFolder(tempFiles.get(i));
            }
            tempFiles.clear();
        }
    }

    public void startPlaying(final String path,final CallbackWrapper callback) {
        // Refused while recording; a player that is already playing is refused just below.
        if(checkTask(callback, recorder != null, RECORDING_TIP)){
            return;
        }
        if (audioFocusManager==null){
            audioFocusManager=new AudioFocusManager();
        }
        if (player!=null&&player.isPlaying()){
            errorCallback(callback,"有正在播放的音频");
            return;
        }
        audioFocusManager.requestTheAudioFocus(activity, new AudioFocusManager.AudioListener() {
                    @Override
                    public void audioFocus() {
                        playCallBack=callback;
                        // A new source is loaded when the path differs, no player exists, the
                        // player is playing, or it sits at 1 ms or less. Only a paused player on
                        // the same path past that point is resumed; for example, one paused at
                        // 4000 ms continues from 4000 ms.
                        if (!path.equalsIgnoreCase(playerDesPath)||player==null||player.isPlaying()||player.getCurrentPosition()<= 1) {
                            if (player == null) {
                                player = new MediaPlayer();
                            } else {
                                player.reset();
                            }
                            try {
                                playerDesPath = path;
                                player.setDataSource(path);
                                player.setOnPreparedListener(MediaUtils.this);
                                player.setOnCompletionListener(MediaUtils.this);
                                // Preparation is asynchronous; onPrepared starts playback and
                                // reports PLAY_START.
                                player.prepareAsync();
                            } catch (Exception ex) {
                                // A missing file is reported with code 1001; every other failure
                                // goes through errorCallback with -1.
                                if (ex instanceof FileNotFoundException && callback != null) {
                                    callback.error(1001, ex.getMessage());

                                }else{
                                    errorCallback(callback,ex.getMessage());
                                }
                                releasePlayer();
                                Timber.e("play() failed");
                                return;
                            }
                        } else {
                            player.start();
                            if (callback!=null){
                                callback.keep(true).success(PLAY_START,"");
                            }
                        }
                    }

                    @Override
                    public void audioFocusLoss() {
                        if (player==null) {
                            errorCallback(callback, "未获取到焦点");
                            releasePlayer();
                            return;
                        }
                        errorCallback(callback, "音频播放系统被中断");
                        releasePlayer();
                    }
                });

    }

    /**
     * Pausing also abandons audio focus; a later startPlaying on the same path requests focus
     * again and resumes.
     */
    public void onPause(CallbackWrapper callback){
        if (checkTask(callback, player == null, PLAY_TIP)) {
            return;
        }
        try {
            player.pause();
            if (audioFocusManager!=null){
                audioFocusManager.releaseTheAudioFocus();
            }
            successCallback(callback);
        } catch (IllegalStateException e) {
            errorCallback(callback,e.getMessage());
            e.printStackTrace();
        }

    }

    public void stopPlaying(CallbackWrapper callback){
        if (checkTask(callback, player == null, PLAY_TIP)) {
            return;
        }
        releasePlayer();
        successCallback(callback);
    }

    /**
     * Reports the message and returns true when isTrue holds, so callers guard with one if and
     * return.
     */
    private boolean checkTask(CallbackWrapper callback,boolean isTrue,String message){
        if(isTrue){
            errorCallback(callback,message);
            return true;
        }
        return false;
    }

    /**
     * A single segment is copied as is. Several segments are concatenated in list order into path.
     * Each temp file is deleted, and the list is always cleared. Success is reported once the whole
     * file is written; a segment that cannot be read fails the stop.
     */
    private void moveFile(String path,CallbackWrapper callBackWrapper) {
        // A missing destination or segment list is reported as an error with an empty message.
        if (path==null||tempFiles==null){
            errorCallback(callBackWrapper,"");
            return;
        }
        int size = tempFiles.size();
        File desFile = new File(path);

        if(size == 1){
            LOG.d(LOG_TAG, "renaming " + currentTempFile + " to " + path);
            File tempFile = new File(tempFiles.get(0));
            boolean copied = FileManager.copy(tempFile,desFile);
            IOUtils.delFileOrFolder(tempFile);
            tempFiles.clear();
            if (copied) {
                successCallback(callBackWrapper,path);
            } else {
                errorCallback(callBackWrapper,"录音文件读取失败");
            }
            return;
        }
        OutputStream outputStream = null;
        try {
            outputStream =new FileOutputStream(desFile);
            InputStream inputStream = null;
            File tempFile = null;
            for (int i = 0; i < size; i++) {

                try {
                    tempFile = new File(tempFiles.get(i));
                    inputStream = new FileInputStream(tempFile);
                    // Every segment after the first is appended with its first 6 bytes skipped.
                    copy(inputStream,outputStream,i > 0);
                } catch (Exception e) {
                    LOG.e(LOG_TAG, e.getLocalizedMessage(), e);
                    throw e;
                } finally {
                    if(inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            LOG.e(LOG_TAG, e.getLocalizedMessage(), e);
                        }
                        // Each opened segment is deleted as soon as it is read; segments never
                        // reached are removed in the outer finally.
                        tempFile.delete();
                        tempFile = null;
                        inputStream = null;
                    }
                }
            }
            successCallback(callBackWrapper,path);
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback(callBackWrapper,e.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    errorCallback(callBackWrapper,e.getMessage());
                    LOG.e(LOG_TAG, e.getLocalizedMessage(), e);
                }
            }
            if(tempFiles != null) {
                for (String file : tempFiles) {
                    IOUtils.delFileOrFolder(file);
                }
                tempFiles.clear();
            }
        }
    }

    /**
     * Copies the whole stream in 8096-byte chunks and returns the byte count; with append, 6 bytes
     * of the input are skipped first.
     */
    private static long copy(InputStream from, OutputStream to, boolean append) throws IOException {
        byte[] buf = new byte[8096];
        long total = 0;
        if (append) {
            from.skip(6);
        }
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    /**
     * Returns -1 without a recorder or when the read fails. Otherwise the peak since the last call
     * is divided by 32762, so a peak of 16381 gives 0.5.
     */
    public float getCurrentAmplitude() {
        if (recorder!=null){
            int max;
            try {
                max = recorder.getMaxAmplitude();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            return ((float) max) / 32762;
        }
        return -1;
    }

    public float getCurrentPositionAudio() {
        if (player!=null){
            // Milliseconds converted to seconds, so 2500 ms gives 2.5; -1 when no player exists.
            return player.getCurrentPosition()/1000f;
        }
        return -1;
    }

    public float getDuration() {
        if (player!=null){
            // Duration in seconds on the same scale; -1 without a player.
            return player.getDuration()/1000f;
        }
        return -1;
    }

    public void seekToAudio(int msec,CallbackWrapper callback) {
        if (checkTask(callback, player == null, PLAY_TIP)) {
            return;
        }
        try {
            // msec is passed to the player unchanged, in milliseconds.
            player.seekTo(msec);
            successCallback(callback);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            errorCallback(callback,e.getMessage());

        }
    }

    public void setVolume(float sound,CallbackWrapper callback) {
        if (checkTask(callback, player == null, PLAY_TIP)) {
            return;
        }
        // The same volume goes to both channels.
        player.setVolume(sound,sound);
        successCallback(callback);
    }

    /**
     * Stops and releases any player, then stops any recording. stopRecording with a null callback
     * stays silent, so this reports success even when nothing was active.
     */
    public void release(CallbackWrapper callback) {
        try {
            if (player != null) {
                if(player.isPlaying()) {
                    player.stop();
                }
                releasePlayer();
            }
            stopRecording(null);
            successCallback(callback);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            errorCallback(callback,"释放失败");
        }
    }

    /**
     * Mirrors releaseRecorder for playback; clearing playerDesPath makes the next play request
     * load its source again.
     */
    private void releasePlayer() {
        if (player!=null) {
            player.release();
        }
        if (audioFocusManager!=null){
            audioFocusManager.releaseTheAudioFocus();
        }
        audioFocusManager=null;
        player=null;
        playerDesPath=null;
    }

    /**
     * Starts playback once asynchronous preparation ends and reports PLAY_START through the stored
     * callback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if (playCallBack!=null){
            playCallBack.keep(true).success(PLAY_START,"");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playCallBack!=null){
            playCallBack.success(PLAY_COMPLETION,"");
        }
        releasePlayer();
    }

    /**
     * Generate tmp file
     */
    private String generateTempFile() {
        // Returns null without an activity; otherwise a name in the external cache that carries
        // the current time in milliseconds.
        if (activity==null){
            return null;
        }
        return activity.getExternalCacheDir() + "/tmprecording-" + System.currentTimeMillis() + ".3gp";
    }

    private void errorCallback(CallbackWrapper callback,String msg) {
        if (callback!=null){
            callback.error(-1,msg);
        }
    }

    private void successCallback(CallbackWrapper callback) {
        successCallback(callback,"");
    }

    /**
     * An empty message calls success() with no argument; otherwise the message, such as a file
     * path, is passed on.
     */
    private void successCallback(CallbackWrapper callback,String msg) {
        if (callback!=null){
            if (TextUtils.isEmpty(msg)) {
                callback.success();
            } else {
                callback.success(msg);
            }

        }
    }
}
