/*
 * Orders filtration items by a list of property entries, each with its own direction.
 * Sorter.compare asks each SorterEntry in list order and returns the first result that is not
 * Equal, so later entries only break ties left by earlier ones. The nested Comparator turns that
 * three-way result into -1, 0 or 1, which lets CriteriaUtil pass a Sorter to Collections.sort.
 */
package dk.melbenia.framework.criteria;

import dk.melbenia.framework.criteria.Rule.FiltrationItem;

import java.util.Arrays;
import java.util.List;

public class Sorter {

    public enum Direction {

        Ascending,
        Descending
        
    }

    private enum SortResult {

        LessThan,
        Equal,
        GreaterThan
        
    }
    
    /**
     * One sort key, made of a property id and a direction; both are required, and the constructor
     * rejects null for either.
     */
    public static class SorterEntry {
        private final String propertyId;
        private final Direction direction;

        public SorterEntry(String propertyId, Direction direction) {
            if(propertyId==null) {
                throw new IllegalArgumentException("propertyid cannot be null.");
            }
            if(direction==null) {
                throw new IllegalArgumentException("direction cannot be null.");
            }
            this.propertyId=propertyId;
            this.direction=direction;
        }

        public Direction getDirection() {
            return direction;
        }

        public String getPropertyId() {
            return propertyId;
        }
        
        /**
         * Descending reverses the outcome of compareTo. A null value sorts before any other value,
         * as MongoDB and H2 sort it. If the first value is neither null nor Comparable, the items
         * count as equal. prop2 goes to compareTo as is, so it must be of a type prop1 accepts.
         */
        public SortResult compare(FiltrationItem item1, FiltrationItem item2) {
            Object prop1 = item1.getFiltrationProperty(propertyId);
            Object prop2 = item2.getFiltrationProperty(propertyId);
            
            if(prop1 instanceof Comparable || prop1 == null) {
                // In Ascending order, ages 30 and 40 give a negative compareTo and so LessThan.
                // Descending turns the same negative value into GreaterThan, which puts 40 first.
                // Nulls get -1 or 1 before the direction is applied, so descending order puts them
                // last.
                int result = prop1 == null ? (prop2 == null ? 0 : -1) : prop2 == null ? 1 : ((Comparable)prop1).compareTo(prop2);
                if(result==0) {
                    return SortResult.Equal;
                } else if(direction==Direction.Ascending) {
                    return result<0 ? SortResult.LessThan : SortResult.GreaterThan;
                } else {
                    return result>0 ? SortResult.LessThan : SortResult.GreaterThan;
                }
            }
            
            return SortResult.Equal;
            
        }
        
    }
    
    /**
     * Adapts a Sorter to java.util.Comparator. It holds no state besides the sorter and maps
     * GreaterThan to 1, LessThan to -1 and Equal to 0.
     */
    public static class Comparator implements java.util.Comparator<FiltrationItem> {
        private final Sorter sorter;
        
        public Comparator(Sorter sorter) {
            this.sorter = sorter;
        }
        
        @Override
        public int compare(FiltrationItem f1, FiltrationItem f2) {
            SortResult result = sorter.compare(f1, f2);
            switch(result) {
                case GreaterThan : return 1;
                case LessThan : return -1;
                default : return 0;
            }
        }
        
    }
    
    
    private final List<SorterEntry> elements;

    /**
     * The list is stored as given and returned by getSorterEntries, so changing it changes the
     * sort order.
     */
    public Sorter(List<SorterEntry> elements) {
        this.elements=elements;
    }
    
    public Sorter(SorterEntry... entries) {
        this(Arrays.asList(entries));
    }
    
    public Sorter(String propertyId) {
        this(propertyId, Direction.Ascending);
    }
    
    public Sorter(String propertyId, Direction direction) {
        this(new SorterEntry(propertyId, direction));
    }

    public List<SorterEntry> getSorterEntries() {
        return elements;
    }

    /**
     * With entries lastName ascending then age descending, two items with the same lastName fall
     * through to age, where 40 sorts before 30. An empty entry list makes every pair Equal.
     */
    public SortResult compare(FiltrationItem filterItem1, FiltrationItem filterItem2) {
        for(SorterEntry entry : elements) {
            SortResult result = entry.compare(filterItem1, filterItem2);
            if(result!=SortResult.Equal) {
                return result;
            }
        }
        return SortResult.Equal;
    }

    
}
