/*
 * Wraps a bean so that rules read its properties by name on demand, instead of the item being
 * filled up front. The property id is capitalized and looked up as a public no-argument method
 * with the prefix get, is or has, in that order, and the first match is invoked on the bean. A
 * missing method and a failed call both give null, the same result as a getter that returns null.
 */
package dk.melbenia.framework.criteria.rules;

import dk.melbenia.framework.criteria.Rule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BeanFiltrationItem<T> implements Rule.FiltrationItem {

    private final static String[] GETTERTYPES = new String[] {"get", "is", "has"};
    private final T bean;
    
    public BeanFiltrationItem(T bean) {
        this.bean = bean;
    }
    
    @Override
    public Object getFiltrationProperty(String propertyId) {
        
        // The property id must be non-null, because capitalize reads its length. For "age" this
        // yields "Age", so getAge, isAge and hasAge are tried.
        String preparedId = capitalize(propertyId);
        
        Method method = null;
        for(String type: GETTERTYPES) {
            method = lookupGetterMethod(type+preparedId);
            if(method != null) {
                break;
            }
        }

        if(method!=null) {
            return invoke(method);
        }
        
        return null;
    }

    public T getBean() {
        return bean;
    }
    
    private String capitalize(String value) {
        if(value.length()==0) {
            return value;
        }
        if(value.length()==1) {
            return value.toUpperCase();
        }
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }
    
    private Object invoke(Method method) {
        try {
            return method.invoke(bean);
        } catch (IllegalAccessException ex) {
            return null;
        } catch (IllegalArgumentException ex) {
            return null;
        } catch (InvocationTargetException ex) {
            return null;
        }
    }
    
    private Method lookupGetterMethod(String name) {
        try {
            return bean.getClass().getMethod(name);
        } catch (NoSuchMethodException ex) {
            return null;
        } catch (SecurityException ex) {
            return null;
        }
    }
    
}
