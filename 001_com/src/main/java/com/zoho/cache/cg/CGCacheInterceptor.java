/*
 * Sits in a chain of persistence interceptors and caches query results in a named CGCache segment.
 * The segment name comes from the bean's cache-name property, and a request can replace it through
 * its SegmentName property or skip the cache by setting EnableCache to FALSE. Operation types 600
 * to 602 are passed on and then invalidate the whole segment. Type 603 is answered from the cache,
 * keyed by its SelectQuery, and on a miss it loads the result, makes it immutable and stores it.
 * setBeanConfiguration and setNextInterceptor must run before process, because every path in
 * process calls next.
 */
package com.zoho.cache.cg;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.RetrievePersistenceRequest;
import com.zoho.conf.Configuration;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CGCacheInterceptor implements PersistenceInterceptor
{
    /**
     * Used when a request names no segment; it is set only by setBeanConfiguration and stays null
     * if the bean has no cache-name.
     */
    private String defaultSegmentName;
    private PersistenceInterceptor next;
    
    public static final String ENABLE_CACHE = "EnableCache";
    public static final String SEGMENT_NAME = "SegmentName";
    
    private static final Logger LOGGER = Logger.getLogger(CGCacheInterceptor.class.getName());
    
    public Object process(PersistenceRequest req) throws DataAccessException
    {
        try{
            String segmentName = this.defaultSegmentName;
            Map reqProperty = req.getRequestProperty();
            if(reqProperty != null) {
                // Only an explicit Boolean.FALSE bypasses the cache; a missing key or the string
                // "false" does not.
                if(Boolean.FALSE.equals(reqProperty.get(ENABLE_CACHE))) {
                    return next.process(req);
                }
                
                if(reqProperty.get(SEGMENT_NAME)!=null){
                    segmentName=(String)reqProperty.get(SEGMENT_NAME);
                }
            }
            
            int oprType = req.getOperationType();
            switch(oprType)
            {
                case 600:
                case 601:
                case 602:
                    // The segment is invalidated only after the write returns; if next throws, the
                    // exception propagates and the cache is left as it was.
                    Object obj = next.process(req);
                    CGCache.getInstance(segmentName).invalidate();                /* No I18N */
                    return obj;
                case 603:
                    // The cast assumes every type-603 request is a RetrievePersistenceRequest; its
                    // SelectQuery is the cache key.
                    SelectQuery sq = ((RetrievePersistenceRequest)req).getQuery();
                    DataObject dObj = (DataObject) CGCache.getInstance(segmentName).get(sq);
                    if(dObj == null)
                    {
                        WritableDataObject wDO = (WritableDataObject) next.process(req);
                        // Pending operations are cleared unless the cache.clearOperations setting
                        // is false; it defaults to true.
                        boolean clearOperations = Configuration.getBoolean("cache.clearOperations", "true");                //No I18N
                        if(clearOperations)
                        {
                            wDO.clearOperations();
                        }
                        // Made immutable before caching because the same object is returned to
                        // this caller and to later cache hits.
                        wDO.makeImmutable();
                        CGCache.getInstance(segmentName).put(sq, wDO);
                        return wDO;
                    }
                    else
                    {
                        return dObj;
                    }
                case 604:
                    LOGGER.info("TERMINAL called..... ");
            }
            // Reached after logging for 604 and for any operation type not listed.
            return next.process(req);
        }catch(DataAccessException excp) {
            throw excp;
        }catch(Exception excp) {
            // Other exceptions are wrapped so callers only ever see DataAccessException.
            throw new DataAccessException(excp);
        }
    }

    public void cleanup()
    {
    }

    public String getInterceptorName() {
		return "op-cache-interceptor";
	}
    
    
    public void setBeanConfiguration(DataObject beanDO) throws DataAccessException
    {
        // Reads VALUE from the BeanProperties row whose PROPERTY is cache-name.
        Object value = beanDO.getValue("BeanProperties","VALUE",new Criteria(Column.getColumn("BeanProperties","PROPERTY"),"cache-name",0));    //No I18N
        if(value != null)
        {
            this.defaultSegmentName = value.toString() ;
            // Rejects a segment name that CacheConf has not registered.
            if(!CacheConf.isSegmentRegistered(this.defaultSegmentName)){
                throw new DataAccessException("Segment "+ this.defaultSegmentName + " is not configured in cache-conf.xml");
            }
        } else {
            // Only logged: defaultSegmentName stays null, so only requests carrying SegmentName
            // supply a segment name.
            LOGGER.log(Level.SEVERE, "Segment is not configured in bean.xml. Dobj : {0}", beanDO);
        }
    }
    
    public void setNextInterceptor(PersistenceInterceptor next)
    {
        this.next = next;
    }

}
