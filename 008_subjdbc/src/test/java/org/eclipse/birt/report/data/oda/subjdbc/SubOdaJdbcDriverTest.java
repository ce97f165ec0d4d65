/*
 * Runs the subjdbc design in one BIRT engine shared by all tests and expects the two rows inserted
 * into odatest. The connection can come from a DataSource bound in the in-JVM JNDI under
 * ConcurroDS or under java:/comp/env then jdbc/ConcurroDS. It can also come from the design's own
 * JDBC properties, either with nothing bound or with a bound pool whose password is refused.
 */
package org.eclipse.birt.report.data.oda.subjdbc;

import static org.eclipse.birt.report.data.oda.subjdbc.SubjdbcExample.pool;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.data.oda.subjdbc.SubjdbcExample.Jndi;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SubOdaJdbcDriverTest
{
	/**
	 * The rows insertRows stores, in the form rows() gives them: each row's cells joined by single
	 * spaces.
	 */
	static final List<String> ROWS = Arrays.asList( "1 alpha", "2 beta" );
	/**
	 * Replaces the design's odaURL, so getting the expected rows shows the connection came from
	 * the JNDI pool.
	 */
	static final String BAD_URL = "jdbc:mysql://localhost:3306/odatest_missing";
	static IReportEngine engine;

	@BeforeClass
	public static void start( ) throws Exception
	{
		SubjdbcExample.insertRows( );
		engine = SubjdbcExample.startEngine( );
	}

	@AfterClass
	public static void stop( )
	{
		// The engine is destroyed before the platform it was created on is shut down.
		engine.destroy( );
		Platform.shutdown( );
	}

	@After
	public void unbind( )
	{
		// bound is static and pool() sets the factory property, so both are reset to keep the next
		// test free of earlier bindings.
		Jndi.bound.clear( );
		System.clearProperty( Context.INITIAL_CONTEXT_FACTORY );
	}

	@Test
	public void pooledConnectionFromJndiUnderEitherName( ) throws Exception
	{
		Jndi.bound.put( "ConcurroDS", pool( "brinonix" ) );
		assertEquals( ROWS, SubjdbcExample.rows( engine, new HashMap<String, Object>( ), BAD_URL ) );

		Jndi.bound.clear( );
		// Looking up "java:/comp/env" returns a nested proxy Context, whose lookup of
		// "jdbc/ConcurroDS" returns the pool.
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
		// The bound pool uses a wrong password, and a null URL keeps the design's own properties
		// for the fallback.
		Jndi.bound.put( "ConcurroDS", pool( "wrong" ) );
		assertEquals( ROWS, SubjdbcExample.rows( engine, new HashMap<String, Object>( ), null ) );
	}
}
