/*
 * Passes an item if any child rule passes, and stops at the first success.
 */
package dk.melbenia.framework.criteria.rules;

import dk.melbenia.framework.criteria.Rule;

import java.util.Collection;

public class OrRule extends AbstractRuleCollection {

    public OrRule() {
    }

    public OrRule(Rule... filter) {
        super(filter);
    }
    
    public OrRule(Collection<Rule> filters) {
        super(filters);
    }

    @Override
    public boolean passesRule(FiltrationItem item) {
        // A null item fails, and with no children every item fails.
        if (item == null) {
            return false;
        }
        for (Rule filter : getRules()) {
            if (filter.passesRule(item)) {
                return true;
            }
        }
        return false;
    }
}
