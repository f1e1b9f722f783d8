/*
 * Shows a list of local or remote images and videos full screen in a swipeable pager, layered over
 * the host activity's content. Callers build it with newInstance and then call show, which adds a
 * full-size container and commits the fragment into it. onCreate reads the list and options back,
 * and initViews builds one item fragment per entry in fragmentList. The pager adapter, bar
 * toggling, saving and replacement all index that shared list by pager position. dismiss undoes
 * show and reports onClose through mediaCallback, which also receives page turns, bottom-button
 * clicks and replacement results.
 */
package com.zalrevio.libmediapreviewer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrevio.libmediapreviewer.component.MediaStoreExecutor;
import com.zalrevio.libmediapreviewer.component.MediaUtils;
import com.zalrevio.libmediapreviewer.component.PreviewViewPager;
import com.zalrevio.libmediapreviewer.internal.MediaBaseFragment;
import com.zalrevio.libmediapreviewer.internal.MediaBaseItemFragment;
import com.zalrevio.libmediapreviewer.internal.MediaImageItemFragment;
import com.zalrevio.libmediapreviewer.internal.MediaPreItemFragment;
import com.zalrevio.libmediapreviewer.internal.MediaVideoItemFragment;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MediaPreviewerFragment extends MediaBaseFragment {

    /**
     * Bundle key under which newInstance stores the media list and onCreate reads it back.
     */
    private static final String EXTRA_PATHS = "extra_paths";

    private static final String EXTRA_OPTIONS = "extra_options";

    /**
     * One entry per page, in the same order as fragmentList; setNewImagePath overwrites entries in
     * place.
     */
    private List<MediaBean> mediaPaths;
    private MediaOptions mediaOptions;

    /**
     * Backing list of the pager adapter: index i is page i. Entries for remote URLs are swapped
     * for image or video fragments once their type is known.
     */
    private List<MediaBaseItemFragment> fragmentList;

    private PreviewViewPager viewPager;
    //顶部区域
    private FrameLayout topBar;
    private ImageView closeBtn;
    private TextView pageNumber;
    private TextView saveBtn;
    private ProgressBar saveProgress;
    private LinearLayout bottomBar;
    private TextView bottomLeft;
    private TextView bottomRight;

    //数据存储任务
    private final MediaStoreExecutor mediaStoreExecutor = new MediaStoreExecutor();
    /**
     * Menu dialog shown on long press of the pager; choosing any of its items dismisses it and
     * saves the current page.
     */
    private QMUIDialog saveMediaQMUIDialog;


    /**
     * The list is cast to Serializable, so callers must pass a Serializable implementation such as
     * ArrayList, or a ClassCastException is thrown here.
     */
    public static MediaPreviewerFragment newInstance(List<MediaBean> mediaPaths, MediaOptions mediaOptions) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_PATHS, (Serializable) mediaPaths);
        args.putParcelable(EXTRA_OPTIONS, mediaOptions);
        return (MediaPreviewerFragment) newInstance(MediaPreviewerFragment.class, args);
    }

    /**
     * 展示时调用
     */
    public synchronized boolean show(Activity activity) {

        // The container id doubles as an "already open" marker, so a second show while a preview
        // is attached returns false and adds nothing.
        ViewGroup openContainer = activity.findViewById(R.id.mediapreviewer_container);
        if (openContainer != null) {
            return false;
        }
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.mediapreviewer_container);

        // The container covers the existing content at full size. The cast requires a
        // FragmentActivity, and the transaction is committed asynchronously, so returning true
        // means only that it was scheduled.
        activity.addContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((FragmentActivity) activity).getSupportFragmentManager()
                .beginTransaction()
                .add(container.getId(), this)
                .commitAllowingStateLoss();
        return true;
    }

    /**
     * 退出时调用
     */
    public synchronized boolean dismiss() {
        //处理全屏逻辑
        if (MediaVideoItemFragment.videoLandscapePlayMode && MediaVideoItemFragment.mediaVideoCallback != null) {
            // While a video plays in landscape, the first dismiss only leaves full screen and
            // returns false; a second call is needed to actually close.
            MediaVideoItemFragment.mediaVideoCallback.onExitScreen();
            return false;
        }

        // No activity means the fragment is not attached, so there is nothing to remove.
        if (getLifecycleActivity() == null) {
            return false;
        }

        final FragmentActivity activity = getLifecycleActivity();
        final ViewGroup container = activity.findViewById(R.id.mediapreviewer_container);
        // The container must still have a parent to be detached below.
        if (container == null || !(container.getParent() instanceof ViewGroup)) {
            return false;
        }

        // Reached when landscape mode is set but no video callback exists; orientation is forced
        // back to portrait before closing.
        if (MediaVideoItemFragment.videoLandscapePlayMode) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // commitNow runs synchronously inside the runnable, so the fragment is removed before its
        // container view is detached; called on the UI thread, the runnable runs immediately.
        activity.runOnUiThread(() -> {
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitNowAllowingStateLoss();

            ((ViewGroup) container.getParent()).removeView(container);
        });

        // The callback is cleared after onClose so later calls on this instance cannot report a
        // close again.
        if (mediaCallback != null) {
            mediaCallback.onClose();
            mediaCallback = null;
        }
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the list and options that newInstance packed into the arguments; the list
        // cast is unchecked.
        mediaPaths = (List<MediaBean>) getParameters().getSerializable(EXTRA_PATHS);
        mediaOptions = getParameters().getParcelable(EXTRA_OPTIONS);
    }

    @Override
    protected int layoutId() {
        return R.layout.mediapreviewer_fragment_media_previewer;
    }

    /**
     * Order matters: setupViewPager must fill fragmentList before the page count is shown or the
     * selected index is clamped. For example, selectedIndex 7 with 3 items selects page 2, and a
     * negative index selects page 0. The counter starts at "1/N", and onPageSelected corrects it
     * when the pager moves off page 0.
     */
    @Override
    protected void initViews(View view) {
        viewPager = view.findViewById(R.id.view_pager);
        topBar = view.findViewById(R.id.top_bar);
        closeBtn = view.findViewById(R.id.close_btn);
        pageNumber = view.findViewById(R.id.page_number);
        saveBtn = view.findViewById(R.id.save_btn);
        saveProgress = view.findViewById(R.id.save_progress);

        bottomBar = view.findViewById(R.id.bottom_bar);
        bottomLeft = view.findViewById(R.id.tv_bottom_left);
        bottomRight = view.findViewById(R.id.tv_bottom_right);

        saveBtn.setText(localizedContext.getString(R.string.media_preview_save));

        setBottomLRTextProperty();

        setupListener();

        setupViewPager();

        pageNumber.setText(MessageFormat.format("{0}/{1}", 1, fragmentList.size()));

        //选中当前位置
        viewPager.setCurrentItem(Math.max(0, Math.min(mediaOptions.getSelectedIndex(), fragmentList.size() - 1)));

        if (mediaCallback != null) {
            mediaCallback.onOpen();
        }

        // Hands this pager to the video item class through a static setter, so it is shared by all
        // video pages.
        MediaVideoItemFragment.setViewPager(viewPager);

    }

    /**
     * Styles the bottom buttons only when options and a text property exist; otherwise the
     * layout's own text stays. A color such as "0xFF0000" becomes "#FF0000" for Color.parseColor.
     * An unparseable or null color is caught and falls back to white. Sizes go to setTextSize, so
     * they are in sp.
     */
    private void setBottomLRTextProperty() {
        if (mediaOptions != null && mediaOptions.getTextProperty() != null) {
            MediaOptions.TextProperty property = mediaOptions.getTextProperty();
            MediaOptions.TextProperty.Content leftBtn = property.getLeftBtn();
            if (leftBtn != null) {
                bottomLeft.setText(leftBtn.getText());
                try {
                    bottomLeft.setTextColor(Color.parseColor(leftBtn.getColor().replace("0x", "#")));
                } catch (Exception e) {
                    e.printStackTrace();
                    bottomLeft.setTextColor(Color.WHITE);
                }
                bottomLeft.setTextSize(leftBtn.getSize());
            }

            MediaOptions.TextProperty.Content rightBtn = property.getRightBtn();
            if (rightBtn != null) {
                bottomRight.setText(rightBtn.getText());
                try {
                    bottomRight.setTextColor(Color.parseColor(rightBtn.getColor().replace("0x", "#")));
                } catch (Exception e) {
                    e.printStackTrace();
                    bottomRight.setTextColor(Color.WHITE);
                }
                bottomRight.setTextSize(rightBtn.getSize());
            }
        }
    }

    /**
     * The close button goes through dismiss, so in landscape video it first exits full screen. The
     * bottom buttons report "left" or "right" to the callback.
     */
    private void setupListener() {
        closeBtn.setOnClickListener(v -> dismiss());
        saveBtn.setOnClickListener(v -> saveToAlbum());
        bottomLeft.setOnClickListener(v -> {
                    if (mediaCallback != null) {
                        mediaCallback.onBtnClick("left");
                    }
                }
        );
        bottomRight.setOnClickListener(v -> {
                    if (mediaCallback != null) {
                        mediaCallback.onBtnClick("right");
                    }
                }
        );
    }


    /**
     * Paths beginning with "http" (which includes https) get a preload fragment, because their
     * type is unknown until loaded. Local paths are split by MediaUtils.isVideo into video and
     * image fragments.
     */
    private void setupViewPager() {
        fragmentList = new ArrayList<>();
        for (MediaBean mediaBean : mediaPaths) {
            String path = mediaBean.getUrl();
            String description = mediaBean.getDescription();
            MediaBaseItemFragment fragment;
            if (path.startsWith("http")) {
                //网络图片先预加载
                fragment = MediaBaseItemFragment.newInstance(MediaPreItemFragment.class, path, mediaOptions, description);
            } else {
                //本地文件
                if (MediaUtils.isVideo(path)) {
                    fragment = MediaBaseItemFragment.newInstance(MediaVideoItemFragment.class, path, mediaOptions, description);
                } else {
                    fragment = MediaBaseItemFragment.newInstance(MediaImageItemFragment.class, path, mediaOptions, description);
                }
            }
            fragmentList.add(fragment);
        }

        for (int i = 0; i < fragmentList.size(); i++) {
            MediaBaseItemFragment fragment = fragmentList.get(i);
            if (fragment instanceof MediaPreItemFragment) {
                // A copy of the loop index for the callback, which replaces exactly this slot once
                // the preload fragment reports whether the media is a video.
                int index = i;
                ((MediaPreItemFragment) fragment).setCallback(isVideo -> {
                    MediaBaseItemFragment newFragment;
                    if (isVideo) {
                        newFragment = MediaBaseItemFragment.newInstance(MediaVideoItemFragment.class, fragment.getPath(), mediaOptions, fragment.getDescription());
                    } else {
                        newFragment = MediaBaseItemFragment.newInstance(MediaImageItemFragment.class, fragment.getPath(), mediaOptions, fragment.getDescription());
                    }
                    // Replacement happens only once the adapter exists. notifyDataSetChanged makes
                    // the adapter call getItemPosition, and the bars are reapplied because the
                    // page type may have changed.
                    if (viewPager.getAdapter() != null) {
                        fragmentList.set(index, newFragment);
                        viewPager.getAdapter().notifyDataSetChanged();
                        setBarVisible(true, viewPager.getCurrentItem());
                    }
                });
            }
        }

        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int index) {
                return fragmentList.get(index);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }

            // Any fragment that is not the current page returns POSITION_NONE and is recreated via
            // getItem. A replaced preload fragment is no longer in the list, so indexOf gives -1.
            // That never equals the current item, so it is dropped even when it is on screen and
            // its replacement is created.
            @Override
            public int getItemPosition(@NonNull Object object) {
                /*
                 * POSITION_NONE，it will re-create the ViewItem of the changed Adapter.
                 * POSITION_UNCHANGED,表示位置没有改变。
                 */
                if (object instanceof MediaBaseItemFragment) {
                    if (viewPager.getCurrentItem() != fragmentList.indexOf(object)) {
                        return POSITION_NONE;
                    }
                }
                return POSITION_UNCHANGED;
            }
        });
        //注册滑动页面
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                if (mediaCallback != null) {
                    mediaCallback.onTurnPages(position);
                }

                // Keeps the current bar visibility but reapplies it, because image and video pages
                // handle the bottom bar differently.
                setBarVisible(topBar.getVisibility() == View.VISIBLE, position);
                pageNumber.setText(MessageFormat.format("{0}/{1}", position + 1, fragmentList.size()));
                //页面滑动时，处理存储完成的图片和未存储完成的图片
                updateSaveWidget(!mediaStoreExecutor.inStore(position));
            }
        });

        // A tap toggles the bars relative to the top bar's current state.
        viewPager.setOnClickListener((v) -> setBarVisible(topBar.getVisibility() != View.VISIBLE, viewPager.getCurrentItem()));

        viewPager.setOnLongClickListener(v -> {
            saveMediaQMUIDialog.show();
            return true;
        });
        saveMediaQMUIDialog = new QMUIDialog.MenuDialogBuilder(getContext())
                .addItems(localizedContext.getResources().getStringArray(R.array.dialog_item), (dialog, which) -> {
                    dialog.dismiss();
                    saveToAlbum();
                }).create();
        // Bars start visible for the initially current page.
        setBarVisible(true, viewPager.getCurrentItem());
    }


    /**
     * The top bar follows visible on every page type. On image pages the bottom bar and image
     * controller follow it, and the pager flag gets the opposite value. On video pages the bottom
     * bar is always hidden, the flag is always true and only the video controller follows visible.
     * Preload pages change only the top bar.
     */
    private void setBarVisible(boolean visible, int currentItem) {
        topBar.setVisibility(visible ? View.VISIBLE : View.GONE);

        MediaBaseItemFragment itemFragment = fragmentList.get(currentItem);
        if (itemFragment instanceof MediaImageItemFragment) {
            if (visible) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
            //处理图片
            viewPager.setInSizeLLRotateCanClick(!visible);
            ((MediaImageItemFragment) itemFragment).setControllerVisible(visible);
        }
        if (itemFragment instanceof MediaVideoItemFragment) {
            //隐藏底部栏
            bottomBar.setVisibility(View.GONE);
            //处理视频
            viewPager.setInSizeLLRotateCanClick(true);
            ((MediaVideoItemFragment) itemFragment).setControllerVisible(visible);
        }
    }

    /**
     * 保存当前位置或选中的图片到相册
     */
    private void saveToAlbum() {
        // Saves whatever page is current. The position is passed as the executor's key, which is
        // what onPageSelected later queries with inStore.
        if (getContext() != null) {
            int currentItem = viewPager.getCurrentItem();
            Uri uri = fragmentList.get(currentItem).getUri();
            MediaBaseItemFragment fragment = fragmentList.get(currentItem);
            boolean video = fragment instanceof MediaVideoItemFragment;
            // The executor's success flag goes straight to updateSaveWidget: true restores the
            // button, false leaves the spinner shown.
            mediaStoreExecutor.execute(localizedContext, currentItem, uri, video, (success, result) -> updateSaveWidget(success));
        }
    }

    /**
     * INVISIBLE rather than GONE keeps both widgets' layout space, so the top bar does not shift
     * when they swap.
     */
    private void updateSaveWidget(boolean saved) {
        if (saved) {
            saveBtn.setVisibility(View.VISIBLE);
            saveProgress.setVisibility(View.INVISIBLE);
        } else {
            saveBtn.setVisibility(View.INVISIBLE);
            saveProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects a JSONArray of [filePath, position]; another type fails the cast before the try. For
     * example, ["/sdcard/a.jpg", 2] with three pages replaces the third page. Each error reports
     * code 1001: parameter errors for a bad range or empty path, and a position error when the
     * page is not an image.
     */
    public void setNewImagePath(Object parameters) {
        JSONArray param = (JSONArray) parameters;
        try {
            String filePath = param.getString(0);
            int position = param.getInt(1);
            if (position < 0 || position >= fragmentList.size() || TextUtils.isEmpty(filePath)) {
                if (mediaCallback != null) {
                    mediaCallback.onReplaceError(1001, getString(R.string.media_preview_parameter_err));
                }
                return;
            }
            // Only pages already holding an image fragment can be replaced; video and
            // still-loading preload pages fall to the position error.
            MediaBaseItemFragment fragment = fragmentList.get(position);
            if (fragment instanceof MediaImageItemFragment) {
                MediaImageItemFragment imageFragment = (MediaImageItemFragment) fragment;
                // Keeps the page's existing description, so only the path changes.
                MediaBean mediaBean = new MediaBean(filePath, imageFragment.getDescription());
                mediaPaths.set(position, mediaBean);
                // Reuses the same fragment instance with new arguments, then redisplays it,
                // instead of recreating it through the adapter.
                imageFragment.setNewArguments(filePath, mediaOptions);
                fragmentList.set(position, imageFragment);
                imageFragment.setImageFile(null);
                imageFragment.displayImage();

                if (mediaCallback != null) {
                    mediaCallback.onReplaceSuccess();
                }
            } else {
                if (mediaCallback != null) {
                    mediaCallback.onReplaceError(1001, getString(R.string.media_preview_replace_position_err));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mediaCallback != null) {
                mediaCallback.onReplaceError(1001, getString(R.string.media_preview_parameter_err));
            }
        }

    }
}
