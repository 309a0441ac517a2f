// Small working replacement for BannerViewPager 3.x (com.github.zhpanvip:bannerviewpager, not served by
// Maven Central): a ViewPager2 (its first child) with a dot indicator; only the members the app calls.
package com.zhpan.bannerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;

import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

public class BannerViewPager<T> extends RelativeLayout {
    private final ViewPager2 viewPager;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BaseBannerAdapter<T> adapter;
    private boolean canLoop = true;
    private boolean autoPlay = true;
    private int normalColor = 0x88FFFFFF;
    private int checkedColor = 0xFFFFFFFF;
    private int slideMode;
    private int gravity = Gravity.CENTER_HORIZONTAL;
    private int marginLeft, marginTop, marginRight, marginBottom;

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        viewPager = new ViewPager2(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
    }

    /** Whether the last page scrolls on to the first; kept for the adapter (this replacement never wraps). */
    public BannerViewPager<T> setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        return this;
    }

    /** Whether pages turn by themselves; this replacement turns pages only by swiping. */
    public BannerViewPager<T> setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public BannerViewPager<T> setIndicatorSliderColor(int normalColor, int checkedColor) {
        this.normalColor = normalColor;
        this.checkedColor = checkedColor;
        return this;
    }

    /**
     * The mode is only stored, and the dots jump to the selected page, whereas the library can
     * animate its indicator between pages.
     */
    public BannerViewPager<T> setIndicatorSlideMode(int slideMode) {
        this.slideMode = slideMode;
        return this;
    }

    /**
     * Only the left, right and bottom margins move the dots here; the top margin is stored but
     * never read.
     */
    public BannerViewPager<T> setIndicatorMargin(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        return this;
    }

    /** 0 centres the dots; Gravity.START or END puts them at a side. */
    public BannerViewPager<T> setIndicatorGravity(int gravity) {
        this.gravity = gravity == 0 ? Gravity.CENTER_HORIZONTAL : gravity;
        return this;
    }

    public BannerViewPager<T> setAdapter(BaseBannerAdapter<T> adapter) {
        this.adapter = adapter;
        return this;
    }

    public BannerViewPager<T> registerOnPageChangeCallback(ViewPager2.OnPageChangeCallback callback) {
        viewPager.registerOnPageChangeCallback(callback);
        return this;
    }

    public BannerViewPager<T> setOffScreenPageLimit(int limit) {
        viewPager.setOffscreenPageLimit(limit);
        return this;
    }

    /** Puts the adapter into the pager; call after the setters. */
    public void create() {
        viewPager.setAdapter(adapter);
    }

    public void refreshData(List<? extends T> list) {
        if (adapter != null) adapter.setData(list);
        invalidate();
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    /**
     * The dots are painted over the pages here instead of by the library's indicator view, and
     * fewer than two pages show none.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count < 2) return;
        float radius = getResources().getDisplayMetrics().density * 3;
        float step = radius * 4;
        float width = step * (count - 1);
        float start = gravity == Gravity.START ? marginLeft + radius
                : gravity == Gravity.END ? getWidth() - marginRight - radius - width
                : (getWidth() - width) / 2f;
        float y = getHeight() - marginBottom - radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == viewPager.getCurrentItem() ? checkedColor : normalColor);
            canvas.drawCircle(start + i * step, y, radius, paint);
        }
    }
}
