/*
 * Passes an item only if every child rule passes, and stops at the first failure.
 */
package dk.melbenia.framework.criteria.rules;

import dk.melbenia.framework.criteria.Rule;

import java.util.Collection;

public class AndRule extends AbstractRuleCollection {

    public AndRule() {
    }

    
    public AndRule(Rule... rule) {
        super(rule);
    }

    public AndRule(Collection<Rule> filters) {
        super(filters);
    }
    
    @Override
    public boolean passesRule(FiltrationItem item) {
        // A null item fails before any child is asked; with no children, any non-null item passes.
        if(item==null) {
            return false;
        }
        for(Rule filter : getRules()) {
            if(!filter.passesRule(item)) {
                return false;
            }
        }
        return true;
    }
}
