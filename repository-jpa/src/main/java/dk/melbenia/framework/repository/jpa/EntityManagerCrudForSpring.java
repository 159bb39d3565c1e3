package dk.melbenia.framework.repository.jpa;

import dk.melbenia.framework.repository.RepositoryListener;

import javax.persistence.EntityManager;

import org.springframework.transaction.annotation.Transactional;

/**
 * A CRUD implementation for Spring using Java Persistence API. This class creates transaction boundaries on all
 * modifying methods.
 *
 * @param <BEANTYPE> The type of the bean
 * @param <IDTYPE> The type of the id of the bean.
 */
public class EntityManagerCrudForSpring<BEANTYPE, IDTYPE> extends EntityManagerCrud<BEANTYPE, IDTYPE> {

    public EntityManagerCrudForSpring(EntityManager em, Class clazz) {
        super(em, clazz);
    }

     /**
      * The setter form allows a listener to be supplied as a bean property in Spring
      * configuration.
      */
     public void setInitialListener(RepositoryListener<BEANTYPE, IDTYPE> listener) {
       addListener(listener);
    }

    /**
     * Only these four methods get transaction boundaries. The annotations apply only to calls made
     * through the Spring proxy.
     */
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
