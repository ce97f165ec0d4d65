package org.eclipse.birt.report.data.oda.subjdbc;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mysql.cj.jdbc.MysqlDataSource;

public class SubOdaJdbcDriverTest
{
	static final List<String> ROWS = Arrays.asList( "1 alpha", "2 beta" );
	static final String BAD_URL = "jdbc:mysql://localhost:3306/odatest_missing";
	static IReportEngine engine;

	/** In-JVM JNDI: the names bound in a map; an unbound name throws NameNotFoundException. */
	public static class Jndi implements InitialContextFactory
	{
		static final Map<String, Object> bound = new HashMap<String, Object>( );

		public Context getInitialContext( Hashtable<?, ?> env )
		{
			return context( bound );
		}

		static Context context( Map<String, Object> names )
		{
			return (Context) Proxy.newProxyInstance( Jndi.class.getClassLoader( ), new Class<?>[]{Context.class}, ( p, m, a ) -> {
				if ( !m.getName( ).equals( "lookup" ) )
					return null;
				if ( !names.containsKey( a[0].toString( ) ) )
					throw new NameNotFoundException( a[0].toString( ) );
				return names.get( a[0].toString( ) );
			} );
		}
	}

	@BeforeClass
	public static void start( ) throws Exception
	{
		SubjdbcExample.insertRows( );
		engine = SubjdbcExample.startEngine( );
	}

	@AfterClass
	public static void stop( )
	{
		engine.destroy( );
		Platform.shutdown( );
	}

	@After
	public void unbind( )
	{
		Jndi.bound.clear( );
		System.clearProperty( Context.INITIAL_CONTEXT_FACTORY );
	}

	static MysqlDataSource pool( String password )
	{
		MysqlDataSource ds = new MysqlDataSource( );
		ds.setURL( SubjdbcExample.URL );
		ds.setUser( "brinonix" );
		ds.setPassword( password );
		System.setProperty( Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName( ) );
		return ds;
	}

	@Test
	public void pooledConnectionFromJndiUnderEitherName( ) throws Exception
	{
		Jndi.bound.put( "ConcurroDS", pool( "brinonix" ) );
		assertEquals( ROWS, SubjdbcExample.rows( engine, new HashMap<String, Object>( ), BAD_URL ) );

		Jndi.bound.clear( );
		Jndi.bound.put( "java:/comp/env", Jndi.context( Map.of( "jdbc/ConcurroDS", pool( "brinonix" ) ) ) );
		assertEquals( ROWS, SubjdbcExample.rows( engine, new HashMap<String, Object>( ), BAD_URL ) );
	}

	@Test
	public void withoutJndiThePlainJdbcPropertiesOfTheDataSource( ) throws Exception
	{
		assertEquals( ROWS, SubjdbcExample.rows( engine, new HashMap<String, Object>( ), null ) );
	}

	@Test
	public void aPoolThatRefusesTheConnectionFallsBackToThePlainProperties( ) throws Exception
	{
		Jndi.bound.put( "ConcurroDS", pool( "wrong" ) );
		assertEquals( ROWS, SubjdbcExample.rows( engine, new HashMap<String, Object>( ), null ) );
	}
}
