package dk.melbenia.framework.criteria;

/**
 * The idea behind filters is, that collection does not need to know that much about
 * markup language or database language. Every item in the collection is just handed
 * to the filter which now can now filter it. The filter only needs to know how to
 * apply its filter-rules to the items passed to it.
 *
 */
public interface Rule {

    /**
     * Returns true when the item should be kept. AndRule and OrRule reject a null item, while
     * single-property rules read from it directly.
     */
    boolean passesRule(FiltrationItem item);

    /**
     * Each item in the collection. To apply the filter to it, its properties needs to be queried.
     * This allows the implementer to make the collection item any object he likes, as the values of a given
     * property can be resolved by each implementation.
     */
    public interface FiltrationItem {

        /**
         * Return a given filtration property.
         */
        Object getFiltrationProperty(String propertyId);
    }
}
