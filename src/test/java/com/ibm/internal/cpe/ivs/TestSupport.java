/*
 * Gives each test a temporary directory with a file-based domain URL and a libraries folder
 * holding two jar files, and wraps the installer's CmdLine so its output can be asserted on.
 * connection builds the fixed admin logon arguments that deploy and other commands extend, and
 * objectStore connects later with the same credentials. query and write read all rows of a search
 * and write UTF-8 files into the directory.
 */
package com.ibm.internal.cpe.ivs;

import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Runs installer commands against a fresh engine stand-in domain in a temporary folder. */
public class TestSupport
{
	public final File dir;
	public final String url;
	public final File libraries;

	public TestSupport() throws Exception
	{
		dir = Files.createTempDirectory("ivs").toFile();
		// The domain is the file domain.dat inside dir, so each TestSupport has a domain of its
		// own.
		url = "file:" + new File(dir, "domain.dat").getPath();
		libraries = new File(dir, "libs");
		libraries.mkdirs();
		// Two jars with fixed content, which deploy stores in the code module as a.jar and b.jar.
		Files.write(new File(libraries, "a.jar").toPath(), "first jar".getBytes());
		Files.write(new File(libraries, "b.jar").toPath(), "second jar".getBytes());
	}

	/** Runs CmdLine with the given arguments and returns what it printed. */
	public static String run(String... args)
	{
		return capture(() -> CmdLine.main(args));
	}

	/** Runs the code and returns what it printed to standard output, which also gets it. */
	public static String capture(Runnable code)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is buffered with autoflush; finally restores the old stream even if the code
		// throws, but the text is echoed to it only on a normal return.
		System.setOut(new PrintStream(buf, true));
		try
		{
			code.run();
		}
		finally
		{
			System.setOut(old);
		}
		String text = buf.toString();
		old.print(text);
		return text;
	}

	public String[] connection(String... more)
	{
		// Fixed admin credentials and object store OS1 come first, followed by the caller's extra
		// arguments.
		List<String> a = new ArrayList<String>(List.of("-url", url, "-user", "p8admin", "-password", "p8admin-pw", "-objectstore", "OS1"));
		a.addAll(List.of(more));
		return a.toArray(new String[0]);
	}

	public String deploy(String configFile)
	{
		return run(connection("-cmd", "deploy", "-configfile", configFile, "-libraries", libraries.getPath(),
				"-adminsgroup", "IVSAdmins", "-usersgroup", "IVSUsers", "-clientsecret", "ivs-secret"));
	}

	public ObjectStore objectStore()
	{
		return new P8Api().connect(url, "p8admin", "p8admin-pw", "OS1");
	}

	public static List<IndependentObject> query(ObjectStore os, String sql)
	{
		List<IndependentObject> rows = new ArrayList<IndependentObject>();
		// Every row is collected, so callers can use size and get on the list.
		Iterator<?> it = new SearchScope(os).fetchObjects(new SearchSQL(sql), null, null, null).iterator();
		while (it.hasNext())
			rows.add((IndependentObject) it.next());
		return rows;
	}

	public File write(String name, String text) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}
}
