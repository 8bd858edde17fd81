/*
 * Tests the index loading tools against the cluster: HFileImporter.main creating data_org,
 * HFileImporter.processDir loading HFiles from a local directory, and GenerateOrgDetail.main
 * spreading cluster_index rows into data_org, cache_index and second_index. Each test builds its
 * input tables or files and then reads the outputs back.
 */
package com.gartevo.hbase.index;

import static org.junit.Assert.*;

import com.gartevo.hbase.ClusterTestBase;

import java.io.File;
import java.util.Arrays;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.hfile.Compression;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class IndexLoadTest extends ClusterTestBase {
	static final byte[] CD = Bytes.toBytes("cd"), D = Bytes.toBytes("d"), I0 = Bytes.toBytes("i0");

	/**
	 * Writes a local HFile with one cd:d cell per row, valued "v-" plus the row; HFile.Writer
	 * needs the rows in ascending order.
	 */
	static void writeHFile(File file, String... rows) throws Exception {
		file.getParentFile().mkdirs();
		HFile.Writer w = new HFile.Writer(FileSystem.getLocal(conf), new Path(file.getAbsolutePath()), 65536,
				Compression.Algorithm.NONE, KeyValue.KEY_COMPARATOR);
		for (String row : rows)
			w.append(new KeyValue(Bytes.toBytes(row), CD, D, Bytes.toBytes("v-" + row)));
		w.close();
	}

	static int count(HTable t) throws Exception {
		int n = 0;
		for (Result r : t.getScanner(new Scan()))
			n++;
		return n;
	}

	@Test
	public void mainCreatesDataOrgOnce() throws Exception {
		// Dropping data_org first makes main create it.
		if (admin.tableExists("data_org")) {
			admin.disableTable("data_org");
			admin.deleteTable("data_org");
		}
		HFileImporter.main(new String[0]);
		assertEquals(4, admin.getTableDescriptor(Bytes.toBytes("data_org")).getFamilies().size());
		HTable t = new HTable(conf, "data_org");
		Put p = new Put(Bytes.toBytes("kept"));
		p.add(CD, D, Bytes.toBytes("x"));
		t.put(p);
		// The second run must leave the table, and the row put after the first run, in place.
		HFileImporter.main(new String[0]);
		assertEquals("x", Bytes.toString(t.get(new Get(Bytes.toBytes("kept"))).getValue(CD, D)));
	}

	@Test
	public void processDirImportsOnlyClusterIndex72Files() throws Exception {
		HTable t = createTable("cluster_index", null, "cd", "d");
		// A directory named by nanoTime keeps files from earlier runs out of the import.
		File dir = new File("target/hfiles-" + System.nanoTime());
		writeHFile(new File(dir, "cluster_index7_2/cd/one"), "a1", "a2");
		writeHFile(new File(dir, "cluster_index7_2/cd/two"), "b1");
		writeHFile(new File(dir, "other/cd/three"), "c1");
		HFileImporter.processDir(dir.getAbsolutePath());
		// Waits up to 300 times 200 ms for the three expected rows, then one more second so that a
		// late import of the file under "other" would show in the count.
		for (int i = 0; i < 300 && count(t) < 3; i++)
			Thread.sleep(200);
		Thread.sleep(1000);
		assertEquals(3, count(t));
		assertEquals("v-b1", Bytes.toString(t.get(new Get(Bytes.toBytes("b1"))).getValue(CD, D)));
		assertTrue(t.get(new Get(Bytes.toBytes("c1"))).isEmpty());
	}

	static byte[] record(String key) {
		// 75 bytes all set to the key's last character, so record("x") is 75 'x' bytes.
		byte[] r = new byte[75];
		Arrays.fill(r, (byte) key.charAt(key.length() - 1));
		return r;
	}

	@Test
	public void generateOrgDetailFansOutRows() throws Exception {
		HFileImporter.buildTable();
		HTable cache = createTable("cache_index", null, "cd");
		HTable second = createTable("second_index", null, "cd");
		// Split at "m": a1 lies in one region, n1 and z1 in the other.
		HTable index = createTable("cluster_index", new byte[][] { Bytes.toBytes("m") }, "cd", "d");
		String[] rows = { "a1", "n1", "z1" };
		for (String row : rows) {
			Put p = new Put(Bytes.toBytes(row));
			// Each index row lists two keys in d:i0 and holds their two records back to back in
			// cd:d; the test expects the first 75 bytes to go to the first key.
			p.add(D, I0, Bytes.toBytes("k" + row + "x,k" + row + "y"));
			p.add(CD, D, Bytes.add(record("x"), record("y")));
			index.put(p);
		}
		GenerateOrgDetail.main(new String[0]);
		HTable org = new HTable(conf, "data_org");
		for (String row : rows) {
			for (String k : new String[] { "x", "y" })
				assertArrayEquals(record(k), org.get(new Get(Bytes.toBytes("k" + row + k))).getValue(CD, D));
			String keys = "k" + row + "x,k" + row + "y";
			assertEquals(keys, Bytes.toString(cache.get(new Get(Bytes.toBytes(row))).getValue(CD, D)));
			assertEquals(keys, Bytes.toString(second.get(new Get(Bytes.toBytes(row))).getValue(CD, D)));
		}
		// One cache row per index row.
		assertEquals(3, count(cache));
	}
}
