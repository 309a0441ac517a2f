package com.dralavo.venus;

import android.graphics.Bitmap;

/** fetchCartoon's result: code 0 with the bitmap on success, otherwise an error code and its reason. */
public class CartoonResult {
    public final int code;
    public final String reason;
    public final Bitmap bitmap;

    public CartoonResult(int code, String reason) {
        this(code, reason, null);
    }

    public CartoonResult(int code, String reason, Bitmap bitmap) {
        this.code = code;
        this.reason = reason;
        this.bitmap = bitmap;
    }
}
