package dk.melbenia.framework.criteria;

/**
 * Paging for a Criteria: skip offset items, then keep at most count. Immutable like Criteria.
 */
public class Limit {

    private final int offset;
    private final int count;

    public Limit(int offset, int count) {
        this.offset = offset;
        this.count = count;
    }

    public int getOffset() {
        return offset;
    }

    public int getCount() {
        return count;
    }
}
