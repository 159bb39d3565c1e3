/*
 * Base for single-property rules. It stores the property id that subclasses read through
 * getPropertyId when they query items.
 */
package dk.melbenia.framework.criteria.rules;

import dk.melbenia.framework.criteria.SpecificRule;

public abstract class AbstractSpecificRule implements SpecificRule {

    private final String propertyId;

    public AbstractSpecificRule(String propertyId) {
        this.propertyId = propertyId;
    }

    @Override
    public String getPropertyId() {
        return propertyId;
    }
}
