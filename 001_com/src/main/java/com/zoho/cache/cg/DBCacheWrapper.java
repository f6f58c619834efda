/*
 * Stores a version number per user and segment in the CacheVersion table, which is joined to
 * CacheSegments by SEGMENT_ID. Local caches compare their own version against this number.
 * getCacheVersionNum reads it. addAndFetchCacheVersion inserts it and creates the segment row when
 * needed. updateCacheVersionNum raises it by one outside the caller's transaction.
 * updateCacheVersionWithTxn ties a raise to the caller's transaction: each key registers once per
 * transaction, is raised in beforeCompletion and again after commit, and txnVsCacheKeySet tracks
 * registered keys until afterCompletion. db_metrics counts reads, inserts, updates and failures.
 */
package com.zoho.cache.cg;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Counter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;

import java.sql.Types;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class DBCacheWrapper implements CGCacheWrapper
{
    /* Keeps the cache version number of each user and segment in the database,
     * so that the local segment caches can be checked against it.
     * */
    
    private static final Logger LOGGER = Logger.getLogger(DBCacheWrapper.class.getName());
    /**
     * Keys already registered for each live transaction. Entries are removed in afterCompletion,
     * so invalidating one key twice in a transaction registers only one Synchronization.
     */
    private Map<Transaction,Set<CacheKey>> txnVsCacheKeySet = new ConcurrentHashMap<>();

    /**
     * Shared instance that DBInvalidationPolicyHandler calls.
     */
    public static DBCacheWrapper dbCacheWrapper = new DBCacheWrapper();
    
    enum DBStats
    {
        version_get                                // number of times cg cache version number was fetched from db
        , version_update                                // number of times cg cache version number was updated in db
        , version_add                                    // number of times cg cache version number was added to db
        , failed_get                                    // number of times failed while fetching cg cache version number from db
        , failed_update                                // number of times failed while updating cg cache version number in db
        , segment_add                                   // number of times a segment was added to db
        ;
    }

    /**
     * Counters indexed by DBStats and reported by printMetrics.
     */
    static Metrics<DBStats> db_metrics = new Metrics(DBStats.class);

    public void initialize() throws Exception
    {
    }

    /**
     * Returns VERSION_NO for the key's user and segment name. It returns null both when no row
     * matches and when the query throws; failures are only counted and logged at debug level, so
     * callers cannot tell the two cases apart.
     */
    public Long getCacheVersionNum(CacheKey cachekey)
    {
        Long versionNum = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("CacheVersion"));
            sq.addSelectColumn(new Column("CacheVersion","VERSION_NO"));
            sq.addSelectColumn(new Column("CacheVersion","USER_ID"));
            sq.addSelectColumn(new Column("CacheVersion","SEGMENT_ID"));
            // The join lets the criteria filter on SEGMENT_NAME instead of the numeric segment id.
            sq.addJoin(new Join("CacheVersion","CacheSegments",new String[]{"SEGMENT_ID"},new String[]{"SEGMENT_ID"},1));
            Criteria cri =  ZCCriteria.get(new Column("CacheVersion","USER_ID"),cachekey.getUserID(),0);
            cri = cri.and(new Column("CacheSegments","SEGMENT_NAME"),cachekey.getSegmentName(),0);
            sq.setCriteria(cri);
            DataObject dobj = DataAccess.get(sq);
            if(!dobj.isEmpty())
            {
                // If several rows match, only the first one is used.
                Row versionRow = dobj.getFirstRow("CacheVersion");
                if(versionRow != null)
                {
                    versionNum = (Long)versionRow.get("VERSION_NO");
                }
            }
            // Counted only on success; the catch counts failed_get instead.
            db_metrics.inc(DBStats.version_get);
        }
        catch(Exception excp)
        {
            db_metrics.inc(DBStats.failed_get);
            CacheLogger.debug(LOGGER,"Exception while fetching cache version number from db - ",new Object[]{excp});
        }
        return versionNum;
    }
    
    public String flushAll() throws Exception
    {
        throw new Exception("Flush db is NOT supported.");
    }

    public boolean isCacheDBEnabled()
    {
        return false;
    }
    
    /**
     * Inserts a CacheSegments row using an id from the SEGMENT_ID counter and returns that id.
     * Exceptions propagate to the caller.
     */
    private Long addSegment(String segName) throws Exception
    {
        Long segmentID = Counter.nextValue("SEGMENT_ID");
        Row segmentRow = new Row("CacheSegments");
        segmentRow.set("SEGMENT_ID",segmentID);
        segmentRow.set("SEGMENT_NAME",segName);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(segmentRow);
        DataAccess.update(dobj);
        CacheLogger.debug(LOGGER,"added segment "+ segName + " with id - " + segmentID);
        db_metrics.inc(DBStats.segment_add);
        return segmentID;
    }
    
    /**
     * Looks up a segment id by name. Returns null when no row matches and also on any exception,
     * which is logged only at debug level.
     */
    public Long fetchSegmentIDForName(String segmentName)
    {
        Long segmentID = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("CacheSegments"));
            sq.addSelectColumn(new Column("CacheSegments","SEGMENT_ID"));
            Criteria cri =  ZCCriteria.get(new Column("CacheSegments","SEGMENT_NAME"),segmentName,0);
            sq.setCriteria(cri);
            DataObject dobj = DataAccess.get(sq);
            if(!dobj.isEmpty())
            {
                Row segmentRow = dobj.getFirstRow("CacheSegments");
                if(segmentRow != null)
                {
                    segmentID = (Long)segmentRow.get("SEGMENT_ID");
                }
            }
            
        }
        catch(Exception e)
        {
            CacheLogger.debug(LOGGER,"Exception while fetching segment ID for " + segmentName + " - "+e);
        }
        return segmentID;
    }
    
    public void addCacheVersion(CacheKey cachekey) throws Exception
    {
    }

    public void addCacheVersionNum(CacheKey cachekey) throws Exception
    {
    }
    
    /**
     * Makes sure the segment exists, inserts a CacheVersion row with the given starting number,
     * then reads it back through getCacheVersionNum. The returned value is what the database now
     * holds, or null if that read fails.
     */
    public Long addAndFetchCacheVersion(CacheKey cachekey,long version_num) throws Exception
    {
        String segmentName = cachekey.getSegmentName();
        Long segmentID = fetchSegmentIDForName(segmentName);
        if(segmentID == null)
        {
            segmentID = addSegment(segmentName);
        }
        Row row = new Row("CacheVersion");
        row.set("USER_ID",cachekey.getUserID());
        row.set("SEGMENT_ID",segmentID);
        row.set("VERSION_NO",version_num);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        DataAccess.update(dobj);
        db_metrics.inc(DBStats.version_add);
        return getCacheVersionNum(cachekey);
    }
    
    /**
     * Suspends any current transaction so the insert is not bound to it, then resumes it
     * afterwards. If no transaction exists, suspend yields null and nothing is resumed.
     */
    Long addAndFetchCacheVersionNum(CacheKey cachekey,long version_num) throws Exception
    {
        TransactionManager txnMgr = DataAccess.getTransactionManager();
        Transaction t = null;
        try
        {
            t = txnMgr.suspend();    
            return addAndFetchCacheVersion(cachekey,version_num);
        }
        finally
        {
            if(t != null)
            {
                // Resumed in finally so the caller gets its transaction back even when the insert
                // throws.
                txnMgr.resume(t);
            }
        }
    }
    
    /**
     * Raises VERSION_NO by one for the key's user and segment name in a single UPDATE. If no row
     * matches, nothing changes. The update runs outside any current transaction.
     */
    public void updateCacheVersionNum(CacheKey cachekey) throws Exception
    {
        TransactionManager txnMgr = DataAccess.getTransactionManager();
        Transaction t = null;
        try
        {
            // Suspends only when a transaction exists; otherwise t stays null and the finally
            // block skips resume.
            t = (txnMgr.getTransaction()!=null) ? txnMgr.suspend() : null;
            try
            {
                UpdateQuery upd = new UpdateQueryImpl("CacheVersion");
                upd.addJoin(new Join("CacheVersion","CacheSegments",new String[]{"SEGMENT_ID"},new String[]{"SEGMENT_ID"},1));
                // The increment is computed in SQL as VERSION_NO + 1 instead of being read and
                // written back, so a stored 4 becomes 5.
                Column operationCol = Column.createOperation(Operation.operationType.ADD, Column.getColumn("CacheVersion","VERSION_NO"), new Integer(1));
                // BIGINT matches the Long that getCacheVersionNum casts VERSION_NO to.
                operationCol.setType(Types.BIGINT);
                upd.setUpdateColumn("VERSION_NO",operationCol);
                Criteria cri =  ZCCriteria.get(new Column("CacheVersion","USER_ID"),cachekey.getUserID(),0);
                cri = cri.and(new Column("CacheSegments","SEGMENT_NAME"),cachekey.getSegmentName(),0);
                upd.setCriteria(cri);
                DataAccess.update(upd);
                db_metrics.inc(DBStats.version_update);
            }
            catch (Exception excp)
            {
                db_metrics.inc(DBStats.failed_update);
                LOGGER.log(Level.SEVERE, "Exception while updating cache version number in db - ", excp);
                // Rethrown after counting, so callers such as safeUpdateCacheVersion decide
                // whether to swallow it.
                throw excp;
            }
        }
        finally 
        {
            if(t != null) 
            {
                txnMgr.resume(t);
            }
        }
    }
    
    /**
     * Defaults: a failure in beforeCompletion is not swallowed, and the local cache is dropped
     * after completion.
     */
    public void updateCacheVersionWithTxn(CacheKey key) throws Exception
    {
        updateCacheVersionWithTxn(key, Boolean.FALSE, Boolean.TRUE);
    }
    
    /**
     * Same as above, but the caller chooses whether to drop the local cache.
     */
    public void updateCacheVersionWithTxn(CacheKey key, Boolean shouldDropLocalCache) throws Exception
    {
        updateCacheVersionWithTxn(key, Boolean.FALSE, shouldDropLocalCache);
    }
    
    public void updateCacheVersionWithTxn(final CacheKey key, final Boolean swallowException, final Boolean shouldDropLocalCache) throws Exception
    {
        TransactionManager txnMgr = DataAccess.getTransactionManager();
        final Transaction txn = txnMgr.getTransaction();
        
        // Without a transaction the version is raised at once and no Synchronization is
        // registered.
        if (txn == null)
        {
            updateCacheVersionNum(key);
            return;
        }

        //No need to try updating time for a transaction already marked for rollback.
        if( txn.getStatus() == Status.STATUS_MARKED_ROLLBACK ) 
        {
            return;
        }
           
        // A key already in this transaction's set returns early, so each key registers one
        // callback per transaction.
        Set<CacheKey> cacheKeySet = txnVsCacheKeySet.get(txn);

        if(cacheKeySet == null)
        {
            cacheKeySet = new HashSet<CacheKey>();
            cacheKeySet.add(key);
            txnVsCacheKeySet.put(txn,cacheKeySet);
        }
        else
        {
            if(cacheKeySet.contains(key))
            {
                return;
            }
            cacheKeySet.add(key);
        }

        // beforeCompletion raises the version before the commit. Because updateCacheVersionNum
        // suspends the transaction, that raise stands even if the transaction later rolls back.
        txn.registerSynchronization(new Synchronization()
        {
            @Override
            public void beforeCompletion()
            {
                CacheLogger.debug(LOGGER, "beforeCompletion called for {0}", new Object[]{key});

                // Updating the cache version for this particular user
                DBCacheWrapper.this.safeUpdateCacheVersion(key, swallowException);
            }

            @Override
            public void afterCompletion(int status)
            {
                CacheLogger.debug(LOGGER, "afterCompletion called for {0} with status as {1}", new Object[] { key, status });

                // Starting from 4, a committed transaction leaves 6 (one raise before completion,
                // one here), while a rolled-back one leaves 5.
                if (status == Status.STATUS_COMMITTED)
                {
                    // Once committed, the version number is updated once more, with failures swallowed.
                    DBCacheWrapper.this.safeUpdateCacheVersion(key, true);
                }
                
                if (shouldDropLocalCache)
                {
                    //local cache in this vm needs to be invalidated so that data is fetched freshly next time.
                    //This may introduce an overhead in db querying. But for now, it is fine.
                    CacheLogger.debug(LOGGER, "Dropping local (cg) cache");
                    GlobalCache.remove(key);
                }

                // Drops the transaction's whole key set; callbacks for other keys in the same
                // transaction then remove nothing.
                DBCacheWrapper.this.txnVsCacheKeySet.remove(txn);
            }
        });
    }
    
    /**
     * Raises the version and logs any failure, at FINE when swallowing and at INFO otherwise. When
     * not swallowing, it rethrows the failure wrapped in a RuntimeException, because the
     * Synchronization methods that call it cannot throw checked exceptions.
     */
    public void safeUpdateCacheVersion(CacheKey key, boolean swallowException)
    {
        CacheLogger.debug(LOGGER, "safeUpdateTime called with key:{0} swallow:{1}", new Object[]{key, swallowException});
        try
        {
            this.updateCacheVersionNum(key);
        }
        catch (Exception excp)
        {
            Level loggingLevel = (swallowException) ? Level.FINE : Level.INFO;
            LOGGER.log(loggingLevel, "", excp);
            if (swallowException == false)
            {
                throw new RuntimeException(excp);
            }
            else
            {
                LOGGER.log(Level.INFO, "An exception occurred while updating the cache version number. The exception has been swallowed as it is considered to not affect the operation.");
            }
        }
    }

    public void printMetrics()
    {
        CacheLogger.info(LOGGER, "CacheStats -- DBStats: metrics:" + db_metrics.getNumbers());
    }

}
