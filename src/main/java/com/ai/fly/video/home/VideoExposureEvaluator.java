/*
 * Tracks which adapter positions of a two-column staggered grid have newly become fully visible,
 * hands them to a listener, and sends view-count statistics for lists of video ids. attach
 * registers the scroll listener. Scroll events call reportExposure, which calls computeExposed to
 * compare the current fully visible span with the span last handed out and keep only the positions
 * outside it. reportedRange, currentRange and exposedPositions are reused across calls, so the set
 * a listener receives is overwritten by the next evaluation. resetRanges clears both ranges, so
 * the next evaluation reports every visible position again.
 */
package com.ai.fly.video.home;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ai.fly.base.service.ReportService;
import com.ai.fly.base.statistic.FileUtil;
import com.ai.fly.base.statistic.StatisticParams;
import com.ai.fly.base.statistic.StatisticReporter;
import com.dralavo.log.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.schedulers.Schedulers;
import tv.athena.core.axis.Axis;
import tv.athena.util.RuntimeInfo;

public class VideoExposureEvaluator {
    /**
     * reportedRange is the span from the previous evaluation and currentRange is reused scratch
     * for the span being evaluated; both start at -1/-1, which Range treats as invalid.
     */
    public Range reportedRange = new Range(), currentRange = new Range();
    /**
     * The same set instance is cleared, refilled and returned by every computeExposed call, so its
     * contents change on the next scroll event.
     */
    public Set<Integer> exposedPositions = new HashSet<>();
    public RecyclerView recyclerView;
    public StaggeredGridLayoutManager layoutManager;
    /**
     * Each array holds one slot per span and is filled by the layout manager in computeExposed, so
     * the arrays are sized for a grid of two spans.
     */
    public int[] firstVisible = new int[2], lastVisible = new int[2];
    public ExposureListener listener;
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                //滚动到静止
                reportExposure();
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            int state = recyclerView.getScrollState();
            // Fling settling frames are skipped, so evaluation runs during drags and idle-state
            // scrolls; the final resting position of a fling is handled when the state turns idle.
            if (state != RecyclerView.SCROLL_STATE_SETTLING) {
                reportExposure();
            }
        }
    };

    public VideoExposureEvaluator(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // If another layout manager type is set on the RecyclerView, this cast throws
        // ClassCastException.
        layoutManager = (StaggeredGridLayoutManager) this.recyclerView.getLayoutManager();
    }

    public final void reportExposure() {
        Set<Integer> exposedItems = computeExposed();
        // When no position is new or no listener is attached, nothing is delivered, but
        // computeExposed has already advanced reportedRange, so those positions are not offered
        // again until they leave and re-enter the span.
        if (!exposedItems.isEmpty() && listener != null) {
            listener.onExposed(exposedItems);
        }
    }

    /**
     * Builds a comma-separated list with no trailing separator, e.g. ids 12 and 34 give "12,34".
     */
    public final String joinIds(List<Long> videoIds) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (Long id : videoIds) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(",");
            }
            sb.append(id);
        }
        return sb.toString();
    }

    public static void logReportError(Throwable throwable) throws Exception {
        Logger.logError("VideoShowEvaluator", throwable, "上报视频曝光失败");
    }

    /**
     * Success callback for the browse report; the returned status is ignored.
     */
    public static void onReportSuccess(Integer status) throws Exception {
    }

    public final Set<Integer> computeExposed() {
        layoutManager.findFirstCompletelyVisibleItemPositions(firstVisible);
        layoutManager.findLastCompletelyVisibleItemPositions(lastVisible);
        // Taking the min and max over the first and last positions of both spans merges the two
        // columns into one contiguous span, e.g. first {3,4} and last {9,8} give 3..9.
        int topPosition = Math.min(Math.min(firstVisible[0], firstVisible[1]), Math.min(lastVisible[0], lastVisible[1]));
        int bottomPosition = Math.max(Math.max(firstVisible[0], firstVisible[1]), Math.max(lastVisible[0], lastVisible[1]));
        currentRange.set(topPosition, bottomPosition);
        // Keeps only the positions of the new span that lie outside the previously reported span,
        // e.g. previous 3..9 and current 6..12 give {10,11,12}.
        currentRange.collectExposed(reportedRange, exposedPositions);
        // The current span becomes the baseline, so a position that scrolls out of view and back
        // in is reported again.
        reportedRange.copyFrom(currentRange);
        return exposedPositions;
    }

    public void reportVv(List<Long> videoIds, int tabKey, int position) {
        // A null or empty id list sends no event.
        if (videoIds == null || videoIds.isEmpty()) {
            return;
        }
        String idStr = joinIds(videoIds);
        String tab = FileUtil.getTabName(tabKey);
        String str = StatisticParams.build("v1", idStr,
                "v2", tab,
                "v4", String.valueOf(position));
        StatisticReporter.getInstance().reportEvent(RuntimeInfo.getAppContext(), "VideoStatusOperationVV", str);
    }

    @SuppressLint("CheckResult")
    public void reportItemVv(List<Long> videoIds, int tabKey, int position, String preVideoId) {
        if (videoIds == null || videoIds.isEmpty()) {
            return;
        }
        String idStr = joinIds(videoIds);
        String tab = FileUtil.getTabName(tabKey);
        String str = StatisticParams.build("v1", idStr,
                "v2", tab,
                "v4", String.valueOf(position),
                "v3", preVideoId
        );
        StatisticReporter.getInstance().reportEvent(RuntimeInfo.getAppContext(), "VideoStatusItemVideoVV", str);
        // Only tab key 1 also sends the ids to ReportService; both subscription and observation
        // run on the IO scheduler, and failures are only logged.
        if (tabKey == 1) {
            Axis.Companion.getService(ReportService.class)
                    .reportVideoBrowse(videoIds)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(VideoExposureEvaluator::onReportSuccess, VideoExposureEvaluator::logReportError);
        }
    }

    /**
     * After a reset, the previous range is -1/-1, which contains no position at or above 0, so the
     * next evaluation treats every fully visible item as new.
     */
    public void resetRanges() {
        reportedRange.reset();
        currentRange.reset();
    }

    public void attach(ExposureListener listener) {
        this.listener = listener;
        recyclerView.addOnScrollListener(scrollListener);
    }

    public void detach() {
        listener = null;
        recyclerView.removeOnScrollListener(scrollListener);
    }

    public interface ExposureListener {
        void onExposed(Set<Integer> positions);
    }

    /**
     * Inclusive span of adapter positions; -1 at either end marks the span as invalid.
     */
    public static class Range {
        public int start = -1, end = -1;

        public final boolean isValid() {
            return start != -1 && end != -1;
        }

        public final boolean contains(int position) {
            return start <= position && position <= end;
        }

        public void reset() {
            start = -1;
            end = -1;
        }

        public void set(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public void copyFrom(Range range) {
            this.start = range.start;
            this.end = range.end;
        }

        /**
         * result is cleared first, so an invalid range yields an empty set rather than positions
         * left over from the last call.
         */
        public void collectExposed(Range prevRange, Set<Integer> result) {
            result.clear();
            if (!isValid()) {
                return;
            }
            for (int i = start; i <= end; ++i) {
                if (!prevRange.contains(i)) {
                    result.add(i);
                }
            }
        }
    }
}
