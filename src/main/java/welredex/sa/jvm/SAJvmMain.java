/*
 * Starts one SAJvm thread per cookie on a single shared JDBC driver, then polls the threads from
 * the calling thread until all have ended. A JVM shutdown hook asks every worker to stop. Workers
 * are started and notified in the constructor, so watch must follow construction.
 */
package welredex.sa.jvm;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

// The start: a worker per cookie, watched every second until none is alive.
public class SAJvmMain {
    private SAJvm[] workers;

    public SAJvmMain( String connStrBase, String connName, String[] cookies )
            throws SQLException {
        // Throws SQLException when no registered driver accepts the URL base, before any worker is
        // made.
        Driver driver = DriverManager.getDriver( connStrBase );
        workers = new SAJvm[cookies.length];
        for( int i = 0; i < cookies.length; i++ ) {
            workers[i] = new SAJvm( connName, cookies[i], null, driver, connStrBase );
            workers[i].start();
            workers[i].doNotify();
        }
    }

    public void shutDown() {
        for( SAJvm worker : workers ) {
            worker.setMustShutDown();
            worker.issueCancel();
            worker.doNotify();
        }
    }

    public void watch() throws InterruptedException {
        boolean any_alive = true;
        while( any_alive ) {
            Thread.sleep( 1000 );
            any_alive = false;
            for( SAJvm worker : workers ) {
                if( worker.isAlive() ) {
                    any_alive = true;
                    worker.checkConnection();
                    if( worker.is_waiting ) {
                        worker.doNotify();
                    }
                }
            }
        }
    }

    // args: the connection string base, the connection name, then one cookie a worker
    public static void main( String[] args ) throws Exception {
        // With fewer than two arguments the length is negative and NegativeArraySizeException is
        // thrown. With exactly two there are no workers, so watch returns after its first
        // one-second sleep.
        String[] cookies = new String[args.length - 2];
        System.arraycopy( args, 2, cookies, 0, cookies.length );
        SAJvmMain jvm_main = new SAJvmMain( args[0], args[1], cookies );
        Runtime.getRuntime().addShutdownHook( new Thread( jvm_main::shutDown ) );
        jvm_main.watch();
    }
}
