package com.galdalix.deskpdf.dnd.model;

/**
 * Immutable run of consecutive list indexes; both ends are inclusive, so [3..5] has count 3.
 */
public final class Interval {

    public Interval(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getCount() {
        return end - start + 1;
    }

    @Override
    public String toString() {
        return "[" + start + ".." + end + "]";
    }

    private final int start;
    private final int end;
}
