// Stand-in for OkGo's progress (see com.lzy.okgo.OkGo).
package com.lzy.okgo.model;

public class Progress {

    /**
     * Share of the body written so far, 0 to 1.
     */
    public float fraction;
}
