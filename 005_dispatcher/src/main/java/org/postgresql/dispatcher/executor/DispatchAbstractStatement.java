/*
 * Routes each JDBC call either to a main database connection or to slave connections, both held by
 * a DispatchConnection. getExecuteType parses the SQL and picks one of four dispatch types, and
 * executeTemplet then runs an ExecuteCommand on the matching statements. Those statements are
 * created lazily through createCommand by getMainStatement and getSlaveStatement. When the
 * subclass's expectionHandler returns true for a failure, executeTemplet retries up to retrytimes,
 * sleeping retryinterval seconds between tries, and may reconnect the cluster. Before each retry
 * it closes the statements and copies settings from the record_* statements onto the new ones. The
 * load-balancing strategy comes from connection properties; it picks slaves and updates counters
 * in pCMV2 that other statements share, guarded by synchronizing on those maps.
 */
package org.postgresql.dispatcher.executor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.postgresql.dispatcher.vendor.PGProperty;
import org.postgresql.core.ParameterList;
import org.postgresql.dispatcher.entity.DispatchConnection;
import org.postgresql.dispatcher.entity.FakeConnection;
import org.postgresql.dispatcher.executor.command.StatementCreateCommand;
import org.postgresql.dispatcher.sqlParser.sql.SqlParser;
import org.postgresql.dispatcher.vendor.PgCallableStatement;
import org.postgresql.dispatcher.vendor.PgConnection;
import org.postgresql.dispatcher.vendor.PgPreparedStatement;
import org.postgresql.dispatcher.vendor.PgStatement;
import org.postgresql.util.LOGGER;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

import static org.postgresql.dispatcher.parser.statement.Statement.IN_TRANSACTION;
import static org.postgresql.dispatcher.parser.statement.Statement.SELECT;
import static org.postgresql.dispatcher.parser.statement.Statement.SET;
import static org.postgresql.dispatcher.parser.statement.Statement.UPDATE_IN_TRANSACTION;

/**
 * Subclasses supply expectionHandler and build the ExecuteCommand objects; the cached statements,
 * the parse result and the saved settings below belong to one instance and are reused from call to
 * call.
 */
public abstract class DispatchAbstractStatement {

	/**
	 * Values for the dispatchType argument of executeTemplet. DISPATCH_TYPE_ALL creates statements
	 * for the main and every slave, while DISPATCH_TYPE_ALL_CURRENT only uses statements that
	 * already exist.
	 */
	public static final int DISPATCH_TYPE_MAIN = 0;
	public static final int DISPATCH_TYPE_SLAVE = 1;
	public static final int DISPATCH_TYPE_ALL = 2;
	public static final int DISPATCH_TYPE_ALL_CURRENT = 3;
	/**
	 * Holds the main and slave connections, the connection properties (m_pros), the retry settings
	 * and the shared cluster monitor pCMV2.
	 */
	protected DispatchConnection dispatchConnection;
	/**
	 * Cached main statement; null until getMainStatement creates it, and reset to null by
	 * cleanStatement.
	 */
	protected Statement mainStatement;
	/**
	 * Cached slave statement. After the slave case falls back to the main, it can point at the
	 * same object as mainStatement.
	 */
	protected Statement slaveStatement;
	/**
	 * Factory for every statement this class opens. Main and slave statements therefore have the
	 * same JDBC kind, which resetStmtInfo relies on when it casts one onto the other.
	 */
	StatementCreateCommand<? extends Statement> createCommand;
	/**
	 * Result of the last successful parse in getExecuteType; executeTemplet reads its command text
	 * for log lines.
	 */
	org.postgresql.dispatcher.parser.statement.Statement _sqlStmt;
	/**
	 * One of the TYPE_* strings, or "NULL" when unset. executeTemplet compares it to decide
	 * retries and to switch into transaction mode; its final value is stored on the connection as
	 * the last SQL type.
	 */
	String _sqlType ;

	ParameterList record_main_prepl = null;
	ParameterList record_slave_prepl = null;
	/**
	 * Set by cleanStatement to the statement it is about to close, so a retry can copy that
	 * statement's settings onto its replacement through resetStmtInfo.
	 */
	Statement record_main_stm = null;
	Statement record_slave_stm = null;

	/**
	 * Values stored in _sqlType; the in-transaction and update values are compared
	 * case-insensitively in executeTemplet.
	 */
	protected static final String TYPE_INTRANSACTION= "in transaction";
	private static final String TYPE_UPDATE_IN_INTRANSACTION= "update in transaction";
	private static final String TYPE_SELECT= "select";
	private static final String TYPE_SET= "set or reset";
	protected static final String TYPE_UPDATE= "insert or delete or update";
	
	private boolean slaveConnectionDisable;
	/**
	 * Key of the slave connection most recently tried by getSlaveStatement. The slave retry path
	 * passes it to setSlaveToFakebyKey to mark that slave as failed.
	 */
	private String  slave_key = "";
	/**
	 * dispatch type
	 * 0 : main database 
	 * 1 : slave database
	 * 2 : all database
	 * 3 : current database
	 */
	protected volatile int dispatchType;
	/**
	 * Type actually used by the running executeTemplet call. Fallbacks set it to main, and the
	 * slave retry loop checks it to decide between trying another slave and retrying on the main.
	 */
	protected volatile int currentDispatchType;

	/**
	 * "NULL" is the marker for no parsed type; the retry conditions in executeTemplet test for it
	 * explicitly.
	 */
	public DispatchAbstractStatement(){
		_sqlStmt = null;
		_sqlType     = "NULL";
	}

	/**
	 * Close the main statement and slave statement
	 * 
	 * @throws SQLException
	 */
	public void cleanStatement() throws SQLException  {
		// Each statement is saved in its record_* field before it is closed, and the field is
		// nulled. The next getMainStatement or getSlaveStatement call then opens a new statement,
		// and callers copy the saved settings onto it.
		if (mainStatement != null) {
			record_main_stm = mainStatement;
			mainStatement.close();
			mainStatement = null;
		}

		if (slaveStatement != null) {
			record_slave_stm = slaveStatement;
			slaveStatement.close();
			slaveStatement = null;
		}
	}

	/**
	 * 
	 * get main statement
	 * 
	 * @return Statement
	 * @throws SQLException
	 */
	public synchronized Statement getMainStatement() throws SQLException {

		// Created once and then reused; the method is synchronized on this object so that
		// concurrent callers share a single statement. A FakeConnection in the main slot means no
		// usable main exists, so an error with state CONNECTION_DOES_NOT_EXIST is thrown instead
		// of a statement.
		if (mainStatement == null) {
			Connection _conn  = dispatchConnection.getMainConn();
			if (_conn instanceof FakeConnection){
				throw new PSQLException("Master _connection is FakeConnection.",PSQLState.CONNECTION_DOES_NOT_EXIST);
			}
			mainStatement = createCommand.getStatement(_conn);
		}

		return mainStatement;
	}
	
	
	/**
	 * Returns the main statement plus one statement per slave attempt. Null picks are skipped, so
	 * the list can hold fewer than 1 + slaveCount entries. Only the last slave statement stays
	 * cached; executeTemplet closes the other slave entries after running them.
	 */
	public List<Statement> getAllStatement() throws SQLException {
		List<Statement> _result = new ArrayList<Statement>();
		
		_result.add(getMainStatement());
		// The previously cached slave statement is kept so that its settings can move to the new
		// one; it may be the main statement if an earlier slave fallback stored it there.
		Statement st = slaveStatement;
		int slaveCount = dispatchConnection.slaveCount;
		// Clearing slaveStatement forces a fresh pick on each pass. With round robin and
		// lastSlaveID at 5 for two slaves, the keys come out as SLAVE+1 and then SLAVE+0. If the
		// last pick returns null, the resetStmtInfo call below does nothing, because its
		// instanceof checks fail on null.
		while (slaveCount-- > 0){
			if (slaveStatement != null) {
				slaveStatement = null;
			}
			slaveStatement = getSlaveStatement();
			if (slaveStatement != null) {
				_result.add(slaveStatement);
			} 
		}
		// The statement settings of the original slave statement are copied onto the last slave
		// statement picked. The original is then closed, unless it is the main statement.
		if (st != null) {
			resetStmtInfo(slaveStatement, st);
			if (st != mainStatement) {
				st.close();
			}
		}

		return _result;
	}

	/**
	 * 
	 * get slave statement
	 * 
	 * @return Statement
	 * @throws SQLException
	 */
	public synchronized Statement getSlaveStatement() throws SQLException {
		
		// Picks a slave connection by load-balancing strategy, making up to slaveCount attempts,
		// and returns null when no attempt yields a real connection that is online. Each attempt
		// sets slave_key. Callers treat null as "use the main".
		if (slaveStatement == null) {
			String _key ;
			Connection _conn  = null;
			int startSlaveID = 0;
			
			
			// Each pass tries one key. A continue moves on to the next key, and a break keeps the
			// current _conn.
			for (int j = 0; j < dispatchConnection.slaveCount; j++)
			{
				_key = "";
				// The stable-slave setting, or strategy 2, uses the fixed stable_slave_key.
				// Setting j to slaveCount makes this the only attempt, even when the pass later
				// ends in continue.
				if (PGProperty.STABLE_SLAVE.getBoolean(dispatchConnection.m_pros) || PGProperty.LOADBALANCE_STRATEGY.getInt(dispatchConnection.m_pros) == 2) {
					_key = DispatchConnection.SLAVE + dispatchConnection.stable_slave_key;
					j = dispatchConnection.slaveCount ;
					LOGGER.log(Level.INFO, "STABLE_SLAVE get _key: [SLAVE:" + _key + "] ");
				}
				else if (PGProperty.LOADBALANCE_STRATEGY.getInt(dispatchConnection.m_pros) == 3)
				{
					// Strategy 3 takes round-robin keys but skips any slave whose load share is
					// over its weight. On the last attempt it breaks if the master still has room.
					// At that point _conn is null or a FakeConnection from an earlier pass, so the
					// method returns null and the caller runs on the main.
					startSlaveID = dispatchConnection.lastSlaveID.getAndIncrement();
					_key = DispatchConnection.SLAVE + Math.abs(startSlaveID % dispatchConnection.slaveCount);
					if (!checkNodeLoad(_key)) {
						if (j != dispatchConnection.slaveCount -1){
							continue;
						}
						if (checkNodeLoad("master")) {
							break;
						}
					}
					LOGGER.log(Level.INFO, "CONFIG_LOAD get key: [SLAVE:" + _key + "] ");
				}
				else if (PGProperty.LOADBALANCE_STRATEGY.getInt(dispatchConnection.m_pros) == 4)
				{
					// Strategy 4 chooses no key here; _key keeps the value set at the top of the
					// pass, and the pass only logs.
					LOGGER.log(Level.INFO, "CONSUMET_TIME get _key: [SLAVE:" + _key + "] ");
				}
				else {
					// Default round robin. The shared counter can wrap to a negative value and %
					// keeps the sign, hence Math.abs: a counter of -7 with 3 slaves gives -7 % 3 =
					// -1, so key SLAVE+1.
					startSlaveID = dispatchConnection.lastSlaveID.getAndIncrement();
					_key = DispatchConnection.SLAVE + Math.abs(startSlaveID % dispatchConnection.slaveCount);
				}
			
				// The key is recorded before the connection is known to work, so the slave retry
				// path can mark exactly this slave as failed.
				slave_key = _key;
				_conn = dispatchConnection.getSlaveConnection(_key);
				// A FakeConnection stands in for a slave that cannot be used; nodeMap turns its
				// ip:port into the node name that slave_online_ip lists.
				if (_conn instanceof FakeConnection){
					String node =  dispatchConnection.pCMV2.nodeMap.get(((FakeConnection)_conn).getSlaveIP()+":"+((FakeConnection)_conn).getSlavePort());
					String dmsg = String.format("getSlaveStatement: slave_online_ip is : {%s}  FakeConnection is: {%s}",  dispatchConnection.pCMV2.slave_online_ip ,node);
	                if (LOGGER.isLoggable(Level.INFO)) { 
	                    LOGGER.log(Level.INFO, dmsg);
	                }
	                
	                // If the monitor lists this node as online again, the fake connection's slave
	                // status is set to true. Otherwise the current master's node is logged. Either
	                // way the attempt is abandoned.
	                String[] sip_arra = dispatchConnection.pCMV2.slave_online_ip.split(",");
	                int i = 0;
	                for (i=0; i < sip_arra.length; i++) {
	                	if (!sip_arra[i].equalsIgnoreCase(node)) {
	                		continue;
	                	}
	                	((FakeConnection)_conn).setSlaveStatus(true);
	                	String debugmsg = String.format("getSlaveStatement: need recreate slave _connection for : {%s}", node);
	                    if (LOGGER.isLoggable(Level.INFO)) { 
	                        LOGGER.log(Level.INFO, debugmsg);
	                    }
	                    break;
	                }
	                // Only logs. The master may itself be a FakeConnection, in which case its
	                // stored ip and port are used for the lookup.
	                if (!((FakeConnection)_conn).getSlaveStatus()) {
	                	String masterip = "";
	                	String debugmsg ="";
	            		Connection master_con = dispatchConnection.getMainConn();
	            		if (master_con instanceof PgConnection) {
	            			masterip = ((PgConnection)master_con).getHostIp();
	            			int masterport = ((PgConnection)master_con).getHostPort();
	            			debugmsg = String.format("getSlaveStatement: offline slave connection for : {%s} and Master ip is :{%s}", node, dispatchConnection.pCMV2.nodeMap.get(masterip+":"+masterport));
	            		} else if (master_con instanceof FakeConnection){
	            			masterip = ((FakeConnection)master_con).getSlaveIP();
	            			int masterport = ((FakeConnection)master_con).getSlavePort();
	            			debugmsg = String.format("getSlaveStatement: offline slave connection for : {%s} and FakeMaster ip is :{%s}", node, dispatchConnection.pCMV2.nodeMap.get(masterip+":"+masterport));
	            		}
	                    if (LOGGER.isLoggable(Level.INFO)) { 
	                        LOGGER.log(Level.INFO, debugmsg);
	                    }
	                }
	                // A fake slave never serves a statement; the loop moves on to the next key.
	                continue;
				}
				else{
					// A real connection is assumed to be a PgConnection. A node that the monitor
					// does not list as online is dropped, and _conn is nulled so that a final
					// attempt ending here returns null.
					String node =  dispatchConnection.pCMV2.nodeMap.get(((PgConnection) _conn).getHostIp()+":"+((PgConnection) _conn).getHostPort());
					if (!dispatchConnection.pCMV2.isSlaveOnline(node))
					{
						LOGGER.log(Level.INFO, node+" can connect, but is not included in slave_online_ip.");
						_conn = null;
						continue;
					}
					// Both branches stop at the first real slave that is online; the strategy-1
					// check only decides which break is taken.
					if (!PGProperty.STABLE_SLAVE.getBoolean(dispatchConnection.m_pros) && PGProperty.LOADBALANCE_STRATEGY.getInt(dispatchConnection.m_pros) == 1) {
						break;
					}
				}
				break;
			}
			
			// Reached after every attempt failed or was skipped. No statement is cached, so the
			// next call picks again.
			if (_conn == null || _conn instanceof FakeConnection){
				return null;
			}
			slaveStatement = createCommand.getStatement(_conn);
		}
		
		return slaveStatement;
	}

	/**
	 * Creates nothing, so the list can be empty. If the slave fallback stored the main statement
	 * in slaveStatement, the same object is added twice.
	 */
	public List<Statement> getAllCurrentStatement() throws SQLException {
		List<Statement> _result = new ArrayList<Statement>();
		if (mainStatement != null) {
			_result.add(mainStatement); }
		if (slaveStatement != null)  {
			_result.add(slaveStatement);}
		return _result;
	}

	
	
	/**
	 * Cached transaction dispatch strategy. It is read from the properties on first use and then
	 * replaced by whatever the parser reports after each parse.
	 */
	String strategyValue;
	/**
	 * 
	 * parse the sql to get executed type
	 * 
	 * @param _sql
	 *            :execute sql
	 * @return int: executed type
	 */
	@SuppressWarnings("deprecation")
	protected int getExecuteType(String _sql) {
		// Maps the parsed SQL kind to a dispatch type and, for the load-rate strategies, counts
		// the statements that go to the main through add. A failure inside doParse leaves the
		// result at DISPATCH_TYPE_MAIN; a failure later in the switch keeps whatever value was
		// already assigned.
		int _result         = DISPATCH_TYPE_MAIN;
		if(strategyValue == null)
		{
			strategyValue = PGProperty.TRANSACTIONDISPATCHSTRATEGY.get(dispatchConnection.m_pros);;
		}
		// The parser receives the connection and the current strategy value; it may change the
		// strategy, which is read back just after.
		SqlParser oscarParser = new SqlParser(_sql,strategyValue);
		try {
			_sqlStmt = oscarParser.doParse(dispatchConnection);
			strategyValue = oscarParser.getStrategyValue();
			_sqlType = "NULL";
			// Statements in a transaction, updates and unknown kinds go to the main and count
			// once. SET or RESET goes to every database and counts 1 + slaveCount. A select may
			// still be sent to the main by changeExecuteType.
			switch (_sqlStmt.getSQLType()) {
			case IN_TRANSACTION:
				_result = DISPATCH_TYPE_MAIN;
				_sqlType = TYPE_INTRANSACTION;
				add(1);
				break;
			case UPDATE_IN_TRANSACTION:
				_result = DISPATCH_TYPE_MAIN;
				_sqlType = TYPE_UPDATE_IN_INTRANSACTION;
				add(1);
				break;
			case SELECT:
				_result = DISPATCH_TYPE_SLAVE;
				// The slave value assigned just before is only a default; changeExecuteType
				// returns slave unless the host load rate asks for the main.
				_result = changeExecuteType();
				_sqlType = TYPE_SELECT;
				break;
			case SET:
				_result = DISPATCH_TYPE_ALL;
				_sqlType = TYPE_SET;
				// With two slaves this adds 3 to the total count while add raises the main's host
				// count by only 1.
				add(1+dispatchConnection.slaveCount);
				break;
			default:
				_result = DISPATCH_TYPE_MAIN;
				_sqlType = TYPE_UPDATE;
				add(1);
				break;
			}
			if (LOGGER.isLoggable(Level.INFO)) {
				LOGGER.log(Level.INFO, " getExecuteType (session={0} _sql={1} _sqlType={2})", 
				new Object[] {dispatchConnection, _sql,_sqlType });
			}
		} catch (Exception e) {
			 if (LOGGER.isLoggable(Level.SEVERE)) {
				LOGGER.log(Level.SEVERE, " prase (Exception={0})" ,e.getMessage());
				LOGGER.log(Level.SEVERE, e);
			 }
		}
		// without slaves everything goes to the main database
		if (dispatchConnection.slaveCount == 0) {
			_result = DISPATCH_TYPE_MAIN;
		}
		return _result;
	}
	
	/**
	 * Returns the field form of the type, which the fallback paths set to DISPATCH_TYPE_MAIN once
	 * they switch to the main.
	 */
	protected int getExecuteType(){
		return dispatchType;
	}

	/**
	 * Returns the bound parameters of a prepared or callable statement, or null for any other
	 * statement.
	 */
	protected ParameterList recordParamlist(Statement st)
	{
		ParameterList prepl = null;
		if (st instanceof PgPreparedStatement) {
			prepl = ((PgPreparedStatement)st).getPreParmlist();
		} else if (st instanceof PgCallableStatement) {
			prepl = ((PgCallableStatement)st).getPreParmlist();
		}
		return prepl;
	}
	
	/**
	 * Puts a parameter list back onto a prepared or callable statement; any other kind of
	 * statement is left as it is.
	 */
	protected void resetParamlist(Statement st, ParameterList prepl) throws SQLException
	{
		if (st instanceof PgPreparedStatement) {
			 ((PgPreparedStatement)st).setPreParmlist(prepl);
		} else if (st instanceof PgCallableStatement) {
			((PgCallableStatement)st).setPreParmlist(prepl);
		}
	}
	
	/**
	 * Copies settings from record_st onto current_st in up to three steps, one per statement kind
	 * that current_st is. record_st is cast to the same kind, so it must be no less specific than
	 * current_st. That holds when both came from createCommand. A null current_st copies nothing.
	 */
	protected void resetStmtInfo(Statement current_st, Statement record_st) throws SQLException
	{
		if (current_st instanceof PgStatement) {
			((PgStatement)current_st).copyStatementInfo((PgStatement)record_st);
		}
		
		if (current_st instanceof PgPreparedStatement) {
			((PgPreparedStatement)current_st).copyPreparedStatementInfo((PgPreparedStatement)record_st);
		}
		
		if (current_st instanceof PgCallableStatement) {
			((PgCallableStatement)current_st).copyCallableStatementInfo((PgCallableStatement)record_st);
		} 
	}

	/**
	 * Does nothing unless the dispatch connection reports itself closed. The steps run in order:
	 * close every cluster connection, reconnect, recheck cluster info with the original
	 * properties, then reset connection info.
	 */
	private synchronized void reconnect() throws SQLException{
		if (dispatchConnection.isClosed()) {
			LOGGER.log(Level.INFO, "CloseConnectCluter and ReConnectCluter");
			dispatchConnection.CloseConnectCluter();
			dispatchConnection.ReConnectCluter();
			dispatchConnection.CheckClusteInfo(dispatchConnection.m_pros);
			dispatchConnection.resetConnInfo();
		}
	}

    /**
     * For strategy 3, decides whether a node ("master" or a slave key) may take another statement.
     * The test is whether its share of the counted statements is at or below its share of the
     * configured weight.
     */
    private boolean checkNodeLoad(String slavekey) {

		LOGGER.log(Level.INFO, "check "+slavekey+" start ......");
		// The master check uses master_online_ip directly: it fails when no master is online or
		// the master has no configured rate. It passes outright while nothing has been counted
		// yet.
		if ("master".equalsIgnoreCase(slavekey)) {
			String node = dispatchConnection.pCMV2.master_online_ip;
			if (node == null) {
				LOGGER.log(Level.INFO, "master is not online");
				return false;
			}
			// A node missing from loadRateMap is treated as having rate 0 and is refused.
			if ((dispatchConnection.pCMV2.loadRateMap.get(node)) == null) {
				LOGGER.log(Level.INFO, "The rate of [current key : " + slavekey + ", current node : " + node + "] is 0.");
				return false;
			}
			// Both ratios are rounded down to two decimals. For example, 30 of 100 statements
			// gives 0.30, and a weight of 40 out of a total of 100 gives 0.40. Since 0.30 <= 0.40,
			// the node is accepted.
			synchronized (dispatchConnection.pCMV2.actualCounts) {
				if (dispatchConnection.pCMV2.actualCounts.get("all").intValue() == 0) {
					LOGGER.log(Level.INFO, "Send the statement to [current key :" + slavekey + ", current node :" + node + "].");
					return true;
				}
				//当前负载actualCounts
				BigDecimal hostRate = new BigDecimal(dispatchConnection.pCMV2.actualCounts.get(node).get()).divide(new BigDecimal(dispatchConnection.pCMV2.actualCounts.get("all").get()),2, BigDecimal.ROUND_DOWN);
				//权重actualLoadRateMap
				BigDecimal actRate = (dispatchConnection.pCMV2.actualLoadRateMap.get(node)).divide(dispatchConnection.pCMV2.loadRateMap.get("all"),2, BigDecimal.ROUND_DOWN);
				LOGGER.log(Level.INFO, "current key is:"+slavekey + ", current node is:" + node + ", load is:" + hostRate);
				if (hostRate.compareTo(actRate) <= 0) {
					return true;
				} else {
					return false;
				}
			}			
		} else {
			// A slave key may map to several hosts, given as comma-separated ADDRESS and PGPORT
			// values that are paired by index.
			Map<String, String> map = dispatchConnection.slaveConnInfo.get(slavekey);
			String str_ip = map.get("ADDRESS");
			String str_port = map.get("PGPORT");
			
			// The address and port lists are read in step, so they must have the same number of
			// entries.
			String[] ip = str_ip.split(COMMA);
			String[] port = str_port.split(COMMA);

			// Accepts on the first host that is within its share. A host with no rate, or one that
			// is offline, ends the check with false straight away.
			for (int i = 0; i < ip.length; ++i)
			{
				//node like 192.168.1.45:5001
				String node = dispatchConnection.pCMV2.nodeMap.get(ip[i]+":"+port[i]);
				// Refuses as soon as any host of the key has no configured rate.
				if ((dispatchConnection.pCMV2.loadRateMap.get(node)) == null) {
					LOGGER.log(Level.INFO, "The rate of [current key : " + slavekey + ", current node : " + node + "] is 0.");
					return false;
				}
				//黑名单 状态非Online
				if (!dispatchConnection.pCMV2.isSlaveOnline(node) && !dispatchConnection.pCMV2.master_online_ip.equals(node)) {
					// An offline host that is not the master gives up its weight, shared evenly by
					// the rest, rounded down. For example, with {a:40, b:30, c:30} and c offline,
					// the divisor is 3 - 1 = 2, so each of a and b gets 15.00, giving a:55 and
					// b:45.
					if (dispatchConnection.pCMV2.actualLoadRateMap.get(node) != null) {
						synchronized (dispatchConnection.pCMV2.actualLoadRateMap) {
							if (dispatchConnection.pCMV2.actualLoadRateMap.get(node) != null) {
								// The size check uses the map before the removal; if this node is
								// the only entry, it is simply removed.
								int num = dispatchConnection.pCMV2.actualLoadRateMap.size() - 1;
								if (num > 0) {
									BigDecimal add = (dispatchConnection.pCMV2.actualLoadRateMap.get(node)).divide(new BigDecimal(num),2, BigDecimal.ROUND_DOWN);
									dispatchConnection.pCMV2.actualLoadRateMap.remove(node);
									for (String key : dispatchConnection.pCMV2.actualLoadRateMap.keySet()) {
										dispatchConnection.pCMV2.actualLoadRateMap.put(key, dispatchConnection.pCMV2.actualLoadRateMap.get(key).add(add));
									}
									LOGGER.log(Level.INFO, "reset load:" + "[current key : " + slavekey + ", current node : " + node + "] is removed, other add " + add + "." + "current load:" + dispatchConnection.pCMV2.actualLoadRateMap);
								} else {
									dispatchConnection.pCMV2.actualLoadRateMap.remove(node);
									LOGGER.log(Level.INFO, "reset load:" + "[current key : " + slavekey + ", current node : " + node + "] is removed, no nodes with rate greater than 0.");
								}
							}
						}
					}
					
					LOGGER.log(Level.INFO, "[current key : " + slavekey + ", current node : " + node + "] is not online.");
					return false;
				}
				// A host that is online again but missing from the working weights causes them to
				// be rebuilt from loadRateMap, skipping the "all" total. Any earlier
				// redistribution is discarded.
				if (dispatchConnection.pCMV2.actualLoadRateMap.get(node) == null) {
					synchronized (dispatchConnection.pCMV2.actualLoadRateMap) {
						if (dispatchConnection.pCMV2.actualLoadRateMap.get(node) == null) {
							// The null check runs again inside the lock so that only one thread
							// rebuilds the weights.
							for (String key : dispatchConnection.pCMV2.loadRateMap.keySet()) {
								if (!"all".equals(key)) {
									dispatchConnection.pCMV2.actualLoadRateMap.put(key, dispatchConnection.pCMV2.loadRateMap.get(key));
								}
							}
							LOGGER.log(Level.INFO, "reset load:" + "[current key : " + slavekey + ", current node : " + node + "] is added ." + " current load:" + dispatchConnection.pCMV2.actualLoadRateMap);
						}
					}
				}
				//机器加压
				synchronized (dispatchConnection.pCMV2.actualCounts) {
					// Same share-against-weight test as the master branch, but a failure here
					// moves on to the next host of the key instead of returning.
					if (dispatchConnection.pCMV2.actualCounts.get("all").intValue() == 0) {
						LOGGER.log(Level.INFO, "Send the statement to [current key :" + slavekey + ", current node :" + node + "].");
						return true;
					}
					//当前负载actualCounts
					BigDecimal hostRate = new BigDecimal(dispatchConnection.pCMV2.actualCounts.get(node).get()).divide(new BigDecimal(dispatchConnection.pCMV2.actualCounts.get("all").get()),2, BigDecimal.ROUND_DOWN);
					//权重actualLoadRateMap
					BigDecimal actRate = (dispatchConnection.pCMV2.actualLoadRateMap.get(node)).divide(dispatchConnection.pCMV2.loadRateMap.get("all"),2, BigDecimal.ROUND_DOWN);
					LOGGER.log(Level.INFO, "current key is:"+slavekey + ", current node is:" + node + ", load is:" + hostRate);
					if (hostRate.compareTo(actRate) <= 0) {
						return true;
					}
				}
			}
			// Reached when every host of the key is over its share.
			LOGGER.log(Level.INFO, "current load:" + dispatchConnection.pCMV2.actualLoadRateMap);
			return false;
		}
	}

    /**
     * Counts a statement for strategy 3 only, adding 1 both to the node that runs it and to "all".
     * These counters feed checkNodeLoad, so it is called just before every execute except in the
     * DISPATCH_TYPE_ALL_CURRENT case. The statement's connection must be a PgConnection whose
     * ip:port appears in nodeMap.
     */
    private void accumulate(Statement st) throws SQLException {
    	if (PGProperty.LOADBALANCE_STRATEGY.getInt(dispatchConnection.m_pros) != 3) {
    		return;
    	}
    	synchronized (dispatchConnection.pCMV2.actualCounts) {
    		// The node name comes from the statement's own connection, so on a fallback the main's
    		// node is the one counted.
    		String node = dispatchConnection.pCMV2.nodeMap.get(((PgConnection) st.getConnection()).getHostIp()+":"+((PgConnection) st.getConnection()).getHostPort());
			dispatchConnection.pCMV2.actualCounts.get(node).getAndAdd(1);;
	    	dispatchConnection.pCMV2.actualCounts.get("all").getAndAdd(1);;
    	}
    }
    
	/**
	 * 
	 * DispatchStatement stand execute
	 * 
	 * @param command： 尖括号中泛型ExecuteCommand<R>为如下方法的返回值类型，
	 *                            例:调用executeQuery(String _sql)时为ResultSet类型
	 *                               executeUpdate(String _sql) 为 int类型, 
	 * 
	 * @param dispatchType:
	 *            int Type
	 * @return R: result of the command
	 * @throws SQLException
	 */
	protected <R> R executeTemplet(ExecuteCommand<R> command, int dispatchType) throws SQLException {
		// The argument shadows the dispatchType field, which is why the fallbacks write
		// this.dispatchType. currentDispatchType records what this call is actually doing and is
		// changed when it falls back to the main.
		currentDispatchType = dispatchType;
		R           r   = null;
		StringBuilder _sql = null;
		Statement   st  = null;
		 
		
		
		// The builder is only created at INFO level; the ALL and ALL_CURRENT cases append to it
		// only under the same level check, so it is non-null wherever they use it.
		if (LOGGER.isLoggable(Level.INFO)) {
			_sql = new StringBuilder();
			_sql.append("Main session: ").
			append(dispatchConnection).
			append(", ").
			append(DispatchAbstractStatement.class).
			append(", ").
			append("executeTemplet()" + command.getFunctionName()+" ,").
			append("dispatchType :"+dispatchType+" ");
			
			String debugmsg = String.format("executeTemplet (Main session={%s} command={%s} dispatchType={%s})", dispatchConnection,command.getFunctionName(),dispatchType);
			LOGGER.log(Level.INFO, debugmsg);
		}
		
		// If the previous statement on this connection left it in a transaction, this call is
		// treated as in-transaction too. That blocks retries in the ALL and current cases and
		// sends selects to the main.
		if(dispatchConnection.getLastSqlType() !=null && dispatchConnection.getLastSqlType().equals(TYPE_INTRANSACTION)){
			_sqlType = TYPE_INTRANSACTION;
		}
		// Start time for the timing log written after the switch.
		AtomicLong t1 = new AtomicLong(System.currentTimeMillis());
		
		switch (dispatchType) {
		    // Any value other than the four dispatch types runs nothing, and the method returns
		    // null.
		    default: break;
			// Runs the command on the main and then on each slave. r ends up holding the result
			// from the last statement in the list.
			case DISPATCH_TYPE_ALL: {
				List<Statement>list = null;
				try {
					if (LOGGER.isLoggable(Level.INFO) && command.isExecuteFunction()) {
						String debugmsg = String.format("Send to all session: (_sql={%s}, _sqlType={%s})",_sql.toString(), _sqlType);
						LOGGER.log(Level.INFO, debugmsg);
					}
					// Creating the statements can fail too, for example with no usable main, and
					// that failure goes through the same error handling.
					list = getAllStatement();
					for (Statement stm : list) {
						st = stm;
						if (command.isExecuteFunction()) {
							resetStatement(st);
						}
						// Counted before execute, so the load counters include statements that
						// then fail.
						accumulate(st);
						r = command.execute(st);
					}
				}
				catch(SQLException e){
					// a non-connection error on a slave statement is ignored
					if (!expectionHandler(e, null, null)) {
						// This break leaves the whole switch, so the statements after the failing
						// slave are not run and the closing loop below is skipped.
						if (st != null && ((PgConnection)st.getConnection()).isSlave()) {
							break;
						}
					}
					
					// Retries happen only when the handler returns true, the statement is outside
					// a transaction and the call is not a batch. They go to a new main statement
					// alone. On success the dispatch type becomes main, so the slaves are not run
					// again.
					if (expectionHandler(e, null, null) && (_sqlType.equals("NULL") || !_sqlType.equalsIgnoreCase(TYPE_INTRANSACTION))
							&& !command.getFunctionName().contains("executeBatch")) {
					   int looperation = dispatchConnection.retrytimes;
					   // With no retries configured, the whole dispatch connection is closed
					   // before the error, with the monitor's exceptions appended, is thrown.
					   if (looperation <= 0) {
						   dispatchConnection.close();
						   StringBuffer msg = new StringBuffer();
						   msg.append(e.getMessage() + "\n");
						   msg.append(getMonitorExceptionMessage());
						   throw new SQLException(msg.toString(),e.getSQLState(),e);
					   } else {
						   int interval = dispatchConnection.retryinterval;
						   // The post-decrement means retrytimes 3 runs passes with looperation at
						   // 2, 1 and 0. The pass at 0 is the last one, where a failure is
						   // rethrown instead of slept on.
						   while (looperation-- > 0) {
							   try {
								   // A reconnect that still leaves no main connection uses up a
								   // pass: the loop sleeps and tries again.
								   if (dispatchConnection.isClosed()) {
									   reconnect();
									   if (dispatchConnection.getMainConn() == null) {
										   if (LOGGER.isLoggable(Level.WARNING)) {
											   LOGGER.log(Level.WARNING, "Connect Main _error retry _connect:" + looperation + "\n");
										   }
										   Thread.sleep(interval * 1000);
										   continue;
									   }
								   }
								   // cleanStatement has just saved the old main in
								   // record_main_stm, so the new statement takes over its
								   // settings.
								   cleanStatement();
								   st = getMainStatement();
								   if (record_main_stm != null){
									   resetStmtInfo(st, record_main_stm);
								   }
								   if (LOGGER.isLoggable(Level.WARNING)) {
									   String debugmsg = String.format("Send to all stmt,send to master session: (session={%s} url={%s} st={%s} _sqlType={%s})", dispatchConnection,((PgConnection)st.getConnection()).getURL(),st,_sqlType);
									   LOGGER.log(Level.WARNING, debugmsg);
								   }
								   accumulate(st);
								   r = command.execute(st);
								   currentDispatchType = DISPATCH_TYPE_MAIN;
								   this.dispatchType   = DISPATCH_TYPE_MAIN;
								   break;
							   } catch (SQLException ei) {
								   // Failures that the handler does not flag are rethrown
								   // unchanged and end the retry loop.
								   if (expectionHandler(ei, null, null)) {
										if (LOGGER.isLoggable(Level.WARNING)) {
											String debugmsg = String.format("Send to AllStatement SQLException: (ei.getSQLState={%s},ei.getMessage={%s})",
				   												ei.getSQLState(),ei.getMessage());
											LOGGER.log(Level.WARNING, debugmsg);
										}
									   if (looperation > 0) {
									   try {
										   Thread.sleep(interval * 1000);
										   continue;
									   } catch (InterruptedException e1) {
										   if (Thread.interrupted()) {
											   LOGGER.log(Level.SEVERE, e1);
										   }
									   }
									   } else {
										   String debugmsg = String.format("Send to AllStatement retry maxtimes still SQLException.\nCurrent business exception: %s",ei.getMessage());
										   String msg = constructExceptionMessage(debugmsg,e);
										   dispatchConnection.close();
										   ei.addSuppressed(e);
										   if (LOGGER.isLoggable(Level.WARNING)) {
											   LOGGER.log(Level.WARNING, msg);
											   LOGGER.log(Level.WARNING, ei.getMessage());
										   }
										   throw new SQLException(msg,ei.getSQLState(),ei);
									   }
								   } else {
									   throw ei;
								   }
							   } catch (InterruptedException e1) {
								   if (Thread.interrupted()){
									   LOGGER.log(Level.SEVERE, e1);
								   }
							   }
						   }
					   }
					} else {
						// Not retryable. The connection is closed only when the handler flags the
						// error; the original exception is then rethrown.
						if (expectionHandler(e, null, null)){
						dispatchConnection.close();
						 }
						if (LOGGER.isLoggable(Level.WARNING)) {
							String debugmsg = String.format("failare execute in all main and slave SQLException: (e.getSQLState={%s},e.getMessage={%s})",e.getSQLState(),e.getMessage());
							LOGGER.log(Level.WARNING, debugmsg);
						}
						
						throw e;
					}
				}
				// Closes the statements in the list except index 0, which is main, and
				// slaveStatement, which getAllStatement left in place.
				for (int i = 1; list != null && i < list.size(); i++) {
					if (list.get(i) != slaveStatement) {
						list.get(i).close();
					}
				}
				break;
			}
			case DISPATCH_TYPE_MAIN: {
				try {
					// Created on first use; a FakeConnection main makes this throw, and the error
					// is handled by the catch below.
					st = getMainStatement();
					if (command.isExecuteFunction()) {
						resetStatement(st);
					}
					if (LOGGER.isLoggable(Level.INFO) && command.isExecuteFunction()) {
						String debugmsg = String.format("Send to master session: (session={%s} url={%s} st={%s} _sqlType={%s})", dispatchConnection,((PgConnection)st.getConnection()).getURL(),st,_sqlType);
						LOGGER.log(Level.INFO, debugmsg);
					}
					accumulate(st);
					r = command.execute(st);
					// In manual-commit mode the first successful write marks the connection as
					// updated and switches _sqlType to in-transaction. That value is saved as the
					// last SQL type, so the following selects stay on the main.
					if (!dispatchConnection.getAutoCommit()){
						if (command.isExecuteFunction())
						{
							if (_sqlType.equalsIgnoreCase(TYPE_UPDATE)) {
								dispatchConnection.setHasUpdate(true);
								 _sqlType = TYPE_INTRANSACTION;
								if (LOGGER.isLoggable(Level.INFO)) {
									LOGGER.log(Level.INFO,  "Enter transactional state from _sql[" + _sqlStmt.getCommandText() + "].");
								}
							}
						}
					}
				} catch (SQLException e) {
					// && binds tighter than ||, so the condition reads: select, or (outside a
					// transaction and WRITE_IS_RETRY set). A select is retried whatever
					// WRITE_IS_RETRY says; a write inside a transaction is not. Batches and a
					// retrytimes of 0 skip retries altogether.
					if (expectionHandler(e, null, null)
							&& (_sqlType.equalsIgnoreCase(TYPE_SELECT) 
								|| !_sqlType.equalsIgnoreCase(TYPE_INTRANSACTION) 
								&& PGProperty.WRITE_IS_RETRY.getBoolean(dispatchConnection.m_pros))
							&& !command.getFunctionName().contains("executeBatch")
							&& dispatchConnection.retrytimes > 0) {
						if (LOGGER.isLoggable(Level.WARNING) && st != null) {
							LOGGER.log(Level.WARNING, "Error Main stmt url:"+ ((PgConnection)st.getConnection()).getURL() + "\n");
						}
						int looperation = dispatchConnection.retrytimes;
						int interval = dispatchConnection.retryinterval;
						// Same pass counting as the ALL case: retrytimes 2 gives passes at
						// looperation 1 and 0.
						while (looperation-- > 0) {
							try {
								if (dispatchConnection.isClosed()) {
									reconnect();
									// After a reconnect the main connection must be a master;
									// otherwise the loop waits, and on the last pass it closes
									// everything and throws.
									if (!dispatchConnection.CheckIsMaster(dispatchConnection.getMainConn())) {
										if (LOGGER.isLoggable(Level.WARNING)) {
											LOGGER.log(Level.WARNING, "Connect Main _error retry _connect:" + looperation + "\n");
										}
										if (looperation == 0) {
											dispatchConnection.close();
											throw new SQLException(constructExceptionMessage("Send to master retry maximnum times still no master.", e), e.getSQLState(), e);
										}
										Thread.sleep(interval * 1000);
										continue;
									}
								}
								// The statement is rebuilt from record_main_stm, and the
								// transaction bookkeeping is repeated because this retry may be
								// the write that opens the transaction.
								cleanStatement();
								st = getMainStatement();
								if (record_main_stm != null){
									resetStmtInfo(st, record_main_stm);
								}
							
							
								if (LOGGER.isLoggable(Level.WARNING)) {
									String debugmsg = String.format("Send to master stmt, send to master session: (session={%s} url={%s} st={%s} _sqlType={%s})", dispatchConnection,((PgConnection)st.getConnection()).getURL(),st,_sqlType);
									LOGGER.log(Level.WARNING, debugmsg);
								}
								accumulate(st);
								r = command.execute(st);
								if (!dispatchConnection.getAutoCommit()){
									if (command.isExecuteFunction()) {
										if (_sqlType.equalsIgnoreCase(TYPE_UPDATE)) {
											dispatchConnection.setHasUpdate(true);
											 _sqlType = TYPE_INTRANSACTION;
											if (LOGGER.isLoggable(Level.WARNING)) {
												LOGGER.log(Level.WARNING,  "Enter transactional state from _sql[" + _sqlStmt.getCommandText() + "].");
											}
										}
									}
								}
								currentDispatchType = DISPATCH_TYPE_MAIN;
								this.dispatchType   = DISPATCH_TYPE_MAIN;
								break;
							} catch (SQLException ei) {
								if (expectionHandler(ei, null, null)) {
									if (LOGGER.isLoggable(Level.WARNING)) {
										String debugmsg = String.format("Send to master SQLException: (ei.getSQLState={%s},ei.getMessage={%s})", ei.getSQLState(),ei.getMessage());
										LOGGER.log(Level.WARNING, debugmsg);
									}
									// Passes remain, so the loop sleeps and continues; on the last
									// pass it closes the connection and throws with the first
									// error attached as suppressed.
									if (looperation > 0) {
										if (LOGGER.isLoggable(Level.WARNING)) {
											LOGGER.log(Level.WARNING, "Connect Main _error retry _connect:" + looperation + " Exception \n");
										}
										try {
											Thread.sleep(interval * 1000);
											continue;
										} catch (InterruptedException e1) {
											if (Thread.interrupted()) {
												LOGGER.log(Level.SEVERE, e1);
											}
										}
									} else {
										String debugmsg = String.format("Send to master retry maximnum times still SQLException.\nCurrent business exception: %s", ei.getMessage());
										String msg = constructExceptionMessage(debugmsg,e);
										dispatchConnection.close();
										ei.addSuppressed(e);
										if (LOGGER.isLoggable(Level.SEVERE)) {
											LOGGER.log(Level.SEVERE, msg);
											LOGGER.log(Level.SEVERE, ei);
										}
										throw new SQLException(msg,ei.getSQLState(),ei);
									}
								} else {
									throw ei;
								}
							} catch (InterruptedException e1) {
								if (Thread.interrupted()) {
									LOGGER.log(Level.SEVERE, e1);
								}
							}
						}
					} else {
						// Not retryable. The connection is closed only if the handler flags the
						// error, and the monitor's exceptions are appended to the message.
						if (expectionHandler(e, null, null)){
							dispatchConnection.close();
						}

						StringBuffer msg = new StringBuffer();
					    msg.append(e.getMessage() + "\n");
					    msg.append(getMonitorExceptionMessage());
						if (LOGGER.isLoggable(Level.SEVERE)) {
							String debugmsg = String.format("failare execute in Master Exception: (e.getSQLState={%s},e.getMessage={%s})",e.getSQLState(),e.getMessage());
							LOGGER.log(Level.SEVERE, debugmsg);
							LOGGER.log(Level.SEVERE, msg.toString());
						}
						
						throw new SQLException(msg.toString(),e.getSQLState(),e);
					}
				}
				break;
			}
			// Runs on one slave. There are three fallbacks to the main: no slave was found, the
			// connection is in a transaction, or the slave failed.
			case DISPATCH_TYPE_SLAVE: {
				try {
					st = getSlaveStatement();
					// getSlaveStatement returned null, so no slave is usable.
					if (st == null) {
					   currentDispatchType = DISPATCH_TYPE_MAIN; // no slave available, fall back to master
					   st = getMainStatement();
					   if (command.isExecuteFunction()) {
						   resetStatement(st);
					   }
					   // Caching the main statement as the slave statement stops the next call
					   // from picking a slave again; the dispatchType field is left unchanged.
					   slaveStatement = st;
					   record_slave_stm = st;
					   if (LOGGER.isLoggable(Level.INFO)) {
						   if (command.isExecuteFunction()) {
							   String debugmsg = String.format("getSlaveStatement _error ,send to master session: (session={%s} url={%s} st={%s} _sqlType={%s})",dispatchConnection,((PgConnection)st.getConnection()).getURL(),st,_sqlType);
							   LOGGER.log(Level.INFO, debugmsg);
						   }
					   }
					   accumulate(st);
					   r = command.execute(st);
					   break;
					}
					
					//if executing select is in transaction, the main is called.
					if (command.isExecuteFunction() && _sqlType.equalsIgnoreCase(TYPE_INTRANSACTION)) {
						// Selects inside a transaction must see its uncommitted work, so from here
						// on this object dispatches to the main and the statements are rebuilt
						// with the slave's settings.
						currentDispatchType = DISPATCH_TYPE_MAIN;
						this.dispatchType   = DISPATCH_TYPE_MAIN;
						
						cleanStatement();
						st = getMainStatement();
						if (record_slave_stm != null){
							resetStmtInfo(st, record_slave_stm);
						}
						resetStatement(st);
						
						if (LOGGER.isLoggable(Level.INFO)) {
							String debugmsg = String.format
									("change this to master db: (master={%s}).Send to master session: (session={%s} url={%s} st={%s} _sqlType={%s})",((PgConnection)st.getConnection()).getHostIp(),dispatchConnection,((PgConnection)st.getConnection()).getURL(),st,_sqlType);
							LOGGER.log(Level.INFO, debugmsg);
						}
						accumulate(st);
						r = command.execute(st);
						break;
					} else {
						//otherwise the slave statement is used
						if (LOGGER.isLoggable(Level.INFO) && command.isExecuteFunction()) {
							String debugmsg = String.format("Send to slave session: (session={%s} url={%s} st={%s} _sqlType={%s})",dispatchConnection,((PgConnection)st.getConnection()).getURL(),st,_sqlType);
							LOGGER.log(Level.INFO, debugmsg);
						}
					}
					
					// Plain path: the slave statement gets the saved settings, is counted and
					// runs.
					if (command.isExecuteFunction()) {
						resetStatement(st);
					}
					accumulate(st);
					r = command.execute(st);
				} catch (SQLException e) {
					// batch execution is never retried
					if (command.getFunctionName().contains("executeBatch")) {
						// Batches are not retried; the connection is closed only if the handler
						// flags the error.
						if (expectionHandler(e, null, null))
							dispatchConnection.close();
						StringBuffer msg = new StringBuffer();
						msg.append(e.getMessage() + "\n");
						msg.append(getMonitorExceptionMessage());

						throw new SQLException(msg.toString(), e.getSQLState(), e);
					}
					// The retry count starts from retrytimes.
					int looperation = dispatchConnection.retrytimes;
					// With retrytimes 0, an unflagged error on a slave still gets one pass, so
					// looperation becomes 1 and the loop runs once. A flagged error with
					// retrytimes 0 closes the connection and throws.
					if (looperation == 0 && currentDispatchType == DISPATCH_TYPE_SLAVE && !expectionHandler(e, null, null)) {
						// without configured retries, a non-connection error on a slave still gets one retry
						looperation++;
					}
					if (looperation <= 0) {
						dispatchConnection.close();
						StringBuffer msg = new StringBuffer();
						msg.append(e.getMessage() + "\n");
						msg.append(getMonitorExceptionMessage());
						throw new SQLException(msg.toString(), e.getSQLState(), e);
					} else {
						int interval = dispatchConnection.retryinterval;
						SQLException excep = e;
						// excep starts as the original error and is replaced by every later
						// flagged failure. The slave branch therefore judges the most recent
						// error.
						while (looperation-- > 0) {
							try {
								// Still on a slave. A flagged error marks that slave fake and
								// tries another one; an unflagged error, or no other slave, falls
								// back to the main.
								if (currentDispatchType == DISPATCH_TYPE_SLAVE) {
									if (expectionHandler(excep,
											null, null)) {
										// mark the failed slave as FakeConnection and try another slave
										FakeConnection fakeConnection = dispatchConnection.setSlaveToFakebyKey(slave_key);
										// The fake connection keeps an exception describing why
										// this slave was dropped.
										fakeConnection.addSqlException(new SQLException("The _connection execution failure is set as fakeConnection"));
										cleanStatement();

										// Marking the slave fake makes getSlaveStatement skip it.
										// If a new slave is found, it takes the settings of the
										// slave statement that failed.
										st = getSlaveStatement();
										if (st != null) {
											resetStmtInfo(st, record_slave_stm);
											if (LOGGER.isLoggable(Level.WARNING)) {
												String debugmsg = String.format("Send to slave exception: (%s) ,change this to anoter slave db: (slave={%s}).Send to slave session: (session={%s} url={%s} st={%s} _sqlType={%s})",e.getMessage(),
														(((PgConnection) st.getConnection()).getHostIp()),
														dispatchConnection, ((PgConnection) st.getConnection()).getURL(),st, _sqlType);
												LOGGER.log(Level.WARNING, debugmsg);
											}
											accumulate(st);
											r = command.execute(st);
											break;
										}
									}
									// The fallback to the main is permanent for this object. The
									// main statement takes the slave statement's settings, so
									// fetch size and similar settings carry over.
									currentDispatchType = DISPATCH_TYPE_MAIN;
									this.dispatchType = DISPATCH_TYPE_MAIN;
									cleanStatement();
									st = getMainStatement();
									
									if (record_slave_stm != null){
										resetStmtInfo(st, record_slave_stm);
									}
									if (LOGGER.isLoggable(Level.WARNING)) {
										String debugmsg = String.format("Send to slave exception: (%s) ,change this to master db: (master={%s}).Send to master session: (session={%s} url={%s} st={%s} _sqlType={%s})",e.getMessage(),
												(((PgConnection) st.getConnection()).getHostIp()+":"+((PgConnection) st.getConnection()).getHostPort()),dispatchConnection, ((PgConnection) st.getConnection()).getURL(),st, _sqlType);
										LOGGER.log(Level.WARNING, debugmsg);
									}
									accumulate(st);
									r = command.execute(st);
									break;
								} else {
									// Already on the main after an earlier pass, so this is a
									// plain main retry with reconnect and the main's saved
									// settings.
									currentDispatchType = DISPATCH_TYPE_MAIN;
									this.dispatchType = DISPATCH_TYPE_MAIN;
									if (dispatchConnection.isClosed()) {
										reconnect();
										if (dispatchConnection.getMainConn() == null) {
											if (LOGGER.isLoggable(Level.WARNING)) {
												LOGGER.log(Level.WARNING, "Connect Main _error retry _connect:" + looperation + "\n");
											}
											Thread.sleep(interval * 1000);
											continue;
										}
									}
									cleanStatement();
									st = getMainStatement();
									if (record_main_stm != null){
										resetStmtInfo(st, record_main_stm);
									}
								
									if (LOGGER.isLoggable(Level.WARNING)) {
										String debugmsg = String.format(
												"Send switch slave to master session, send to master session: (session={%s} url={%s} st={%s} _sqlType={%s})",
												dispatchConnection, ((PgConnection) st.getConnection()).getURL(), st,
												_sqlType);
										LOGGER.log(Level.WARNING, debugmsg);
									}
									accumulate(st);
									r = command.execute(st);
									break;
								}
							} catch (SQLException ei) {
								// Flagged failures are retried after a sleep until the pass
								// counter reaches 0; unflagged ones are rethrown as they are.
								if (expectionHandler(ei, null, null)) {
									excep = ei;
									if (LOGGER.isLoggable(Level.WARNING)) {
										String debugmsg = String.format("Send to master from switch slave SQLException: (ei.getSQLState={%s},ei.getMessage={%s})", ei.getSQLState(),ei.getMessage());
											LOGGER.log(Level.WARNING, debugmsg);
										}
										if (looperation > 0) {
											// fail and retry
											try {
												Thread.sleep(interval * 1000);
												continue;
											} catch (InterruptedException e1) {
												if (Thread.interrupted()) {
													LOGGER.log(Level.SEVERE, e1);
												}
											}
										} else {
											String debugmsg = String.format("Send to master from switch slave retry failare maxtimes still SQLException.\nCurrent business exception: %s", ei.getMessage());
											String msg = constructExceptionMessage(debugmsg,e);
											dispatchConnection.close();
											ei.addSuppressed(e);
											if (LOGGER.isLoggable(Level.WARNING)) {
												LOGGER.log(Level.WARNING, debugmsg);
												LOGGER.log(Level.WARNING, ei.getMessage());
											}
											throw new SQLException(msg,ei.getSQLState(),ei);
										}
									} else {
										throw ei;
									}
								} catch (InterruptedException e1) {
									if (Thread.interrupted()) {
										LOGGER.log(Level.SEVERE, e1);
									}
								}
							}
						}
					}
				break;
			}
			case DISPATCH_TYPE_ALL_CURRENT: {
				// Uses only statements that already exist. No settings are reapplied and nothing
				// is counted, and with no cached statement nothing runs and r stays null.
				List<Statement>lis = getAllCurrentStatement();
				if (LOGGER.isLoggable(Level.INFO)) {
					_sql.append(", send to current:");
					for(Statement t:lis) {
						_sql.append("session : ").append(dispatchConnection).
						     append(" , ").append("url:").append(((PgConnection)t.getConnection()).getURL()+" st"+st).
						     append(" , ");
					}
					String debugmsg = String.format("Send to current session: (_sql={%s},_sqlType={%s})", _sql.toString(), _sqlType);
					LOGGER.log(Level.INFO, debugmsg);
				}
				// Each statement is tried in turn, and the first failure takes over control flow.
				for(Statement t:lis) {
					try {
						r  = command.execute(t);
					} catch (SQLException e) {
						// The retry conditions match the ALL case: a flagged error, outside a
						// transaction, and not a batch.
						if (expectionHandler(e, null, null) 
							&& (_sqlType.equals("NULL") || !_sqlType.equalsIgnoreCase(TYPE_INTRANSACTION)) 
							&& !command.getFunctionName().contains("executeBatch")) {
							// With no retries configured, the connection is closed and the
							// original error is rethrown without monitor details.
							int looperation = dispatchConnection.retrytimes;
							if (looperation <= 0) {
							    dispatchConnection.close();
								throw e;
							} else {
								int interval = dispatchConnection.retryinterval;
								while (looperation-- > 0) {
									try {
										if (dispatchConnection.isClosed()) {
											reconnect();
											if (dispatchConnection.getMainConn() == null) {
												if (LOGGER.isLoggable(Level.WARNING)) {
													LOGGER.log(Level.WARNING, "Connect Main _error retry _connect:" + looperation + "\n");
												}
												Thread.sleep(interval * 1000);
												continue;
											}
										}
										cleanStatement();
										st = getMainStatement();
										if (record_main_stm != null){
											resetStmtInfo(st, record_main_stm);
										}
										if (LOGGER.isLoggable(Level.WARNING)) {
											String debugmsg = String.format(
													"Send to current stmt,send to master session: (session={%s} url={%s} st={%s} _sqlType={%s})",
													dispatchConnection, ((PgConnection) st.getConnection()).getURL(), st,
													_sqlType);
											LOGGER.log(Level.WARNING, debugmsg);
										}
										// Unlike the other retry paths, this one does not call
										// accumulate, so the load counters skip the retried
										// statement.
										r = command.execute(st);
										currentDispatchType = DISPATCH_TYPE_MAIN;
										this.dispatchType = DISPATCH_TYPE_MAIN;
										break;
									} catch (SQLException ei) {
										if (expectionHandler(ei, null, null)) {
											if (LOGGER.isLoggable(Level.WARNING)) {
												String debugmsg = String.format("Send to current SQLException: (ei.getSQLState={%s},ei.getMessage={%s})", ei.getSQLState(),ei.getMessage());
												LOGGER.log(Level.WARNING, debugmsg);
											}
											if (looperation > 0) {
												try {
													Thread.sleep(interval * 1000);
													continue;
												} catch (InterruptedException e1) {
													if (Thread.interrupted()) {
														LOGGER.log(Level.SEVERE, e1);
													}
												}
											} else {
												String debugmsg = String.format("Send to current retry failare maxtimes still SQLException.\nCurrent business exception: %s", ei.getMessage());
												String msg = constructExceptionMessage(debugmsg,e);
												dispatchConnection.close();
												ei.addSuppressed(e);
												if (LOGGER.isLoggable(Level.WARNING)) {
													LOGGER.log(Level.WARNING,msg);
													LOGGER.log(Level.WARNING,ei.getMessage());
												}
												throw new SQLException(msg,ei.getSQLState(),ei);
											}
										} else {
											throw ei;
										}
									} catch (InterruptedException e1) {
										if (Thread.interrupted()) {
											LOGGER.log(Level.SEVERE, e1);
										}
									}
								}
								// The retry ran the command on a fresh main statement and closed
								// the others, so the rest of the list is not run.
								break;
							}
						}
						else {
							if (expectionHandler(e, null, null)) {
								dispatchConnection.close();
							}
							if (LOGGER.isLoggable(Level.WARNING)) {
								String debugmsg = String.format("failare execute in current stmt SQLException: (e.getSQLState={%s},e.getMessage={%s})",e.getSQLState(),e.getMessage());
								LOGGER.log(Level.WARNING, debugmsg);
							}
							throw e;
						}
					}
				}
				break;
			}
		}
		
		//timing log and last SQL type are recorded only for execute functions
		if (command.isExecuteFunction()){   
		// Elapsed milliseconds since t1, logged for the last statement used, which is null only if
		// none was reached.
		AtomicLong t2 = new AtomicLong(System.currentTimeMillis()-t1.get());
		if(LOGGER.isLoggable(Level.INFO)){
			// For prepared statements the function name loses its last character and gets the
			// statement's own text plus ")" appended; other statements log the function name as it
			// is.
			if(st instanceof PreparedStatement){
				String debugmsg;
				if(dispatchType == DISPATCH_TYPE_MAIN){
					debugmsg = String.format("url=[%s] BackendPID=[%s] _sql=[%s] master consume time:::[%s](ms)",
							(((PgConnection)st.getConnection()).getURL()),(((PgConnection) st.getConnection()).getBackendPID()),
							command.getFunctionName().substring(0,command.getFunctionName().length()-1)+st+")",t2.get());
				}else if(dispatchType == DISPATCH_TYPE_SLAVE){
					debugmsg = String.format("url=[%s] BackendPID=[%s] _sql=[%s] slave consume time:::[%s](ms)",
							(((PgConnection)st.getConnection()).getURL()),(((PgConnection) st.getConnection()).getBackendPID()),
							command.getFunctionName().substring(0,command.getFunctionName().length()-1)+st+")",t2.get());
				}else if(dispatchType == DISPATCH_TYPE_ALL){
					debugmsg = String.format("url=[%s] _sql=[%s] all consume time:::[%s](ms)",
							(((PgConnection)st.getConnection()).getURL()),
							command.getFunctionName().substring(0,command.getFunctionName().length()-1)+st+")",t2.get());
				}else{
					debugmsg = String.format("url=[%s] _sql=[%s] current consume time:::[%s](ms)",
							(((PgConnection)st.getConnection()).getURL()),
							command.getFunctionName().substring(0,command.getFunctionName().length()-1)+st+")",t2.get());
				}
				LOGGER.log(Level.INFO, debugmsg);
			}else if(st!=null){
				String debugmsg;
				if(dispatchType == DISPATCH_TYPE_MAIN){
					debugmsg = String.format("url=[%s] BackendPID=[%s] _sql=[%s] master consume time:::[%s](ms)",
							(((PgConnection)st.getConnection()).getURL()),(((PgConnection) st.getConnection()).getBackendPID()),
							command.getFunctionName(),t2.get());
				}else if(dispatchType == DISPATCH_TYPE_SLAVE){
					debugmsg = String.format("url=[%s] BackendPID=[%s] _sql=[%s] slave consume time:::[%s](ms)",
							(((PgConnection)st.getConnection()).getURL()),(((PgConnection) st.getConnection()).getBackendPID()),
							command.getFunctionName(),t2.get());
				}else if(dispatchType == DISPATCH_TYPE_ALL){
					debugmsg = String.format("url=[%s] _sql=[%s] all consume time:::[%s](ms)",
							(((PgConnection)st.getConnection()).getURL()),
							command.getFunctionName(),t2.get());
				}else{
					debugmsg = String.format("url=[%s] _sql=[%s] current consume time:::[%s](ms)",
							(((PgConnection)st.getConnection()).getURL()),
							command.getFunctionName(),t2.get());
				}
				LOGGER.log(Level.INFO, debugmsg);
			}
		}
		// Stored so that the next call's check at the start of executeTemplet can tell that a
		// transaction is open.
		dispatchConnection.setLastSqlType(_sqlType);
		}
		return r;
	}

	/**
	 * Build an error message with the root cause of e and the monitor exceptions.
	 *
	 * @param message leading message
	 * @param e the first exception
	 * @return the combined message
	 */
	private String constructExceptionMessage(String message, SQLException e) {
		// Builds the text of the final retry error: the leading message, the monitor's exceptions,
		// then the deepest cause of e and the messages suppressed on that cause.
		StringBuffer msg = new StringBuffer();
		msg.append(message + "\n");
		Throwable ex = e;
		// Follows getCause to the end of the chain, so only the innermost cause is reported.
		while(ex.getCause() != null) {
			ex=ex.getCause();
		}
		msg.append(getMonitorExceptionMessage());
		msg.append("Suppressed first exception caused by: " + ex.toString()+"\n");
		if(ex.getSuppressed()!=null)
			for(Throwable ei:ex.getSuppressed()) {
				msg.append("The environment of the first exception occurred: " + ei.getMessage()+"\n");
			}
		return msg.toString();
	}

	/**
	 * @return the exceptions recorded by the cluster monitor, as text
	 */
	private String getMonitorExceptionMessage() {
		// Returns an empty string when the monitor holds no exception. A recorded SQL exception is
		// preferred over a general one.
		StringBuffer msg = new StringBuffer();
		if (dispatchConnection.pCMV2.getSqlException() != null) {
			msg.append("Current monitor exceptions: "+dispatchConnection.pCMV2.getSqlException()+"\n");
			Throwable es= dispatchConnection.pCMV2.getSqlException();
			while(es.getCause() != null) {
				es=es.getCause();
				msg.append("Caused by: "+es.toString()+"\n");
			}
			// The SQL form is also walked through its getNextException chain, one indented line
			// per entry.
			SQLException sqlException = dispatchConnection.pCMV2.getSqlException().getNextException();
			while(sqlException != null) {
				msg.append("   "+sqlException+"\n");
				sqlException = sqlException.getNextException();
			}
		} else if (dispatchConnection.pCMV2.getException() != null) {
			// A general exception has no next-exception chain, so only its causes are listed.
			msg.append("Current monitor exceptions: "+dispatchConnection.pCMV2.getException()+"\n");
			Throwable ee = dispatchConnection.pCMV2.getException();
			while(ee.getCause() != null) {
				ee=ee.getCause();
				msg.append("Caused by: "+ee.toString()+"\n");
			}
		}
		return msg.toString();
	}

	/**
	 * 
	 * check whether the exception is a connection error
	 * 
	 * @param e
	 *            :SQLException
	 * @return ture   connect error
	 *         false  normal sql error
	 */
	protected boolean isConnectionError(SQLException e) {
		boolean _flag = false;
		// A missing SQL state is treated as a connection error.
		if (e.getSQLState() == null) {
			_flag = true;
			return _flag;
		}
		/*
		 * PSQLState.isConnectionError(e.getSQLState())
		 * used for check _connect is abnoraml
		 * 57P01 is adminShutdown
		 * 57P02 is crashShudown
		 * 57P03 is cannotConnectNow
		 */
		if (PSQLState.isConnectionError(e.getSQLState()) 
				|| e.getSQLState().equals("57P01") 
				|| e.getSQLState().equals("57P02") 
				|| e.getSQLState().equals("57P03")) {
			if (LOGGER.isLoggable(Level.INFO)) {
				LOGGER.log(Level.INFO, "getErrorCode: (SQLState={0},Message={1})",e.getSQLState(),e.getMessage());
			}
			_flag = true;
		}
		return _flag;
	}
	
	
	/**
	 * Separator for the ADDRESS and PGPORT lists that checkNodeLoad reads.
	 */
	private static final String COMMA = ",";
		
	//通过负载协议调整主备比例
	private Integer changeExecuteType() throws PSQLException {
		// For strategies 1 and 2 with a positive host load rate, a select goes to the main
		// whenever the main's share of the counted statements is below the rate in percent.
		int _result = DISPATCH_TYPE_SLAVE;
		// Any other strategy leaves the select on a slave.
		if (PGProperty.LOADBALANCE_STRATEGY.getInt(dispatchConnection.m_pros) != 1 && PGProperty.LOADBALANCE_STRATEGY.getInt(dispatchConnection.m_pros) != 2) {
			return _result;
		}
		String rate = PGProperty.HOSTLOADRATE.get(dispatchConnection.m_pros);
		// A rate that is not a number throws NumberFormatException here, which getExecuteType's
		// catch logs.
		if (Integer.valueOf(rate) > 0) {
			synchronized (dispatchConnection.pCMV2.totalCount) {
				String url = dispatchConnection.countUrl;
				// When the total hits Integer.MAX_VALUE, both counters are rescaled to a total of
				// 100, keeping the share. For example, a share of 0.25 becomes a host count of 25
				// out of 100.
				if (dispatchConnection.pCMV2.totalCount.get(url).get() == Integer.MAX_VALUE) {
					BigDecimal _hostRate = new BigDecimal(dispatchConnection.pCMV2.hostCount.get(url).get()).divide(	 new BigDecimal(dispatchConnection.pCMV2.totalCount.get(url).get()), 2, BigDecimal.ROUND_DOWN);
					dispatchConnection.pCMV2.totalCount.get(url).set(100);
					dispatchConnection.pCMV2.hostCount.get(url).set(_hostRate.multiply(new BigDecimal(100)).intValue());
				}
				// The select is counted before the share is computed.
				dispatchConnection.pCMV2.totalCount.get(url).incrementAndGet();
				if (dispatchConnection.pCMV2.hostCount.get(url).get() > 0) {
					BigDecimal _hostRate = new BigDecimal(dispatchConnection.pCMV2.hostCount.get(url).get())
							.divide(new BigDecimal(dispatchConnection.pCMV2.totalCount.get(url).get()), 2,	BigDecimal.ROUND_DOWN);
					// Example: a host count of 25 and a total of 101 give 0.24 after rounding
					// down, and 24 < 30, so the select goes to the main and the host count becomes
					// 26.
					if (_hostRate.multiply(new BigDecimal(100)).compareTo(new BigDecimal(rate)) == -1) {
						_result = DISPATCH_TYPE_MAIN;
						dispatchConnection.pCMV2.hostCount.get(url).incrementAndGet();
					}
				} else {
					// With no main statement counted yet, the select goes to the main.
					_result = DISPATCH_TYPE_MAIN;
					dispatchConnection.pCMV2.hostCount.get(url).incrementAndGet();
				}
			}
		} 
		return _result;
	}
	
	
	/**
	 * Counts statements that getExecuteType sends to the main, for strategies 1 and 2 with a
	 * positive host load rate. It shares the per-URL counters with changeExecuteType and takes the
	 * same lock.
	 */
	public void add(int _count) throws PSQLException {
		if (PGProperty.LOADBALANCE_STRATEGY.getInt(dispatchConnection.m_pros) != 1 && PGProperty.LOADBALANCE_STRATEGY.getInt(dispatchConnection.m_pros) != 2) {
			return;
		}
		// Unlike changeExecuteType, the rate here is read with getIntNoCheck.
		if (PGProperty.HOSTLOADRATE.getIntNoCheck(dispatchConnection.m_pros)  > 0) {
			synchronized ( dispatchConnection.pCMV2.totalCount) {
				String url = dispatchConnection.countUrl;
				// The rescale to 100 runs when adding _count would go past Integer.MAX_VALUE.
				if ( dispatchConnection.pCMV2.totalCount.get(url).get() > Integer.MAX_VALUE - _count) {
					BigDecimal _hostRate =new BigDecimal( dispatchConnection.pCMV2.hostCount.get(url).get()).divide(new BigDecimal( dispatchConnection.pCMV2.totalCount.get(url).get()),2,BigDecimal.ROUND_DOWN);
					 dispatchConnection.pCMV2.totalCount.get(url).set(100);
					 dispatchConnection.pCMV2.hostCount.get(url).set(_hostRate.multiply(new BigDecimal(100)).intValue());
				}
				 // The total grows by _count but the host count by 1. A SET with two slaves adds 3
				 // to the total while the main is credited once.
				 dispatchConnection.pCMV2.totalCount.get(url).addAndGet(_count);
				 dispatchConnection.pCMV2.hostCount.get(url).incrementAndGet();
				}
		}
	}
	
	
	/**
	 * 
	 * Command run by executeTemplet on the chosen statement.
	 * 
	 */
	protected interface ExecuteCommand<R> {
		/**
		 * 
		 * check execure is a function
		 * 
		 * @return boolean
		 */
		boolean isExecuteFunction();

		/**
		 * 
		 * get execute function's name
		 * 
		 * @return String: function name
		 */
		String getFunctionName();

		/**
		 * execute
		 * 
		 * @param st
		 *            :Statement
		 * @return R: execution result
		 * @throws SQLException
		 *             :jdbc exception
		 */
		R execute(Statement st) throws SQLException;
	}

	protected StatementCreateCommand<? extends Statement> getCommand() {
		return createCommand;
	}

	/**
	 * Called here with null statements. A true result sends the call down the closing or retrying
	 * paths, and false marks an ordinary SQL error.
	 */
	protected abstract boolean expectionHandler(SQLException e, Statement mainSt, Statement slaveSt) throws SQLException;

	/**
	 * 
	 * apply the saved statement settings to a statement
	 * 
	 * @param st
	 *            :Statement
	 * @throws SQLException
	 */
	public void resetStatement(Statement st) throws SQLException {
		// Applies the saved settings in the order shown. Fetch size is set only once it has been
		// changed, and closeOnCompletion is applied only when requested, which needs st to be a
		// PgStatement.
		st.setMaxFieldSize(maxFieldSize);
		st.setMaxRows(maxRows);
		st.setEscapeProcessing(escapeProcessing);
		st.setQueryTimeout(queryTimeout);
		st.setCursorName(cursorName);
		st.setFetchDirection(fetchDirection);
		// Without this flag the statement keeps its own default fetch size.
		if (fetchSizeModify) {
			st.setFetchSize(fetchSize); 
		}
	    st.setPoolable(poolable);
	    if (closeOnCompletion) {
	    	((PgStatement)st).closeOnCompletion();
	    }
	}

	/**
	 * Saved statement settings that resetStatement reapplies to each new or fallback statement;
	 * these defaults match plain JDBC statement defaults.
	 */
	protected int maxFieldSize = 0;

	protected int maxRows = 0;

	protected boolean escapeProcessing = true;

	protected int queryTimeout = 0;

	/**
	 * Passed to setCursorName as it is, null included.
	 */
	protected String cursorName;

	protected int fetchDirection = ResultSet.FETCH_FORWARD;

	/**
	 * Set alongside fetchSize to show that the fetch size was chosen explicitly and must be
	 * copied.
	 */
	protected boolean fetchSizeModify = false;
	protected int fetchSize = 0;

	/**
	 * poolable and closeOnCompletion are reapplied by resetStatement; closeOnCompletion only when
	 * true, since it cannot be turned off.
	 */
	protected boolean poolable = false;
	protected boolean closeOnCompletion = false;
}
