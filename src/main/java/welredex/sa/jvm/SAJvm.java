/*
 * Runs one server connection's Java worker thread: it waits to be woken, calls the server's worker
 * procedure, and acts on the integer code that comes back. The codes lead to four kinds of work:
 * invoking a static method, copying the next result set into a temporary table, starting the
 * result sets over, or calling a request handler found by reflection. For a method call, arguments
 * travel from the temporary table ExtEnvMethodArgs_JAVA into Java objects, and OUT holders and the
 * return value go back into the same table. When the signature and user match the previous call,
 * the parsed signature, the table declaration and the prepared insert statement are reused.
 * parseAndLoadClass must run before parseMethodName and parseSignatureArgs because it sets
 * is_same_sig_as_before. Other threads reach the worker through synchronized methods that share
 * this object's monitor: doNotify, issueCancel, checkConnection and setMustShutDown.
 */
package welredex.sa.jvm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * There is one instance per connection. Its own thread runs run, and it is driven through wait and
 * notify on this object, so every method that touches the handshake fields is synchronized on the
 * instance.
 */
public class SAJvm extends Thread {
    /**
     * Restored as the thread's context class loader by shutDown, undoing the swap made in the
     * constructor.
     */
    private ClassLoader ctx_cls_loader = null;     // save of whatever was set when we started this off
    /**
     * Every class lookup for invoked methods, the request handler and the wrapper helpers goes
     * through this loader; shutDown cleans it up and drops it only when it is not shared.
     */
    private ClassLoader cls_loader = null;         // our drop box
    /**
     * Opened with auto-commit off, so every server-side change made here is wrapped in explicit
     * BEGIN and COMMIT TRANSACTION text.
     */
    private Connection con = null;                 // the connection to our data server
    /**
     * Sent verbatim inside the worker procedure call built in run and also used for the UID and
     * PWD parts of the connect string.
     */
    private String conn_cookie = null;             // authorization information
    /**
     * Null after parsing means the signature has neither arguments nor a return value, and
     * getMethodArgs and setOutAndReturnValue then skip the temporary table entirely.
     */
    private String declare_stmt = null;            // SQL for creating temp table
    /**
     * When set, it is prefixed with a dot to qualify ExtEnvMethodArgs_JAVA. run resets it to null
     * before each server call and parseAndLoadClass fills it from select current user.
     */
    private String current_user = null;            // current user, quoted
    /**
     * Set by parseSignatureArgs when the descriptor after the closing parenthesis is anything but
     * V; it adds a returnval column and one extra insert placeholder.
     */
    private boolean has_return = false;            // method has a return value?
    /**
     * Set when a parameter is a ResultSet array; that parameter gets no table column and is filled
     * with rsets instead.
     */
    private boolean has_results = false;           // method returns result sets?
    /**
     * The whole array is passed as the trailing argument of methods that take a ResultSet array,
     * so the invoked method stores its result sets in the slots. setupNextResultSet drains them in
     * slot order.
     */
    private ResultSet[] rsets = new ResultSet[100];              // result sets from method execution
    /**
     * Index of the slot that setupNextResultSet copies next; initializeResultSets resets it to 0.
     */
    private int current_rset = 0;                  // current result set
    /**
     * Parsed from the first eight characters of each request line; it forms the temporary table
     * name ExtEnvResultSet followed by the number.
     */
    private int next_rset_id = 0;                  // current result set id, as sent by the server
    /**
     * Wraps an SAOutputStream on the connection. System.out and System.err are process-wide, so
     * they are pointed back here before each invocation in case another instance redirected them.
     */
    PrintStream print_stream = null;               // print stream for redirecting java messages
    /**
     * Set only for the duration of the blocking worker call in run, so issueCancel from another
     * thread has something to cancel only while that call runs.
     */
    private PreparedStatement stmt_to_cancel = null;           // only needed for protection from Cancel()

    /**
     * Prefix of declare_stmt. The columns follow as arg1 to argN, then an optional returnval, then
     * parm_mode, and the statement closes with the IN SYSTEM NOT TRANSACTIONAL suffix.
     */
    private final String DECLARE_START = "DECLARE LOCAL TEMPORARY TABLE ExtEnvMethodArgs_JAVA( ";

    // These are here to save stuff if the next method to be executed has the same signature
    // as the one previously executed (so args are pushed in through the same temp table etc.)
    // Also to reflect class and method information done upon the parsing of the
    // class name and signature. A signature equal to the former means that the same
    // actual method is being called and it is worthwhile to save this info (in particular
    // the declare_stmt).
    private Class previous_class = null;
    /**
     * Cached by parseMethodName and returned unchanged while is_same_sig_as_before is true.
     */
    private String previous_method_name = null;
    /**
     * The full request line of the last successful class load; a null here disables the
     * same-signature path in parseAndLoadClass.
     */
    private String previous_sig = null;
    /**
     * Copied back into declare_stmt when the signature repeats, so the table declaration is not
     * rebuilt.
     */
    private String previous_declare_stmt = null;
    /**
     * The parameter classes of the cached signature, including any ResultSet array slot.
     */
    private Class[] previous_args = null;
    /**
     * Set on a cache miss to the quoted current user; a repeat call by a different user parses
     * everything again.
     */
    private String previous_user = null;               // user must be same as well
    /**
     * Set only in parseAndLoadClass. When true, getMethodArgs deletes rows instead of recreating
     * the table and setOutAndReturnValue reuses previous_prepared_stmt.
     */
    private boolean is_same_sig_as_before = false;
    /**
     * The DELETE, INSERT and exec statement built by setOutAndReturnValue; it is closed and
     * replaced whenever the signature changes.
     */
    private PreparedStatement previous_prepared_stmt = null;

    /**
     * A single Statement created lazily and shared by all plain SQL text here; each caller closes
     * its ResultSet before the next execute on it.
     */
    private Statement sajvm_statement = null;

    /**
     * Checked by run only after a wake-up, so setting it through setMustShutDown needs a doNotify
     * before the thread notices.
     */
    public boolean must_shut_down = false;
    /**
     * Set before a request is handled and cleared by signalComplete. If it is still set at the top
     * of run's loop, completion is signalled then, so the server hears that the previous request
     * ended even when handling failed first.
     */
    private boolean must_signal_complete = false;
    /**
     * Set only when the worker call fails with error code -265; the catch in run then rethrows,
     * which ends the loop and shuts the thread down.
     */
    private boolean throw_to_outer = false;

    /**
     * True only while doWait is blocked in wait(); doNotify and checkConnection branch on it.
     */
    public boolean is_waiting = false;
    /**
     * Raised around the transactions that fill the argument table, write OUT values and insert
     * result set batches.
     */
    public boolean is_in_transaction = false;

    /**
     * Counts doNotify calls that arrived while the thread was not waiting. doWait consumes one
     * instead of blocking, so a notification sent between two waits is not lost.
     */
    private int notified = 0;
    /**
     * Set when checkConnection closes the connection itself; run then shuts down on its next
     * wake-up.
     */
    private boolean forced_connection_close = false;

    /**
     * Counts calls to prepareStatement since the last forced garbage collection.
     */
    private int prepare_count = 0;       // clean up heap every 40 prepares

    // method that handles TopJDBC requests
    private Method OmniMethod = null;

    // this will be used for shared class loader
    private boolean is_shared_class_loader = false;
	/**
	 * Name of the most recent temporary table created by setupNextResultSet.
	 */
	private String currentResultSetTable = null;
    
    /**
     * Loaded through cls_loader by clearSAJvmConnectionWrapperStatements;
     * closeSAJvmConnectionWrapperStatements relies on it having been loaded there first.
     */
    private Class SAJvmConnectionWrapperClass = null;
    /**
     * Static no-argument methods found by reflection and cached until shutDown clears them.
     */
    private Method SAJvmConnectionWrapperClearStatements = null;
    private Method SAJvmConnectionWrapperCloseStatements = null;

    // if extenv_cls_loader != null, we are using a ClassLoader shared with other connections
    SAJvm( String connName,
           String connCookie,
           ClassLoader extenv_cls_loader,
           Driver driver,
           String connStrBase )
		   throws SQLException {
        // Any failure here, including the exception thrown when connect returns null after its
        // retries, surfaces as an SQLException that carries only the original message.
        try {
            con = connect( connName, connCookie, driver, connStrBase );
            con.setAutoCommit( false );
        } catch( Exception e ) {
            throw new SQLException( e.getMessage() );
        }
        conn_cookie = connCookie;

        // Every thread's standard output and error in the process now goes to this connection
        // until something else resets them.
        print_stream = new PrintStream( new SAOutputStream( con ) );
        System.setOut( print_stream );
        System.setErr( print_stream );
        // A null loader means this instance owns a new SAClassLoader on its own connection; a
        // supplied loader is shared and is therefore never cleaned up by shutDown.
        if ( extenv_cls_loader == null ) {
            cls_loader = new SAClassLoader( con );
        } else {
            is_shared_class_loader = true;
            cls_loader = extenv_cls_loader;
        }
        // The constructor runs on the creating thread, but these calls target this not-yet-started
        // Thread, so the worker starts with cls_loader as its context loader while the inherited
        // one is kept for shutDown.
        ctx_cls_loader = getContextClassLoader();
        setContextClassLoader( cls_loader );
    }

    public boolean getIsSharedClassLoader() {
        return is_shared_class_loader;
    }

    /**
     * Returns null after shutDown.
     */
    public Connection getThreadConnection() {
        return con;
    }

    /**
     * Resolves the static OmniRequest(int,int) method once. It asks the loader to load the handler
     * classes, loads and instantiates welredex.sa.omni.topjdbc (ignoring the outcome), and looks
     * up the method. Any Throwable is swallowed, which leaves OmniMethod null.
     */
    private void getOmniMethod() {
        if ( OmniMethod == null ) {
            try {
                // the following line will tell SAClassLoader to load the TopJDBC classes
                ( (SAClassLoader)cls_loader ).loadOmniResource();
                String omniClass = "welredex.sa.omni.topjdbc";
                Class omniObj = cls_loader.loadClass( omniClass );
                omniObj.newInstance();  // don't really care if this works!
                // The signature string is parsed only to get the parameter types (two ints). The
                // cached signature is dropped first, so that the parse neither reads nor leaves it.
                is_same_sig_as_before = false;
                previous_sig = null;
                // parseSignatureArgs also overwrites declare_stmt, has_return, has_results,
                // previous_args and previous_declare_stmt. Because previous_sig is now null, the
                // next executeMethod cannot take the same-signature path and parses its own
                // signature again.
                OmniMethod = omniObj.getMethod( "OmniRequest", parseSignatureArgs( "welredex.sa.omni.topjdbc.OmniRequest(II)V" ) );
            } catch( Throwable t ) {
                // don't report
            }
        }
    }
    
    /**
     * Callers must close any ResultSet from the returned Statement before executing on it again,
     * because JDBC closes a statement's open ResultSet on re-execution.
     */
    private Statement getStatement()
    		throws SQLException {
    	if ( sajvm_statement == null ) {
    		sajvm_statement = con.createStatement();
    	}
    	return sajvm_statement;
    }

    /**
     * Prepares through SAJvmFortify. Every 40th call, and after any failure with SQLState WP009,
     * it forces garbage collection and finalization. A WP009 failure gets exactly one retry; other
     * failures, and a failed retry, propagate.
     */
    private PreparedStatement prepareStatement( String sql )
            throws SQLException {
        PreparedStatement tmp_stmt = null;

        // For example, the 40th call runs the collection, resets the count to 0, and the following
        // 39 calls skip it.
        prepare_count++;
        if( prepare_count >= 40 ) {
            // tell the JVM to free up some memory if possible
            System.gc();
            System.runFinalization();
            prepare_count = 0;
        }

        try {
            tmp_stmt = SAJvmFortify.checkedPrepareStatement( con, sql );
        } catch( SQLException e ) {
            // Only this SQLState leads to the collect-and-retry path; any other SQLException is
            // rethrown unchanged.
            if( e.getSQLState().equals( "WP009" ) ) {
                // tell the JVM to free up some memory if possible
                System.gc();
                System.runFinalization();

                tmp_stmt = SAJvmFortify.checkedPrepareStatement( con, sql );
            } else {
                throw e;
            }
        }
        return tmp_stmt;
    }

    /**
     * Prepares the worker call once and then loops: signal any pending completion, block in
     * doWait, exit if a shutdown is due, make the blocking worker call, and dispatch on the code
     * in OUT parameter 1. Parameter 2 carries the request text. Handler failures are reported to
     * the server, and the loop continues.
     */
    public void run() {
        try {
            // The cookie is concatenated into the call text, while the two question marks are the
            // integer code and the long-varchar request line read back after execution.
            String sql = "call dbo.sajvm_JavaWorker( '" + conn_cookie + "', ?, ? )";
            CallableStatement stmt = SAJvmFortify.checkedPrepareCall( con, sql );
            stmt.registerOutParameter( 1, Types.INTEGER );
            stmt.registerOutParameter( 2, Types.LONGVARCHAR );

            while( true ) {
                try {
                    // Covers a request whose handler failed before it reached signalComplete, so
                    // the server is told the request ended before the next call is made.
                    if( getMustSignalComplete() ) {
                        signalComplete();
                    }

                    doWait();

                    // Shutdown is checked only after a wake-up, whether it was asked for, forced
                    // by checkConnection, or caused by the connection closing elsewhere.
                    if( must_shut_down || forced_connection_close || con.isClosed() ) {
                        shutDown();
                        return;
                    }

                    // The statement is cancellable only between this line and the point where the
                    // call returns or fails; both paths clear it.
                    setStmtToCancel( stmt );
                    // The default is the go-to-sleep code, so a failure with error code -299 is
                    // handled as if the server had asked the thread to sleep again.
                    int return_code = 2006;
                    try {
                        current_user = null;

                        SAJvmFortify.checkedExecute( stmt );
                        setStmtToCancel( null );
                        return_code = stmt.getInt( 1 );
                    } catch( SQLException e ) {
                        setStmtToCancel( null );
                        if( e.getErrorCode() == -299 ) {
                            return_code = 2006;
                        } else if( e.getErrorCode() == -265 ) {
                            // Only this error code escapes the loop; the flag tells the
                            // SQLException catch below to rethrow instead of reporting.
                            throw_to_outer = true;
                            throw e;
                        } else {
                            throw e;
                        }
                    }

                    // For codes 2002, 2003 and 2004 the request line starts with an
                    // eight-character hex result set id. Code 2005 carries two numbers instead,
                    // code 2006 means sleep, and any other code shuts the thread down.
                    switch( return_code ) {
                        case 2002:
                            // need to initialize the class and/or execute the method, result sets too
                            setMustSignalComplete( true );
                            // For example, "0000000Apkg.Cls.m(I)V" sets next_rset_id to 10 and
                            // passes "pkg.Cls.m(I)V" on to executeMethod.
                            String save_str = SAJvmFortify.cleanse( stmt.getString( 2 ) );
                            save_str = extractResultSetID( save_str );
                            executeMethod( save_str );
                            break;
                        case 2003:
                            // set up the next result set
                            setMustSignalComplete( true );
                            // Only the id is used here; the rest of the line is dropped.
                            extractResultSetID( SAJvmFortify.cleanse( stmt.getString( 2 ) ) );
                            setupNextResultSet();
                            signalComplete();
                            break;
                        // initializeResultSets below nulls every slot and resets current_rset to
                        // 0, so the setupNextResultSet call after it finds slot 0 empty and
                        // returns without creating a table.
                        case 2004:
                            // start over with the result sets, then set up the next one
                            initializeResultSets();
                            setMustSignalComplete( true );
                            extractResultSetID( SAJvmFortify.cleanse( stmt.getString( 2 ) ) );
                            setupNextResultSet();
                            signalComplete();
                            break;
                        case 2005:
                            setMustSignalComplete( true );
                            // This line is passed through without cleansing and without an id
                            // prefix; executeOmni expects "first;second".
                            executeOmni( stmt.getString( 2 ) );
                            break;
                        case 2006:      // go to sleep
                            break;
                        // Any code other than 2002 to 2006 ends the thread.
                        default:        // main code told us to shut down
                            shutDown();
                            return;
                    }           // switch statement to handle return value from main code
                } catch( IOException e ) {
                    // In every catch branch, a handler failure is reported through
                    // setUnhandledException, which also signals completion, and the loop goes on.
                    // InvocationTargetException is unwrapped so the server sees the invoked
                    // method's own exception.
                    setUnhandledException( e );
                } catch( ClassNotFoundException e ) {
                    setUnhandledException( e );
                } catch( InstantiationException e ) {
                    setUnhandledException( e );
                } catch( NoSuchMethodException e ) {
                    setUnhandledException( e );
                } catch( IllegalAccessException e ) {
                    setUnhandledException( e );
                } catch( InvocationTargetException e ) {
                    setUnhandledException( e.getTargetException() );
                } catch( SQLException e ) {
                    // Only the -265 case from the worker call sets throw_to_outer; every other
                    // SQLException is reported like any other handler failure.
                    if( throw_to_outer ) {
                        throw e;
                    } else {
                        setUnhandledException( e );
                    }
                } catch( Throwable t ) {    // can throw exceptions, errors and clean up
                    setUnhandledException( t );
                }
            }           // we shut down when a fatal SQL error is thrown, or when asked to shut down
        } catch( SQLException e ) {
            // Reached when preparing the worker call fails or when the -265 error is rethrown; the
            // connection is closed and run returns, ending the thread.
            shutDown();
        }
    }

    protected synchronized void setMustSignalComplete( boolean val ) {
        must_signal_complete = val;
    }

    protected synchronized boolean getMustSignalComplete() {
        return must_signal_complete;
    }

    /**
     * Synchronized so that issueCancel, running on another thread, sees either the live call or
     * null.
     */
    protected synchronized void setStmtToCancel( PreparedStatement p ) {
        stmt_to_cancel = p;
    }

    /**
     * Called from another thread. It cancels the blocking worker call at most once per setting and
     * ignores any failure of the cancel.
     */
    public synchronized void issueCancel() {
        if( stmt_to_cancel != null ) {
            try {
                stmt_to_cancel.cancel();
                stmt_to_cancel = null;
            } catch( Throwable t ) {
            }
        }
    }

    /**
     * Returns without blocking if a notification is already counted; otherwise it blocks until
     * notify. An interrupt also ends the wait, and run then re-checks the shutdown conditions.
     */
    protected synchronized void doWait() {
        if( notified > 0 ) {
            notified--;
        } else {
            try {
                is_waiting = true;
                // wait releases the monitor, which is what lets doNotify and checkConnection enter
                // while the worker is parked.
                wait();
                is_waiting = false;
            } catch( InterruptedException e ) {
            }
        }
    }

    /**
     * Runs on another thread and acts only while the worker is parked. A closed connection just
     * wakes the worker so run shuts down. An open one is probed with swapStreams; if that fails
     * with -265 the connection is closed, forced_connection_close is set and the worker is woken.
     * Other errors are swallowed.
     */
    public synchronized void checkConnection() {
        try {
            if( !is_waiting ) {
                return;
            }
            if( con.isClosed() ) {
                notify();
            } else {  // still open - try to communicate
                try {
                    swapStreams();
                } catch( SQLException ex ) {
                    if( ex.getErrorCode() == -265 ) {
                        forced_connection_close = true;
                        con.close();
                        notify();
                    }
                }
            }
        } catch( SQLException e ) {
            // swallow
        }
    }

    /**
     * If the worker is not parked, the notification is counted so the next doWait returns at once;
     * otherwise it wakes the parked worker.
     */
    public synchronized void doNotify() {
        if( !is_waiting ) {
            notified++;
        } else {
            notify();
        }
    }

    /**
     * Only raises the flag; a doNotify is needed before run reaches the check.
     */
    public synchronized void setMustShutDown() {
        must_shut_down = true;
    }

    /**
     * Closes the connection, drops the wrapper reflection handles, and, for a private loader, runs
     * the static cleanUp of SAJvmDriver loaded through it and then the loader's own CleanUp. It
     * finally restores the context loader and releases the remaining per-connection state.
     */
    public void shutDown() {
        if( con != null ) {
            try {
                con.close();
            } catch( SQLException e ) {
            }
            con = null;
        }

        // clear SAJvmConnectionWrapper Statement stuff
        SAJvmConnectionWrapperClearStatements = null;
        SAJvmConnectionWrapperCloseStatements = null;
        SAJvmConnectionWrapperClass = null;

        // A shared loader also serves other connections, so neither the driver cleanup nor the
        // loader cleanup runs for it.
        if( !is_shared_class_loader && cls_loader != null ) {
            try {
                String driverClass = "welredex.sa.jvm.SAJvmDriver";
                Class drv = cls_loader.loadClass( driverClass );
                drv.newInstance();  // don't really care if this works!

                // The null parameter and argument arrays select and call a static method that
                // takes no arguments; any failure is ignored so the loader cleanup still runs.
                Method cleanUpMethod = drv.getMethod( "cleanUp", (Class[])null );
                cleanUpMethod.invoke( null, (Object[])null );
            } catch( Throwable t ) {
                // don't report
            }

            ( (SAClassLoader)cls_loader ).CleanUp();
            cls_loader = null;

        }
        setContextClassLoader( ctx_cls_loader );

        conn_cookie = null;
        declare_stmt = null;
        // After this, no request can be handled; this instance is finished.
        rsets = null;
        stmt_to_cancel = null;
        if( print_stream != null ) {
            print_stream.close();
            print_stream = null;
        }
        OmniMethod = null;
    }

    // methods to clear and close statement cache in SAJvmConnectionWrapper
    private void clearSAJvmConnectionWrapperStatements() {
        // Loads SAJvmConnectionWrapper through the private loader once, instantiates it with the
        // result ignored, and caches its static clearStatementArray before invoking it. Every
        // failure is swallowed, and with a shared loader nothing is done.
        String className = "welredex.sa.jvm.SAJvmConnectionWrapper";

        if( is_shared_class_loader ) {
            return;
        }
        if( SAJvmConnectionWrapperClearStatements == null ) {
            try {
                if( SAJvmConnectionWrapperClass == null ) {
                    SAJvmConnectionWrapperClass = cls_loader.loadClass( className );
                    SAJvmConnectionWrapperClass.newInstance();  // don't care if it fails...
                }
                // A failed lookup leaves the handle null, so the next call tries the lookup again.
                SAJvmConnectionWrapperClearStatements = SAJvmConnectionWrapperClass.getMethod( "clearStatementArray", (Class[])null );
            } catch( Throwable t ) {
                // don't report
            }
        }
        if( SAJvmConnectionWrapperClearStatements != null ) {
            try {
                SAJvmConnectionWrapperClearStatements.invoke( null, (Object[])null );
            } catch( Throwable t ) {
            }
        }
    }

    /**
     * Invokes the static closeStatementArray. If the wrapper class was never loaded by
     * clearSAJvmConnectionWrapperStatements, the lookup fails, the Throwable is swallowed and
     * nothing is invoked.
     */
    private void closeSAJvmConnectionWrapperStatements() {
        if( is_shared_class_loader ) {
            return;
        }
        if( SAJvmConnectionWrapperCloseStatements == null ) {
            try {
                SAJvmConnectionWrapperCloseStatements = SAJvmConnectionWrapperClass.getMethod( "closeStatementArray", (Class[])null );
            } catch( Throwable t ) {
                // don't report
            }
        }
        if( SAJvmConnectionWrapperCloseStatements != null ) {
            try {
                SAJvmConnectionWrapperCloseStatements.invoke( null, (Object[])null );
            } catch( Throwable t ) {
                // don't report
            }
        }
    }    
    /**
     * Builds the connect string from the base, the connection name, UID and PWD taken from the
     * cookie, CON=EXTENV_WORKER and the cookie again. For a cookie "u1:k" the tail is
     * UID=u1;PWD=u1:k;CON=EXTENV_WORKERu1:k. It returns null only if every attempt is rejected.
     */
    private Connection connect( String connName, String connCookie,
                      				Driver driver, String connStrBase )
		    throws Exception {
		// get the first field of the connection cookie to use as the UID
		// assumes first field of cookie is of the format "<uid>:"
		int uidSeparator = connCookie.indexOf( ':' );
		// A cookie without a colon gives indexOf -1 and this substring throws, which the
		// constructor turns into an SQLException.
		String cookieUid = connCookie.substring( 0, uidSeparator );
		final String paramUid = "UID=" + cookieUid + ";";
		final String paramPwd = "PWD=" + connCookie + ";";
		final String paramCon = "CON=EXTENV_WORKER";
		
		String connStr = connStrBase + connName +
						 paramUid + paramPwd + paramCon + connCookie;

		Connection conn = driver.connect( connStr, null );
        // A null from Driver.connect means the driver did not accept the connection; the loop
        // retries every 100 ms with i at 0, 100 and so on up to 5000, which is 51 further attempts
        // or about five seconds.
        if ( conn == null ) {   // connection has been rejected - retry for a while
            final int check_sleep = 100;
            final int max_sleep = 5000;
            
            for( int i = 0; i <= max_sleep; i += check_sleep ) {
                try {
                    Thread.sleep( check_sleep );
                } catch( InterruptedException e ) {
                }
                conn = driver.connect( connStr, null );
                if ( conn != null ) {
                    return conn;
                }
            }
        }
        return conn;
    }

    // This method is used for a generic exception. It causes
    // the calling Java stored procedure to receive the exception.
    private void setUnhandledException( Throwable t ) {
        // Prints the stack trace to the redirected stream, records t.toString() on the server
        // through the set-exception procedure, and then signals completion. If any of this fails
        // the error is dropped, and must_signal_complete stays set for run's next pass.
        try {
        	t.printStackTrace( print_stream );
            PreparedStatement stmt = prepareStatement( "dbo.sajvm_JavaWorker_SetException ?" );
            SAJvmFortify.checkedSetString( stmt, 1, t.toString() );
            SAJvmFortify.checkedExecute( stmt );
            stmt.close();
            signalComplete();
        } catch( SQLException e ) {
            // ignore
        }
    }

    /**
     * Maps a descriptor letter, a primitive name, or a wrapper class name to its descriptor
     * letter, and returns 'U' for anything else. For example, "I", "int", "integer" and
     * "java.lang.Integer" all give 'I', and "java.lang.String" gives 'U'.
     */
    private char getPrimitiveName( String javaType ) {
        // Java primitives: byte, boolean, char, short, int, long, float, and double
        char primitiveType = 'U';

        if( javaType.equals( "Z" ) ||
            javaType.equals( "java.lang.Boolean" ) ||
            javaType.equals( "boolean" ) ) {
            primitiveType = 'Z';
        } else if( javaType.equals( "B" ) ||
                   javaType.equals( "java.lang.Byte" ) ||
                   javaType.equals( "byte" ) ) {
            primitiveType = 'B';
        } else if( javaType.equals( "C" ) ||
                   javaType.equals( "java.lang.Character" ) ||
                   javaType.equals( "char" ) ) {
            primitiveType = 'C';
        } else if( javaType.equals( "D" ) ||
                   javaType.equals( "java.lang.Double" ) ||
                   javaType.equals( "double" ) ) {
            primitiveType = 'D';
        } else if( javaType.equals( "F" ) ||
                   javaType.equals( "java.lang.Float" ) ||
                   javaType.equals( "float" ) ) {
            primitiveType = 'F';
        } else if( javaType.equals( "I" ) ||
                   javaType.equals( "java.lang.Integer" ) ||
                   javaType.equals( "int" ) ||
                   javaType.equals( "integer" ) ) {
            primitiveType = 'I';
        } else if( javaType.equals( "J" ) ||
                   javaType.equals( "java.lang.Long" ) ||
                   javaType.equals( "long" ) ) {
            primitiveType = 'J';
        } else if( javaType.equals( "S" ) ||
                   javaType.equals( "java.lang.Short" ) ||
                   javaType.equals( "short" ) ) {
            primitiveType = 'S';
        }
        return primitiveType;
    }

    /**
     * Fills the argument table on the server and converts its first row into invocation arguments.
     * The first arg_cnt parameter types map to columns arg1 to argN, and the ResultSet array, when
     * present, must be the last parameter, because its slot is args[arg_cnt] and it receives
     * rsets.
     */
    private Object[] getMethodArgs( Class[] argTypes )
    		throws SQLException {
        // Without a declare statement there is no table; the fill procedure is still run with a
        // count of 0, and the only possible argument is the rsets array.
        if( declare_stmt == null ) {
            Statement stmt = getStatement();
			is_in_transaction = true;
        	SAJvmFortify.checkedExecute( stmt, "BEGIN TRANSACTION SAJVM_FILL_TRANSACTION\nexec dbo.sajvm_JavaWorker_FillArgs 0\n" +
							    "COMMIT TRANSACTION SAJVM_FILL_TRANSACTION" );
			is_in_transaction = false;
			Object[] result = null;
			if ( has_results ) {
				result = new Object[1];
				result[0] = rsets;
			}
			return result;
        }
        // argTypes includes the ResultSet array slot, which has no column, so it is subtracted
        // below; for example, m(I[Ljava/sql/ResultSet;)V has two types but one column.
        int arg_cnt = argTypes.length;
        Object[] args = null;

        // if there are result sets, there will be one more arg type than the 
        // number of args to be converted
        if( has_results ) {
            arg_cnt--;
        }

        Statement stmt = getStatement();
        // The same signature means the table already exists with the right columns, so only its
        // rows are removed.
        if( is_same_sig_as_before ) {       // can reuse existing temp table, just delete data
            SAJvmFortify.checkedExecuteUpdate( stmt, "BEGIN TRANSACTION SAJVM_DELETE_TRANSACTION\nDELETE FROM " +
				(current_user == null ? "" : current_user + ".") + "ExtEnvMethodArgs_JAVA\n" +
				"COMMIT TRANSACTION SAJVM_DELETE_TRANSACTION" );
        } else {
            // new temp table, so need to do a few things in preparation
            // first, need to drop existing one
            try {
                // The drop may fail when no table exists yet; it is ignored so that the declare
                // below always runs.
                SAJvmFortify.checkedExecute( stmt, "DROP TABLE IF EXISTS " + (current_user == null ? "" : current_user + ".") + "ExtEnvMethodArgs_JAVA" );
            } catch( SQLException e ) {
                // just in case one doesn't already exist...
            }
            // now need to create the temp table!
            SAJvmFortify.checkedExecute( stmt, declare_stmt );
        }

        ResultSet argData = null;
        // With no value columns, for example when there is only a return value, the fill procedure
        // is not called and no row is read.
        if( arg_cnt > 0 ) {
            int tot_args = arg_cnt;
            if( has_return ) {
                tot_args++;
            }

			is_in_transaction = true;
            SAJvmFortify.checkedExecute( stmt, "BEGIN TRANSACTION SAJVM_FILL_TRANSACTION\nexec dbo.sajvm_JavaWorker_FillArgs " + tot_args +
			                    "\nCOMMIT TRANSACTION SAJVM_FILL_TRANSACTION" );
			is_in_transaction = false;

            // get all the info back in one huge ResultSet!
            String sql = "SELECT ";
            // For two arguments this builds "SELECT arg1,arg2", which is followed by the
            // optionally user-qualified table name.
            for( int i = 1; i <= arg_cnt; i++ ) {
                if( i > 1 ) {
                    sql = sql + ",";
                }
                sql = sql + "arg" + i;
            }
            argData = SAJvmFortify.checkedExecuteQuery( stmt, sql + " FROM " + (current_user == null ? "" : current_user + ".") + "ExtEnvMethodArgs_JAVA" );

            String data_str = null;
            // If the table has no row, args stays null unless the method has a result set array.
            if( argData.next() ) {
                if( has_results ) {
                    args = new Object[arg_cnt + 1];
                } else {
                    args = new Object[arg_cnt];
                }

                // Column i+1 holds argument i, and its conversion is chosen from the runtime name
                // of the parameter class.
                for( int i = 0; i < arg_cnt; i++ ) {
                    String java_type = argTypes[i].getName();
                    // Array parameters are one-element holders for OUT and INOUT values. The
                    // invoked method writes element 0, and setOutAndReturnValue reads it back.
                    if( java_type.charAt( 0 ) == '[' ) {            // arrays used for OUT or INOUT parms
                        if( java_type.equals( "[Ljava.lang.String;" ) ) {
                            String[] tmp_val = new String[1];
                            tmp_val[0] = argData.getString( i + 1 );
                            args[i] = tmp_val;
                        } else if( java_type.equals( "[Ljava.math.BigDecimal;" ) ) {
                            BigDecimal[] tmp_val = new BigDecimal[1];
                            data_str = argData.getString( i + 1 );
                            if( data_str != null ) {
                                // An empty string becomes 0.0 so the BigDecimal constructor gets a
                                // number; SQL NULL stays null.
                                if( data_str.length() == 0 ) {
                                    data_str = "0.0";
                                }
                                tmp_val[0] = new BigDecimal( data_str );
                            } else {
                                tmp_val[0] = null;
                            }
                            args[i] = tmp_val;
                        } else if( java_type.equals( "[Ljava.sql.Time;" ) ) {
                            Time[] tmp_val = new Time[1];
                            tmp_val[0] = argData.getTime( i + 1 );
                            args[i] = tmp_val;
                        } else if( java_type.equals( "[Ljava.sql.Date;" ) ) {
                            java.sql.Date[] tmp_val = new java.sql.Date[1];
                            tmp_val[0] = argData.getDate( i + 1 );
                            args[i] = tmp_val;
                        } else if( java_type.equals( "[Ljava.sql.Timestamp;" ) ) {
                            Timestamp[] tmp_val = new Timestamp[1];
                            tmp_val[0] = argData.getTimestamp( i + 1 );
                            args[i] = tmp_val;
                        } else if( java_type.equals( "[Ljava.lang.Double;" ) ) {
                            Double[] tmp_val = new Double[1];
                            // JDBC getDouble returns 0 for SQL NULL, so a NULL column gives a
                            // holder containing 0.0 rather than null; the Float, Integer and Long
                            // holders below behave the same way.
                            tmp_val[0] = new Double( argData.getDouble( i + 1 ) );
                            args[i] = tmp_val;
                        } else if( java_type.equals( "[Ljava.lang.Float;" ) ) {
                            Float[] tmp_val = new Float[1];
                            tmp_val[0] = new Float( argData.getFloat( i + 1 ) );
                            args[i] = tmp_val;
                        } else if( java_type.equals( "[Ljava.lang.Integer;" ) ) {
                            Integer[] tmp_val = new Integer[1];
                            tmp_val[0] = new Integer( argData.getInt( i + 1 ) );
                            args[i] = tmp_val;
                        } else if( java_type.equals( "[Ljava.lang.Long;" ) ) {
                            Long[] tmp_val = new Long[1];
                            tmp_val[0] = new Long( argData.getLong( i + 1 ) );
                            args[i] = tmp_val;
                        } else if( java_type.equals( "[[B" ) ) {
                            byte[][] tmp_val = new byte[1][];
                            tmp_val[0] = argData.getBytes( i + 1 );
                            args[i] = tmp_val;
                        } else {
                            // Primitive arrays are classified by their component letter; for
                            // example "[I".substring(1) is "I", which produces an int[1] holder.
                            char prim_type = getPrimitiveName( java_type.substring( 1 ) );
                            switch( prim_type ) {
                                case 'Z':
                                    boolean[] tmp_val_bool = new boolean[1];
                                    tmp_val_bool[0] = argData.getBoolean( i + 1 );
                                    args[i] = tmp_val_bool;
                                    break;
                                case 'B':
                                    // A byte array parameter receives the column's whole binary
                                    // value directly instead of a one-element holder.
                                    args[i] = argData.getBytes( i + 1 );
                                    break;
                                case 'C':           // single character; NULL becomes '\0'
                                    char[] tmp_val_char = new char[1];
                                    String str_val = argData.getString( i + 1 );
                                    if( str_val == null ) {
                                        tmp_val_char[0] = (char)0;
                                    } else {
                                        tmp_val_char[0] = str_val.charAt( 0 );
                                    }
                                    args[i] = tmp_val_char;
                                    break;
                                case 'D':
                                    double[] tmp_val_double = new double[1];
                                    tmp_val_double[0] = argData.getDouble( i + 1 );
                                    args[i] = tmp_val_double;
                                    break;
                                case 'F':
                                    float[] tmp_val_float = new float[1];
                                    tmp_val_float[0] = argData.getFloat( i + 1 );
                                    args[i] = tmp_val_float;
                                    break;
                                case 'I':
                                    int[] tmp_val_int = new int[1];
                                    tmp_val_int[0] = argData.getInt( i + 1 );
                                    args[i] = tmp_val_int;
                                    break;
                                case 'J':
                                    long[] tmp_val_long = new long[1];
                                    tmp_val_long[0] = argData.getLong( i + 1 );
                                    args[i] = tmp_val_long;
                                    break;
                                case 'S':
                                    short[] tmp_val_short = new short[1];
                                    tmp_val_short[0] = argData.getShort( i + 1 );
                                    args[i] = tmp_val_short;
                                    break;
                            }
                        }
                    } else {        // not arrays - IN variable
                        // Scalars are input-only; their values are still written back unchanged by
                        // setOutAndReturnValue.
                        if( java_type.equals( "java.math.BigDecimal" ) ) {
                            data_str = argData.getString( i + 1 );
                            BigDecimal cref = null;
                            if( data_str != null ) {
                                if( data_str.length() == 0 ) {
                                    data_str = "0.0";
                                }
                                cref = new BigDecimal( data_str );
                            }
                            args[i] = cref;
                        } else if( java_type.equals( "java.sql.Time" ) ) {
                            args[i] = argData.getTime( i + 1 );
                        } else if( java_type.equals( "java.sql.Date" ) ) {
                            args[i] = argData.getDate( i + 1 );
                        } else if( java_type.equals( "java.sql.Timestamp" ) ) {
                            args[i] = argData.getTimestamp( i + 1 );
                        } else {
                            // Wrapper classes such as java.lang.Integer also land in these cases
                            // through getPrimitiveName, while String and other types fall to the
                            // default getObject.
                            char prim_type = getPrimitiveName( java_type );
                            switch( prim_type ) {
                                case 'Z':
                                    args[i] = new Boolean( argData.getBoolean( i + 1 ) );
                                    break;
                                case 'B':
                                    // Only the first byte of the binary value is used, and SQL
                                    // NULL becomes byte 0.
                                    byte[] byte_arr = argData.getBytes( i + 1 );
                                    if( argData.wasNull() ) {
                                        args[i] = new Byte( (byte)0 );
                                    } else {
                                        args[i] = new Byte( byte_arr[0] );
                                    }
                                    break;
                                case 'C':
                                    data_str = argData.getString( i + 1 );
                                    if( (data_str == null) || argData.wasNull() ) {
                                        args[i] = new Character( (char)0 );
                                    } else {
                                        args[i] = new Character( data_str.charAt( 0 ) );
                                    }
                                    break;
                                case 'D':
                                    args[i] = new Double( argData.getDouble( i + 1 ) );
                                    break;
                                case 'F':
                                    args[i] = new Float( argData.getFloat( i + 1 ) );
                                    break;
                                case 'I':
                                    args[i] = new Integer( argData.getInt( i + 1 ) );
                                    break;
                                case 'J':
                                    args[i] = new Long( argData.getLong( i + 1 ) );
                                    break;
                                case 'S':
                                    args[i] = new Short( argData.getShort( i + 1 ) );
                                    break;
                                default:
                                    args[i] = argData.getObject( i + 1 );
                            }
                        }
                    }
                }
            }
            // Closed before the shared Statement is used again.
            argData.close();
        }
        // If the table had no row but the method takes result sets, every other argument stays
        // null and only the last slot holds rsets.
        if( has_results ) {
            if( args == null ) {
                args = new Object[arg_cnt + 1];
            }
            args[arg_cnt] = rsets;
        }
        return args;
    }

    /**
     * Runs the stream-swap procedure on the shared Statement; checkConnection calls it from
     * another thread as a liveness probe.
     */
    private void swapStreams()
    		throws SQLException {
    	SAJvmFortify.checkedExecute( getStatement(), "dbo.sajvm_JavaWorker_SwapStreams" );
    }

    // signals the server that we are done
    private void signalComplete()
    		throws SQLException {
        // The flag is cleared before the call, so a failed completion call is not repeated by
        // run's top-of-loop check.
        setMustSignalComplete( false );
        SAJvmFortify.checkedExecute( getStatement(), "dbo.sajvm_JavaWorker_Complete" );
    }

    /**
     * Exposes a byte array as a Blob for large binary OUT values. Only length and getBytes do
     * work; the other methods return null or -1, or do nothing.
     */
    private class SAJvmBlob implements Blob {
        private ByteArrayInputStream stream = null;
        private long length = 0;
        private byte[] buffer = null;

        /**
         * The length is fixed at construction and reported by length even after the stream has
         * been read.
         */
        public SAJvmBlob( byte[] arr ) {
            stream = new ByteArrayInputStream( arr );
            length = arr.length;
        }

        /**
         * After free, both the stream and the buffer are null.
         */
        public void free() {
            try {
                stream.close();
            } catch( IOException e ) {
                // ignore
            }
            stream = null;
            buffer = null;
        }

        public InputStream getBinaryStream() {
            return null;
        }

        public InputStream getBinaryStream( long pos, long length ) {
            return null;
        }

        /**
         * Returns the next length bytes of the stream in sequence, whatever pos is. A full read
         * returns the reused internal buffer, a short read returns a trimmed copy and frees the
         * blob, and end of stream frees it and returns null. For example, a 10-byte blob read with
         * length 4 gives 4, 4, and then a copied 2.
         */
        public byte[] getBytes( long pos, int length ) {
            if( buffer != null ) {
                if ( buffer.length != length ) {
                    buffer = null;
                }
            }
            if( buffer == null ) {
                buffer = new byte[length];
            }
            // ByteArrayInputStream.read returns -1 only when no bytes remain.
            int got_len = stream.read( buffer, 0, length );
            if( got_len != length ) {
                if( got_len == -1 ) {
                    free();
                    return null;
                }
                byte[] tmp_buf = new byte[got_len];
                System.arraycopy( buffer, 0, tmp_buf, 0, got_len );
                free();
                return tmp_buf;
            } else {
                return buffer;
            }
        }

        public long length() {
            return length;
        }

        public long position( Blob pattern, long start ) {
            return -1;
        }

        public long position( byte[] pattern, long start ) {
            return -1;
        }

        public OutputStream setBinaryStream( long pos ) {
            return null;
        }

        public int setBytes( long pos, byte[] arr ) {
            return -1;
        }

        public int setBytes( long pos, byte[] arr, int offset, int length ) {
            return -1;
        }

        public void truncate( long pos ) {
        }
    }

    // below function used for RAW/LONG RAW
    private void setBytes( PreparedStatement stmt, int place, byte[] save_bytes )
    		throws SQLException {
        // Values up to 262144 bytes are bound directly; for example 262145 bytes go through
        // SAJvmBlob instead, and null is bound as a LONGVARBINARY NULL.
        final int max_raw = 262144;     // 256K

        if( save_bytes == null ) {
            stmt.setNull( place, java.sql.Types.LONGVARBINARY );
        } else if( save_bytes.length > max_raw ) {
            SAJvmFortify.checkedSetBlob( stmt, place, new SAJvmBlob( save_bytes ) );
        } else {
            SAJvmFortify.checkedSetBytes( stmt, place, save_bytes );
        }
    }

    /**
     * Writes every argument's final value, and the return value, back into the argument table with
     * one prepared statement that deletes the rows, inserts one row and runs the set-output
     * procedure. The placeholders are the arg_cnt values, then returnval if present, then
     * parm_mode, which is always bound as NULL.
     */
    private void setOutAndReturnValue( Class[] argTypes, Object[] args, Object tmp_return_val )
    	throws SQLException {
        int start_arg = 1;

        // The ResultSet array slot has no column, so it is left out of the count.
        int arg_cnt = argTypes.length;
        if( has_results ) {
            arg_cnt--;
        }
        // if no declare statement exists, the prepared method took no
        // args and thus no return values, so there's no more work to be done.
        if( declare_stmt == null ) {
            // A method with no arguments and no return value has nothing to write back.
            return;
        }

        String parm_modes = null;
        // parm_mode is read from the first row and holds one character per argument; if the query
        // fails or finds no row, parm_modes stays null and no argument is forced to NULL.
        if( arg_cnt > 0 ) {
            try {
                Statement old_stmt = getStatement();
                ResultSet pm_val = SAJvmFortify.checkedExecuteQuery( old_stmt,
                    "select parm_mode from " + (current_user == null ? "" : current_user + ".") + "ExtEnvMethodArgs_JAVA" );
                pm_val.next();
                parm_modes = pm_val.getString( 1 );
                pm_val.close();
            } catch( SQLException e ) {
                // ignore
            }
        }
        is_in_transaction = true;
        int tot_arg_cnt = arg_cnt;
        PreparedStatement stmt = null;

        // The cached statement matches this signature, so its text is not rebuilt.
        if( is_same_sig_as_before && (previous_prepared_stmt != null) ) {
        	// Most common case - just get the prepared statement we used before.
            stmt = previous_prepared_stmt;
        } else {
        	// Different signature, or first time. Make the prepared stmt here.
            String sql = "BEGIN TRANSACTION SAJVM_DELETE_TRANSACTION\nDELETE FROM " + (current_user == null ? "" : current_user + ".") + "ExtEnvMethodArgs_JAVA\n";
            // For two arguments with a return value, this builds VALUES(?,?,?,? ) and then exec
            // with a count of 4.
            sql = sql + "COMMIT TRANSACTION SAJVM_DELETE_TRANSACTION\n";
            sql = sql + "BEGIN TRANSACTION SAJVM_INSERT_TRANSACTION\n";
            sql = sql + "INSERT INTO " + (current_user == null ? "" : current_user + ".") + "ExtEnvMethodArgs_JAVA VALUES(";
            for( int i = 0; i < arg_cnt; i++ ) {
                // start_arg is 1 only until the first placeholder is written, so every later
                // placeholder gets a leading comma.
                if( start_arg == 0 ) {
                    sql = sql + ",";
                } else {
                    start_arg = 0;
                }
                sql = sql + "?";
            }
            if( has_return ) {
                if( start_arg == 0 ) {
                    sql = sql + ",";
                } else {
                    start_arg = 0;
                }
                sql = sql + "?";
                tot_arg_cnt++;
            }
            // The last placeholder feeds the parm_mode column.
            if( start_arg == 0 ) {
                sql = sql + ",";
            } else {
                start_arg = 0;
            }
            sql = sql + "?";
            tot_arg_cnt++;
            sql = sql + " )\n";
            sql = sql + "COMMIT TRANSACTION SAJVM_INSERT_TRANSACTION\n";
            sql = sql + "exec dbo.sajvm_JavaWorker_SetOutputAndReturn " + tot_arg_cnt;
            
            // The field is cleared before the close so a failing close does not leave a closed
            // statement cached.
            if ( previous_prepared_stmt != null ) {     // previously had a statement
				PreparedStatement should_close = previous_prepared_stmt;
				previous_prepared_stmt = null;
				try {
					should_close.close();
				} catch( SQLException e ) {
					// swallow
				}
            }
            stmt = prepareStatement( sql );
            previous_prepared_stmt = stmt;
        }

        // when we get here, we have a PreparedStatement ready to use
        String val_str;
        String java_type;
        char prim_type;

        int parm_mode_len = -1;
        if( parm_modes != null ) {
            parm_mode_len = parm_modes.length();
        }
        // Parameter i+1 of the statement matches argument i and column arg(i+1).
        for( int i = 0; i < arg_cnt; i++ ) {
            // An 'N' at position i forces NULL whatever the type; positions past the end of the
            // string are bound normally.
            if( (parm_mode_len > i) && (parm_modes.charAt( i ) == 'N') ) {   // it's an out param that should be marked null
                stmt.setNull( i + 1, java.sql.Types.VARCHAR );
            } else {
                java_type = argTypes[i].getName();
                // Holders written back from element 0 are the ones getMethodArgs created and the
                // invoked method may have changed.
                if( java_type.charAt( 0 ) == '[' ) {            // all out parms are arrays!
                    if( java_type.equals( "[Ljava.lang.String;" ) ) {
                        SAJvmFortify.checkedSetString( stmt, i + 1, ((String[])args[i])[0] );
                    } else if( java_type.equals( "[Ljava.math.BigDecimal;" ) ) {
                        BigDecimal data_bd = ((BigDecimal[])args[i])[0];
                        if( data_bd != null ) {
                            SAJvmFortify.checkedSetString( stmt, i + 1, data_bd.toString() );
                        } else {
                            stmt.setNull( i + 1, java.sql.Types.VARCHAR );
                        }
                    } else if( java_type.equals( "[Ljava.sql.Time;" ) ) {
                        SAJvmFortify.checkedSetTime( stmt, i + 1, ((Time[])args[i])[0] );
                    } else if( java_type.equals( "[Ljava.sql.Date;" ) ) {
                        SAJvmFortify.checkedSetDate( stmt, i + 1, ((java.sql.Date[])args[i])[0] );
                    } else if( java_type.equals( "[Ljava.sql.Timestamp;" ) ) {
                        SAJvmFortify.checkedSetTimestamp( stmt, i + 1, ((Timestamp[])args[i])[0] );
                    } else if( java_type.equals( "[Ljava.lang.Double;" ) ) {
                        SAJvmFortify.checkedSetDouble( stmt, i + 1, ((Double[])args[i])[0].doubleValue() );
                    } else if( java_type.equals( "[Ljava.lang.Float;" ) ) {
                        SAJvmFortify.checkedSetFloat( stmt, i + 1, ((Float[])args[i])[0].floatValue() );
                    } else if( java_type.equals( "[Ljava.lang.Long;" ) ) {
                        SAJvmFortify.checkedSetLong( stmt, i + 1, ((Long[])args[i])[0].longValue() );
                    } else if( java_type.equals( "[Ljava.lang.Integer;" ) ) {
                        SAJvmFortify.checkedSetInt( stmt, i + 1, ((Integer[])args[i])[0].intValue() );
                    } else if( java_type.equals( "[[B" ) ) {
                        // setBytes chooses NULL, direct bytes or SAJvmBlob by size.
                        setBytes( stmt, i + 1, ((byte[][])args[i])[0] );
                    } else {
                        prim_type = getPrimitiveName( java_type.substring( 1 ) );
                        switch( prim_type ) {
                            case 'Z':
                                SAJvmFortify.checkedSetBoolean( stmt, i + 1, ((boolean[])args[i])[0] );
                                break;
                            case 'B':
                                // A byte array parameter is written back whole, matching how
                                // getMethodArgs passed it in.
                                if( args[i] == null ) {
                                    stmt.setNull( i + 1, java.sql.Types.LONGVARBINARY );
                                } else {
                                    setBytes( stmt, i + 1, (byte[])args[i] );
                                }
                                break;
                            case 'C':
                                char[] csave = ((char[])args[i]);
                                if( csave == null ) {
                                    stmt.setNull( i + 1, java.sql.Types.VARCHAR );
                                } else {
                                    val_str = String.valueOf( csave[0] );
                                    SAJvmFortify.checkedSetString( stmt, i + 1, val_str );
                                }
                                break;
                            case 'D':
                                SAJvmFortify.checkedSetDouble( stmt, i + 1, ((double[])args[i])[0] );
                                break;
                            case 'F':
                                SAJvmFortify.checkedSetFloat( stmt, i + 1, ((float[])args[i])[0] );
                                break;
                            case 'I':
                                SAJvmFortify.checkedSetInt( stmt, i + 1, ((int[])args[i])[0] );
                                break;
                            case 'J':
                                SAJvmFortify.checkedSetLong( stmt, i + 1, ((long[])args[i])[0] );
                                break;
                            case 'S':
                                SAJvmFortify.checkedSetShort( stmt, i + 1, ((short[])args[i])[0] );
                                break;
                        }
                    }
                } else {
                    // Scalar inputs are rebound with setObject; a null becomes a VARCHAR NULL.
                    if( args[i] == null ) {
                        stmt.setNull( i + 1, java.sql.Types.VARCHAR );
                    } else {
                        SAJvmFortify.checkedSetObject( stmt, i + 1, args[i] );
                    }
                }
            }
        }
        // With a return value the trailing parm_mode placeholder sits at arg_cnt + 2, and without
        // one at arg_cnt + 1.
        if( has_return ) {
            if( tmp_return_val == null ) {
                stmt.setNull( arg_cnt + 1, java.sql.Types.VARCHAR );
            } else {
                SAJvmFortify.checkedSetObject( stmt, arg_cnt + 1, tmp_return_val );
            }
            stmt.setNull( arg_cnt + 2, java.sql.Types.LONGVARCHAR );
        } else {
            stmt.setNull( arg_cnt + 1, java.sql.Types.LONGVARCHAR );
        }
        // A single execute runs the delete, the insert and the set-output procedure.
        SAJvmFortify.checkedExecuteUpdate( stmt );
        is_in_transaction = false;
    }

    /**
     * Returns the column type text used in the result set table declaration and records in
     * typeVal[col] the JDBC type that getObject reads and setNull binds. Unsigned integers move to
     * the next wider type, and unknown types become long varchar, read as strings.
     */
    private String mapColumnType( int col, ResultSetMetaData rsmd, int[] typeVal )
    		throws SQLException {
        int java_sql_type = rsmd.getColumnType( col );
        typeVal[col] = java_sql_type;
        switch( java_sql_type ) {
            case Types.VARCHAR:
                return "varchar(" + rsmd.getColumnDisplaySize( col ) + ")";
            case Types.CHAR:
                return "char(" + rsmd.getColumnDisplaySize( col ) + ")";
            case Types.LONGVARCHAR:
                return "long varchar";
            case Types.TINYINT:
                return "tinyint";
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                String sql_int = null;
                // Only SMALLINT, INTEGER and BIGINT reach this switch, so sql_int is always set.
                switch( rsmd.getColumnType( col ) ) {
                    case Types.SMALLINT:
                        sql_int = "smallint";
                        break;
                    case Types.INTEGER:
                        sql_int = "int";
                        break;
                    case Types.BIGINT:
                        sql_int = "bigint";
                        break;
                }
                if ( rsmd.isSigned( col ) ) {
                    return sql_int;
                } else {
                	// Widening keeps unsigned values in range when they are read back; for example
                	// an unsigned int of 4000000000 is read with getLong as BIGINT, and an
                	// unsigned bigint is read as NUMERIC through getBigDecimal.
                	if ( java_sql_type == Types.SMALLINT ) {
                		typeVal[col] = Types.INTEGER;
                	} else if ( java_sql_type == Types.INTEGER ) {
                		typeVal[col] = Types.BIGINT;
                	} else {
                		typeVal[col] = Types.NUMERIC;
                	}
                    return "unsigned " + sql_int;
                }
            case Types.FLOAT:
                return "float";
            case Types.REAL:
                return "real";
            case Types.DOUBLE:
                return "double";
            case Types.DECIMAL:
            case Types.NUMERIC:
                // For example, a column of precision 10 and scale 2 becomes numeric(10,2).
                return "numeric(" + rsmd.getPrecision( col ) + "," + rsmd.getScale( col ) + ")";
            case Types.BIT:
                return "bit";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                return "timestamp";
            case Types.BINARY:
            case Types.VARBINARY:
                return "binary(" + rsmd.getColumnDisplaySize( col ) + ")";
            case Types.LONGVARBINARY:
                return "long binary";
            case Types.NCHAR:
                return "nchar(" + rsmd.getColumnDisplaySize( col ) + ")";
            case Types.NVARCHAR:
                return "nvarchar(" + rsmd.getColumnDisplaySize( col ) + ")";
            case Types.LONGNVARCHAR:
                return "long nvarchar";
            default:
            	typeVal[col] = java.sql.Types.LONGVARCHAR;
                return "long varchar";
        }
    }

    /**
     * Reads one column according to the type recorded by mapColumnType. Numeric and bit columns
     * become wrapper objects and yield null on SQL NULL through wasNull; strings, dates, decimals
     * and binaries come straight from their getters, and long binaries come back as a Blob.
     */
    private Object getObject( ResultSet rset, int col, int[] javaTypes )
    		throws SQLException {
        Object ret_val = null;
        
        switch( javaTypes[col] ) {
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                ret_val = rset.getString( col );
                break;
            case Types.BIT:
                boolean tmp_bool = rset.getBoolean( col );
                if( rset.wasNull() ) {
                    ret_val = null;
                } else {
                    ret_val = new Boolean( tmp_bool );
                }
                break;
            case Types.TINYINT:
                byte tmp_byte = rset.getByte( col );
                if( rset.wasNull() ) {
                    ret_val = null;
                } else {
                    ret_val = new Byte( tmp_byte );
                }
                break;
            case Types.SMALLINT:
                short tmp_sh = rset.getShort( col );
                if( rset.wasNull() ) {
                    ret_val = null;
                } else {
                    ret_val = new Short( tmp_sh );
                }
                break;
            case Types.INTEGER:
                int tmp_int = rset.getInt( col );
                if( rset.wasNull() ) {
                    ret_val = null;
                } else {
                    ret_val = new Integer( tmp_int );
                }
                break;
            case Types.BIGINT:
                long tmp_long = rset.getLong( col );
                if( rset.wasNull() ) {
                    ret_val = null;
                } else {
                    ret_val = new Long( tmp_long );
                }
                break;
            case Types.FLOAT:
            case Types.REAL:
                float tmp_float = rset.getFloat( col );
                if( rset.wasNull() ) {
                    ret_val = null;
                } else {
                    ret_val = new Float( tmp_float );
                }
                break;
            case Types.DOUBLE:
                double tmp_double = rset.getDouble( col );
                if( rset.wasNull() ) {
                    ret_val = null;
                } else {
                    ret_val = new Double( tmp_double );
                }
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
            	// Also reached for unsigned bigint columns, which mapColumnType records as
            	// NUMERIC.
            	ret_val = rset.getBigDecimal( col );
                break;
            case Types.DATE:
                ret_val = rset.getDate( col );
                break;
            case Types.TIME:
                ret_val = rset.getTime( col );
                break;
            case Types.TIMESTAMP:
                ret_val = rset.getTimestamp( col );
                break;
            case Types.BINARY:
            case Types.VARBINARY:
                ret_val = rset.getBytes( col );
                break;
            case Types.LONGVARBINARY:
                ret_val = rset.getBlob( col );
                break;
            default:
                ret_val = rset.getObject( col );
                break;
        }
        return ret_val;
    }

    /**
     * Parses the first eight characters, trimmed, as a hexadecimal id into next_rset_id and
     * returns the text after them. For example, "      1Fpkg.Cls.m()V" gives id 31 and
     * "pkg.Cls.m()V". A line shorter than eight characters or a non-hex id throws, and run reports
     * that as a handler failure.
     */
    private String extractResultSetID( String resultSetLine ) throws NumberFormatException {
    	// extract the new result set ID and return the rest of the line,
    	// starting after the end of the result set ID
    	String hexRSId = resultSetLine.substring( 0, 8 );
    	hexRSId = hexRSId.trim();
		next_rset_id = SAJvmFortify.cleanse( Integer.parseInt( hexRSId, 16 ) );
		final int curPos = 8;
    	
    	return resultSetLine.substring( curPos );
    }
    
    /**
     * Copies the result set in slot current_rset into a new temporary table named ExtEnvResultSet
     * plus next_rset_id and advances the slot. Nothing happens when the method takes no result
     * sets or the slot is empty. The source ResultSet and the insert statement are closed even if
     * the copy fails.
     */
    private void setupNextResultSet() throws SQLException {
        ResultSet rset = rsets[current_rset];
        if( !has_results || (rset == null) ) {
            return;
        }
        // The slot is cleared and the index advanced before copying, so a failed copy is not
        // retried on the next request.
        rsets[current_rset] = null;		// set to null indicating we're done with it
        ++current_rset;

        PreparedStatement stmt = null;
        try {
            Statement old_stmt = getStatement();
			currentResultSetTable = "ExtEnvResultSet" + next_rset_id;
            String sql = "DECLARE LOCAL TEMPORARY TABLE " + currentResultSetTable + "( ";

            ResultSetMetaData rsmd = rset.getMetaData();
            int col;
            String tmp_str;

            int[] typeVal = new int[rsmd.getColumnCount() + 1];
            for( col = 1; col <= rsmd.getColumnCount(); col++ ) {
                if( col > 1 ) {
                    sql += ", ";
                }
                // Column names are double-quoted; only columnNullable yields a null column, while
                // columnNullableUnknown is declared not null.
                tmp_str = sql + "\"" + rsmd.getColumnName( col ) + "\" ";
                tmp_str += mapColumnType( col, rsmd, typeVal );
                if( rsmd.isNullable( col ) == ResultSetMetaData.columnNullable ) {
                    sql = tmp_str + " null";
                } else {
                    sql = tmp_str + " not null";
                }
            }
            SAJvmFortify.checkedExecute( old_stmt, sql + " ) IN SYSTEM NOT TRANSACTIONAL" );
            sql = "INSERT INTO ExtEnvResultSet" + next_rset_id + " VALUES(";
            for( col = 0; col < rsmd.getColumnCount(); col++ ) {
                if( col > 0 ) {
                    sql += ",";
                }
                sql += "?";
            }
            // The insert has one placeholder per column, in metadata order.
            stmt = prepareStatement( sql + ")" );

            int row_count = 0;
            // Rows are sent in batches, each in its own transaction; for example 1234 rows go as
            // 500, 500 and then 234 after the loop.
            final int batch_max = 500;

            while( rset.next() ) { 
                for( col = 1; col <= rsmd.getColumnCount(); col++ ) {
        			Object ret_val = getObject( rset, col, typeVal );
                	// A null value is bound with the recorded JDBC type, so unsigned and unknown
                	// columns get NULLs of their mapped type.
                	if( !rset.wasNull() && ret_val != null ) {
                        SAJvmFortify.checkedSetObject( stmt, col, ret_val );
                    } else {
                        stmt.setNull( col, typeVal[col] );
                    }
                }
                stmt.addBatch();
                row_count++;
                if( row_count >= batch_max ) {
            		is_in_transaction = true;
                	SAJvmFortify.checkedExecute( old_stmt, "BEGIN TRANSACTION SAJVM_INSERT" );
                    stmt.executeBatch();
                    SAJvmFortify.checkedExecute( old_stmt, "COMMIT TRANSACTION SAJVM_INSERT" );
            		is_in_transaction = false;
                    row_count = 0;
                }
            }
            if( row_count > 0 ) {
        		is_in_transaction = true;
            	SAJvmFortify.checkedExecute( old_stmt, "BEGIN TRANSACTION SAJVM_INSERT" );
                stmt.executeBatch();
                SAJvmFortify.checkedExecute( old_stmt, "COMMIT TRANSACTION SAJVM_INSERT" );
        		is_in_transaction = false;
                row_count = 0;
            }
        } finally {
            rset.close();
            if( stmt != null ) {
                stmt.close();
            }
        }
    }

    /**
     * Also used by executeMethod before each call, so stale slots from an earlier method are never
     * copied.
     */
    private void initializeResultSets() {
        int i;

        for( i = 0; i < rsets.length; i++ ) {
            rsets[i] = null;
        }
        current_rset = 0;
    }

    /**
     * Invokes the static request handler with two integers parsed from the request line, after
     * making sure the handler has been resolved.
     */
    private void executeOmni( String line ) throws IOException,
        ClassNotFoundException, InstantiationException,
        NoSuchMethodException, IllegalAccessException,
        InvocationTargetException, SQLException {
        
        // try to get the omni method
        getOmniMethod();
        if ( OmniMethod == null ) {
            throw new ClassNotFoundException( "welredex.sa.omni.topjdbc" );
        }
        
        // strip out the 2 omni args, and turn into Objects
        int semicolonIdx = line.indexOf( ';' );
        // The two numbers are separated by a semicolon. For example, "12;34" gives the arguments
        // 12 and 34. A line with no semicolon makes indexOf return -1, and substring then throws.
        String arg1Str = line.substring( 0, semicolonIdx );
        String arg2Str = line.substring( semicolonIdx + 1 );
        
        Object[] omni_args = new Object[2];
        // A non-numeric part makes the Integer constructor throw NumberFormatException, which run
        // reports to the server.
        omni_args[0] = new Integer( arg1Str );
        omni_args[1] = new Integer( arg2Str );
        
        // Standard output is global, so it is pointed back at this connection before the handler
        // runs.
        System.setOut( print_stream );
        System.setErr( print_stream );
        // Reflection unboxes the two Integer objects into the method's int parameters; because
        // completion is not signalled here, run signals it on its next pass.
        OmniMethod.invoke( null, omni_args );
    }
    /**
     * Performs one method request: it loads the class, parses the name and signature, fills the
     * arguments, and invokes the static method inside BEGIN and COMMIT TRANSACTION SAJVM_EXECUTE.
     * On success it writes OUT and return values, copies the first result set and signals
     * completion. The parse calls must follow parseAndLoadClass, which decides whether cached
     * values are reused.
     */
    private void executeMethod( String line ) throws IOException,
        ClassNotFoundException, InstantiationException,
        NoSuchMethodException, IllegalAccessException,
        InvocationTargetException, SQLException, Throwable {

        ((SAClassLoader)cls_loader).didServerLoad = false;
        // The ResultSet array passed to the method must start empty, because setupNextResultSet
        // drains the slots in order.
        initializeResultSets();         // in case called method returns result sets, need to start clean

        Class myClass = parseAndLoadClass( line );
        // Null is returned only for a load-only request, which completes without invoking
        // anything.
        if( myClass == null ) {         // means asked to load the class itself
            signalComplete();
            return;
        }

        // need to instantiate the object
        // apparently there's no good way to tell if it was already instantiated,
        // so just catch the error if it was already done.
        if ( ((SAClassLoader)cls_loader).didServerLoad ) {
            // The flag is true only if the loader set it during parseAndLoadClass; creating an
            // instance runs the class's initialisation once. Instantiation failures are ignored,
            // and in that case the flag is left set.
            try {
                myClass.newInstance();
                ((SAClassLoader)cls_loader).didServerLoad = false;
            } catch( InstantiationException i ) {
            	/* do nothing */
            } catch( IllegalAccessException i ) {
            	/* do nothing */
            }
        }

        String method_name = parseMethodName( line );

        Class[] argTypes = parseSignatureArgs( line );
        Method method = myClass.getMethod( method_name, argTypes );
        // The arguments are fetched before the static check below, so the argument table is filled
        // even for a method that is then rejected.
        Object[] args = getMethodArgs( argTypes );

        System.setOut( print_stream );
        System.setErr( print_stream );

        if( !Modifier.isStatic( method.getModifiers() ) ) {
            throw new IllegalAccessException( "Method " + method.getName() + " is not static." );
        }		

        Statement old_stmt = getStatement();
        SAJvmFortify.checkedExecute( old_stmt, "BEGIN TRANSACTION SAJVM_EXECUTE" );
        Object ret_val = null;
        try {
            // The wrapper's cached statements are cleared before every invocation, so a statement
            // with the same text is not taken from an earlier call.
            clearSAJvmConnectionWrapperStatements();        // clean out so we don't get old versions if stmt text same!
            // A null receiver works only because the method was checked to be static.
            ret_val = method.invoke( null, args );
        } catch( Throwable t1 ) {
            try {
                SAJvmFortify.checkedExecute( old_stmt, "COMMIT TRANSACTION SAJVM_EXECUTE" );
            } catch( SQLException e ) {
                // just in case some sort of cursor or something is open from previous
                // Prepare's. Need to force the JVM to do its housecleaning!
                System.gc();
                // If the commit fails, the JVM collects garbage and runs finalization before a
                // second try; if that fails too, the wrapper's statements are closed and one final
                // commit is made. A failure of that last commit replaces the method's exception.
                System.runFinalization();
                try {
                    SAJvmFortify.checkedExecute( old_stmt, "COMMIT TRANSACTION SAJVM_EXECUTE" );
                } catch( SQLException e2 ) {
                    // get rid of all cached Statements, then try once more
                    closeSAJvmConnectionWrapperStatements();
                    // After the commit, the method's own Throwable is rethrown, and run reports
                    // it, unwrapping InvocationTargetException.
                    SAJvmFortify.checkedExecute( old_stmt, "COMMIT TRANSACTION SAJVM_EXECUTE" );
                }
            }
            // need to catch all exceptions that the method may throw
            throw t1;
        }

        // if there are no exceptions, method executed fine, so commit
        SAJvmFortify.checkedExecute( old_stmt, "COMMIT TRANSACTION SAJVM_EXECUTE" );
        // execution of the method completed with no exceptions, so need to
        // retrieve the info - OUT, INOUT, return values and result sets
        setOutAndReturnValue( argTypes, args, ret_val );

        // tell the server that we're done with this one
        setupNextResultSet();
        // OUT values are written before the first result set is copied and before completion is
        // signalled, so the server sees both when it resumes.
        signalComplete();
    }

    /**
     * Records the quoted current user on every call. When the request line and user match the
     * previous successful load, it returns the cached class and sets is_same_sig_as_before.
     * Otherwise it derives the class name by cutting at '(' and then at the last '.', for example
     * "pkg.Cls.m(I)V" becomes "pkg.Cls".
     */
    private Class parseAndLoadClass( String line_in ) throws ClassNotFoundException, SQLException {
        ResultSet user_rset = SAJvmFortify.checkedExecuteQuery( getStatement(), "select current user" );
        user_rset.next();
        current_user = "\"" + user_rset.getString( 1 ) + "\"";
        user_rset.close();

        // A null previous_user also matches, so the user check applies only once a miss has
        // recorded a user.
        if( (previous_sig != null) && ((previous_user == null) || previous_user.equals( current_user )) && previous_sig.equals( line_in ) ) {
            // signature (and user) same as before, so can reuse whatever we can of before.
            // ultimately return the class we used last time
            is_same_sig_as_before = true;
            return previous_class;
        }

        // can't reuse anything! oh well...
        previous_sig = null;
        // Clearing the cache first means a failed load leaves nothing for the next request to
        // reuse.
        previous_class = null;
        previous_user = current_user;
        is_same_sig_as_before = false;

		String original_line_in = line_in;
        int sigLoc = line_in.indexOf( '(' );
        if( sigLoc != -1 ) {
        	line_in = line_in.substring( 0, sigLoc );
        }

        sigLoc = line_in.lastIndexOf( '.' );
        if( sigLoc != -1 ) {
            line_in = line_in.substring( 0, sigLoc );
        }
        String class_name = line_in.trim();

        // A ClassNotFoundException thrown by the loader propagates to run, which reports it.
        Class class_factory = cls_loader.loadClass( class_name );
        
        // only way this happens is a request to load the class (not execute a method)
        // in which case the above load and instantiation has taken place, so we're done here.
        // Otherwise, it's a programming error (throw an exception)
        if( (class_factory == null) && class_name.equals( "sa.jvm.SAJvm.LoadedClasses" ) ) {
            // A null class is accepted only for the name sa.jvm.SAJvm.LoadedClasses; any other
            // null is reported as not found.
            return null;
        } else if( class_factory == null ) {
            throw new ClassNotFoundException( class_name );
        }

        // The cache is filled only after a class was found.
        previous_sig = original_line_in;
        previous_class = class_factory;
        return class_factory;
    }
    
    /**
     * Returns the text between the last '.' and '(', for example "m" for "pkg.Cls.m(I)V", or the
     * cached name when parseAndLoadClass found the same signature.
     */
    private String parseMethodName( String line_name ) {
        if( is_same_sig_as_before ) {
            return previous_method_name;
        }

        // either asked to load the class, or it's a new method call, so get the method
        previous_method_name = null;
        int sigLoc = line_name.indexOf( '(' );
        if( sigLoc != -1 ) {
            line_name = line_name.substring( 0, sigLoc ).trim();
        }

        sigLoc = line_name.lastIndexOf( '.' );
        if( sigLoc != -1 ) {
            line_name = line_name.substring( sigLoc + 1, line_name.length() );
        }
        previous_method_name = line_name.trim();
        return previous_method_name;
    }

    /**
     * Walks the descriptor between the first '(' and the first ')' to build the parameter classes
     * and the temporary table declaration, then adds a returnval column for a non-void return. For
     * example, pkg.Cls.m(ILjava/lang/String;)J gives int and String, with columns arg1 int, arg2
     * long varchar, returnval bigint and parm_mode long varchar.
     */
    private Class[] parseSignatureArgs( String line_in ) throws ClassNotFoundException, NoSuchMethodException {
        // The parameter is a class and method name followed by a JNI style signature,
        // e.g. pkg.Cls.method(ILjava/lang/String;)V ; spaces between argument IDs are skipped
        if( is_same_sig_as_before ) {
            // has_return and has_results keep the values set by the earlier parse of this same
            // signature; getOmniMethod's parse clears previous_sig, so it cannot leave them out of
            // step.
            declare_stmt = previous_declare_stmt;
            return previous_args;
        }
        // storage for arguments to previous method gone!
        previous_declare_stmt = null;
        previous_args = null;

        // The class array starts with 250 slots and grows by 250 whenever it fills.
        int max_args = 250;
        Class[] argTypes = new Class[max_args];
        int i = 0;
        boolean first_arg = true;
        declare_stmt = null;

        int pos = 0;
        int max = 0;
        boolean is_array = false;
        char current_char;
        String arg_type = null;
        Class base;
        String desc_spec;

        has_results = false;
        has_return = false;

        // A line without '(' or ')' is rejected as an unknown method.
        pos = line_in.indexOf( '(' );
        if( pos == -1 ) {
            throw new NoSuchMethodException( line_in );
        }
        pos++;
        max = line_in.indexOf( ')' );
        if( max == -1 ) {
            throw new NoSuchMethodException( line_in );
        }

        while( pos < max ) {
            arg_type = null;
            base = null;
            desc_spec = null;
            current_char = line_in.charAt( pos );

            if( current_char == ' ' ) {     // skip blanks
                pos++;
                continue;
            }

            if( current_char == 'L' ) { // a class or interface is passed in as a parm
                int next_pos = pos + 1;
                pos = line_in.indexOf( ';', next_pos );
                if( pos == -1 ) {
                    throw new NoSuchMethodException( line_in );
                }
                desc_spec = line_in.substring( next_pos, pos );
                pos++;

                // Classes are resolved through cls_loader without being initialised. An unknown
                // class throws ClassNotFoundException, and a known but unsupported one throws
                // NoSuchMethodException.
                base = Class.forName( desc_spec.replace( '/', '.' ), false, cls_loader );
                String class_name = base.getName();
                // Object parameters are limited to these nine classes; Timestamp maps to datetime,
                // and the Float wrapper maps to real while primitive float maps to float.
                if( class_name.equals( "java.lang.String" ) ) {
                    arg_type = "long varchar";
                } else if( class_name.equals( "java.math.BigDecimal" ) ) {
                    arg_type = "long varchar";
                } else if( class_name.equals( "java.sql.Date" ) ) {
                    arg_type = "date";
                } else if( class_name.equals( "java.sql.Time" ) ) {
                    arg_type = "time";
                } else if( class_name.equals( "java.sql.Timestamp" ) ) {
                    arg_type = "datetime";
                } else if( class_name.equals( "java.lang.Double" ) ) {
                    arg_type = "double";
                } else if( class_name.equals( "java.lang.Float" ) ) {
                    arg_type = "real";
                } else if( class_name.equals( "java.lang.Integer" ) ) {
                    arg_type = "int";
                } else if( class_name.equals( "java.lang.Long" ) ) {
                    arg_type = "bigint";
                } else {
                    throw new NoSuchMethodException( line_in );
                }
            } else if( current_char == '[' ) {          // All arrays will be treated alike.
                pos++;
                current_char = line_in.charAt( pos );

                // byte[] is bound as binary data and is not a one-element holder.
                if( current_char == 'B' ) {     // Special case of Binary data
                    base = Class.forName( "[B" );   // array of bytes
                    arg_type = "long binary";
                    pos++;
                } else if( current_char == '[' ) {      // array of arrays??
                    // byte[][] is a holder for one binary value; pos moves past both the second
                    // '[' and the 'B'.
                    if( line_in.charAt( pos + 1 ) == 'B' ) {    // Special case of "array of binary" data, i.e., array of array of bytes
                        base = Class.forName( "[[B" );  // an array of byte arrays
                        arg_type = "long binary";
                        pos += 2;
                        is_array = true;
                    } else {
                        is_array = true;
                    }
                } else if( current_char == 'L' ) {
                    int next_pos = pos + 1;
                    pos = line_in.indexOf( ';', next_pos );
                    if( pos == -1 ) {
                        throw new NoSuchMethodException( line_in );
                    }
                    desc_spec = line_in.substring( next_pos, pos );
                    pos++;
                    Class custom_base = Class.forName( desc_spec.replace( '/', '.' ), false, cls_loader );
                    String class_name = custom_base.getName();
                    // we handle two kinds of arrays - interface ResultSet and object types
                    if( class_name.equals( "java.sql.ResultSet" ) ) {
                        base = Class.forName( "[Ljava.sql.ResultSet;", false, cls_loader );
                        arg_type = "[Ljava.sql.ResultSet;";
                        has_results = true;
                        is_array = true;
                    } else if( class_name.equals( "java.lang.String" ) ) {
                        base = Class.forName( "[Ljava.lang.String;", false, cls_loader );
                        arg_type = "long varchar";
                        is_array = true;
                    } else if( class_name.equals( "java.math.BigDecimal" ) ) {
                        base = Class.forName( "[Ljava.math.BigDecimal;", false, cls_loader );
                        arg_type = "long varchar";
                        is_array = true;
                    } else if( class_name.equals( "java.sql.Date" ) ) {
                        base = Class.forName( "[Ljava.sql.Date;", false, cls_loader );
                        arg_type = "date";
                        is_array = true;
                    } else if( class_name.equals( "java.sql.Time" ) ) {
                        base = Class.forName( "[Ljava.sql.Time;", false, cls_loader );
                        arg_type = "time";
                        is_array = true;
                    } else if( class_name.equals( "java.sql.Timestamp" ) ) {
                        base = Class.forName( "[Ljava.sql.Timestamp;", false, cls_loader );
                        arg_type = "datetime";
                        is_array = true;
                    } else if( class_name.equals( "java.lang.Double" ) ) {
                        base = Class.forName( "[Ljava.lang.Double;", false, cls_loader );
                        arg_type = "double";
                        is_array = true;
                    } else if( class_name.equals( "java.lang.Float" ) ) {
                        base = Class.forName( "[Ljava.lang.Float;", false, cls_loader );
                        arg_type = "real";
                        is_array = true;
                    } else if( class_name.equals( "java.lang.Integer" ) ) {
                        base = Class.forName( "[Ljava.lang.Integer;", false, cls_loader );
                        arg_type = "int";
                        is_array = true;
                    } else if( class_name.equals( "java.lang.Long" ) ) {
                        base = Class.forName( "[Ljava.lang.Long;", false, cls_loader );
                        arg_type = "bigint";
                        is_array = true;
                    } else {
                        throw new NoSuchMethodException( line_in );
                    }
                } else {              // arg is any other type
                    // For other components pos still points at the component letter, so the next
                    // pass reads it as a primitive with is_array set; for example "[I" yields
                    // int[] with an int column.
                    is_array = true;
                }
            } else {              // primitive type
                // When the previous character was '[', is_array turns each primitive into its
                // one-element array holder class.
                switch( current_char ) {
                    case 'Z':		// boolean
                        if( is_array ) {
                            base = Class.forName( "[Z", false, cls_loader );
                        } else {
                            base = Boolean.TYPE;
                        }
                        arg_type = "bit";
                        break;
                    case 'B':		// byte
                        if( is_array ) {
                            base = Class.forName( "[B", false, cls_loader );
                        } else {
                            base = Byte.TYPE;
                        }
                        arg_type = "binary(1)";
                        break;
                    case 'C':		// char
                        if( is_array ) {
                            base = Class.forName( "[C", false, cls_loader );
                        } else {
                            base = Character.TYPE;
                        }
                        arg_type = "char(1)";
                        break;
                    case 'D':		// double
                        if( is_array ) {
                            base = Class.forName( "[D", false, cls_loader );
                        } else {
                            base = Double.TYPE;
                        }
                        arg_type = "double";
                        break;
                    case 'F':		// float
                        if( is_array ) {
                            base = Class.forName( "[F", false, cls_loader );
                        } else {
                            base = Float.TYPE;
                        }
                        arg_type = "float";
                        break;
                    case 'I':		// integer
                        if( is_array ) {
                            base = Class.forName( "[I", false, cls_loader );
                        } else {
                            base = Integer.TYPE;
                        }
                        arg_type = "int";
                        break;
                    case 'J':		// long
                        if( is_array ) {
                            base = Class.forName( "[J", false, cls_loader );
                        } else {
                            base = Long.TYPE;
                        }
                        arg_type = "bigint";
                        break;
                    case 'S':		// short
                        if( is_array ) {
                            base = Class.forName( "[S", false, cls_loader );
                        } else {
                            base = Short.TYPE;
                        }
                        arg_type = "smallint";
                        break;
                    // A V inside the parentheses sets no column type, so it adds neither a
                    // parameter nor a column.
                    case 'V':         // void
                        base = Void.TYPE;
                        arg_type = null;
                        break;
                    default:        // should never get here unless signature is bad
                        throw new NoSuchMethodException( line_in );
                }                   // switch statement
                // need to increment past this character
                pos++;
            }

            // The result set slot is recorded without a column, and is_array is cleared for the
            // next parameter.
            if( (arg_type != null) && arg_type.equals( "[Ljava.sql.ResultSet;" ) ) {
                argTypes[i] = base;
                i++;
                arg_type = null;
                is_array = false;
            }

            // Each supported parameter adds its class and a nullable column.
            if( arg_type != null ) {
                argTypes[i] = base;
                i++;
                // grow the array when it is full
                if( i >= max_args ) {
                    max_args += 250;
                    Class[] tmp_arg = new Class[max_args];
                    System.arraycopy( argTypes, 0, tmp_arg, 0, i );
                    argTypes = tmp_arg;
                }

                if( first_arg ) {
                    first_arg = false;
                    declare_stmt = DECLARE_START;
                } else {
                    declare_stmt += ", ";
                }
                // The column name uses i after it has been incremented, so the first column is
                // arg1.
                declare_stmt += ("arg" + i + " " + arg_type + " null");
                is_array = false;       // next arg type could be a scalar!
            }
        }

        // argTypes array is shrunk to actual size of # args necessary
        Class[] args = new Class[i];
        // Only the filled slots are kept.
        System.arraycopy( argTypes, 0, args, 0, i );

        // B        byte
        // C        char
        // D        double
        // F        float
        // I        int
        // J        long
        // Lclassname;  class or interface named class
        // S        short
        // V        void
        // Z        boolean
        // [        array of the following type

        // now need to determine if there's a return value
        String ret_val_type = null;
        // Whatever text follows the closing parenthesis is the return descriptor; ret_val_type
        // stays null when nothing follows.
        if( max+1 < line_in.length() ) {      // still something left to do
            // Everything after the first ')' is the return descriptor; for example ")I" leaves
            // "I".
            ret_val_type = line_in.substring( max+1 );		// skip close paren
        }
        // if we have a ret val, need to declare variable
        if( ret_val_type != null ) {
            ret_val_type = ret_val_type.trim();
            int len = ret_val_type.length();
            char ch;
            if( len > 0 ) {
                ch = ret_val_type.charAt( 0 );
                // Object returns accept the same nine classes as object parameters; anything else
                // throws NoSuchMethodException.
                if( ch == 'L' ) {
                    ret_val_type = ret_val_type.replace( '/', '.' );
                    if( ret_val_type.equals( "Ljava.lang.String;" ) ) {
                        ret_val_type = "long varchar";
                    } else if( ret_val_type.equals( "Ljava.math.BigDecimal;" ) ) {
                        ret_val_type = "long varchar";
                    } else if( ret_val_type.equals( "Ljava.sql.Date;" ) ) {
                        ret_val_type = "date";
                    } else if( ret_val_type.equals( "Ljava.sql.Time;" ) ) {
                        ret_val_type = "time";
                    } else if( ret_val_type.equals( "Ljava.sql.Timestamp;" ) ) {
                        ret_val_type = "datetime";
                    } else if ( ret_val_type.equals( "Ljava.lang.Double;" ) ) {
                        ret_val_type = "double";
                    } else if ( ret_val_type.equals( "Ljava.lang.Float;" ) ) {
                        ret_val_type = "real";
                    } else if ( ret_val_type.equals( "Ljava.lang.Integer;" ) ) {
                        ret_val_type = "int";
                    } else if ( ret_val_type.equals( "Ljava.lang.Long;" ) ) {
                        ret_val_type = "bigint";
                    } else {
                        throw new NoSuchMethodException( line_in );
                    }
                } else if ( ch == '[' && len == 2 ) {
                	if ( ret_val_type.charAt( 1 ) != 'B' ) {
                		throw new NoSuchMethodException( line_in );						
                	}
                	ret_val_type = "long binary";
                } else {
                    // Any other return descriptor must be a single primitive letter or V; V leaves
                    // the method without a return column.
                    if ( len != 1 ) {
                        throw new NoSuchMethodException( line_in );
                    }
                    switch( ch ) {
                        case 'Z':
                            ret_val_type = "bit";
                            break;
                        case 'B':
                            ret_val_type = "binary(1)";
                            break;
                        case 'C':
                            ret_val_type = "char(1)";
                            break;
                        case 'D':
                            ret_val_type = "double";
                            break;
                        case 'F':
                            ret_val_type = "float";
                            break;
                        case 'I':
                            ret_val_type = "int";
                            break;
                        case 'J':
                            ret_val_type = "bigint";
                            break;
                        case 'S':
                            ret_val_type = "smallint";
                            break;
                        case 'V':
                            ret_val_type = null;
                            break;
                        default:
                            throw new NoSuchMethodException( line_in );
                    }
                }
            } else {
                ret_val_type = null;
            }
        }
        // The return column always follows every argument column, matching the placeholder order
        // in setOutAndReturnValue.
        if( ret_val_type != null ) {
            has_return = true;
            if( first_arg ) {
                first_arg = false;
                declare_stmt = DECLARE_START;
            } else {
                declare_stmt += ", ";
            }
            declare_stmt += "returnval " + ret_val_type + " null";
        }
		// parm_mode is always the last column, and the suffix is added only when at least one
		// column exists, so declare_stmt stays null for a method with no arguments and no return
		// value.
		if ( declare_stmt != null ) {
			declare_stmt += ", parm_mode long varchar null";
			declare_stmt += " ) IN SYSTEM NOT TRANSACTIONAL";
		}
        // The results are cached so a repeat call with the same signature can skip this parse.
        previous_declare_stmt = declare_stmt;
        previous_args = args;
        return args;
    }
}
