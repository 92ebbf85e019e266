/*
 * Gathers the worker package's JDBC calls behind static checked* methods. Each of these passes its
 * arguments straight to one Connection, Statement or PreparedStatement method and adds no check of
 * its own, so nulls, bad indexes and database errors surface as that JDBC method's own exceptions.
 * SAClassLoader and SAOutputStream build their procedure calls through checkedPrepareStatement,
 * checkedSetString and checkedExecute. The two cleanse overloads hand back their argument
 * unchanged.
 */
package welredex.sa.jvm;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

// Each checked* wrapper makes exactly the JDBC call its name says and returns what it returns.
public class SAJvmFortify {
    /**
     * The caller owns the returned statement and must close it after use.
     */
    public static PreparedStatement checkedPrepareStatement( Connection con, String sql )
            throws SQLException {
        return con.prepareStatement( sql );
    }

    public static CallableStatement checkedPrepareCall( Connection con, String sql )
            throws SQLException {
        return con.prepareCall( sql );
    }

    public static boolean checkedExecute( PreparedStatement stmt )
            throws SQLException {
        return stmt.execute();
    }

    /**
     * The SQL text goes to the driver as given, with no parameters, so any value must already be
     * written into the string.
     */
    public static boolean checkedExecute( Statement stmt, String sql )
            throws SQLException {
        return stmt.execute( sql );
    }

    /**
     * Returns the driver's update count, which is 0 when no row changed.
     */
    public static int checkedExecuteUpdate( PreparedStatement stmt )
            throws SQLException {
        return stmt.executeUpdate();
    }

    public static int checkedExecuteUpdate( Statement stmt, String sql )
            throws SQLException {
        return stmt.executeUpdate( sql );
    }

    public static ResultSet checkedExecuteQuery( Statement stmt, String sql )
            throws SQLException {
        return stmt.executeQuery( sql );
    }

    /**
     * place is the 1-based JDBC parameter index: 1 binds the first ? of the prepared text.
     */
    public static void checkedSetBlob( PreparedStatement stmt, int place, Blob val )
            throws SQLException {
        stmt.setBlob( place, val );
    }

    public static void checkedSetBoolean( PreparedStatement stmt, int place, boolean val )
            throws SQLException {
        stmt.setBoolean( place, val );
    }

    public static void checkedSetBytes( PreparedStatement stmt, int place, byte[] val )
            throws SQLException {
        stmt.setBytes( place, val );
    }

    public static void checkedSetDate( PreparedStatement stmt, int place, java.sql.Date val )
            throws SQLException {
        stmt.setDate( place, val );
    }

    public static void checkedSetDouble( PreparedStatement stmt, int place, double val )
            throws SQLException {
        stmt.setDouble( place, val );
    }

    public static void checkedSetFloat( PreparedStatement stmt, int place, float val )
            throws SQLException {
        stmt.setFloat( place, val );
    }

    public static void checkedSetInt( PreparedStatement stmt, int place, int val )
            throws SQLException {
        stmt.setInt( place, val );
    }

    public static void checkedSetLong( PreparedStatement stmt, int place, long val )
            throws SQLException {
        stmt.setLong( place, val );
    }

    /**
     * The driver picks the SQL type from the value's Java class.
     */
    public static void checkedSetObject( PreparedStatement stmt, int place, Object val )
            throws SQLException {
        stmt.setObject( place, val );
    }

    public static void checkedSetShort( PreparedStatement stmt, int place, short val )
            throws SQLException {
        stmt.setShort( place, val );
    }

    public static void checkedSetString( PreparedStatement stmt, int place, String val )
            throws SQLException {
        stmt.setString( place, val );
    }

    public static void checkedSetTime( PreparedStatement stmt, int place, Time val )
            throws SQLException {
        stmt.setTime( place, val );
    }

    public static void checkedSetTimestamp( PreparedStatement stmt, int place, Timestamp val )
            throws SQLException {
        stmt.setTimestamp( place, val );
    }

    /**
     * Returns the same reference it is given, so null comes back as null and no character is
     * changed.
     */
    public static String cleanse( String val ) {
        return val;
    }

    public static int cleanse( int val ) {
        return val;
    }
}
