/*
 * Passes when the item's property is a Collection that holds the stored value, as judged by that
 * collection's contains method.
 */
package dk.melbenia.framework.criteria.rules;

import java.util.Collection;

public class ContainsRule extends AbstractSpecificRule {

    private final Object value;

    public ContainsRule(String propertyId, Object value) {
        super(propertyId);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public boolean passesRule(FiltrationItem item) {
        Object o = item.getFiltrationProperty(super.getPropertyId());
        // A null or non-collection property fails instead of throwing.
        if (o instanceof Collection) {
            return ((Collection) o).contains(value);
        }
        return false;
    }
}
