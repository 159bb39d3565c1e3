/*
 * Inverts one wrapped rule: an item passes exactly when the wrapped rule rejects it.
 */
package dk.melbenia.framework.criteria.rules;

import dk.melbenia.framework.criteria.Rule;

public class NotRule implements Rule {

    private final Rule filter;

    public NotRule(Rule element) {
        filter = element;
    }

    public Rule getRuleElement() {
        return filter;
    }

    public boolean passesRule(FiltrationItem item) {

        return !filter.passesRule(item);
    }
}
