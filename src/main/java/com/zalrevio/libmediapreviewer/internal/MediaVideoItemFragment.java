/*
 * Shows one video page of a swipeable media preview and plays it with ExoPlayer. initViews finds
 * the views, wires the play and fullscreen buttons, registers a portrait-forcing callback, then
 * calls initPlayer; initPlayer builds the player, shows or hides the spinner and play button from
 * playback state, reports errors through mediaCallback and prepares the source. A fullscreen tap
 * only requests a new orientation; onConfigurationChanged then switches immersive flags, swaps the
 * icon, records the mode and locks pager swiping. The pager, the callback slot and the landscape
 * flag are static, so every page of this type shares them.
 */
package com.zalrevio.libmediapreviewer.internal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zalrevio.libmediapreviewer.MediaOptions;
import com.zalrevio.libmediapreviewer.R;
import com.zalrevio.libmediapreviewer.component.MediaUtils;
import com.zalrevio.libmediapreviewer.component.PreviewViewPager;

public class MediaVideoItemFragment extends MediaBaseItemFragment {
    private PlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * Shared by all pages; if setViewPager was never called it stays null and
     * onConfigurationChanged skips the swipe lock.
     */
    public static PreviewViewPager previewViewPager;
    public static MediaVideoCallback mediaVideoCallback;
    /**
     * Written only through setVideoPlayMode in onConfigurationChanged, and read by the fullscreen
     * button to pick the opposite orientation.
     */
    public static boolean videoLandscapePlayMode;
    private ProgressBar progressBar;
    private ImageView playBtn;
    private ImageView fullScreen;
    /**
     * Kept per instance so onDestroyView can tell whether the static slot still holds this page's
     * callback.
     */
    private MediaVideoCallback videoPlayModeCallback;

    @Override
    protected int layoutId() {
        return R.layout.mediapreviewer_fragment_media_video_item;
    }

    @Override
    protected void initViews(View view) {
        playerView = view.findViewById(R.id.player_view);
        progressBar = view.findViewById(R.id.progress_bar);
        playBtn = view.findViewById(R.id.play_btn);
        fullScreen = view.findViewById(R.id.iv_full_screen);
        // The controller stays off until initPlayer ends with setControllerVisible(true).
        playerView.setControllerAutoShow(false);
        playerView.setUseController(false);
        playBtn.setOnClickListener(v -> {
            // The custom play button clicks the controller's own exo_play view inside the player
            // view; if that view is absent, the tap does nothing.
            View exoPlay = playerView.findViewById(R.id.exo_play);
            if (exoPlay != null) {
                exoPlay.performClick();
            }
        });
        fullScreen.setOnClickListener(v -> {
            if (getLifecycleActivity() != null) {
                // For example, with the flag true (landscape) this requests portrait; the flag
                // itself changes only once the rotation reaches onConfigurationChanged.
                getLifecycleActivity().setRequestedOrientation(videoLandscapePlayMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });
        // Static registration: each new page replaces the callback of any earlier one, and
        // onDestroyView drops this page's own.
        setVideoPlayModeCallback(videoPlayModeCallback = () -> {
            if (getLifecycleActivity() != null) {
                getLifecycleActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
        initPlayer();
    }

    private void initPlayer() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        player = new SimpleExoPlayer.Builder(getLifecycleActivity()).setTrackSelector(trackSelector).build();
        // The false argument tells ExoPlayer not to handle audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MOVIE)
                .build(), false);
        player.addListener(new Player.EventListener() {

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The spinner shows only while buffering.
                progressBar.setVisibility(playbackState == ExoPlayer.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                // The play button shows only when playback is not requested and not buffering:
                // paused in READY shows it; playing or buffering hides it.
                playBtn.setVisibility(playWhenReady || playbackState == ExoPlayer.STATE_BUFFERING ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (mediaCallback != null) {
                    // Load failures reach the host as code 1000 with a localized message.
                    mediaCallback.onError(1000, getResources().getString(R.string.media_preview_video_loading_err));
                }
            }
        });
        playerView.setPlayer(player);
        MediaOptions mediaOptions = getOptions();
        // Caching is on unless options exist and ask for no cache.
        boolean shouldCache = true;
        if (mediaOptions != null) {
            shouldCache = !mediaOptions.isNoCache();
        }
        player.prepare(MediaUtils.buildMediaSource(getContext(), getUri(), shouldCache));
        setControllerVisible(true);
    }

    @Override
    public void onDestroyView() {
        if (player != null) {
            player.release();
        }
        // Cleared only if no newer page has replaced the callback, so a newer page keeps its
        // registration.
        if (mediaVideoCallback == videoPlayModeCallback) {
            setVideoPlayModeCallback(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (player != null) {
            // Pausing keeps the position, so playback can resume where it stopped.
            player.setPlayWhenReady(false);
        }
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the pager reports this page as no longer visible, playback stops so off-screen
        // pages stay silent.
        if (!isVisibleToUser) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        }
    }

    public void setControllerVisible(boolean isVisible) {
        if (playerView == null) {
            return;
        }
        // Turning the controller off also hides it; show and hide are called explicitly so the
        // change is visible at once.
        playerView.setUseController(isVisible);
        if (isVisible) {
            playerView.showController();
        } else {
            playerView.hideController();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Activity activity = getLifecycleActivity();
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape ORs in the four immersive bits and keeps any other bits already set.
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(uiOptions);
            fullScreen.setImageResource(R.drawable.mediapreviewer_icon_exitfullscreen);
            setVideoPlayMode(true);
        } else {
            // Portrait clears exactly the same four bits with AND-NOT, so it undoes the landscape
            // branch.
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(uiOptions);
            fullScreen.setImageResource(R.drawable.mediapreviewer_icon_fullscreen);
            setVideoPlayMode(false);
        }
        if (previewViewPager != null) {
            //横屏播放模式下，ViewPager不可滑动
            previewViewPager.setCanScroll(!videoLandscapePlayMode);
        }
    }

    public static void setViewPager(PreviewViewPager viewPager) {
        previewViewPager = viewPager;
    }

    public static void setVideoPlayModeCallback(MediaVideoCallback callback) {
        mediaVideoCallback = callback;
    }

    private synchronized void setVideoPlayMode(boolean isLandscape) {
        videoLandscapePlayMode = isLandscape;
    }

    /**
     * initViews implements this by requesting portrait orientation.
     */
    public interface MediaVideoCallback {
        void onExitScreen();
    }
}
