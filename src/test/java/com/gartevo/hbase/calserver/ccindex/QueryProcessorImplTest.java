/*
 * Tests QueryProcessorImpl's range queries over a 50-row base table and its three index tables. A
 * query is an array of conjunctions, each an array of Ranges on single columns; the expected
 * counts show a row matches when it meets every Range of some conjunction. run polls a started
 * query until it reports finished and returns its total row count.
 */
package com.gartevo.hbase.calserver.ccindex;

import static org.junit.Assert.*;

import com.gartevo.hbase.ClusterTestBase;
import com.gartevo.hbase.calserver.CalHTable;
import com.gartevo.hbase.calserver.ccindex.impl.QueryProcessorImpl;

import ict.ocrabase.main.java.regionserver.StatField;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.CCIndexTestCase;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.ccindex.CCIndexTable;
import org.apache.hadoop.hbase.client.ccindex.Range;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryProcessorImplTest extends ClusterTestBase {
	static final int ROWS = 50;
	/**
	 * Each entry is a family:qualifier name; put splits it with KeyValue.parseColumn.
	 */
	static final byte[][] COLUMNS = { CCIndexTestCase.FAMILY_NAME_AND_QUALIFIER_NAME,
			CCIndexTestCase.FAMILY_NAME_AND_QUALIFIER_NAME_2, CCIndexTestCase.FAMILY_NAME_AND_QUALIFIER_NAME_3 };
	static HTable base;

	/** TestTable and its index tables "TestTable-f-qN": row i holds format(i), i * 10L and i * 1.5. */
	@BeforeClass
	public static void load() throws Exception {
		// The base table and each index table are split in two at row 25's key or value.
		base = createTable("TestTable", new byte[][] { Bytes.toBytes("r025") }, "f");
		HTable[] index = new HTable[3];
		for (int c = 0; c < 3; c++)
			index[c] = createTable("TestTable-f-q" + (c + 1), new byte[][] { values(25)[c] }, "f");
		for (int i = 0; i < ROWS; i++) {
			byte[] row = Bytes.toBytes(String.format("r%03d", i));
			byte[][] v = values(i);
			base.put(put(row, v));
			for (int c = 0; c < 3; c++)
				index[c].put(put(Bytes.add(v[c], row), v));
		}
	}

	static byte[][] values(int i) {
		// The long and double values are never negative here, so their big-endian bytes sort in
		// numeric order, which the byte ranges rely on.
		return new byte[][] { CCIndexTestCase.format(i), Bytes.toBytes(i * 10L), Bytes.toBytes(i * 1.5) };
	}

	static Put put(byte[] row, byte[][] v) {
		Put p = new Put(row);
		for (int c = 0; c < 3; c++) {
			byte[][] fq = KeyValue.parseColumn(COLUMNS[c]);
			p.add(fq[0], fq[1], v[c]);
		}
		return p;
	}

	/**
	 * A null end leaves the range open above; the expected counts show the start is included and
	 * the end excluded.
	 */
	static Range range(int column, byte[] start, byte[] end) {
		Range r = new Range();
		r.setBaseColumns(COLUMNS);
		r.setColumn(COLUMNS[column]);
		r.setStart(start);
		r.setEnd(end);
		return r;
	}

	/** Two conjunctions: format(10) <= q1 < format(20) (rows 10 to 19), and q2 >= 400 (rows 40 to 49). */
	static Range[][] twoConjunctions() {
		return new Range[][] { { range(0, CCIndexTestCase.format(10), CCIndexTestCase.format(20)) },
				{ range(1, Bytes.toBytes(400L), null) } };
	}

	/** format(10) <= q1 < format(40), 100 <= q2 < 300, q3 >= 30.0: rows 20 to 29. */
	static Range[][] threeRanges() {
		// q1 keeps rows 10 to 39, q2 (i * 10 from 100 up to but not including 300) keeps 10 to 29,
		// and q3 (i * 1.5 at least 30) keeps 20 and up, so only rows 20 to 29 meet all three.
		return new Range[][] { { range(0, CCIndexTestCase.format(10), CCIndexTestCase.format(40)),
				range(1, Bytes.toBytes(100L), Bytes.toBytes(300L)), range(2, Bytes.toBytes(30.0), null) } };
	}

	static long run(QueryProcessorImpl p, List<Pair<CalHTable, List<Long>>> query) throws Exception {
		// Polls until checkFinish gives 1, then expects no unfinished part before reading the
		// count.
		while (p.checkFinish(query) != 1)
			Thread.sleep(100);
		assertTrue(p.getUnfinished(query).isEmpty());
		return p.getResult(query).getTotalrownum();
	}

	@Test(timeout = 120000)
	public void baseTableQuery() throws Exception {
		QueryProcessorImpl p = new QueryProcessorImpl();
		List<StatField> rules = new ArrayList<StatField>();
		// With null start and stop the whole base table is queried: rows 10 to 19 plus 40 to 49
		// give 20.
		assertEquals(20, run(p, p.startQuery(null, null, twoConjunctions(), rules, base)));
		// Limited to r015 up to r045, rows 15 to 19 and 40 to 44 remain, five each.
		assertEquals(10, run(p, p.startQuery(Bytes.toBytes("r015"), Bytes.toBytes("r045"), twoConjunctions(), rules, base)));
	}

	@Test(timeout = 120000)
	public void indexTableQuery() throws Exception {
		QueryProcessorImpl p = new QueryProcessorImpl();
		CCIndexTable table = new CCIndexTable(conf, Bytes.toBytes("TestTable"));
		assertEquals(20, run(p, p.startQuery(twoConjunctions(), new ArrayList<StatField>(), table)));
	}

	@Test(timeout = 120000)
	public void conjunctionFiltersOnAllRanges() throws Exception {
		QueryProcessorImpl p = new QueryProcessorImpl();
		CCIndexTable table = new CCIndexTable(conf, Bytes.toBytes("TestTable"));
		assertEquals(10, run(p, p.startQuery(threeRanges(), new ArrayList<StatField>(), table)));
		assertEquals(10, run(p, p.startQuery(null, null, threeRanges(), new ArrayList<StatField>(), base)));
	}

	@Test(timeout = 120000)
	public void mainCountsTheIndexedRows() throws Exception {
		String out = captureOut(() -> QueryProcessorImpl.main(new String[0]));
		// main is expected to count all 50 rows.
		assertTrue(out.contains("rowN is:" + ROWS));
		assertTrue(out.contains("TPS is:"));
	}
}
