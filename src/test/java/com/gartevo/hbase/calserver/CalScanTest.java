/*
 * Tests a statistics scan that CalHTable runs over each region of a pre-split table, and
 * TestForCalServer.main on its own table. Both wait until the work is done, then check counts from
 * merged results or from printed output.
 */
package com.gartevo.hbase.calserver;

import static org.junit.Assert.*;

import com.gartevo.hbase.ClusterTestBase;
import com.gartevo.hbase.calserver.calservertest.TestForCalServer;

import ict.ocrabase.main.java.regionserver.ServerStat;
import ict.ocrabase.main.java.regionserver.StatField;
import ict.ocrabase.main.java.regionserver.StatResult;
import ict.ocrabase.main.java.regionserver.Valuetype;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class CalScanTest extends ClusterTestBase {
	static final byte[] FF = Bytes.toBytes("ff"), FF2 = Bytes.toBytes("ff2");

	/**
	 * Row i always has ff:g ("a" below 5, else "b") and ff2:ff3 holding i; only even i also has
	 * ff:ff2.
	 */
	static Put row(String key, int i) {
		Put p = new Put(Bytes.toBytes(key));
		if (i % 2 == 0)
			p.add(FF, FF2, Bytes.toBytes(i));
		p.add(FF, Bytes.toBytes("g"), Bytes.toBytes(i < 5 ? "a" : "b"));
		p.add(FF2, Bytes.toBytes("ff3"), Bytes.toBytes(i));
		return p;
	}

	static List<StatField> rules() {
		return Arrays.asList(new StatField(CalScan.Operator.count, FF, FF2, Valuetype.vint),
				new StatField(CalScan.Operator.group, FF, Bytes.toBytes("g"), Valuetype.vempty),
				new StatField(CalScan.Operator.sum, FF2, Bytes.toBytes("ff3"), Valuetype.vint));
	}

	@Test(timeout = 120000)
	public void scanJobOverRegions() throws Exception {
		// The split key "10" gives two regions, so the scan is expected to open one id per region.
		HTable t = createTable("calScan", new byte[][] { Bytes.toBytes("10") }, "ff", "ff2");
		HTable next = createTable("calScanZ", null, "ff", "ff2");
		for (int i = 0; i < 20; i++) {
			t.put(row(String.format("%02d", i), i));
			next.put(row(String.format("%02d", i), i));
		}
		CalHTable ct = new CalHTable(t);
		CalScan scan = new CalScan();
		scan.setRule(rules());
		scan.setStartRow(Bytes.toBytes("02"));
		scan.setStopRow(Bytes.toBytes("15"));
		List<Long> ids = ct.openScan(scan);
		assertEquals(2, ids.size());
		// Polls until getFinished reports 1; the test then expects both scans to count as
		// finished.
		while (ct.getFinished(ids) != 1)
			Thread.sleep(100);
		assertEquals(2, ct.getFinishedInt(ids));
		assertTrue(ct.getUnfinishedMap(ids).isEmpty());
		List<StatResult> results = ct.getResult(ids);
		assertEquals(2, results.size());
		StatResult r = ServerStat.mergerTempResult(results.get(0), results.get(1));
		assertEquals(13, r.getTotalrownum());
		// The stop row is exclusive, so rows 02 to 14 give 13. Group a holds 2, 3 and 4: two even
		// rows and a sum of 9; group b holds 5 to 14: five even rows (6 to 14) and a sum of 95.
		assertEquals("rows=13 [a] 2 9 [b] 5 95", r.toString());
		ct.closeScan(ids);
		// After closeScan no id is expected to count as finished.
		assertEquals(0, ct.getFinishedInt(ids));
	}

	@Test(timeout = 120000)
	public void testForCalServerMainEnds() throws Exception {
		HTable t = createTable("testPri8", null, "ff", "ff2");
		t.put(row("20110405,1101,20183,36939635", 1));
		for (int i = 0; i < 10; i++)
			t.put(row(String.valueOf(i * 10), i));
		String out = captureOut(() -> TestForCalServer.main(new String[0]));
		assertTrue(out.contains("the info of rule is:this the info for server"));
		// rows "0", "10" ... "90" and the lookup row lie between "0" and "99"
		assertTrue(out.contains("rowN is:11"));
	}
}
