/*
 * Shows a bottom-anchored menu dialog with a row of share tiles and a row holding fixed copy-link
 * and refresh tiles. The constructor sets the layout and window, finds the views, wires the close
 * button, then builds every tile. Each tile forwards its tap to the optional OnItemClickListener
 * and then dismisses the dialog. The listener field is read at tap time, so it can be set after
 * construction.
 */
package com.zalrevio.libwebview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

class MenuDialog extends Dialog {
    private LinearLayout shareContainer;
    private LinearLayout menuContainer;
    private TextView btnClose;
    private OnItemClickListener onItemClickListener;

    public MenuDialog(Context context) {
        super(context, R.style.web_menu_dialog_style);
        setContentView(R.layout.layout_web_menu_dialog);
        if (getWindow() != null) {
            Window dialogWindow = getWindow();
            // Anchored to the screen bottom, full width, with height fitting the content.
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogWindow.setWindowAnimations(R.style.web_menu_dialog_style_anim);
        }
        // Views must be found first, because the listener and data steps use the found containers
        // and close button.
        initView();
        initListener();
        setData();
    }

    private void initView() {
        shareContainer = findViewById(R.id.share_container);
        menuContainer = findViewById(R.id.menu_container);
        btnClose = findViewById(R.id.btn_close);
    }

    private void initListener() {
        btnClose.setOnClickListener(v -> dismiss());
    }

    private void setData() {
        // One tile per ShareItem entry, in the map's iteration order; the map key becomes the
        // action passed back on tap.
        for (Map.Entry<Integer, ShareItem> item : ShareItem.getItems().entrySet()) {
            final int action = item.getKey();
            final ShareItem shareItem = item.getValue();
            View view = generateItem(getContext(), shareItem.getResId(),
                    getContext().getString(shareItem.getTextStringId()));
            shareContainer.addView(view);
            view.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onShareItemClick(action);
                }
                // The dialog closes even when no listener is set.
                dismiss();
            });
        }

        // The copy and refresh tiles go into the second container after all share tiles have been
        // added.
        View copyLinkItem = generateItem(getContext(), R.drawable.icon_web_menu_copylink,
                getContext().getString(R.string.webviewplus_copy));
        menuContainer.addView(copyLinkItem);
        copyLinkItem.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onCopyItemClick();
            }
            dismiss();
        });

        View refreshItem = generateItem(getContext(), R.drawable.icon_web_menu_refresh,
                getContext().getString(R.string.webviewplus_refresh));
        menuContainer.addView(refreshItem);
        refreshItem.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onRefreshItemClick();
            }
            dismiss();
        });
    }

    private View generateItem(Context context, int resId, CharSequence title) {
        // With a null parent, the layout params of the item's root are not applied, and the
        // container supplies default ones.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_web_menu_dialog_item, null);
        ImageView image = view.findViewById(R.id.iv);
        TextView textView = view.findViewById(R.id.tv);
        image.setImageResource(resId);
        textView.setText(title);
        return view;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onCopyItemClick();
        void onRefreshItemClick();
        void onShareItemClick(int action);
    }
}
