package com.zalrevio.libmediapreviewer.internal;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalrevio.libmediapreviewer.MediaOptions;
import com.zalrevio.libmediapreviewer.R;

import java.io.File;

/**
 * One page that shows an image, with its description and rotate buttons.
 */
public class MediaImageItemFragment extends MediaBaseItemFragment {
    private static final long ROTATE_DURATION = 200;

    private ImageView imageView;
    private View rotateLayout;
    private View shadowShape;
    private TextView tvDescription;
    /**
     * When set, shown instead of the page's path.
     */
    private File imageFile;

    @Override
    protected int layoutId() {
        return R.layout.mediapreviewer_fragment_media_image_item;
    }

    @Override
    protected void initViews(View view) {
        imageView = view.findViewById(R.id.image_view);
        rotateLayout = view.findViewById(R.id.ll_rotate);
        shadowShape = view.findViewById(R.id.shadow_shape);
        tvDescription = view.findViewById(R.id.tv_description);
        tvDescription.setText(getDescription());
        // The rotation is done in code: the library's rotate anims are not among its resources.
        view.findViewById(R.id.iv_rotate_left).setOnClickListener(v -> imageView.animate().rotationBy(-90).setDuration(ROTATE_DURATION));
        view.findViewById(R.id.iv_rotate_right).setOnClickListener(v -> imageView.animate().rotationBy(90).setDuration(ROTATE_DURATION));
        displayImage();
    }

    public void displayImage() {
        // A page the pager has let go keeps its old ImageView; initViews shows the new path when it comes back.
        if (imageView == null || getView() == null) {
            return;
        }
        imageView.animate().cancel();
        imageView.setRotation(0);
        MediaOptions options = getOptions();
        boolean noCache = options != null && options.isNoCache();
        Glide.with(this)
                .load(imageFile != null ? imageFile : getPath())
                .skipMemoryCache(noCache)
                .diskCacheStrategy(noCache ? DiskCacheStrategy.NONE : DiskCacheStrategy.AUTOMATIC)
                .error(R.drawable.mediapreviewer_icon_image_error)
                .into(imageView);
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public void setControllerVisible(boolean visible) {
        if (imageView == null) {
            return;
        }
        int visibility = visible ? View.VISIBLE : View.GONE;
        rotateLayout.setVisibility(visibility);
        boolean described = visible && !TextUtils.isEmpty(getDescription());
        tvDescription.setVisibility(described ? View.VISIBLE : View.GONE);
        shadowShape.setVisibility(described ? View.VISIBLE : View.GONE);
    }
}
