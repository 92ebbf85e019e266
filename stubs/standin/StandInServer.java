// Stand-in for the database server that hosts the Java worker; not that server. It issues cookies, hands
// requests to the worker, answers the worker's statements from in-memory tables, and is the host API of the
// tests and of its console (main).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import standin.StandInJdbc.Table;
import welredex.sa.jvm.SAJvmMain;

public class StandInServer {
    static final Map<String, byte[]> classes = new ConcurrentHashMap<>();
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final AtomicInteger last_id = new AtomicInteger();

    static {
        try {
            DriverManager.registerDriver( new StandInJdbc.StandInDriver() );
        } catch( SQLException e ) {
            throw new ExceptionInInitializerError( e );
        }
    }

    // What the worker sent back for one request.
    public static class Request {
        final int code;
        final int id;
        final String line;
        final Object[] values;
        String modes = "";
        public Object return_value;
        public final Map<Integer, Object> outs = new TreeMap<>();
        public String exception;
        public final List<String> printed = Collections.synchronizedList( new ArrayList<>() );
        public Table result_set;
        final CountDownLatch done = new CountDownLatch( 1 );

        Request( int code, String line, Object[] values ) {
            this.code = code;
            this.values = values;
            if( code >= 2002 && code <= 2004 ) {
                id = last_id.incrementAndGet();
                this.line = String.format( "%8X", id ) + line;
            } else {
                id = 0;
                this.line = line;
            }
            if( code == 2002 ) {
                modes = parmModes( line );
            }
        }
    }

    // One worker's session: its cookie's requests and its connection's tables.
    static class Session {
        final String user;
        final BlockingQueue<Request> queue = new LinkedBlockingQueue<>();
        final Map<String, Table> tables = new ConcurrentHashMap<>();
        volatile boolean dropped = false;
        volatile boolean closed = false;
        volatile Request current = null;

        Session( String user ) {
            this.user = user;
        }
    }

    public static void install( Path folder ) throws IOException {
        try( Stream<Path> files = Files.walk( folder ) ) {
            for( Path file : (Iterable<Path>)files.filter( f -> f.toString().endsWith( ".class" ) )::iterator ) {
                String name = folder.relativize( file ).toString().replace( file.getFileSystem().getSeparator(), "." );
                classes.put( name.substring( 0, name.length() - ".class".length() ), Files.readAllBytes( file ) );
            }
        }
    }

    // cookie: "<user>:<random>"
    public static String issue( String cookie ) {
        sessions.put( cookie, new Session( cookie.substring( 0, cookie.indexOf( ':' ) ) ) );
        return cookie;
    }

    public static void drop( String cookie ) {
        sessions.get( cookie ).dropped = true;
    }

    public static boolean closed( String cookie ) {
        return sessions.get( cookie ).closed;
    }

    // Hands the worker a request; for 2002 to 2005, waits for its Complete.
    public static Request send( String cookie, int code, String line, Object... values ) throws InterruptedException {
        Request request = new Request( code, line, values );
        sessions.get( cookie ).queue.add( request );
        if( code >= 2002 && code <= 2005 && !request.done.await( 60, TimeUnit.SECONDS ) ) {
            throw new IllegalStateException( "no Complete for " + line );
        }
        return request;
    }

    // One character an argument: N for IN (a scalar or byte[]), O for INOUT; a ResultSet[] has none.
    static String parmModes( String line ) {
        int open = line.indexOf( '(' );
        int close = line.indexOf( ')' );
        StringBuilder modes = new StringBuilder();
        Matcher m = Pattern.compile( "(\\[*)(L[^;]*;|[^ ])" ).matcher( open >= 0 && close > open ? line.substring( open + 1, close ) : "" );
        while( m.find() ) {
            if( !m.group( 2 ).equals( "Ljava/sql/ResultSet;" ) ) {
                modes.append( m.group( 1 ).isEmpty() || m.group( 0 ).equals( "[B" ) ? 'N' : 'O' );
            }
        }
        return modes.toString();
    }

    // The server's side of a procedure the worker calls: dbo.sajvm_JavaWorker_<name> [value]
    static ResultSet procedure( Session session, String name, Object value ) throws SQLException {
        Request request = session.current;
        if( request == null && !name.equals( "swapstreams" ) ) {
            throw StandInJdbc.error( "no request for " + name, "42000", -131 );
        }
        switch( name ) {
            case "fillargs":
                if( !request.modes.isEmpty() ) {
                    Table args = StandInJdbc.table( session, "ExtEnvMethodArgs_JAVA" );
                    Object[] row = new Object[args.names.size()];
                    for( int i = 0; i < request.values.length; i++ ) {
                        row[args.column( "arg" + (i + 1) )] = request.values[i];
                    }
                    row[args.column( "parm_mode" )] = request.modes;
                    args.rows.add( row );
                }
                return null;
            case "setoutputandreturn":
                Table args = StandInJdbc.table( session, "ExtEnvMethodArgs_JAVA" );
                Object[] row = args.rows.get( 0 );
                if( args.names.contains( "returnval" ) ) {
                    request.return_value = row[args.column( "returnval" )];
                }
                for( int i = 0; i < request.modes.length(); i++ ) {
                    if( request.modes.charAt( i ) == 'O' ) {
                        request.outs.put( i + 1, row[args.column( "arg" + (i + 1) )] );
                    }
                }
                return null;
            case "complete":
                request.result_set = session.tables.get( "extenvresultset" + request.id );
                request.done.countDown();
                return null;
            case "setexception":
                request.exception = (String)value;
                return null;
            case "print":
                request.printed.add( (String)value );
                return null;
            case "swapstreams":
                return null;
            case "getclass":
                Table found = new Table();
                found.add( "class_file", "long binary", true );
                if( classes.containsKey( value ) ) {
                    found.rows.add( new Object[] { classes.get( value ) } );
                }
                return StandInJdbc.resultSet( found );
            default:
                throw StandInJdbc.error( "procedure sajvm_JavaWorker_" + name + " not found", "42000", -131 );
        }
    }

    static List<Object> words( String line ) {
        List<Object> words = new ArrayList<>();
        Matcher m = Pattern.compile( "'([^']*)'|(\\S+)" ).matcher( line );
        while( m.find() ) {
            words.add( m.group( 1 ) != null ? m.group( 1 ) : m.group( 2 ).equals( "null" ) ? null : m.group( 2 ) );
        }
        return words;
    }

    static String text( Object value ) {
        return value instanceof byte[] ? "0x" + HexFormat.of().formatHex( (byte[])value ) : String.valueOf( value );
    }

    static void show( PrintStream console, Request request ) {
        request.printed.forEach( line -> console.println( "java: " + line ) );
        if( request.exception != null ) {
            console.println( "exception: " + request.exception );
        }
        if( request.return_value != null ) {
            console.println( "return: " + text( request.return_value ) );
        }
        request.outs.forEach( ( position, value ) -> console.println( "out " + position + ": " + text( value ) ) );
        if( request.result_set != null ) {
            console.println( "result set " + request.id + ": " + String.join( ", ", request.result_set.names ) );
            for( Object[] row : request.result_set.rows ) {
                List<String> values = new ArrayList<>();
                for( Object value : row ) {
                    values.add( text( value ) );
                }
                console.println( String.join( ", ", values ) );
            }
        }
        console.println( "done" );
    }

    // args: the folders whose class files are installed
    public static void main( String[] args ) throws Exception {
        for( String folder : args ) {
            install( Paths.get( folder ) );
        }
        String cookie = issue( "dba:" + UUID.randomUUID() );
        PrintStream console = System.out;
        Thread jvm = new Thread( () -> {
            try {
                SAJvmMain.main( new String[] { "jdbc:standin:", "DBN=demo;", cookie } );
            } catch( Exception e ) {
                e.printStackTrace( console );
            }
        } );
        jvm.start();
        BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
        String line;
        while( (line = in.readLine()) != null && !line.trim().equals( "quit" ) ) {
            List<Object> words = words( line );
            String command = words.isEmpty() ? "" : String.valueOf( words.get( 0 ) );
            if( command.equals( "call" ) && words.size() > 1 ) {
                show( console, send( cookie, 2002, (String)words.get( 1 ), words.subList( 2, words.size() ).toArray() ) );
            } else if( command.equals( "next" ) || command.equals( "restart" ) ) {
                show( console, send( cookie, command.equals( "next" ) ? 2003 : 2004, "" ) );
            } else if( command.equals( "omni" ) && words.size() > 1 ) {
                show( console, send( cookie, 2005, (String)words.get( 1 ) ) );
            } else if( !command.isEmpty() ) {
                console.println( "commands: call <pkg.Cls.method(sig)ret> [value ...], next, restart, omni <n>;<m>, quit" );
            }
        }
        send( cookie, 2001, "" );
        jvm.join();
    }
}
