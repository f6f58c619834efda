/*
 * Records which thread holds each Redis connection taken from a named pool, and turns those
 * records plus live pool counters into reports. startRedisTracing adds an entry to the shared
 * per-pool map in CacheUtil when a connection is acquired, and endRedisTracing removes it on
 * release, so the map holds only the connections still held. The getTrace methods render that map
 * as a text or bold-headed dump, getRedisConnStats renders pool counters as JSON, and raiseMIEvent
 * publishes an exhaustion event built from the same data. handleRedisConnectionAbort can close
 * long-held connections once a pool is fully used, and enableTracing/disableTracing flip the
 * stack-trace switch at runtime.
 */
package com.zoho.cache.cg;

import com.zoho.cache.cp.JedisPoolInfo;
import com.zoho.cache.cp.WrappedJedis;
import com.zoho.conf.Configuration;
import com.zoho.instrument.event.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

public class RedisConnectionTracer
{
	  /**
	   * These labels serve as column headers in both the text dump and the event log rows, so
	   * renaming one changes both outputs.
	   */
	  public static final String THREAD_ID = "THREAD ID";
	  public static final String SAS_DATASPACE_ID = "SAS DATASPACE ID";
	  public static final String URL = "URL";
	  public static final String CONNECTION_ACQUIRED_TIME = "CONNECTION ACQUIRED TIME";
	  public static final String CONNECTION_HELD_DURATION = "CONNECTION HELD DURATION";
	  public static final String THREAD_NAME = "THREAD NAME";
	  public static final String STACK_TRACE = "STACK TRACE";
	  
	  private static final String NEWLINE = System.getProperty("line.separator");
	  /**
	   * Read once when the class loads; later configuration changes do not affect it, only the
	   * runtime switch below.
	   */
	  private static final boolean IS_REDIS_CONN_TRACING_ENABLED = Configuration.getBoolean("zcp.sas.cache.enable.conn.tracing", false);
	  private static final String ACTIVE = "active";
	  private static final String WAITER = "waiter";
	  private static final String IDLE = "idle";
	  private static final String MAX = "max";
	  /**
	   * Appended to the full dump whenever the runtime switch is off, telling readers that the
	   * stack-trace column is absent.
	   */
	  private static final String REDIS_CONNECTION_TRACING_ZCP_LINK = "Note: Capturing stack traces can help identify Redis connection leaks, but it can be memory intensive when the Redis call volume is high. Therefore, enable <a href='https://docs.example/help/developer/redis/connection-tracing.html'rel='noopener noreferrer' style='text-decoration: underline !important;' target='_blank'>Redis Connection Tracing</a> only when needed to identify the connection leaks, and turn it off once you're done.";
	  /**
	   * Per-pool error state, keyed by pool name; this class only resets connectionError, and
	   * other code is expected to create and update entries.
	   */
	  public static Map<String, ErrorDetail> errorMap = new ConcurrentHashMap<>();
	  
	  /**
	   * One lock object per pool name, created on first use, so abort checks for the same pool
	   * never overlap.
	   */
	  private static Map<String,Object> poolLocks = new ConcurrentHashMap<>();
	  /**
	   * This runtime switch starts as the configuration flag says. It controls only whether stack
	   * traces are captured and shown. Holder entries are recorded whether it is on or off.
	   */
	  private static volatile boolean redisTracing = IS_REDIS_CONN_TRACING_ENABLED;
	  
	  private static final Logger LOGGER = Logger.getLogger(RedisConnectionTracer.class.getName());
	  
	  /**
	   * Callers should pair each call with endRedisTracing for the same Jedis and pool, or the
	   * entry stays in the map and shows up as a held connection in every dump.
	   */
	  public static void startRedisTracing(String poolName, Jedis jedis){
		  try
		  {
			  // computeIfAbsent on the outer map lets concurrent first acquisitions for a new pool
			  // share one inner map instead of overwriting each other.
			  Map<Jedis, RedisTraceInfo> jedisVSRedisTraceInfo = CacheUtil.poolNameVSRedisTrace.computeIfAbsent(poolName, k -> new ConcurrentHashMap<Jedis, RedisTraceInfo>());
			  RedisTraceInfo redisTraceInfo = new RedisTraceInfo();
			  redisTraceInfo.startTime = System.currentTimeMillis();
		  
			  Thread currentThread = Thread.currentThread();
			  // The switch is read per call, so turning it on affects only connections acquired
			  // afterwards; older entries keep a null stack trace.
			  if(redisTracing) {
				  redisTraceInfo.stackTraceElements = currentThread.getStackTrace();//capturing stack traces can be heavy on memory
			  }
		  
			  redisTraceInfo.threadName = currentThread.getName();
			  redisTraceInfo.threadId = currentThread.getId();
			  redisTraceInfo.poolName = poolName;
			  redisTraceInfo.jedis = jedis;
		  
			  // Keyed by the Jedis instance, so reacquiring the same instance replaces its earlier
			  // entry rather than adding a second one.
			  jedisVSRedisTraceInfo.put(jedis, redisTraceInfo);
			  ErrorDetail errorDetail = errorMap.get(poolName);
			  if(Objects.nonNull(errorDetail))
			  {
				  errorDetail.connectionError.set(false);
			  }
		  }
		  catch(Exception ex){
			  LOGGER.log(Level.FINEST, " Exception occured while start redis tracing.  Ex : ", ex);
		  }
	  }
	  
	  /**
	   * A null pool name or an unknown pool is a no-op; the per-pool inner map is left in place
	   * even when it becomes empty.
	   */
	  public static void endRedisTracing(Jedis jedis, String poolName){
		  try
		  {
			  if(Objects.nonNull(poolName))
			  {
				  Map<Jedis, RedisTraceInfo> jedisVSRedisTraceInfo = CacheUtil.poolNameVSRedisTrace.get(poolName);
				  if (Objects.nonNull(jedisVSRedisTraceInfo))
				  {
					  jedisVSRedisTraceInfo.remove(jedis);
				  }
			  }
		  }
		  catch(Exception ex){
			  LOGGER.log(Level.FINEST, " Exception occured while end redis tracing.  Ex : ", ex);
		  }
	  }
	  
	  /**
	   * Builds the full dump for every pool known in CacheUtil.poolNameVSIp; a pool that has trace
	   * entries but no IP mapping does not appear.
	   */
	  static String getTrace(){
		  StringBuilder sb =new StringBuilder();
		  // TreeMap and TreeSet make the output ordered by Redis IP, then by pool name within each
		  // IP, independent of hash order.
		  Map<String,Set<String>> ipVSPoolNames = new TreeMap<>();
		  
		  for( Map.Entry<String, String> entry : CacheUtil.poolNameVSIp.entrySet() ) {
			  ipVSPoolNames.computeIfAbsent(entry.getValue(), k -> new TreeSet<>()).add(entry.getKey());
		  }
		  
		  for (Map.Entry<String, Set<String>> entry : ipVSPoolNames.entrySet()) {
			 
			 for (Iterator<String> i = entry.getValue().iterator(); i.hasNext();) {
			 
				 sb.append(RedisConnectionTracer.getTrace(i.next(),true).toString());
			 }
		  }
		  if( !RedisConnectionTracer.isRedisConnTracingEnabled() )
		  {
			  sb.append( REDIS_CONNECTION_TRACING_ZCP_LINK ).append( NEWLINE );
		  }
		  return sb.toString();
	  }
	  
	  /**
	   * Result layout is a newline, the pool stats line, a bold-able title and a
	   * one-row-per-connection table, then the per-connection detail blocks, then a dashed
	   * separator. With no held connections only the stats are returned.
	   */
	  static StringBuilder getTrace(String poolName, boolean isHeaderBold){
		  StringBuilder sbSummary = new StringBuilder();
		  // Reusing the multi-pool stats builder with a single name gives each pool its own header
		  // line in the full dump.
		  StringBuilder jedisPoolDetails = getRedisConnectionStats(Arrays.asList(poolName), isHeaderBold).append(NEWLINE);
		  sbSummary.append(jedisPoolDetails);
		  
		  Map<Jedis, RedisTraceInfo> jedisVSRedisTraceInfo =  CacheUtil.poolNameVSRedisTrace.get(poolName);
		  if(Objects.isNull(jedisVSRedisTraceInfo) || Objects.isNull(jedisVSRedisTraceInfo.values()) || jedisVSRedisTraceInfo.values().isEmpty())
		  {
			  return sbSummary;
		  }

		  appendTitle(sbSummary, "Redis Connection Dump: ", isHeaderBold);
			
		  sbSummary.append(NEWLINE).append(NEWLINE);
		  appendTitle(sbSummary, String.format("%-2s | %-16s | %-12s | %-24s | %-24s | %s %n", "#", SAS_DATASPACE_ID, THREAD_ID, CONNECTION_ACQUIRED_TIME, CONNECTION_HELD_DURATION, URL), isHeaderBold);
		  
		  // Order comes from RedisTraceInfo's natural ordering, oldest first. Traces that compare
		  // as equal (taken in the same millisecond) are all listed.
		  List<RedisTraceInfo> sortedTraces = new ArrayList<>(jedisVSRedisTraceInfo.values());
		  sortedTraces.sort(null);
		  int counter=0;
		  // Detail blocks collect in a separate builder because the summary table must come before
		  // them but is filled in the same loop.
		  StringBuilder sb=new StringBuilder();
		  for(RedisTraceInfo redisTraceInfo : sortedTraces){
			  sb.append(NEWLINE).append(String.format("%s: %s %n", "NO", ++counter)).append(redisTraceInfo);
			  // The row number is the same counter as the "NO" label of the matching detail block,
			  // so a table row can be matched to its stack trace.
			  sbSummary.append(String.format("%02d | %-16s | %-12s | %-24s | %24s | %s %n", counter, redisTraceInfo.getSasId(), redisTraceInfo.threadId, redisTraceInfo.getStartTimeString(), redisTraceInfo.getDuration()+" ms", redisTraceInfo.getURL() ));
		  }
		  // Reached only if entries were removed between the emptiness check and the copy; then
		  // the title and table header are dropped and just the stats are returned.
		  if( counter == 0)
		  {
			  return jedisPoolDetails;
		  }
		  StringBuilder sbPrefix =new StringBuilder();
		  sbPrefix.append(NEWLINE).append(sbSummary);
		  // Prepending the summary puts it ahead of all detail blocks in one builder.
		  sb.insert(0, sbPrefix);
		  sb.append(NEWLINE).append("----------------------------------------------------------------------------------------------").append(NEWLINE);
		  return sb;
		  
	  }

	/**
	 * When isHeaderBold is set the title is wrapped in HTML bold tags; otherwise it is appended
	 * unchanged.
	 */
	private static void appendTitle(StringBuilder builder, String title, boolean isHeaderBold)
	{
		if ( isHeaderBold )
		{
			builder.append("<b>").append(title).append("</b>");
		}
		else
		{
			builder.append(title);
		}
	}
	  
	  /**
	   * The header line is written only before the first pool that has pool info, so a list where
	   * no pool has info yields an empty builder.
	   */
	  private static StringBuilder getRedisConnectionStats(Collection<String> poolNames, boolean isHeaderBold)
	  {
		
		StringBuilder sb = new StringBuilder();
		String header = String.format("%-30s | %-15s | %-15s | %-3s | %-8s | %-12s | %-10s | %s %n", "POOL NAME", "REDIS IP", "CATEGORY", "DB", "MAX CONN", "ACTIVE CONN", "IDLE CONN", "WAITERS");
		for(String poolName : poolNames)
		{
			JedisPoolInfo jedisPoolInfo = CacheUtil.getPoolInfo(poolName);
		  if (Objects.nonNull(jedisPoolInfo))
		  {
			  if (sb.length() == 0)
			  {
				  appendTitle(sb, header, isHeaderBold);
			  }
			    
			  String cip = CacheUtil.poolNameVSIp.get(poolName);
			  String category = getCategory(CacheUtil.poolNameVSIp.get(poolName));
			  // A missing category prints as "-"; the DB number and max connections come from
			  // separate CacheUtil maps that are not checked here.
			  sb.append(String.format("%-30s | %-15s | %-15s | %-3d | %8d | %12d | %10d | %d %n", poolName, cip, Objects.nonNull(category) ? category : "-", CacheUtil.poolNameVSDBNo.get(poolName), CacheUtil.poolNameVSMaxConnection.get(poolName), jedisPoolInfo.getNumActive(), jedisPoolInfo.getNumIdle(), jedisPoolInfo.getNumWaiters() ));
		  } 
		  else 
		  {
			  LOGGER.log(Level.WARNING, "Jedis pool is null for the pool name : {0}", new Object[]{poolName} );
		  }
		}
		return sb;
	  }
	  
	  
	  /**
	   * The event comment carries the pool's current counters; when addEventLog is set the event
	   * also gets one header row plus one row per held connection.
	   */
	  public static void raiseMIEvent(String poolName, String cip, boolean addEventLog){
		  
		  JedisPoolInfo jedisPoolInfo = CacheUtil.getPoolInfo(poolName);
		  
		  String eventName="REDIS_NO_MANAGED_CONNECTIONS";
		  StringBuilder comment = new StringBuilder("Connections exhausted for Jedis pool: ");
		  comment.append(poolName).append(" (").append(cip).append(")")
		  .append(", Category : ").append(getCategory(cip))
		  .append(", DB : ").append(CacheUtil.poolNameVSDBNo.get(poolName))
		  .append(", Max Conn : ").append(CacheUtil.poolNameVSMaxConnection.get(poolName))
		  .append(", Active Conn : ").append(jedisPoolInfo.getNumActive())
		  .append(", Idle Conn : ").append(jedisPoolInfo.getNumIdle())
		  .append(", Waiters : ").append(jedisPoolInfo.getNumWaiters())
		  .append(".");
		  // Without the switch the stack-trace column is left out, so the comment tells readers
		  // how to get it.
		  if(!redisTracing) comment.append(" Note: Enable Redis conn tracing to capture stack trace info.");
				 
		  // The part value combines pool name and IP, so events for the same pool name on
		  // different IPs are kept separate.
		  String part= poolName +"-"+ cip;
		  String category = "Redis";
		  ArrayList<ArrayList<String>> eventLogs=null; 
		  String eventLogHeader = null;
		  // When addEventLog is false both eventLogs and eventLogHeader stay null and are passed
		  // that way to Event.createEvent.
		  if(addEventLog) {
			  eventLogHeader = "Redis Connection Trace Details";
			  eventLogs = new ArrayList<>();
			  Map<Jedis, RedisTraceInfo> jedisVSRedisTraceInfo = CacheUtil.poolNameVSRedisTrace.get(poolName);
			  if(Objects.nonNull(jedisVSRedisTraceInfo) && Objects.nonNull(jedisVSRedisTraceInfo.values()))
			  {
				  ArrayList<String> headers = new ArrayList<>();
			  	headers.add(THREAD_ID);
			  	headers.add(SAS_DATASPACE_ID);
		
			  	headers.add(URL);
			  	headers.add(CONNECTION_ACQUIRED_TIME);
			  	headers.add(CONNECTION_HELD_DURATION);
			  	headers.add(THREAD_NAME);
			  	// The header gets a STACK TRACE column under the same condition that adds the
			  	// stack-trace cell to each row below.
			  	if(redisTracing) {
			  		headers.add(STACK_TRACE);
			  	}
			  	
			  	eventLogs.add(headers);
			  
			  	// Rows follow the inner map's iteration order, not the oldest-first order used in
			  	// the text dump.
			  	for(RedisTraceInfo redisTraceInfo : jedisVSRedisTraceInfo.values()){
			  		ArrayList<String> eventLog = new ArrayList<>();
			  		eventLog.add(String.valueOf(redisTraceInfo.threadId));
			  		eventLog.add(String.valueOf(redisTraceInfo.getSasId()));
			  		eventLog.add(redisTraceInfo.getURL());
			  		eventLog.add(redisTraceInfo.getStartTimeString());
			  		eventLog.add(String.valueOf(redisTraceInfo.getDuration()));
			  		eventLog.add(redisTraceInfo.threadName);
			  		if(redisTracing) {
			  			eventLog.add(redisTraceInfo.getStackTrace());
			  		}
			  		eventLogs.add(eventLog);
			  	}
		  	}
		  }
		  
		  boolean isEventCreated = Event.createEvent(eventName, comment.toString(), part, category, eventLogs,eventLogHeader);
		  LOGGER.log(Level.INFO,
				  	"Redis connection exhaust event raised for pool name : {0}, cip : {1}, status : {2}, addEventLog : {3}", new Object[]{poolName, cip, isEventCreated, addEventLog});
	  }
	  
	  /**
	   * Per-pool error bookkeeping; the fields are atomics so threads can update them without a
	   * lock, and both times start at creation time.
	   */
	  public static class ErrorDetail{
		  public AtomicLong errCount = new AtomicLong(0);
		  public AtomicBoolean connectionError = new AtomicBoolean(false);
		  public AtomicLong prevErrorTime = new AtomicLong(System.currentTimeMillis());
		  public AtomicLong prevEventTime = new AtomicLong(System.currentTimeMillis());
	  }
	  
	  
	  /**
	   * Acts only when the pool reports as many active connections as its configured maximum, then
	   * closes every traced connection held longer than the configured threshold.
	   */
	  private static void abortJedisConnection(String poolName) {
	
		LOGGER.log(Level.INFO,"Aborting Connection for the PoolName : {0}",new Object[]{poolName});
		
		Integer maxConnection = CacheUtil.poolNameVSMaxConnection.get(poolName);
		Integer activeConnection = CacheUtil.getPoolInfo(poolName).getNumActive();
		
		// Example: max 20 and active 19 logs and returns without closing anything; only max 20 and
		// active 20 goes on to the duration checks.
		if(!activeConnection.equals(maxConnection))
		{
			LOGGER.log(Level.INFO,"Max connection for the poolname : {0} is not equals to Num of Active connection in the jedisPool : {1}", new Object[]{maxConnection, activeConnection});
			return;
		}
		
		Map<Jedis, RedisTraceInfo> jedisVSRedisTraceInfo = CacheUtil.poolNameVSRedisTrace.get(poolName);
		if(Objects.isNull(jedisVSRedisTraceInfo) || Objects.isNull(jedisVSRedisTraceInfo.values()) || jedisVSRedisTraceInfo.values().isEmpty())
		{
			LOGGER.log(Level.INFO,"Redis Connection Trace Info is Null or Empty for PoolName : {0}", new Object[]{poolName});
			return;
		}
			
		for(RedisTraceInfo redisTraceInfo : jedisVSRedisTraceInfo.values())
		{
			// The threshold is read on every entry and defaults to 0, so with no setting any
			// connection with a positive held duration is closed. With a threshold of 5000, an
			// entry held 7200 ms is closed and one held 3000 ms is kept.
			if(redisTraceInfo.getDuration() > Configuration.getInteger("com.zoho.sas.redis.connection.abort.maxwaitmillies",0))
			{
				LOGGER.log(Level.INFO,"Redis Threshold breach, So closing Redis Connection : {0}", new Object[]{redisTraceInfo});
				((WrappedJedis) redisTraceInfo.jedis).close();
			}
		}
		
	  }
	  
	  /**
	   * JSON keys: totalPoolCount, redisPoolCount (pools per IP), redisIpVSPoolName,
	   * redisIpVSCategory, poolNameVSRedisStats and redisIpVSRedisStats (counters summed per IP),
	   * plus tracing, the runtime switch.
	   */
	  static String getRedisConnStats() {
	      
		  Map<String, Object> jsonObject = new HashMap<>();
	      Map<String, List<String>> redisIpVSPoolName = new HashMap<>();
	      Map<String, String> redisIpVSCategory = new HashMap<>();
	      Map<String, Map<String, Integer>> poolNameVSRedisStats = new HashMap<>();
	      Map<String, Map<String, Integer>> redisIpVSRedisStats = new HashMap<>();
	      
	      for(String poolName : CacheUtil.poolNameVSIp.keySet())
	      {
	    	  String redisIP = CacheUtil.poolNameVSIp.get(poolName);
	    	  List<String> poolNames = redisIpVSPoolName.get(redisIP);
	    	  if(Objects.isNull(poolNames)){
	    		  poolNames = new ArrayList<>();
	    		  redisIpVSPoolName.put(redisIP, poolNames);
	    	  }
	    	  poolNames.add(poolName);
	    	  // getCategory reloads the category data on each call, so this runs once per pool,
	    	  // not once per IP.
	    	  redisIpVSCategory.put(redisIP, getCategory(redisIP));
	    	  Map<String,Integer> redisStats = getRedisStats(poolName);
	    	  // A pool with no pool info is listed but has no stats, as in the text dump.
	    	  if (Objects.isNull(redisStats)) {
	    		  continue;
	    	  }
	    	  poolNameVSRedisStats.put(poolName, redisStats);
	    	  Map<String,Integer> redisIPStats = redisIpVSRedisStats.get(redisIP);
	    	  if( Objects.isNull(redisIPStats))
	    	  {
	    		  redisIPStats = new HashMap<>();
					redisIPStats.put(ACTIVE, redisStats.get(ACTIVE));
	    		  redisIPStats.put(IDLE, redisStats.get(IDLE));
	    		  redisIPStats.put(WAITER, redisStats.get(WAITER));
	    		  redisIPStats.put(MAX, redisStats.get(MAX));
	    		  redisIpVSRedisStats.put(redisIP, redisIPStats);
	    	  }
	    	  else
	    	  {
	    		  addRedisIPStats(redisIPStats, redisStats);
	    	  }
	      }
	     
	      // Counts every pool with an IP mapping, including pools left out of the stats maps for
	      // lack of pool info.
	      jsonObject.put("totalPoolCount", CacheUtil.poolNameVSIp.size());
	      jsonObject.put("redisPoolCount", getRedisPoolCount());
	      jsonObject.put("redisIpVSPoolName", redisIpVSPoolName);
	      jsonObject.put("redisIpVSCategory", redisIpVSCategory);
	      jsonObject.put("poolNameVSRedisStats", poolNameVSRedisStats);
	      jsonObject.put("redisIpVSRedisStats", redisIpVSRedisStats);
		  jsonObject.put("tracing", RedisConnectionTracer.isRedisConnTracingEnabled());
	      
	      return writeValue(new StringBuilder(), jsonObject).toString();
	  }
	  
	  
	  /**
	   * Each call reloads the IP-to-category data first; if loading fails the error is logged and
	   * the lookup still runs, so the result may be stale or null.
	   */
	  static String getCategory(String cip) {
		  try {
			  CacheUtil.loadRedisCIPAndCategory();
		  }
		  catch (Exception e) {
			  LOGGER.log(Level.SEVERE, "Unable to load redis vip vs category information : ", e);
		  }
		  return CacheUtil.redisIpVsCategory.get(cip);
	  }

	  /**
	   * Counts pools per IP over every mapped pool; three pools on one IP yield 3 for that IP.
	   */
	  private static Map<String, Integer> getRedisPoolCount() {
	      
		  Map<String, Integer> redisIpVSPoolCount = new HashMap<>();
	      for(String redisIP : CacheUtil.poolNameVSIp.values())
	      {
	    	  Integer count = redisIpVSPoolCount.get(redisIP);
	    	  if(Objects.isNull(count)){
	    		  redisIpVSPoolCount.put(redisIP, 1);
	    		  continue;
	    	  }
	    	  count += 1;
	    	  redisIpVSPoolCount.put(redisIP, count);
	      }
	      
	      return redisIpVSPoolCount;
	  }
	  
	  
	  /**
	   * Adds each counter into the running per-IP totals. Example: pools with active 3/max 10 and
	   * active 2/max 20 on one IP give active 5 and max 30.
	   */
	  private static void addRedisIPStats( Map<String, Integer> redisIPStats, Map<String, Integer> redisStats)
	  {
		  redisIPStats.put(ACTIVE, redisIPStats.get(ACTIVE)+redisStats.get(ACTIVE));
	      redisIPStats.put(IDLE, redisIPStats.get(IDLE)+redisStats.get(IDLE));
	      redisIPStats.put(WAITER, redisIPStats.get(WAITER)+redisStats.get(WAITER));
	      redisIPStats.put(MAX, redisIPStats.get(MAX)+redisStats.get(MAX));
	  }
	  
	  
	  
	  /**
	   * Returns null when the pool has no pool info, which callers treat as "list the pool but
	   * skip its stats".
	   */
	  private static Map<String,Integer> getRedisStats(String poolName)
	  {
		  JedisPoolInfo jedisPoolInfo = CacheUtil.getPoolInfo(poolName);
		  if (Objects.isNull(jedisPoolInfo)) {
			  return null;
		  }
		  
		  Map<String,Integer> redisStats = new HashMap<>();
		  redisStats.put(ACTIVE, jedisPoolInfo.getNumActive());
		  redisStats.put(IDLE, jedisPoolInfo.getNumIdle());
		  redisStats.put(WAITER, jedisPoolInfo.getNumWaiters());
		  // Max comes from the configured value in CacheUtil, while the other three counters are
		  // read live from the pool.
		  redisStats.put(MAX, CacheUtil.poolNameVSMaxConnection.get(poolName));
		  
		  return redisStats;
	  }
	  
	  
	  /**
	   * The abort flag is read on every call, so it can be turned on or off without a restart.
	   */
	  public static void handleRedisConnectionAbort(String poolName) {
		  if(Configuration.getBoolean("com.zoho.sas.redis.connection.abort", false)) {
			  // Different pools get different locks, so an abort scan on one pool does not block
			  // another.
			  Object poolLock = poolLocks.computeIfAbsent(poolName, k -> new Object());
			  synchronized (poolLock){
				  abortJedisConnection(poolName);
			  }
		  }
      }
	  
	  // Minimal JSON writer: maps, collections, integers, booleans and strings
	  private static StringBuilder writeValue( StringBuilder sb, Object value) {

			if (value == null) {
				sb.append("null");
				
			}
			else if (value instanceof Map<?,?>) {
				// Map keys are passed through String.valueOf when written, so the cast only has to
				// hold for the values.
				convertMap(sb, (Map<String, Object>) value);
			}
			else if (value instanceof Collection<?>) {
				// Copying into a list gives convertList indexed access for any collection type.
				convertList(sb, new ArrayList<>((Collection<?>) value));
			}
			else if (value instanceof Integer || value instanceof Boolean) {
				sb.append(value);
			}
			else
			{
				quote(String.valueOf(value), sb);
				
			}
			
			return sb;
	  }
	  
	  
	  private static void convertMap(StringBuilder sb, Map<String, Object> map)
	  {
			// The flag adds a comma only before the second and later written entries, so skipping
			// null values never leaves a stray comma.
			boolean commanate = false;
			int length = map.size();
			 
			Iterator keys = map.keySet().iterator();
			
			sb.append('{');
			
			if (length > 0) {
				while (keys.hasNext()) {
					Object key = keys.next();
					// Entries with null values are left out of the object entirely instead of
					// being written as null.
					if ( map.get(key) != null)
					{
						if (commanate )
						{
							sb.append(',');
						}
						quote(String.valueOf(key),sb);
						sb.append(':');
						writeValue(sb, map.get(key));
						commanate = true;
					}
				}
			}
			
			sb.append('}');
	  }
	  
	  private static void convertList(StringBuilder sb, List list)
	  {
		  boolean commanate = false;
		  int length = list.size();
		  sb.append('[');
		  if (length > 0) {
			  for (int i = 0; i < length; i++)
			  {
				  if (commanate) {
					  sb.append(',');
				  }
				  writeValue(sb, list.get(i));
				  commanate = true;
			  }
		  }
		  sb.append(']');
		  
      }
	  
	  private static void quote(String val, StringBuilder sb)
	  {
		  // A null or empty value writes an empty JSON string.
		  if(val == null || val.length() == 0)
		  {
			  sb.append("\"\"");
			  return;
		  }

		  int len = val.length();

		  sb.append('"');
		  for (int i = 0; i < len; i++)
		  {
			  char c = val.charAt(i);

			  switch (c) {
				  // Quote and backslash get a backslash prefix; the named control characters below
				  // become their two-character escapes.
				  case '"':
				  case '\\':
				  {
					  sb.append('\\');
					  sb.append(c);
					  break;
				  }
				  case '\b':
				  {
					  sb.append("\\b");
					  break;
				  }
				  case '\t':
				  {
					  sb.append("\\t");
					  break;
				  }
				  case '\n':
				  {
					  sb.append("\\n");
					  break;
				  }
				  case '\f':
				  {
					  sb.append("\\f");
					  break;
				  }
				  case '\r':
				  {
					  sb.append("\\r");
					  break;
				  }
				  default:
				  {
					  sb.append(c);
				  }
			  }
		  }
		  sb.append('"');

      }
	  
	  static void disableTracing()
	  {
		  // Turning tracing off also drops every held-connection entry for all pools, so
		  // connections acquired before this are no longer reported or considered for abort.
		  redisTracing = false;
		  CacheUtil.poolNameVSRedisTrace.clear();
		  LOGGER.info("Redis Connection Tracing Disabled.");
	  }
	  
	  static void enableTracing()
	  {
		  // Enabling does not backfill stack traces; only connections acquired from now on capture
		  // them.
		  redisTracing = true;
		  LOGGER.info("Redis Connection Tracing Enabled.");
	  }
	  
	  static boolean isRedisConnTracingEnabled()
	  {
		  return redisTracing;
	  }

	/**
	 * True if either the startup flag or the runtime switch is on, so with the startup flag set
	 * this stays true even after disableTracing.
	 */
	public static boolean isRedisTracingEnabled()
	{
		return IS_REDIS_CONN_TRACING_ENABLED || redisTracing;
	}

}
