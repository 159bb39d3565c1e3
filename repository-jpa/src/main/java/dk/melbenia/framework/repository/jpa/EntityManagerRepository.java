/*
 * Stores, reads, lists and deletes entities of one class through a JPA EntityManager, firing the
 * base repository's before and after listener events around each operation. The id is found by
 * reflection. The first field annotated with Id, searched from the entity class up through its
 * superclasses, supplies both the property name used in criteria queries and the value read from
 * an entity. Writes go through runInTransaction, which joins an active transaction, opens its own,
 * or runs without one, depending on the transactionsHandled flag.
 */
package dk.melbenia.framework.repository.jpa;

import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.Rules;
import dk.melbenia.framework.criteria.jpa.CriteriaForJpa;
import dk.melbenia.framework.criteria.rules.OrRule;
import dk.melbenia.framework.repository.BaseRepository;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Id;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A repository implementation that works with JPA.
 */
public class EntityManagerRepository<BEANTYPE, IDTYPE> extends BaseRepository<BEANTYPE, IDTYPE> {

    private static final Logger LOG = LoggerFactory.getLogger(EntityManagerRepository.class);
    private final EntityManager entityManager;
    private final Class<BEANTYPE> clazz;
    /**
     * When true, the default, runInTransaction begins and commits an EntityTransaction itself
     * unless one is already active; when false, operations run with no transaction handling here.
     */
    private boolean transactionsHandled = true;

    public EntityManagerRepository(EntityManager entityManager, Class<BEANTYPE> clazz) {
        this.entityManager = entityManager;
        this.clazz = clazz;

        // Both fields are assigned before these checks, but a null argument still aborts
        // construction with a NullPointerException.
        if (entityManager == null) {
            throw new NullPointerException("EntityManager was null");
        }

        if (clazz == null) {
            throw new NullPointerException("Class was null");
        }

    }

    public IDTYPE getIdFromEntity(BEANTYPE entity) {
        return resolveId(entity);
    }

    public BEANTYPE findOne(IDTYPE id) {
        fireOnBeforeRead(id);
        BEANTYPE entity = doRead(id);
        fireOnRead(id, entity);
        return entity;
    }

    public List<BEANTYPE> findAll(List<IDTYPE> ids) {
        // No ids match nothing. An empty OrRule would add no condition and so match everything.
        if (ids.isEmpty()) {
            return new ArrayList<BEANTYPE>();
        }
        OrRule rule = new OrRule();

        // The id field name is looked up once and reused; each id becomes one equals rule, so ids
        // [3, 7] give id = 3 OR id = 7.
        final String idProp = getIdProperty();
        for (IDTYPE id : ids) {
            rule.addRule(Rules.equals(idProp, id));
        }

        return findAll(new Criteria(rule));
    }

    public List<IDTYPE> findAllIds(Criteria criteria) {
        // Fires the same before-list event as findAll, but the query selects only the id property,
        // so the list holds id values rather than entities.
        fireOnBeforeList(criteria);
        //Get the query object with a translated query for the criteria
        Query q = CriteriaForJpa.translate(entityManager, new String[]{getIdProperty()}, clazz, criteria);

        //Return the result
        return q.getResultList();
    }

    /**
     * Returns a list of object with paging and sorting applied
     */
    public List<BEANTYPE> findAll(Criteria criteria) {
        fireOnBeforeList(criteria);
        //Get the query object with a translated query for the criteria
        Query q = CriteriaForJpa.translate(entityManager, clazz, criteria);

        //Return the result
        return q.getResultList();
    }

    public BEANTYPE save(final BEANTYPE entity) {
        // A null id marks the entity as new; any non-null id takes the update path.
        IDTYPE id = resolveId(entity);
        if (id == null) {
            fireOnBeforeCreate(entity);
            // A one-element array lets the anonymous Runnable hand the merged instance back, since
            // it may only capture final locals.
            final Object[] entityA = {null};
            runInTransaction(new Runnable() {

                public void run() {
                    entityA[0] = entityManager.merge(entity);
                    // Flushing inside the transaction makes the provider write the row, so an id
                    // generated on insert can be read from the merged copy below.
                    entityManager.flush();
                }
            });

            id = resolveId((BEANTYPE) entityA[0]);
            fireOnCreate(id, (BEANTYPE) entityA[0]);
            return (BEANTYPE) entityA[0];
        } else {
            fireOnBeforeUpdate(id, entity);
            runInTransaction(new Runnable() {

                public void run() {
                    entityManager.merge(entity);
                    entityManager.flush();
                }
            });
            // The listener and the caller receive the instance returned by this further merge
            // call, made after the transaction has finished.
            BEANTYPE mergedEntity = entityManager.merge(entity);
            fireOnUpdate(id, mergedEntity);
            return mergedEntity;
        }
    }

    public void delete(BEANTYPE entity) {
        IDTYPE id = resolveId(entity);
        deleteById(id);
    }

    public void deleteById(IDTYPE id) {
        fireOnBeforeDelete(id);
        // The entity is fetched first because EntityManager.remove takes an entity instance, not
        // an id.
        final BEANTYPE entity = doRead(id);
        runInTransaction(new Runnable() {

            public void run() {
                entityManager.remove(entity);
                entityManager.flush();
            }
        });
        fireOnDelete(id);
    }

    private BEANTYPE doRead(IDTYPE id) {
        return entityManager.find(clazz, id);
    }

    private String getIdProperty() {
        final Field field = getIdField();
        if (field != null) {
            return field.getName();
        }

        return null;
    }

    private IDTYPE resolveId(BEANTYPE entity) {
        final Field field = getIdField();
        if (field == null) {
            LOG.warn("Unable to find Id annotated field in entity.");
            return null;
        }

        // The Id field may be private, so access checks are turned off before reading it; any
        // exception from the read is logged and yields null.
        field.setAccessible(true);
        try {
            return (IDTYPE) field.get(entity);
        } catch (Exception ex) {
            LOG.error("Unable to retrieve value from Id field.", ex);
            return null;
        }
    }

    private Field getIdField() {
        Class currentClass = clazz;
        // Checks the entity class first, then each superclass, so an Id field declared in a
        // subclass wins over one in a parent; null means none was found.
        while (currentClass != null) {
            for (Field field : currentClass.getDeclaredFields()) {
                if (field.getAnnotation(Id.class) != null) {
                    return field;
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        return null;
    }

    /**
     * Whether to use transactions when persisting. Transactions are per default
     * enabled. If transaction have been disabled on the EntityManager this
     * should be initially be set to false.
     * 
     * @param transactionsHandled
     */
    public void setTransactionsHandledByProvider(boolean transactionsHandled) {
        this.transactionsHandled = transactionsHandled;
    }

    /**
     * Whether transactions are handled by the EntityManager and not this
     * repository.
     * 
     * @return True if transactions are enabled.
     */
    public boolean isTransactionsHandledByProvider() {
        return transactionsHandled;
    }

    protected void runInTransaction(Runnable operation) {
        assert operation != null : "operation must not be null";
        if (isTransactionsHandledByProvider()) {
            EntityTransaction et = entityManager.getTransaction();
            // An already active transaction is joined: the operation runs inside it and nothing is
            // committed here, leaving the commit to whoever began it.
            if (et.isActive()) {
                operation.run();
            } else {
                try {
                    et.begin();
                    operation.run();
                    et.commit();
                } finally {
                    // If the operation threw before commit, the transaction is still active and is
                    // rolled back here while the exception propagates.
                    if (et.isActive()) {
                        et.rollback();
                    }
                }
            }
        } else {
            operation.run();
        }
    }
}
