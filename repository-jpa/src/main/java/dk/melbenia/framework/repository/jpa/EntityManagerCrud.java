package dk.melbenia.framework.repository.jpa;

import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.jpa.CriteriaForJpa;
import dk.melbenia.framework.repository.BaseRepository;

import java.lang.reflect.Field;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Id;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CRUD implementation using Java Persistence API.
 *
 * @param <BEANTYPE> The type of the bean
 * @param <IDTYPE> The type of the id of the bean.
 */
public class EntityManagerCrud<BEANTYPE, IDTYPE> extends BaseRepository<BEANTYPE, IDTYPE> {

    private static final Logger LOG = LoggerFactory.getLogger(EntityManagerCrud.class);
    private final EntityManager entityManager;
    private final Class<BEANTYPE> clazz;
    private boolean transactionsHandled = true;

    /**
     * Creates a new EntityManagerCrud
     * @param entityManager The entitymanager to use.
     * @param clazz The class of the entity.
     */
    public EntityManagerCrud(EntityManager entityManager, Class<BEANTYPE> clazz) {
        this.entityManager = entityManager;
        this.clazz = clazz;

        // Both fields are assigned before the checks, but the constructor still throws on a null
        // argument, so every other method can rely on entityManager and clazz being set.
        if (entityManager == null) {
            throw new NullPointerException("EntityManager was null");
        }

        if (clazz == null) {
            throw new NullPointerException("Class was null");
        }

    }

    @Override
    public IDTYPE getIdFromEntity(BEANTYPE entity) {
        return getIdForEntity(entity);
    }

    @Override
    public BEANTYPE findOne(IDTYPE id) {

        fireOnBeforeRead(id);

        BEANTYPE entity = doRead(id);

        fireOnRead(id, entity);

        return entity;
    }

    @Override
    public List<IDTYPE> findAllIds(Criteria criteria) {
        fireOnBeforeList(criteria);

        // Only the @Id field is projected, so the query yields id values rather than entities.
        Query q = CriteriaForJpa.translate(entityManager, new String[]{getIdProperty()}, clazz, criteria);

        return q.getResultList();
    }

    @Override
    public List<BEANTYPE> findAll(Criteria criteria) {
        fireOnBeforeList(criteria);

        Query q = CriteriaForJpa.translate(entityManager, clazz, criteria);

        return q.getResultList();
    }

    public BEANTYPE save(final BEANTYPE entity) {
        // A null id sends the entity down the create path. This also happens when no @Id field
        // exists or reading it fails, since getIdForEntity returns null then.
        final IDTYPE id = getIdForEntity(entity);

        if (id == null) {
            fireOnBeforeCreate(entity);

            // The one-element array lets the anonymous Runnable pass the merged instance back,
            // because captured locals must be effectively final.
            final Object[] result = new Object[1];

            runInTransaction(new Runnable() {
                @Override
                public void run() {
                    result[0] = entityManager.merge(entity);
                    // Flushing inside the transaction forces the insert, so a generated id is set
                    // before it is read below.
                    entityManager.flush();
                }
            });

            // The id is read from the instance returned by merge, not from the argument, because
            // merge returns a separate managed copy.
            IDTYPE newId = getIdForEntity((BEANTYPE) result[0]);

            fireOnCreate(newId, (BEANTYPE) result[0]);

            return (BEANTYPE) result[0];

        } else {
            fireOnBeforeUpdate(id, entity);

            runInTransaction(new Runnable() {
                @Override
                public void run() {
                    entityManager.merge(entity);
                    entityManager.flush();
                }
            });

            BEANTYPE mergedEntity = entityManager.merge(entity);
            fireOnUpdate(id, mergedEntity);

            return mergedEntity;
        }
    }

    public void delete(BEANTYPE entity) {
        IDTYPE id = getIdForEntity(entity);
        deleteById(id);
    }

    @Override
    public void deleteById(final IDTYPE id) {
        fireOnBeforeDelete(id);

        final BEANTYPE entity = doRead(id);

         runInTransaction(new Runnable() {
            @Override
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
        Field field = getIdField();
        return field != null ? field.getName() : null;
    }

    private IDTYPE getIdForEntity(BEANTYPE entity) {
        Field field = getIdField();
        if (field == null) {
            LOG.warn("Unable to find Id annotated field in entity.");
            return null;
        } else {
            // This is needed because @Id fields are commonly private.
            field.setAccessible(true);
            try {
                return (IDTYPE) field.get(entity);
            } catch (Exception ex) {
                LOG.error("Unable to retrieve value from Id field.", ex);
                return null;
            }
        }
    }

    private Field getIdField() {
        Class currentClass = clazz;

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
     * Determines whether or not this repository manage transactions or if it is handled by the
     * environment.
     * @param transactionsHandled True if transactions are handled by the repository. False if they are handled by the environment, such as JTA.
     */
    public void setTransactionsHandledByProvider(boolean transactionsHandled) {
        this.transactionsHandled = transactionsHandled;
    }

    /**
     * Determines whether or not this repository manage transactions or if it is handled by the
     * environment.
     * @return True if this repository manage transactions
     */
    public boolean isTransactionsHandledByProvider() {
        return transactionsHandled;
    }

    /**
     * Runs the operation in a transaction. If the isTransactionHandledByProvider has been set to false, no transaction is made.
     * @param operation The operation to run as Runnable.
     */
    protected void runInTransaction(Runnable operation) {
        assert operation != null : "operation must not be null";
        if (isTransactionsHandledByProvider()) {
            EntityTransaction et = entityManager.getTransaction();
            // Joining an existing transaction leaves commit and rollback to whoever began it.
            if (et.isActive()) {
                //If a transaction is already in progress, we just use it.
                operation.run();
            } else {
                try {
                    //Transaction handled by this class
                    et.begin();
                    operation.run();
                    et.commit();
                } finally {
                    // After a successful commit the transaction is no longer active, so this rolls
                    // back only when operation or commit threw. The exception still propagates.
                    if (et.isActive()) {
                        et.rollback();
                    }
                }
            }
        } else {
            //If the transactions are handled by the environment, the operation is run without any hassle.
            operation.run();
        }
    }
}
