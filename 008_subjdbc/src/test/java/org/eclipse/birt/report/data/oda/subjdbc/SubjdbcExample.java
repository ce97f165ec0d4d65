/*
 * Sets up and runs the subjdbc report design for the tests and for main. insertRows resets the
 * sub_items table in odatest to two known rows. pool builds a MySQL DataSource and makes Jndi the
 * initial context factory. startEngine starts the BIRT platform and engine, and rows runs the
 * design to HTML in memory and scrapes its table rows. Jndi.bound is static state read by every
 * context Jndi creates; callers bind names before rows and clear them after. startEngine must come
 * before rows, and Platform.shutdown after engine.destroy.
 */
package org.eclipse.birt.report.data.oda.subjdbc;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

import com.mysql.cj.jdbc.MysqlDataSource;

/**
 * Runs subjdbc.rptdesign (data source extension org.eclipse.birt.report.data.oda.subjdbc) in a
 * BIRT report engine against the odatest database and prints its rows; as an application server
 * would, main first binds a DataSource on that database under ConcurroDS in JNDI.
 */
public class SubjdbcExample
{
	/**
	 * insertRows uses this URL with createDatabaseIfNotExist added, and pool uses it as is.
	 */
	static final String URL = "jdbc:mysql://localhost:3306/odatest";

	/** In-JVM JNDI: the names bound in a map; an unbound name throws NameNotFoundException. */
	public static class Jndi implements InitialContextFactory
	{
		/**
		 * Static, so every context Jndi creates sees the same bindings, including ones added
		 * later.
		 */
		static final Map<String, Object> bound = new HashMap<String, Object>( );

		/**
		 * The environment is ignored, and each call wraps the live map.
		 */
		public Context getInitialContext( Hashtable<?, ?> env )
		{
			return context( bound );
		}

		static Context context( Map<String, Object> names )
		{
			// Every Context method other than lookup returns null. Keys are compared by toString,
			// so a String and a Name with the same text find the same entry.
			return (Context) Proxy.newProxyInstance( Jndi.class.getClassLoader( ), new Class<?>[]{Context.class}, ( p, m, a ) -> {
				if ( !m.getName( ).equals( "lookup" ) )
					return null;
				// An unbound name throws NameNotFoundException, a NamingException, just as a real
				// context's lookup would.
				if ( !names.containsKey( a[0].toString( ) ) )
					throw new NameNotFoundException( a[0].toString( ) );
				return names.get( a[0].toString( ) );
			} );
		}
	}

	/**
	 * The password parameter lets a test bind a pool whose connections the server refuses.
	 */
	static MysqlDataSource pool( String password )
	{
		MysqlDataSource ds = new MysqlDataSource( );
		ds.setURL( URL );
		ds.setUser( "brinonix" );
		ds.setPassword( password );
		// Binding a pool also switches JNDI to Jndi, because InitialContext reads this system
		// property when no environment names a factory.
		System.setProperty( Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName( ) );
		return ds;
	}

	public static void main( String[] args ) throws Exception
	{
		insertRows( );
		Jndi.bound.put( "ConcurroDS", pool( "brinonix" ) );
		IReportEngine engine = startEngine( );
		// A null URL keeps the design's own odaURL.
		for ( String row : rows( engine, new HashMap<String, Object>( ), null ) )
			System.out.println( row );
		engine.destroy( );
		Platform.shutdown( );
	}

	static void insertRows( ) throws Exception
	{
		// createDatabaseIfNotExist, a MySQL Connector/J URL option, creates odatest on the first
		// run.
		try (java.sql.Connection c = DriverManager.getConnection( URL + "?createDatabaseIfNotExist=true", "brinonix", "brinonix" );
				java.sql.Statement s = c.createStatement( ))
		{
			s.execute( "create table if not exists sub_items (id int primary key, name varchar(40))" );
			// Emptying the table first keeps the insert from hitting duplicate primary keys on
			// later runs, so it always holds exactly rows 1 and 2.
			s.execute( "delete from sub_items" );
			s.execute( "insert into sub_items values (1, 'alpha'), (2, 'beta')" );
		}
	}

	static IReportEngine startEngine( ) throws Exception
	{
		EngineConfig config = new EngineConfig( );
		// The platform starts with the same config that is then given to the engine factory.
		Platform.startup( config );
		return ( (IReportEngineFactory) Platform.createFactoryObject( IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY ) )
				.createReportEngine( config );
	}

	/** Runs the design (with odaURL replaced when url is given) and returns its table rows. */
	static List<String> rows( IReportEngine engine, Map<String, Object> appContext, String url ) throws Exception
	{
		// The design is reopened on every call, so an odaURL changed for one run does not carry
		// over to the next.
		IReportRunnable design = engine.openReportDesign( SubjdbcExample.class.getResourceAsStream( "/subjdbc.rptdesign" ) );
		if ( url != null )
			( (ReportDesignHandle) design.getDesignHandle( ) ).findDataSource( "ds" ).setProperty( "odaURL", url );
		IRunAndRenderTask task = engine.createRunAndRenderTask( design );
		task.setAppContext( appContext );
		ByteArrayOutputStream out = new ByteArrayOutputStream( );
		HTMLRenderOption option = new HTMLRenderOption( );
		option.setOutputFormat( "html" );
		option.setOutputStream( out );
		task.setRenderOption( option );
		// Run errors are collected rather than thrown. The task is closed first, then the first
		// error is rethrown.
		task.run( );
		List<?> errors = task.getErrors( );
		task.close( );
		if ( !errors.isEmpty( ) )
			throw (Exception) errors.get( 0 );
		List<String> rows = new ArrayList<String>( );
		// Each match runs from a <tr> to the nearest </tr> with no other <tr> in between, so
		// nested tables give only their innermost rows. DOTALL lets a row span lines.
		Matcher row = Pattern.compile( "<tr[^>]*>((?:(?!<tr).)*?)</tr>", Pattern.DOTALL ).matcher( out.toString( "UTF-8" ) );
		while ( row.find( ) )
		{
			// Tags become spaces, then the text is trimmed and whitespace runs collapse, so
			// "<td>1</td><td>alpha</td>" gives "1 alpha". Rows with no text are dropped.
			String cells = row.group( 1 ).replaceAll( "<[^>]*>", " " ).trim( ).replaceAll( "\\s+", " " );
			if ( !cells.isEmpty( ) )
				rows.add( cells );
		}
		return rows;
	}
}
