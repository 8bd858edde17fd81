/*
 * Test base whose class setup starts the cluster and then shares one Configuration and HBaseAdmin
 * with subclasses. createTable gives a test an empty table with the given families, and captureOut
 * runs a job while collecting what it prints.
 */
package com.gartevo.hbase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.junit.BeforeClass;

import start.ClusterStart;

/** Starts the project's cluster once per test JVM; tables are (re)created by each test. */
public abstract class ClusterTestBase {
	protected static Configuration conf;
	protected static HBaseAdmin admin;

	@BeforeClass
	public static void startCluster() throws Exception {
		ClusterStart.start();
		conf = HBaseConfiguration.create();
		admin = new HBaseAdmin(conf);
	}

	protected static HTable createTable(String name, byte[][] splits, String... families) throws Exception {
		// A table must be disabled before it can be deleted; dropping it first makes each run
		// start from an empty table.
		if (admin.tableExists(name)) {
			admin.disableTable(name);
			admin.deleteTable(name);
		}
		HTableDescriptor desc = new HTableDescriptor(name);
		for (String f : families)
			desc.addFamily(new HColumnDescriptor(f));
		// With no split keys the table has one region; each split key adds one more, so one key
		// gives two.
		if (splits == null)
			admin.createTable(desc);
		else
			admin.createTable(desc, splits);
		return new HTable(conf, name);
	}

	/** Runs the job and returns what it printed. */
	protected static String captureOut(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			job.run();
		} finally {
			// Restoring in finally keeps a failing job from leaving System.out redirected; the
			// exception then propagates and the captured output is not echoed.
			System.setOut(old);
		}
		old.print(buf);
		return buf.toString();
	}

	protected interface Job {
		void run() throws Exception;
	}
}
