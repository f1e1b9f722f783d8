package com.zalrevio.libmediapreviewer;

import java.io.Serializable;

/**
 * One page of the previewer: a local path or an http url, and its description.
 */
public class MediaBean implements Serializable {

    private final String url;
    private final String description;

    public MediaBean(String url, String description) {
        this.url = url;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }
}
