package dk.melbenia.framework.criteria.rules;

import dk.melbenia.framework.criteria.Rule;

/**
 * Rule that ensures that a propery on an object is null.
 */
public class IsNullRule extends AbstractSpecificRule {

    public IsNullRule(String propertyId) {
        super(propertyId);
    }

    /**
     * A property the item does not know also passes, since both item types shown return null for
     * unknown ids.
     */
    @Override
    public boolean passesRule(Rule.FiltrationItem filterItem) {
        Object value = filterItem.getFiltrationProperty(getPropertyId());

        return null == value;

    }
}
