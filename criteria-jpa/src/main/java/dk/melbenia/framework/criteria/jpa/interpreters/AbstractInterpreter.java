package dk.melbenia.framework.criteria.jpa.interpreters;

import dk.melbenia.framework.criteria.Rule;

import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractInterpreter<RULETYPE extends Rule> implements Interpreter<RULETYPE> {

    /**
     * One counter shared by every subclass keeps parameter names distinct across rules. It is
     * atomic, so queries built on several threads at once never get the same id twice.
     */
    private static final AtomicLong IDCOUNTER = new AtomicLong();

    protected long getParamId() {
        return IDCOUNTER.getAndIncrement();
    }
    
    protected String getParamName() {
        return "param_" + getParamId();
    }
}
