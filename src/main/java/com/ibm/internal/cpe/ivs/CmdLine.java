/*
 * Reads the command-line flags into a map, installs a console logger as the shared Trace, then
 * dispatches on the -cmd value. The commands show.timezones, test.connection, test.upload and
 * test.config run without connecting to the object store. Every other command first needs -url,
 * -user and -objectstore, then its own checks on the libraries directory, configuration file and
 * groups. It then prompts for a missing password, connects through CommonOE and hands the work to
 * a Deployer. The finally block disconnects and prints whether the run completed or aborted.
 */
package com.ibm.internal.cpe.ivs;

import java.io.File;
import java.util.HashMap;
import java.util.TimeZone;

public class CmdLine {
	private final static boolean dbgCmdLine = false;

	public static void main(String[] args) {
		CommonOE commonOE = null;
		boolean completed = true;
		try {
			out("IVS Installer");
			
			boolean planA = false;
			boolean verbose = false;
			// Each known flag is seeded with null so that containsKey recognises it; a flag that
			// is never given stays null, and the checks below read that null as missing.
			HashMap<String,String> params = new HashMap<String, String>();
			
			params.put( "-cmd", null );
			params.put( "-url", null );
			params.put( "-user", null );
			params.put( "-password", null );
			params.put( "-objectstore", null );
			params.put( "-clientsecret", null );
			params.put( "-configfile", null );
			params.put( "-libraries", null );
			params.put( "-testvideo", null );
			params.put( "-adminsgroup", null );
			params.put( "-usersgroup", null );
			
			for ( int i=0; i<args.length; i++ )
			{
				// Flag names are matched case-sensitively, while -verbose and -planA ignore case.
				// A flag in last position has no following value and stays null. The value is not
				// skipped, so in "-cmd deploy" the word "deploy" is also tested as a flag and
				// matches nothing.
				if ( params.containsKey( args[i] ) )
				{
					if ( args.length > i+1 ) {
						params.put( args[i], args[i+1].trim() );
					}
				}
				else if ( args[i].compareToIgnoreCase( "-verbose" ) == 0 )
				{
					verbose = true;
				}
				else if ( args[i].compareToIgnoreCase( "-planA" ) == 0 )
				{
					planA = true;
				}
			}

			ConsoleLog logger = new ConsoleLog();
			if ( verbose ) {
				if ( verbose )
					logger.verbose();
				else
					logger.summary();
			}
			// This must come before every later Trace.getInstance() call, because JsonHelper,
			// IVSConfiguration and CommonOE are all handed that shared instance.
			Trace.setInstance( logger );

			String cmd = params.get( "-cmd" );
			if ( cmd == null ) {
				usage();
				return;
			}

			// validate required parameters for command
			if ( cmd.compareToIgnoreCase("show.timezones") == 0 ) {
				String[] ids = TimeZone.getAvailableIDs();
				for ( int i=0; i<ids.length; i++ )
					out( ids[i] );
				return;
			}
			else if ( cmd.compareToIgnoreCase("test.connection") == 0 || cmd.compareToIgnoreCase("test.upload") == 0 ) {
				// getClientSecret prompts on the console when -clientsecret is absent or empty.
				String clientSecret = getClientSecret( params );
				String testvideo = null;
				if ( cmd.compareToIgnoreCase("test.upload") == 0 ) {
					testvideo = params.get("-testvideo");
				}
				String configfile = params.get("-configfile");
				String configJson = JsonHelper.fileToString( Trace.getInstance(), configfile );
				VideoTest vt = new VideoTest();
				vt.setup( configJson, clientSecret );
				vt.logon();
				out( "successful connection to video service");
				// The logon above has already run, so test.upload without -testvideo still checks
				// the connection before it reports the missing parameter.
				if ( cmd.compareToIgnoreCase("test.upload") == 0 ) {
					if ( testvideo == null ) {
						out("missing testvideo parameter");
						return;
					}
					String videoId = vt.upload( testvideo, "test.video", "test.video" );
					out("video uploaded: " + videoId);
				}
				return;
			}
			else if ( cmd.compareToIgnoreCase("test.config") == 0 ) {
				String configfile = params.get("-configfile");
				String configJson = JsonHelper.fileToString( Trace.getInstance(), configfile );
				IVSConfiguration config = IVSConfiguration.jsonToInstance( Trace.getInstance(), configJson, "sample" );
				out( "IVSConfiguration: " + config.toString() );
				return;
			}


			String url = params.get("-url");
			String user = params.get("-user");
			String objectStore = params.get("-objectstore");
			String password = params.get("-password");
			String clientSecret = null;
			String configfile = params.get("-configfile");
			String libraries = params.get("-libraries");
			String adminsGroup = params.get("-adminsgroup");
			String usersGroup = params.get("-usersgroup");

			// This check covers every remaining command, including unknown ones. An unrecognised
			// command that lacks any of these three flags therefore prints this message rather
			// than "invalid command".
			if ( url == null || user == null || objectStore == null  ) {
				out("missing url, user, objectstore");
				usage();
				return;
			}


			if ( cmd.compareToIgnoreCase("deploy") == 0 || cmd.compareToIgnoreCase("update.clientsecret") == 0 ) {
				clientSecret = getClientSecret(params);
			}
			// The -libraries value must name an existing directory; a path that exists but is a
			// file is rejected separately.
			if ( cmd.compareToIgnoreCase("deploy") == 0 || cmd.compareToIgnoreCase("upgrade") == 0 || cmd.compareToIgnoreCase("create.codemodule") == 0 ) {
				if ( libraries == null ) {
					out("missing libraries directory");
					usage();
					return;
				}
				File f1 = new File( libraries );
				if ( f1.exists() == false ) {
					out("libraries directory doesn't exist: " + libraries );
					return;
				}
				if ( f1.isDirectory() == false ) {
					out("libraries directory isn't a directory: " + libraries );
					return;
				}
			}
			if ( cmd.compareToIgnoreCase("deploy") == 0 || cmd.compareToIgnoreCase("upgrade") == 0 || cmd.compareToIgnoreCase("update.configuration") == 0 ) {
				if ( configfile == null ) {
					out("missing configuration filename");
					usage();
					return;
				}

				File f = new File( configfile );
				if ( f.exists() == false ) {
					out( "configuration file doesn't exist: " + configfile );
					return;
				}
			}
			if ( cmd.compareToIgnoreCase("deploy") == 0 || cmd.compareToIgnoreCase("upgrade") == 0 ) {
				if ( adminsGroup == null ) {
					out("missing adminsgroup parameter");
					usage();
					return;
				}
				if ( usersGroup == null ) {
					out("missing usersgroup parameter");
					usage();
					return;
				}
			}

			// A missing or empty -password makes readPassword prompt without echoing the input.
			if ( password == null || password.equals("") ) {
				char[] pwd = System.console().readPassword("password for user [" + user + "] " );
				password = new String( pwd );
			}
	
			out("Establishing connection");
			// commonOE is assigned before connecting, so the finally block disconnects even if the
			// connection or a later Deployer call throws.
			commonOE = new CommonOE( Trace.getInstance() );
			commonOE.setParameters( url, objectStore, user, password, configfile, libraries );
			commonOE.connectToObjectStore();

			if ( cmd.compareToIgnoreCase("upgrade") == 0 ) {
				// Only upgrade, update.clientsecret and update.configuration pass true as the
				// first Deployer argument; deploy and delete.metadata pass false.
				Deployer deployer = new Deployer( true, verbose, commonOE, planA );
				deployer.upgrade( adminsGroup, usersGroup );
				return;
			}
			if ( cmd.compareToIgnoreCase("deploy") == 0 ) {
				Deployer deployer = new Deployer( false, verbose, commonOE, planA );
				deployer.deploy( clientSecret, adminsGroup, usersGroup );
				completed = true;
				return;
			}

			if ( cmd.compareToIgnoreCase("update.clientsecret") == 0 ) {
				Deployer deployer = new Deployer( true, verbose, commonOE, planA );
				deployer.updateClientSecret( clientSecret );
				completed = true;
				return;
			}
			if ( cmd.compareToIgnoreCase("update.configuration") == 0 ) {
				Deployer deployer = new Deployer( true, verbose, commonOE, planA );
				deployer.deployConfig();
				completed = true;
				return;
			}
			else if ( cmd.compareToIgnoreCase("delete.metadata") == 0 ) {
				out("Deleting metadata");
				Deployer deployer = new Deployer( false, verbose, commonOE, planA );
				deployer.deleteAllMetadata();
				completed = true;
				return;
			}

			out( "invalid command: " + cmd );
			usage();
		}
		catch (Exception e) 
		{
			out( "Encountered error during processing: " + e.getLocalizedMessage() );
			completed = false;
			e.printStackTrace();
		}
		finally 
		{
			// The finally block runs on every return path, so early exits such as the usage or
			// missing-parameter returns still print "Process completed.".
			if ( commonOE != null )
				commonOE.disconnect();
			
			if ( completed )
				out( "Process completed.");
			else
				out( "Process aborted.");
		}
	}

	/**
	 * A non-empty -clientsecret value is returned as given. Otherwise the method prompts
	 * repeatedly until the input is at least two characters long, so an empty or one-character
	 * entry is asked for again.
	 */
	private static String getClientSecret( HashMap<String,String> props ) {
		String clientSecret = props.get("-clientsecret");
		if ( clientSecret != null && clientSecret.equals("") == false ) {
			return clientSecret;
		}

		while ( true ) {
			char[] pwd = System.console().readPassword("video service client secret " );
			String s = new String( pwd );
			if ( s.length() > 1 )
				return s;
		}
	}

	/**
	 * Only these seven commands are listed; show.timezones and test.config are accepted above but
	 * not shown here.
	 */
	private static void usage() {
		out( "commands:" );
		out( "  deploy" );
		out( "  upgrade" );
		out( "  update.configuration" );
		out( "  update.clientsecret" );
		out( "  delete.metadata" );
		out( "  test.connection" );
		out( "  test.upload" );
	}

	private static void out( String txt )
	{
		System.out.println( txt );
	}
}
