/*
 * Tracks the current position in a fixed, ordered list of report pages: either all five pages or a
 * synthetic preview list that leaves out TIMING. Each move that actually changes the position also
 * increments a generation counter, which a caller can compare to notice a page change.
 */
package ru.caltatro.b1025.protocol;

final class ProtocolTechnicalReportPager {
    enum Page { OVERVIEW, QUALITY, TIMING, CARD_BLOCKS, INTEGRITY }
    private static final Page[] TECHNICAL_PAGES = Page.values();
    /**
     * The preview has four pages, so pageCount is 4 and CARD_BLOCKS is page 3.
     */
    private static final Page[] SYNTHETIC_PREVIEW_PAGES = new Page[] {
            Page.OVERVIEW, Page.QUALITY, Page.CARD_BLOCKS, Page.INTEGRITY
    };

    private final Page[] pages;

    private int index;

    private long generation;

    ProtocolTechnicalReportPager() { this(TECHNICAL_PAGES, Page.OVERVIEW); }
    ProtocolTechnicalReportPager(Page initialPage) { this(TECHNICAL_PAGES, initialPage); }

    static ProtocolTechnicalReportPager syntheticPreviewPager() {
        return new ProtocolTechnicalReportPager(SYNTHETIC_PREVIEW_PAGES, Page.OVERVIEW);
    }

    /**
     * A clone is returned so that callers cannot alter the shared array.
     */
    static Page[] syntheticPreviewPages() { return SYNTHETIC_PREVIEW_PAGES.clone(); }

    private ProtocolTechnicalReportPager(Page[] pages, Page initialPage) {
        if (initialPage == null) throw new IllegalArgumentException("missing initial page");
        this.pages = pages.clone();
        // An initial page that is not in the list throws, for example TIMING for a synthetic
        // preview pager.
        index = indexOf(this.pages, initialPage);
        if (index < 0) throw new IllegalArgumentException("initial page is not available");
    }

    private static int indexOf(Page[] pages, Page page) {
        for (int i = 0; i < pages.length; i++) if (pages[i] == page) return i;
        return -1;
    }

    Page currentPage() { return pages[index]; }
    /**
     * Page numbers are 1-based, so index 2 in the full list is page 3 of 5.
     */
    int pageNumber() { return index + 1; }
    int pageCount() { return pages.length; }
    long generation() { return generation; }
    boolean canMoveNext() { return index < pages.length - 1; }
    boolean canMovePrevious() { return index > 0; }

    boolean moveNext() {
        // At either end, moveNext or movePrevious returns false and leaves both the index and the
        // generation unchanged.
        if (!canMoveNext()) return false;
        index++;
        generation++;
        return true;
    }

    boolean movePrevious() {
        if (!canMovePrevious()) return false;
        index--;
        generation++;
        return true;
    }

    void reset() {
        // The generation changes only if the pager was not already on the first page.
        if (index != 0) {
            index = 0;
            generation++;
        }
    }
}
