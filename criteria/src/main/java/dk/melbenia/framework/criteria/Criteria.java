/*
 * Immutable holder for the three optional parts of a query over a collection: a filtering rule, a
 * sorter and a limit window. The overloaded constructors all delegate to the three-argument one
 * and pass null for any part left out.
 */
package dk.melbenia.framework.criteria;

public class Criteria {
    
    private final Rule rule;
    private final Limit limit;
    private final Sorter sorter;
    
    public Criteria() {
        this(null, null, null);
    }
    
    public Criteria(Rule filter) {
        this(filter, null, null);
    }
    
    public Criteria(Limit limit) {
        this(null, null, limit);
    }
    
    public Criteria(Sorter sorter) {
        this(null, sorter, null);
    }

    public Criteria(Rule filter, Limit limit) {
        this(filter, null, limit);
    }
    
    public Criteria(Rule filter, Sorter sorter) {
        this(filter, sorter, null);
    }
    
    public Criteria(Sorter sorter, Limit limit) {
        this(null, sorter, limit);
    }
    
    /**
     * A null part means no filtering, no sorting or no window when CriteriaUtil applies the
     * criteria.
     */
    public Criteria(Rule filter, Sorter sorter, Limit limit) {
        this.rule = filter;
        this.limit = limit;
        this.sorter = sorter;
    }

    public Limit getLimit() {
        return limit;
    }

    public Rule getRule() {
        return rule;
    }

    public Sorter getSorter() {
        return sorter;
    }
    
}
