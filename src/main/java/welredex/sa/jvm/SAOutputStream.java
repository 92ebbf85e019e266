/*
 * Buffers the written bytes until a newline, then hands the buffered text, without the newline, to
 * the dbo.sajvm_JavaWorker_Print procedure on the given connection; flush and close send any
 * unfinished tail.
 */
package welredex.sa.jvm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

// Sends what the Java code prints to the server, a line at a time.
public class SAOutputStream extends OutputStream {
    private Connection con = null;
    private ByteArrayOutputStream line = new ByteArrayOutputStream();

    public SAOutputStream( Connection con ) {
        this.con = con;
    }

    public synchronized void write( int b ) throws IOException {
        // A newline with nothing buffered still sends an empty string, and a carriage return stays
        // in the text.
        if( b == '\n' ) {
            send();
        } else {
            line.write( b );
        }
    }

    public synchronized void flush() throws IOException {
        if( line.size() > 0 ) {
            send();
        }
    }

    public void close() throws IOException {
        flush();
    }

    private void send() throws IOException {
        // Decodes with the platform default charset. The buffer is cleared before the call, so a
        // failed print loses the line instead of sending it again later.
        String text = line.toString();
        line.reset();
        try {
            PreparedStatement stmt = SAJvmFortify.checkedPrepareStatement( con, "dbo.sajvm_JavaWorker_Print ?" );
            SAJvmFortify.checkedSetString( stmt, 1, text );
            SAJvmFortify.checkedExecute( stmt );
            stmt.close();
        } catch( SQLException e ) {
            throw new IOException( e.getMessage(), e );
        }
    }
}
