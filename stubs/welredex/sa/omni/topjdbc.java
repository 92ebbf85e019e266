// Stand-in for the server's remote-data (TopJDBC) module, which the server hands the worker; not that module.
package welredex.sa.omni;

public class topjdbc {
    public topjdbc() {
    }

    public static void OmniRequest( int first, int second ) {
        System.out.println( "OmniRequest " + first + " " + second );
    }
}
