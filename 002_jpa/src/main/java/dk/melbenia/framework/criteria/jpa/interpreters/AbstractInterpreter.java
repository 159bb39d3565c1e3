package dk.melbenia.framework.criteria.jpa.interpreters;

import dk.melbenia.framework.criteria.Rule;

public abstract class AbstractInterpreter<RULETYPE extends Rule> implements Interpreter<RULETYPE> {

    /**
     * One counter shared by every subclass keeps parameter names distinct across rules.
     */
    private static long IDCOUNTER = 0;

    protected long getParamId() {
        return IDCOUNTER++;
    }
    
    protected String getParamName() {
        return "param_" + getParamId();
    }
}
