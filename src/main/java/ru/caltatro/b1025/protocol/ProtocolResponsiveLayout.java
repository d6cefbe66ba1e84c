/*
 * Computes the report-screen rectangles in a single pass inside create(). It derives the safe area
 * from the size and insets, picks a profile, and places a navigation strip at the bottom with the
 * report content above it. Primary and secondary actions are split side by side or stacked within
 * the strip, and a reveal action is centered over it. Insets and Rect validate their own values,
 * so any degenerate input or computed rectangle throws instead of producing a layout.
 */
package ru.caltatro.b1025.protocol;

/**
 * Pure, platform-free geometry for the report screen.
 * Size thresholds are given in density-independent pixels (dp); viewports too small
 * to separate content and actions are rejected.
 */
final class ProtocolResponsiveLayout {
    enum Profile { REGULAR, COMPACT }

    /**
     * Insets must be finite and non-negative.
     */
    static final class Insets {
        final float left, top, right, bottom;
        Insets(float left, float top, float right, float bottom) {
            if (!finiteNonNegative(left) || !finiteNonNegative(top)
                    || !finiteNonNegative(right) || !finiteNonNegative(bottom)) {
                throw new IllegalArgumentException("invalid safe insets");
            }
            this.left = left; this.top = top; this.right = right; this.bottom = bottom;
        }
    }

    /**
     * Every Rect has a strictly positive width and height. Any computed rectangle that collapses
     * to zero or inverts makes create() throw.
     */
    static final class Rect {
        final float left, top, right, bottom;
        Rect(float left, float top, float right, float bottom) {
            if (!finite(left) || !finite(top) || !finite(right) || !finite(bottom)
                    || right <= left || bottom <= top) {
                throw new IllegalArgumentException("invalid layout rectangle");
            }
            this.left = left; this.top = top; this.right = right; this.bottom = bottom;
        }
        float width() { return right - left; }
        float height() { return bottom - top; }
        float centerX() { return (left + right) / 2f; }
        float centerY() { return (top + bottom) / 2f; }
        /**
         * Edges are inclusive, so a point on the border counts as inside.
         */
        boolean contains(float x, float y) {
            return x >= left && x <= right && y >= top && y <= bottom;
        }
        boolean contains(Rect other) {
            return other != null && other.left >= left && other.top >= top
                    && other.right <= right && other.bottom <= bottom;
        }
        boolean overlaps(Rect other) {
            // Strict comparisons mean that rectangles which only share an edge do not overlap.
            return other != null && left < other.right && right > other.left
                    && top < other.bottom && bottom > other.top;
        }
    }

    final Profile profile;
    /**
     * minimumTargetPx is the 48 dp touch-target size converted to pixels.
     */
    final float density, scaledDensity, minimumTargetPx;
    final Rect safeBounds, reportContentRect, navigationRect;
    final Rect primaryActionRect, secondaryActionRect, revealActionRect;

    private ProtocolResponsiveLayout(Profile profile, float density, float scaledDensity,
                                     float minimumTargetPx, Rect safeBounds, Rect report,
                                     Rect navigation, Rect primary, Rect secondary,
                                     Rect reveal) {
        this.profile = profile;
        this.density = density;
        this.scaledDensity = scaledDensity;
        this.minimumTargetPx = minimumTargetPx;
        this.safeBounds = safeBounds;
        this.reportContentRect = report;
        this.navigationRect = navigation;
        this.primaryActionRect = primary;
        this.secondaryActionRect = secondary;
        this.revealActionRect = reveal;
    }

    static ProtocolResponsiveLayout create(float widthPx, float heightPx, float density,
                                           float scaledDensity, Insets insets) {
        if (!finite(widthPx) || !finite(heightPx) || widthPx <= 0f || heightPx <= 0f
                || !finite(density) || !finite(scaledDensity) || density <= 0f
                || scaledDensity <= 0f || insets == null
                || insets.left + insets.right >= widthPx
                || insets.top + insets.bottom >= heightPx) {
            throw new IllegalArgumentException("invalid responsive layout input");
        }
        Rect safe = new Rect(insets.left, insets.top, widthPx - insets.right,
                heightPx - insets.bottom);
        // Compact when the safe area is under 720 dp wide or under 360 dp high. For example,
        // 1080×2340 px at density 3 with no insets is 360 dp wide, so it is compact.
        boolean compact = safe.width() / density < 720f || safe.height() / density < 360f;
        float min = 48f * density;
        float margin = (compact ? 8f : 16f) * density;
        float gap = (compact ? 12f : 16f) * density;
        float left = safe.left + margin, right = safe.right - margin;
        float top = safe.top + margin, bottom = safe.bottom - margin;
        float contentWidth = right - left;
        float contentHeight = bottom - top;
        // The content must fit at least one target width, and one target height plus a gap plus 1
        // dp.
        if (contentWidth < min || contentHeight < min + gap + density) {
            throw new IllegalArgumentException("safe viewport too small");
        }

        // Actions sit side by side when both fit, otherwise they are stacked.
        float actionHeight = min;
        // Side by side needs two targets plus a gap. At compact density 3 that is 144·2+36 = 324
        // px.
        boolean horizontal = contentWidth >= min * 2f + gap;
        if (!horizontal) actionHeight = min * 2f + gap;
        // This keeps the report rectangle taller than 1 dp once the actions and the gap are taken
        // out.
        if (contentHeight <= actionHeight + gap + density) {
            throw new IllegalArgumentException("safe viewport cannot separate content and actions");
        }
        Rect navigation = new Rect(left, bottom - actionHeight, right, bottom);
        Rect report = new Rect(left, top, right, navigation.top - gap);
        Rect primary;
        Rect secondary;
        if (horizontal) {
            // Splitting at the midpoint and giving up half the gap on each side leaves the two
            // buttons equal and non-overlapping.
            float split = (navigation.left + navigation.right) / 2f;
            primary = new Rect(navigation.left, navigation.top, split - gap / 2f, navigation.bottom);
            secondary = new Rect(split + gap / 2f, navigation.top, navigation.right,
                    navigation.bottom);
        } else {
            // When stacked, primary sits on top at exactly min height. Because the navigation
            // height is 2·min+gap, the secondary button below the gap is also min tall.
            primary = new Rect(navigation.left, navigation.top, navigation.right,
                    navigation.top + min);
            secondary = new Rect(navigation.left, navigation.top + min + gap,
                    navigation.right, navigation.bottom);
        }
        // The width is capped by the navigation width and 560 dp, and floored at min. The
        // content-width check guarantees min ≤ navigation width, so the reveal rectangle stays
        // inside the navigation strip.
        float revealWidth = Math.max(min, Math.min(navigation.width(), 560f * density));
        Rect reveal = new Rect(navigation.centerX() - revealWidth / 2f, navigation.top,
                navigation.centerX() + revealWidth / 2f, navigation.bottom);
        return new ProtocolResponsiveLayout(compact ? Profile.COMPACT : Profile.REGULAR,
                density, scaledDensity, min, safe, report, navigation, primary, secondary,
                reveal);
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
    private static boolean finiteNonNegative(float value) {
        return finite(value) && value >= 0f;
    }
}
