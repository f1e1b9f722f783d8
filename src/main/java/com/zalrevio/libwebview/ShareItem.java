package com.zalrevio.libwebview;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A share target of the WebView menu: its icon and label.
 */
public class ShareItem {
    /**
     * Share the page through Android's share sheet.
     */
    public static final int ACTION_SHARE_SYSTEM = 1;

    private static final Map<Integer, ShareItem> ITEMS;

    static {
        Map<Integer, ShareItem> items = new LinkedHashMap<>();
        items.put(ACTION_SHARE_SYSTEM, new ShareItem(R.drawable.icon_web_menu_share, R.string.webviewplus_share));
        ITEMS = Collections.unmodifiableMap(items);
    }

    private final int resId;
    private final int textStringId;

    private ShareItem(int resId, int textStringId) {
        this.resId = resId;
        this.textStringId = textStringId;
    }

    /**
     * The share targets in menu order, by the action the menu reports for each.
     */
    public static Map<Integer, ShareItem> getItems() {
        return ITEMS;
    }

    public int getResId() {
        return resId;
    }

    public int getTextStringId() {
        return textStringId;
    }
}
