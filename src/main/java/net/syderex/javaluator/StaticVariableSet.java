package net.syderex.javaluator;

import java.util.HashMap;
import java.util.Map;

import com.fathzer.soft.javaluator.AbstractVariableSet;

/**
 * Basic implementation of {@link AbstractVariableSet}:
 * a static Map which maps variables names to their value. 
 *
 * @param <T> {@inheritDoc}
 */
public class StaticVariableSet<T> implements AbstractVariableSet<T> {
    private final Map<String, T> varToValue = new HashMap<String, T>();
    
    /** {@inheritDoc} */
    @Override
    public T get(String variableName) {
        return varToValue.get(variableName);
    }
    
    /** 
     * Sets the value of a variable.
     * @param variableName the variable name
     * @param value the variable value
     */
    public void set(String variableName, T value) {
        varToValue.put(variableName, value);
    }
}
