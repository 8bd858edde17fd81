/*
 * Tests point calculations through CalHTable.get on a two-row table, with CalScheme naming
 * implementation classes by a numeric suffix. Each test checks the result box, the error text and
 * what the run printed.
 */
package com.gartevo.hbase.calserver;

import static org.junit.Assert.*;

import com.gartevo.hbase.ClusterTestBase;
import com.gartevo.hbase.calserver.impl.RuleTest2;

import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.BeforeClass;
import org.junit.Test;

public class CalPointTest extends ClusterTestBase {
	/**
	 * scheme("2") appends to this prefix to name RuleTest2, ResultProcessorTest2 and
	 * CalculatorTest2.
	 */
	static final String IMPL = "com.gartevo.hbase.calserver.impl.";
	static final byte[] ROW = Bytes.toBytes("row1");
	static CalHTable table;

	@BeforeClass
	public static void load() throws Exception {
		HTable t = createTable("calPoint", null, "f");
		for (String row : new String[] { "row1", "row2" }) {
			Put p = new Put(Bytes.toBytes(row));
			p.add(Bytes.toBytes("f"), Bytes.toBytes("q"), Bytes.toBytes("v-" + row));
			t.put(p);
		}
		table = new CalHTable(t);
	}

	static CalScheme scheme(String n) {
		return new CalScheme(IMPL + "RuleTest" + n, IMPL + "ResultProcessorTest" + n, IMPL + "CalculatorTest" + n);
	}

	/**
	 * The request targets row1; each extra table name adds a Get for row2 on that table.
	 */
	static CalRequest request(CalScheme scheme, String... additionTables) {
		RuleTest2 rule = new RuleTest2();
		rule.setInfo("info for server");
		CalRequest r = new CalRequest(ROW, rule, scheme);
		for (String t : additionTables)
			r.getAdditionGet().add(new Pair<Get, byte[]>(new Get(Bytes.toBytes("row2")), Bytes.toBytes(t)));
		return r;
	}

	@Test
	public void calculatesThroughTheSchemesClasses() throws Exception {
		// A one-slot array lets the lambda store the result, since a lambda cannot assign an
		// enclosing local variable.
		final CalResult[] r = new CalResult[1];
		String out = captureOut(() -> r[0] = table.get(request(scheme("2"))));
		assertEquals("", r[0].errorInfo);
		assertEquals(Arrays.asList("sdfdfdfdfdfdfdfdfdfdfdfdf"), r[0].getResultBox());
		assertTrue(out.contains("the info of rule is:info for server"));
	}

	@Test
	public void additionGetsAreSplitIntoHereAndLeft() throws Exception {
		final CalResult[] r = new CalResult[1];
		// calPoint holds row2 and noSuchTable does not exist, and the printed sizes expect one get
		// answered here and one left over.
		String out = captureOut(() -> r[0] = table.get(request(scheme("1"), "calPoint", "noSuchTable")));
		assertEquals(Arrays.asList(Collections.singletonMap("test 1: first", "right")), r[0].getResultBox());
		assertTrue(out.contains("size of result in this server :1"));
		assertTrue(out.contains("size of get not in this server:1"));
		// ResultProcessorTest2 reads the first left get: with every get served here it fails.
		assertEquals("", table.get(request(scheme("2"), "calPoint", "noSuchTable")).errorInfo);
		// With calPoint only, no get is left over, so the expected error text mentions out of
		// bounds and the box is null.
		CalResult failed = table.get(request(scheme("2"), "calPoint"));
		assertNull(failed.getResultBox());
		assertTrue(failed.errorInfo, failed.errorInfo.contains("out of bounds"));
	}

	@Test
	public void blankSchemeAndUnknownClasses() throws Exception {
		// The no-argument scheme takes CalConstants' defaults, whose processor the test expects to
		// give null.
		CalResult blank = table.get(request(new CalScheme()));
		assertEquals("result of processor is null", blank.errorInfo);
		assertNull(blank.getResultBox());
		// Unknown names fall back to the Blank classes, whose two-list form gives a result.
		CalResult unknown = table.get(request(new CalScheme("no.Rule", "no.Processor", "no.Calculator"), "noSuchTable"));
		assertEquals(Arrays.asList(Collections.singletonMap("first", "right")), unknown.getResultBox());
	}

	@Test
	public void totalGetGivesBlankByteResult() throws Exception {
		assertTrue(table.get(new TotalGet(ROW)) instanceof BlankByteResult);
	}
}
