package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Stand-in for the persistence framework's interceptor chain link
 * (com.adventnet.persistence.interceptor.PersistenceInterceptor). The host configures each link
 * from its bean properties, chains it to the next and hands it every request.
 */
public interface PersistenceInterceptor {

    Object process(PersistenceRequest request) throws DataAccessException;

    void setBeanConfiguration(DataObject beanDO) throws DataAccessException;

    void setNextInterceptor(PersistenceInterceptor next);

    String getInterceptorName();

    void cleanup();
}
