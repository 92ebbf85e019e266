/*
 * Compiles the Calc source once into a temporary folder and installs those classes with
 * StandInServer. Each test starts a real SAJvmMain with one issued cookie on the jdbc:standin:
 * URL, running its watch loop on a thread of its own. Tests drive the worker through
 * StandInServer.send with a request code, a text line and values. They check the returned
 * Request's return value, exception text, out values, result set and printed lines. After each
 * test, every worker started in it is shut down and awaited, and the saved System streams are put
 * back.
 */
package welredex.sa.jvm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.StandInServer.Request;

// Runs the worker as the server starts it: SAJvmMain in this JVM, the stand-in server as its host.
class SAJvmTest {
    /**
     * Calc is compiled only at test time into a folder outside the class path and reaches the
     * worker through StandInServer.install. made counts constructor runs. swap and flip return
     * results through element 0 of their array parameters. pets and kinds fill ResultSet[] slots
     * from temporary tables on the worker thread's own connection, which needs the current thread
     * to be an SAJvm.
     */
    static final String CALC = String.join( "\n",
        "import java.sql.*;",
        "public class Calc {",
        "    static int made = 0;",
        "    public Calc() { made++; }",
        "    public static int add( int a, int b ) { return a + b; }",
        "    public static int made() { return made; }",
        "    public static void swap( String[] text, int[] number ) { text[0] = text[0] + \"!\"; number[0] = number[0] * 2; }",
        "    public static void fail( String why ) throws Exception { throw new Exception( why ); }",
        "    public static void shout( String text ) { System.out.println( text.toUpperCase() ); }",
        "    public static String omniLoader() throws Exception {",
        "        return Class.forName( \"welredex.sa.omni.topjdbc\", false, Calc.class.getClassLoader() ).getClassLoader().getClass().getSimpleName();",
        "    }",
        "    public int notStatic() { return 1; }",
        "    public static void list( java.util.List<String> items ) { }",
        "    public static void flip( byte[][] data ) { for( int i = 0; i < data[0].length; i++ ) data[0][i] = (byte)~data[0][i]; }",
        "    static Statement statement() throws SQLException {",
        "        return ( (welredex.sa.jvm.SAJvm)Thread.currentThread() ).getThreadConnection().createStatement();",
        "    }",
        "    public static void pets( ResultSet[] sets ) throws SQLException {",
        "        Statement stmt = statement();",
        "        stmt.execute( \"DROP TABLE IF EXISTS pets\" );",
        "        stmt.execute( \"DECLARE LOCAL TEMPORARY TABLE pets( name varchar(20) not null, legs int null )\" );",
        "        stmt.execute( \"INSERT INTO pets VALUES( 'cat', 4 )\" );",
        "        stmt.execute( \"INSERT INTO pets VALUES( 'snake', null )\" );",
        "        sets[0] = stmt.executeQuery( \"SELECT * FROM pets\" );",
        "        sets[1] = stmt.executeQuery( \"SELECT name FROM pets\" );",
        "    }",
        "    public static int count( ResultSet[] sets ) throws SQLException { pets( sets ); return 2; }",
        "    public static void kinds( ResultSet[] sets ) throws SQLException {",
        "        Statement stmt = statement();",
        "        stmt.execute( \"DECLARE LOCAL TEMPORARY TABLE kinds( big unsigned int null, amount numeric(10,2) null, raw binary(4) null, note varchar(10) null )\" );",
        "        stmt.execute( \"INSERT INTO kinds VALUES( 4000000000, 12.34, 0x01020304, null )\" );",
        "        sets[0] = stmt.executeQuery( \"SELECT * FROM kinds\" );",
        "    }",
        "}" );

    /**
     * ends waits at most ten seconds for the watch loop, which returns only after no worker of
     * that SAJvmMain is alive, and reports whether it stopped in time.
     */
    record Worker( String cookie, SAJvmMain start, Thread watcher ) {
        boolean ends() throws InterruptedException {
            watcher.join( 10000 );
            return !watcher.isAlive();
        }
    }

    PrintStream out;
    PrintStream err;
    List<Worker> workers = new ArrayList<>();
    Worker worker;

    @BeforeAll
    static void install( @TempDir Path dir ) throws Exception {
        Path source = dir.resolve( "Calc.java" );
        Files.writeString( source, CALC );
        String classes = dir.resolve( "classes" ).toString();
        // The compiler gets the test class path so that Calc's reference to welredex.sa.jvm.SAJvm
        // resolves; any exit code but 0 fails the whole class.
        assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null,
            "-cp", System.getProperty( "java.class.path" ), "-d", classes, source.toString() ) );
        StandInServer.install( Path.of( classes ) );
    }

    @BeforeEach
    void startWorker() throws SQLException {
        // The streams are saved first so that stopWorkers can put them back if a run replaced
        // them.
        out = System.out;
        err = System.err;
        worker = start( StandInServer.issue( "dba:" + UUID.randomUUID() ) );
    }

    @AfterEach
    void stopWorkers() throws InterruptedException {
        // Every worker in the list is stopped, including ones a test later replaced in the worker
        // field.
        for( Worker started : workers ) {
            started.start().shutDown();
            started.ends();
        }
        System.setOut( out );
        System.setErr( err );
    }

    Worker start( String cookie ) throws SQLException {
        SAJvmMain start = new SAJvmMain( "jdbc:standin:", "DBN=test;", new String[] { cookie } );
        // watch runs off the test thread so the test can send requests while it polls; an
        // interrupt just ends the thread.
        Thread watcher = new Thread( () -> {
            try {
                start.watch();
            } catch( InterruptedException e ) {
            }
        } );
        watcher.start();
        Worker started = new Worker( cookie, start, watcher );
        workers.add( started );
        return started;
    }

    Request send( int code, String line, Object... values ) throws InterruptedException {
        return StandInServer.send( worker.cookie(), code, line, values );
    }

    Request call( String line, Object... values ) throws InterruptedException {
        // Every Java method call in these tests uses code 2002; the line is class, method name and
        // JVM descriptor.
        return send( 2002, line, values );
    }

    @Test
    void callReturnsValueOfClassFromServerInstantiatedOnce() throws Exception {
        assertEquals( 5, call( "Calc.add(II)I", 2, 3 ).return_value );
        // made() returning 1 after one add call means exactly one Calc had been constructed by
        // then.
        assertEquals( 1, call( "Calc.made()I" ).return_value );
    }

    @Test
    void inoutValuesComeBack() throws Exception {
        Request swapped = call( "Calc.swap([Ljava/lang/String;[I)V", "hi", 21 );
        assertNull( swapped.exception );
        // outs is indexed by parameter position from 1: "hi" comes back as "hi!" and 21 doubled to
        // 42.
        assertEquals( "hi!", swapped.outs.get( 1 ) );
        assertEquals( 42, swapped.outs.get( 2 ) );
    }

    @Test
    void resultSetsComeWithTheCallThenNextAndNoneAfterRestart() throws Exception {
        Request first = call( "Calc.pets([Ljava/sql/ResultSet;)V" );
        assertEquals( List.of( "name", "legs" ), first.result_set.names );
        assertArrayEquals( new Object[] { "cat", 4 }, first.result_set.rows.get( 0 ) );
        assertArrayEquals( new Object[] { "snake", null }, first.result_set.rows.get( 1 ) );
        // The call carries the result set from sets[0]; a 2003 request then yields sets[1], which
        // has only the name column.
        assertEquals( List.of( "name" ), send( 2003, "" ).result_set.names );

        call( "Calc.pets([Ljava/sql/ResultSet;)V" );
        // After a fresh pets call, a 2004 request and a later 2003 both give no result set.
        assertNull( send( 2004, "" ).result_set );
        assertNull( send( 2003, "" ).result_set );

        Request counted = call( "Calc.count([Ljava/sql/ResultSet;)I" );
        assertEquals( 2, counted.return_value );
        assertEquals( List.of( "name", "legs" ), counted.result_set.names );
    }

    @Test
    void exceptionReachesCallerAndWorkerServesNextCall() throws Exception {
        assertEquals( "java.lang.Exception: boom", call( "Calc.fail(Ljava/lang/String;)V", "boom" ).exception );
        assertEquals( 3, call( "Calc.add(II)I", 1, 2 ).return_value );
    }

    @Test
    void printedLineReachesServer() throws Exception {
        assertEquals( List.of( "HELLO THERE" ), call( "Calc.shout(Ljava/lang/String;)V", "hello there" ).printed );
    }

    @Test
    void omniRequestReachesTopJdbcDefinedByClassLoader() throws Exception {
        // After request 2005, the loader that defined topjdbc, as Calc sees it, must be an
        // SAClassLoader.
        assertEquals( List.of( "OmniRequest 12 34" ), send( 2005, "12;34" ).printed );
        assertEquals( "SAClassLoader", call( "Calc.omniLoader()Ljava/lang/String;" ).return_value );
    }

    @Test
    void loadedClassesRequestCompletesWithNothingElse() throws Exception {
        // This is the name SAClassLoader.loadClass answers with null; the call must finish with no
        // exception, no value and no printed line.
        Request loaded = call( "sa.jvm.SAJvm.LoadedClasses.load()V" );
        assertNull( loaded.exception );
        assertNull( loaded.return_value );
        assertTrue( loaded.printed.isEmpty() );
    }

    @Test
    void startStopsWorkersOnShutDownOnCode2001AndWhenDroppedAsleep() throws Exception {
        worker.start().shutDown();
        assertTrue( worker.ends() );
        assertTrue( StandInServer.closed( worker.cookie() ) );

        worker = start( StandInServer.issue( "dba:" + UUID.randomUUID() ) );
        send( 2001, "" );
        assertTrue( worker.ends() );

        worker = start( StandInServer.issue( "dba:" + UUID.randomUUID() ) );
        // After request 2006, dropping the session must still end the worker within ten seconds.
        send( 2006, "" );
        StandInServer.drop( worker.cookie() );
        assertTrue( worker.ends() );
    }

    @Test
    void connectRetriesUntilCookieIsIssued() throws Exception {
        String cookie = "late:" + UUID.randomUUID();
        new Thread( () -> {
            try {
                // The cookie is issued half a second after the worker starts, so its first connect
                // finds no session, yet the add call must still return 5.
                Thread.sleep( 500 );
            } catch( InterruptedException e ) {
            }
            StandInServer.issue( cookie );
        } ).start();
        worker = start( cookie );
        assertEquals( 5, call( "Calc.add(II)I", 2, 3 ).return_value );
    }

    @Test
    void signatureErrorsReachCaller() throws Exception {
        // A missing class, a List parameter and an instance method each come back as exception
        // text.
        assertEquals( "java.lang.ClassNotFoundException: NoSuch", call( "NoSuch.m()V" ).exception );
        assertEquals( "java.lang.NoSuchMethodException: Calc.list(Ljava/util/List;)V", call( "Calc.list(Ljava/util/List;)V", "x" ).exception );
        assertEquals( "java.lang.IllegalAccessException: Method notStatic is not static.", call( "Calc.notStatic()I" ).exception );
    }

    @Test
    void sameSignatureTwiceTakesTheNewValues() throws Exception {
        assertEquals( 5, call( "Calc.add(II)I", 2, 3 ).return_value );
        // The same descriptor with new arguments must give 9, not the 5 of the first call.
        assertEquals( 9, call( "Calc.add(II)I", 4, 5 ).return_value );
    }

    @Test
    void omniRequestBetweenCallsOfTheSameSignature() throws Exception {
        String swap = "Calc.swap([Ljava/lang/String;[I)V";
        call( swap, "a", 1 );
        call( swap, "b", 2 );
        assertEquals( List.of( "OmniRequest 12 34" ), send( 2005, "12;34" ).printed );
        Request again = call( swap, "c", 3 );
        assertNull( again.exception );
        assertEquals( "c!", again.outs.get( 1 ) );
    }

    @Test
    void inoutBytesOver256KiBComeBack() throws Exception {
        // 300 KiB of 0x0F is past 256 KiB; flip inverts each byte to 0xF0, and all of it must come
        // back.
        byte[] data = new byte[300 * 1024];
        Arrays.fill( data, (byte)0x0F );
        byte[] flipped = new byte[data.length];
        Arrays.fill( flipped, (byte)0xF0 );
        assertArrayEquals( flipped, (byte[])call( "Calc.flip([[B)V", (Object)data ).outs.get( 1 ) );
    }

    @Test
    void resultSetKeepsUnsignedNumericBinaryAndNullColumns() throws Exception {
        Object[] row = call( "Calc.kinds([Ljava/sql/ResultSet;)V" ).result_set.rows.get( 0 );
        // 4000000000 exceeds the int maximum 2147483647, so the unsigned int column must arrive as
        // a long.
        assertEquals( 4000000000L, row[0] );
        assertEquals( new BigDecimal( "12.34" ), row[1] );
        assertArrayEquals( new byte[] { 1, 2, 3, 4 }, (byte[])row[2] );
        assertNull( row[3] );
    }
}
