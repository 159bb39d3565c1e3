/*
 * Passes when the item's property lies between the start and end values, with both bounds
 * inclusive; compareValues is used for each bound.
 */
package dk.melbenia.framework.criteria.rules;

public class BetweenRule<T> extends AbstractSpecificRule {

    private final T startValue;
    private final T endValue;
    
    public BetweenRule(String propertyId, T startValue, T endValue) {
        super(propertyId);
        this.startValue = startValue;
        this.endValue = endValue;
    }

    public T getStartValue() {
        return startValue;
    }

    public T getEndValue() {
        return endValue;
    }
    
    @Override
    public boolean passesRule(FiltrationItem item) {
        
        Object value = item.getFiltrationProperty(getPropertyId());

        // A null property passes the start bound only when start is also null. A non-null property
        // fails whenever end is null, because compareValues then returns 1.
        int comparedToStart = compareValues(value, startValue);
        int comparedToEnd = compareValues(value, endValue);

        return comparedToStart >= 0 && comparedToEnd <= 0;
    }
    
    protected int compareValues(Object value1, Object value2) {
        if (null == value1) {
            return null == value2 ? 0 : -1;
        } else if (null == value2) {
            return 1;
        }

        // Comparable is used directly when the property is of the bound's class or a subclass;
        // otherwise two Numbers compare as doubles. An Integer 5 with bounds Double 1.0 and 10.0
        // takes the numeric path and passes, while mismatched non-numeric types throw
        // IllegalArgumentException.
        if (value1 instanceof Comparable && value2.getClass().isAssignableFrom(value1.getClass())) {
            return ((Comparable) value1).compareTo(value2);
        } else if (value1 instanceof Number && value2 instanceof Number) {
            Double tmp = ((Number) value1).doubleValue();
            return tmp.compareTo(((Number) value2).doubleValue());
        } else {
            throw new IllegalArgumentException("Could not compare the arguments: " + value1 + ", " + value2);
        }
    }
}
