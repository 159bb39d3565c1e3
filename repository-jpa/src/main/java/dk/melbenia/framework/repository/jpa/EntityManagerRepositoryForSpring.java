/*
 * Subclasses the JPA repository so that, when called through a Spring proxy, findOne runs in a
 * read-only transaction and save, delete and deleteById each run in a Spring-managed transaction
 * around the listener events and the inherited work.
 */
package dk.melbenia.framework.repository.jpa;

import dk.melbenia.framework.repository.RepositoryListener;

import javax.persistence.EntityManager;

import org.springframework.transaction.annotation.Transactional;

/**
 * A repository implementation that works with JPA.
 */
public class EntityManagerRepositoryForSpring<BEANTYPE, IDTYPE> extends EntityManagerRepository<BEANTYPE, IDTYPE> {

    public EntityManagerRepositoryForSpring(EntityManager em, Class clazz) {
        super(em, clazz);
    }

    /**
     * Lets a single listener be supplied as a bean property; it is passed straight to addListener.
     */
    public void setInitialListener(RepositoryListener<BEANTYPE, IDTYPE> listener) {
        addListener(listener);
    }

    @Override
    @Transactional(readOnly = true)
    public BEANTYPE findOne(IDTYPE id) {
        return super.findOne(id);
    }

    @Override
    @Transactional
    public BEANTYPE save(BEANTYPE entity) {
        return super.save(entity);
    }

    @Override
    @Transactional
    public void delete(BEANTYPE entity) {
        super.delete(entity);
    }

    @Override
    @Transactional
    public void deleteById(IDTYPE id) {
        super.deleteById(id);
    }
}
