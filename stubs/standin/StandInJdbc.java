// Stand-in for the database server's JDBC driver, for URLs that begin "jdbc:standin:"; not that driver.
// The JDBC objects are proxies with only the methods that the worker and a Java method's plain SQL call.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sql.rowset.serial.SerialBlob;

import standin.StandInServer.Request;
import standin.StandInServer.Session;

public class StandInJdbc {
    static final Pattern DECLARE = Pattern.compile( "(?i)declare local temporary table\\s+([^(\\s]+)\\s*\\((.*)\\)(\\s+in system not transactional)?" );
    static final Pattern COLUMN = Pattern.compile( "(?i)(\"[^\"]*\"|\\S+)\\s+(.+?)(\\s+not\\s+null|\\s+null)?" );
    static final Pattern INSERT = Pattern.compile( "(?i)insert into\\s+(\\S+)\\s+values\\s*\\((.*)\\)" );
    static final Pattern SELECT = Pattern.compile( "(?i)select\\s+(.+?)\\s+from\\s+(\\S+)" );
    static final Pattern DELETE = Pattern.compile( "(?i)(delete from|drop table if exists)\\s+(\\S+)" );
    static final Pattern PROCEDURE = Pattern.compile( "(?i)dbo\\.sajvm_JavaWorker_(\\w+)(?:\\s+(\\?|\\d+))?" );
    static final Pattern SIZE = Pattern.compile( "\\((\\d+)(?:\\s*,\\s*(\\d+))?\\)" );

    public static class StandInDriver implements Driver {
        /**
         * In this stub an unknown or dropped session gives null, and the password is read only
         * from PWD= in the URL, with Properties ignored. A JDBC Driver returns null only for a URL
         * it does not accept, and throws SQLException when connecting fails.
         */
        public Connection connect( String url, Properties info ) {
            Matcher m = Pattern.compile( "PWD=([^;]*)" ).matcher( url );
            Session session = acceptsURL( url ) && m.find() ? StandInServer.sessions.get( m.group( 1 ) ) : null;
            return session == null || session.dropped ? null : connection( session );
        }

        public boolean acceptsURL( String url ) {
            return url.startsWith( "jdbc:standin:" );
        }

        public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) {
            return new DriverPropertyInfo[0];
        }

        public int getMajorVersion() {
            return 1;
        }

        public int getMinorVersion() {
            return 0;
        }

        public boolean jdbcCompliant() {
            return false;
        }

        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException( "getParentLogger" );
        }
    }

    // A table of a connection, and the rows of a query.
    public static class Table {
        public final List<String> names = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        final List<Boolean> nullable = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();

        void add( String name, String type, boolean is_nullable ) {
            names.add( name );
            types.add( type );
            nullable.add( is_nullable );
        }

        int column( String name ) throws SQLException {
            for( int i = 0; i < names.size(); i++ ) {
                if( names.get( i ).equalsIgnoreCase( name ) ) {
                    return i;
                }
            }
            throw error( "Column '" + name + "' not found", "42S22", -143 );
        }
    }

    static SQLException error( String message, String state, int code ) {
        return new SQLException( message, state, code );
    }

    static <T> T proxy( Class<T> type, InvocationHandler handler ) {
        return type.cast( Proxy.newProxyInstance( StandInJdbc.class.getClassLoader(), new Class<?>[] { type }, ( p, m, a ) -> {
            if( m.getDeclaringClass() == Object.class ) {
                return m.getName().equals( "equals" ) ? p == a[0] : m.getName().equals( "hashCode" ) ? System.identityHashCode( p ) : type.getSimpleName();
            }
            return handler.invoke( p, m, a );
        } ) );
    }

    static Connection connection( Session session ) {
        return proxy( Connection.class, ( p, m, a ) -> {
            switch( m.getName() ) {
                // setAutoCommit is accepted and ignored here; any Connection method not listed
                // throws SQLFeatureNotSupportedException.
                case "setAutoCommit":
                    return null;
                case "isClosed":
                    return session.closed;
                case "close":
                    session.closed = true;
                    return null;
                case "createStatement":
                    return statement( session, null );
                case "prepareStatement":
                case "prepareCall":
                    return statement( session, (String)a[0] );
                default:
                    throw new SQLFeatureNotSupportedException( m.getName() );
            }
        } );
    }

    // A Statement, a PreparedStatement or a CallableStatement: sql is null for a plain Statement.
    static CallableStatement statement( Session session, String sql ) {
        Map<Integer, Object> params = new HashMap<>();
        List<Map<Integer, Object>> batch = new ArrayList<>();
        Object[] outs = new Object[3];
        boolean[] cancelled = { false };
        return proxy( CallableStatement.class, ( p, m, a ) -> {
            String name = m.getName();
            if( name.startsWith( "set" ) && a != null && a.length >= 2 && a[0] instanceof Integer ) {
                Object value = name.equals( "setNull" ) ? null : a[1];
                params.put( (Integer)a[0], value instanceof Blob ? ((Blob)value).getBytes( 1, (int)((Blob)value).length() ) : value );
                return null;
            }
            switch( name ) {
                // In this stub registerOutParameter records nothing, and close leaves the
                // statement usable. Under JDBC, further calls on a closed statement throw
                // SQLException.
                case "registerOutParameter":
                case "close":
                    return null;
                case "cancel":
                    cancelled[0] = true;
                    return null;
                case "addBatch":
                    batch.add( new HashMap<>( params ) );
                    return null;
                case "executeBatch":
                    for( Map<Integer, Object> row : batch ) {
                        run( session, sql, row, outs, cancelled );
                    }
                    // executeBatch reports 0 for every row, and executeUpdate always returns 0.
                    // JDBC gives each row's update count or SUCCESS_NO_INFO.
                    int[] counts = new int[batch.size()];
                    batch.clear();
                    return counts;
                case "execute":
                case "executeQuery":
                case "executeUpdate":
                    ResultSet rset = run( session, a == null ? sql : (String)a[0], params, outs, cancelled );
                    return name.equals( "execute" ) ? (Object)(rset != null) : name.equals( "executeQuery" ) ? rset : (Object)0;
                case "getInt":
                case "getString":
                    return convert( outs[(Integer)a[0]], m.getReturnType() );
                default:
                    throw new SQLFeatureNotSupportedException( name );
            }
        } );
    }

    /**
     * A result set here stays readable after its statement executes again, whereas JDBC closes a
     * statement's current ResultSet on re-execution. Getters take only a column index, not a
     * label, and close does nothing.
     */
    static ResultSet resultSet( Table table ) {
        int[] row = { -1 };
        boolean[] was_null = { false };
        return proxy( ResultSet.class, ( p, m, a ) -> {
            switch( m.getName() ) {
                case "next":
                    return ++row[0] < table.rows.size();
                case "close":
                    return null;
                case "wasNull":
                    return was_null[0];
                case "getMetaData":
                    return metaData( table );
            }
            if( !m.getName().startsWith( "get" ) || a == null || a.length != 1 || !(a[0] instanceof Integer) ) {
                throw new SQLFeatureNotSupportedException( m.getName() );
            }
            Object value = table.rows.get( row[0] )[(Integer)a[0] - 1];
            was_null[0] = value == null;
            return convert( value, m.getReturnType() );
        } );
    }

    static ResultSetMetaData metaData( Table table ) {
        return proxy( ResultSetMetaData.class, ( p, m, a ) -> {
            if( m.getName().equals( "getColumnCount" ) ) {
                return table.names.size();
            }
            int col = (Integer)a[0] - 1;
            String type = table.types.get( col );
            Matcher size = SIZE.matcher( type );
            boolean sized = size.find();
            switch( m.getName() ) {
                case "getColumnName":
                    return table.names.get( col );
                case "getColumnType":
                    return jdbcType( type );
                case "getColumnDisplaySize":
                case "getPrecision":
                    return sized ? Integer.parseInt( size.group( 1 ) ) : 0;
                case "getScale":
                    return sized && size.group( 2 ) != null ? Integer.parseInt( size.group( 2 ) ) : 0;
                case "isSigned":
                    return !type.startsWith( "unsigned " );
                case "isNullable":
                    return table.nullable.get( col ) ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
                default:
                    throw new SQLFeatureNotSupportedException( m.getName() );
            }
        } );
    }

    static final Map<String, Integer> TYPES = Map.ofEntries( Map.entry( "int", Types.INTEGER ), Map.entry( "integer", Types.INTEGER ),
        Map.entry( "bigint", Types.BIGINT ), Map.entry( "smallint", Types.SMALLINT ), Map.entry( "tinyint", Types.TINYINT ),
        Map.entry( "double", Types.DOUBLE ), Map.entry( "float", Types.FLOAT ), Map.entry( "real", Types.REAL ), Map.entry( "bit", Types.BIT ),
        Map.entry( "numeric", Types.NUMERIC ), Map.entry( "decimal", Types.NUMERIC ), Map.entry( "date", Types.DATE ), Map.entry( "time", Types.TIME ),
        Map.entry( "datetime", Types.TIMESTAMP ), Map.entry( "timestamp", Types.TIMESTAMP ), Map.entry( "char", Types.CHAR ),
        Map.entry( "varchar", Types.VARCHAR ), Map.entry( "long varchar", Types.LONGVARCHAR ), Map.entry( "binary", Types.BINARY ),
        Map.entry( "long binary", Types.LONGVARBINARY ) );

    static int jdbcType( String type ) throws SQLException {
        Integer jdbc_type = TYPES.get( type.replaceFirst( "^unsigned ", "" ).replaceFirst( "\\s*\\(.*", "" ) );
        if( jdbc_type == null ) {
            throw error( "Unknown data type '" + type + "'", "42000", -131 );
        }
        return jdbc_type;
    }

    // What a getter returns for a stored value: numbers from text, bytes as a Blob, and so on.
    static Object convert( Object value, Class<?> type ) throws SQLException {
        if( value instanceof Blob ) {
            value = ((Blob)value).getBytes( 1, (int)((Blob)value).length() );
        }
        if( type == Object.class || value == null && !type.isPrimitive() ) {
            return value;
        }
        if( value == null ) {
            value = "0";
        }
        String text = value instanceof byte[] ? new String( (byte[])value ) : value.toString();
        try {
            if( type == String.class ) {
                return text;
            } else if( type == byte[].class || type == Blob.class ) {
                byte[] bytes = value instanceof byte[] ? (byte[])value : text.getBytes();
                return type == Blob.class ? new SerialBlob( bytes ) : bytes;
            } else if( type == boolean.class ) {
                return text.equalsIgnoreCase( "true" ) || !text.equalsIgnoreCase( "false" ) && new BigDecimal( text.trim() ).signum() != 0;
            } else if( java.util.Date.class.isAssignableFrom( type ) ) {
                long ms = value instanceof java.util.Date ? ((java.util.Date)value).getTime() : -1;
                if( type == Time.class ) {
                    return ms == -1 ? Time.valueOf( text ) : new Time( ms );
                }
                if( type == Timestamp.class ) {
                    return ms == -1 ? Timestamp.valueOf( text ) : new Timestamp( ms );
                }
                return ms == -1 ? java.sql.Date.valueOf( text ) : new java.sql.Date( ms );
            }
            BigDecimal number = value instanceof Boolean ? ((Boolean)value ? BigDecimal.ONE : BigDecimal.ZERO) : new BigDecimal( text.trim() );
            switch( type.getName() ) {
                case "java.math.BigDecimal":
                    return number;
                case "int":
                    return number.intValue();
                case "long":
                    return number.longValue();
                case "short":
                    return number.shortValue();
                case "byte":
                    return number.byteValue();
                case "double":
                    return number.doubleValue();
                case "float":
                    return number.floatValue();
            }
        } catch( IllegalArgumentException e ) {
            throw error( "Cannot convert '" + text + "' to " + type.getSimpleName(), "07006", -157 );
        }
        throw new SQLFeatureNotSupportedException( "get " + type.getSimpleName() );
    }

    static Table table( Session session, String name ) throws SQLException {
        Table table = session.tables.get( key( name ) );
        if( table == null ) {
            throw error( "Table '" + name + "' not found", "42S02", -141 );
        }
        return table;
    }

    // The owner prefix "<user>". names the same table.
    static String key( String name ) {
        return name.substring( name.lastIndexOf( '.' ) + 1 ).replace( "\"", "" ).toLowerCase();
    }

    // A comma list, commas inside quotes or parentheses left alone.
    static List<String> split( String list ) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for( int i = 0; i < list.length(); i++ ) {
            char c = list.charAt( i );
            if( c == '\'' ) {
                quoted = !quoted;
            } else if( !quoted && (c == '(' || c == ')') ) {
                depth += c == '(' ? 1 : -1;
            } else if( !quoted && depth == 0 && c == ',' ) {
                items.add( list.substring( start, i ).trim() );
                start = i + 1;
            }
        }
        items.add( list.substring( start ).trim() );
        return items;
    }

    static Object literal( String item ) {
        if( item.equalsIgnoreCase( "null" ) ) {
            return null;
        } else if( item.startsWith( "'" ) ) {
            return item.substring( 1, item.length() - 1 ).replace( "''", "'" );
        } else if( item.toLowerCase().startsWith( "0x" ) ) {
            return HexFormat.of().parseHex( item.substring( 2 ) );
        }
        return item;
    }

    // The JavaWorker call: blocks until the next request, a cancel (-299) or a dropped session (-265).
    static void javaWorker( Session session, Object[] outs, boolean[] cancelled ) throws SQLException {
        while( true ) {
            if( session.dropped ) {
                throw error( "Connection was dropped", "08003", -265 );
            }
            if( cancelled[0] ) {
                cancelled[0] = false;
                throw error( "Statement interrupted by user", "57014", -299 );
            }
            try {
                Request request = session.queue.poll( 50, TimeUnit.MILLISECONDS );
                if( request != null ) {
                    session.current = request;
                    outs[1] = request.code;
                    outs[2] = request.line;
                    return;
                }
            } catch( InterruptedException e ) {
                throw error( "Statement interrupted", "57014", -299 );
            }
        }
    }

    // Runs each line of a statement text; parameters are taken in order across the lines.
    static ResultSet run( Session session, String text, Map<Integer, Object> params, Object[] outs, boolean[] cancelled )
            throws SQLException {
        ResultSet last = null;
        int next_param = 1;
        for( String line : text.split( "\n" ) ) {
            if( session.dropped ) {
                throw error( "Connection was dropped", "08003", -265 );
            } else if( session.closed ) {
                throw error( "Connection is closed", "08003", -101 );
            }
            String sql = line.trim().replaceFirst( "(?i)^exec\\s+", "" );
            Matcher m;
            // BEGIN and COMMIT TRANSACTION lines are skipped, so this stub never rolls anything
            // back.
            if( sql.isEmpty() || sql.matches( "(?i)(begin|commit) transaction\\s+\\w+" ) ) {
                continue;
            } else if( sql.toLowerCase().startsWith( "call dbo.sajvm_javaworker(" ) ) {
                javaWorker( session, outs, cancelled );
            } else if( (m = PROCEDURE.matcher( sql )).matches() ) {
                boolean has_param = "?".equals( m.group( 2 ) );
                last = StandInServer.procedure( session, m.group( 1 ).toLowerCase(), has_param ? params.get( next_param++ ) : null );
            } else if( sql.equalsIgnoreCase( "select current user" ) ) {
                Table user = new Table();
                user.add( "current user", "varchar(128)", false );
                user.rows.add( new Object[] { session.user } );
                last = resultSet( user );
            } else if( (m = DELETE.matcher( sql )).matches() ) {
                if( m.group( 1 ).toLowerCase().startsWith( "drop" ) ) {
                    session.tables.remove( key( m.group( 2 ) ) );
                } else {
                    table( session, m.group( 2 ) ).rows.clear();
                }
            } else if( (m = DECLARE.matcher( sql )).matches() ) {
                if( session.tables.containsKey( key( m.group( 1 ) ) ) ) {
                    throw error( "Item '" + m.group( 1 ) + "' already exists", "52010", -110 );
                }
                Table table = new Table();
                for( String column : split( m.group( 2 ) ) ) {
                    Matcher c = COLUMN.matcher( column );
                    if( !c.matches() ) {
                        throw error( "Syntax error near '" + column + "'", "42W04", -131 );
                    }
                    String type = c.group( 2 ).toLowerCase();
                    jdbcType( type );
                    table.add( c.group( 1 ).replace( "\"", "" ), type, c.group( 3 ) == null || !c.group( 3 ).toLowerCase().contains( "not" ) );
                }
                session.tables.put( key( m.group( 1 ) ), table );
            } else if( (m = INSERT.matcher( sql )).matches() ) {
                Table table = table( session, m.group( 1 ) );
                List<String> items = split( m.group( 2 ) );
                if( items.size() != table.names.size() ) {
                    throw error( "Wrong number of values for INSERT", "53002", -207 );
                }
                Object[] row = new Object[items.size()];
                for( int i = 0; i < row.length; i++ ) {
                    row[i] = items.get( i ).equals( "?" ) ? params.get( next_param++ ) : literal( items.get( i ) );
                }
                table.rows.add( row );
            } else if( (m = SELECT.matcher( sql )).matches() ) {
                Table table = table( session, m.group( 2 ) );
                Table result = new Table();
                List<Integer> columns = new ArrayList<>();
                for( String name : m.group( 1 ).trim().equals( "*" ) ? table.names : split( m.group( 1 ) ) ) {
                    int col = table.column( name );
                    columns.add( col );
                    result.add( table.names.get( col ), table.types.get( col ), table.nullable.get( col ) );
                }
                for( Object[] row : table.rows ) {
                    result.rows.add( columns.stream().map( col -> row[col] ).toArray() );
                }
                last = resultSet( result );
            } else {
                throw error( "Syntax error near '" + sql + "'", "42W04", -131 );
            }
        }
        return last;
    }
}
