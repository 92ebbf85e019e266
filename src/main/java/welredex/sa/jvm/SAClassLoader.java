package welredex.sa.jvm;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// Loads the classes that are installed in the database, through the worker's connection.
public class SAClassLoader extends ClassLoader {
    /**
     * Defined at most once per loader. loadOmniResource checks findLoadedClass first, because a
     * second defineClass of the same name throws LinkageError.
     */
    private static final String OMNI_CLASS = "welredex.sa.omni.topjdbc";

    private Connection con = null;
    /**
     * Set once any class has been defined from the database. Nothing here resets it.
     */
    public boolean didServerLoad = false;

    public SAClassLoader( Connection con ) {
        // The parent is this class's own loader, so any name it can resolve is never looked up in
        // the database. Only names the parent cannot find reach findClass.
        super( SAClassLoader.class.getClassLoader() );
        this.con = con;
    }

    // A request only to load classes names this class: the caller completes it at once.
    public Class loadClass( String name ) throws ClassNotFoundException {
        if( name.equals( "sa.jvm.SAJvm.LoadedClasses" ) ) {
            return null;
        }
        return super.loadClass( name );
    }

    protected Class findClass( String name ) throws ClassNotFoundException {
        try {
            PreparedStatement stmt = SAJvmFortify.checkedPrepareStatement( con, "dbo.sajvm_JavaWorker_GetClass ?" );
            SAJvmFortify.checkedSetString( stmt, 1, name );
            ResultSet rset = stmt.executeQuery();
            // No row and a NULL column both end as ClassNotFoundException.
            byte[] class_bytes = rset.next() ? rset.getBytes( 1 ) : null;
            rset.close();
            stmt.close();
            if( class_bytes == null ) {
                throw new ClassNotFoundException( name );
            }
            Class loaded = defineClass( name, class_bytes, 0, class_bytes.length );
            // Set only after defineClass has succeeded.
            didServerLoad = true;
            return loaded;
        } catch( SQLException e ) {
            // A database failure reaches the caller as ClassNotFoundException, with the
            // SQLException as its cause.
            throw new ClassNotFoundException( name, e );
        }
    }

    // TopJDBC is defined here, not by the parent, so that it reaches the server's classes.
    public synchronized void loadOmniResource() {
        if( findLoadedClass( OMNI_CLASS ) != null ) {
            return;
        }
        // The bytes come from the parent's resources, but this loader defines them. Classes that
        // TopJDBC names therefore resolve here, and so can come from the database.
        try( InputStream in = getParent().getResourceAsStream( OMNI_CLASS.replace( '.', '/' ) + ".class" ) ) {
            // A missing resource defines nothing and raises nothing.
            if( in != null ) {
                byte[] class_bytes = in.readAllBytes();
                defineClass( OMNI_CLASS, class_bytes, 0, class_bytes.length );
            }
        } catch( IOException e ) {
            // SAJvm reports the class missing
        }
    }

    public void CleanUp() {
        // Classes already defined stay usable. findClass needs the connection, so nothing new can
        // come from the database after this.
        con = null;
    }
}
