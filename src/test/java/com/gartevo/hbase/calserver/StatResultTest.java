package com.gartevo.hbase.calserver;

import static org.junit.Assert.*;

import ict.ocrabase.main.java.regionserver.ServerStat;
import ict.ocrabase.main.java.regionserver.StatField;
import ict.ocrabase.main.java.regionserver.StatResult;
import ict.ocrabase.main.java.regionserver.Valuetype;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class StatResultTest {
	static final byte[] F = Bytes.toBytes("f");

	static Result row(String g1, String g2, Integer n) {
		KeyValue[] kvs = new KeyValue[3];
		int k = 0;
		if (g1 != null)
			kvs[k++] = new KeyValue(Bytes.toBytes("r"), F, Bytes.toBytes("g1"), Bytes.toBytes(g1));
		if (g2 != null)
			kvs[k++] = new KeyValue(Bytes.toBytes("r"), F, Bytes.toBytes("g2"), Bytes.toBytes(g2));
		if (n != null)
			kvs[k++] = new KeyValue(Bytes.toBytes("r"), F, Bytes.toBytes("n"), Bytes.toBytes(n));
		return new Result(Arrays.copyOf(kvs, k));
	}

	static StatField field(CalScan.Operator op, String q, Valuetype type) {
		return new StatField(op, F, Bytes.toBytes(q), type);
	}

	@Test
	public void countGroupSumAndMerge() {
		List<StatField> rules = Arrays.asList(field(CalScan.Operator.group, "g1", Valuetype.vempty),
				field(CalScan.Operator.count, "n", Valuetype.vint),
				field(CalScan.Operator.group, "g2", Valuetype.vempty),
				field(CalScan.Operator.sum, "n", Valuetype.vint),
				field(CalScan.Operator.sum, "n", Valuetype.vempty));
		StatResult a = new StatResult();
		a.add(row("x", "1", 5), rules);
		a.add(row("x", "1", 7), rules);
		a.add(row("x", "1", null), rules);
		a.add(row("x", "2", 4), rules);
		a.add(row(null, "1", 3), rules);
		assertEquals(5, a.getTotalrownum());
		assertEquals("rows=5 [,1] 1 3 0 [x,1] 2 12 0 [x,2] 1 4 0", a.toString());

		StatResult b = new StatResult();
		b.add(row("x", "1", 10), rules);
		b.add(row("y", "1", 1), rules);
		StatResult m = ServerStat.mergerTempResult(a, b);
		assertEquals(7, m.getTotalrownum());
		assertEquals("rows=7 [,1] 1 3 0 [x,1] 3 22 0 [x,2] 1 4 0 [y,1] 1 1 0", m.toString());
		assertEquals(5, a.getTotalrownum());
	}

	@Test
	public void withoutGroupRulesAllRowsFormOneGroup() {
		List<StatField> rules = Arrays.asList(field(CalScan.Operator.count, "g1", Valuetype.vempty));
		StatResult r = new StatResult();
		r.add(row("x", null, null), rules);
		r.add(row(null, "1", null), rules);
		assertEquals("rows=2 [] 1", r.toString());
	}
}
