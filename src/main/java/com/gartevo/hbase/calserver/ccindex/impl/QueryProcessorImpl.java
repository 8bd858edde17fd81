/*
 * Turns groups of index ranges into server-side statistical scans on CalHTable and gathers their
 * progress and results. Each Range[] in the outer array becomes one scan. The CCIndexTable variant
 * of startQuery lets the table's refiner pick one range and scans that column's table with its
 * bounds as row limits. The HTable variant scans one given table between explicit rows and filters
 * on every range through getFilter. Both return CalHTable and id pairs, which checkFinish,
 * getUnfinished and getResult aggregate, so callers start a query, poll checkFinish until it
 * returns 1, then call getResult.
 */
package com.gartevo.hbase.calserver.ccindex.impl;

import com.gartevo.hbase.calserver.CalHTable;
import com.gartevo.hbase.calserver.CalScan;
import com.gartevo.hbase.calserver.ccindex.inter.QueryProcessor;

import ict.ocrabase.main.java.regionserver.ServerStat;
import ict.ocrabase.main.java.regionserver.StatField;
import ict.ocrabase.main.java.regionserver.StatResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.hadoop.hbase.CCIndexTestCase;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HServerAddress;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.ccindex.CCIndexTable;
import org.apache.hadoop.hbase.client.ccindex.Range;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class QueryProcessorImpl implements QueryProcessor {
	/**
	 * Gates only the diagnostic printing in both startQuery methods and getResult; checkFinish
	 * prints its unfinished map regardless.
	 */
	boolean verbose=false;
	@Override
	public List<Pair<CalHTable, List<Long>>> startQuery(Range[][] ranges,
			List<StatField> rules, CCIndexTable table) {
		List<Pair<CalHTable, List<Long>>> ret = new ArrayList<Pair<CalHTable, List<Long>>>();
		for (Range[] range : ranges) {
			// Only range[i] supplies start and stop rows and picks the target table; the filter
			// for the group comes from the table for this same index.
			int i = table.getRefiner().whichToScan(range);
			FilterList f = table.getFilter(range, i);
			CalScan scan = new CalScan();
			if (range[i].getStart() != null)
				scan.setStartRow(range[i].getStart());
			if (range[i].getEnd() != null)
				scan.setStopRow(range[i].getEnd());
			if (f != null)
				scan.setFilter(f);
			// The scan reads the chosen column plus every base column of that range.
			scan.addColumn(range[i].getColumn());
			for (byte[] fq : range[i].getBaseColumns())
				scan.addColumn(fq);
			scan.setRule(rules);

			// The scan runs on the table mapped to the chosen column, not on the CCIndexTable
			// itself.
			HTable ht = table.getIndexColumnToTable().get(range[i].getColumn());

			Pair<CalHTable, List<Long>> p = new Pair<CalHTable, List<Long>>();
			CalHTable ct = new CalHTable(ht);
			if(verbose){
				System.out.println("----------------------------");
				System.out.println("");
				System.out.println(Bytes.toString(ht.getTableName()));
				if (f != null)
					for (Filter ff : f.getFilters())
						System.out.println(ff);
				System.out.println(scan);
				System.out.println(rules);
			}
			// If openScan throws, the pair is not added and the loop goes on, so the returned list
			// can hold fewer pairs than there are range groups.
			try {
				List ids = ct.openScan(scan);

				p.setFirst(ct);
				p.setSecond(ids);
				ret.add(p);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public float checkFinish(List<Pair<CalHTable, List<Long>>> ids) {
		// Progress is counted in scan ids over all pairs, not in pairs.
		int sum = 0;
		int finished = 0;
		for (Pair<CalHTable, List<Long>> p : ids) {
			sum += p.getSecond().size();
			finished += p.getFirst().getFinishedInt(p.getSecond());
			HashMap<HServerAddress, Integer> map=p.getFirst().getUnfinishedMap(p.getSecond());
			// Printed on every call, whether or not verbose is set.
			System.out.println(map);
		}
		// For example, 3 of 4 ids finished gives 0.75. An empty list gives 0 == 0 and returns 1,
		// which also avoids dividing by zero.
		return sum == finished ? 1 : (float) finished / sum;
	}

	@Override
	public StatResult getResult(List<Pair<CalHTable, List<Long>>> ids) {
		// All partial results from every pair are collected first, then folded left to right with
		// ServerStat.mergerTempResult starting from the first.
		Vector<StatResult> results = new Vector<StatResult>();
		for (Pair<CalHTable, List<Long>> p : ids)
			results.addAll(p.getFirst().getResult(p.getSecond()));
		StatResult r;
		if (results.size() > 0) {
			r = results.get(0);
			if(verbose)
				System.out.println("i0:" + r);
			for (int i = 1; i < results.size(); i++) {
				if(verbose)
					System.out.println("i" + (i) + ":" + results.get(i));
				r = ServerStat.mergerTempResult(r, results.get(i));
			}
			return r;
		}
		// No pair returned any result, so there is nothing to merge.
		return null;
	}

	public static void main(String[] args) {
		byte[][] base = { CCIndexTestCase.FAMILY_NAME_AND_QUALIFIER_NAME,
				CCIndexTestCase.FAMILY_NAME_AND_QUALIFIER_NAME_2,
				CCIndexTestCase.FAMILY_NAME_AND_QUALIFIER_NAME_3 };
		Range[] range1 = new Range[1];
		Range r1 = new Range();
		r1.setBaseColumns(base);
		r1.setColumn(CCIndexTestCase.FAMILY_NAME_AND_QUALIFIER_NAME);
		r1.setStart(CCIndexTestCase.format(0));
		r1.setEnd(null);

		Range r2 = new Range();
		r2.setBaseColumns(base);
		r2.setColumn(CCIndexTestCase.FAMILY_NAME_AND_QUALIFIER_NAME_2);
		r2.setStart(Bytes.toBytes(100L));
		r2.setEnd(Bytes.toBytes(99000L));

		Range r3 = new Range();
		r3.setBaseColumns(base);
		r3.setColumn(CCIndexTestCase.FAMILY_NAME_AND_QUALIFIER_NAME_3);
		r3.setStart(Bytes.toBytes(100.9));
		r3.setEnd(null);

		range1[0] = r1;

		Range[] range2 = new Range[3];
		Range r11 = new Range();
		r11.setBaseColumns(base);
		r11.setColumn(CCIndexTestCase.FAMILY_NAME_AND_QUALIFIER_NAME);
		r11.setStart(CCIndexTestCase.format(10));
		r11.setEnd(CCIndexTestCase.format(100));

		Range r21 = new Range();
		r21.setBaseColumns(base);
		r21.setColumn(CCIndexTestCase.FAMILY_NAME_AND_QUALIFIER_NAME_2);
		r21.setStart(Bytes.toBytes(1L));
		r21.setEnd(Bytes.toBytes(9900L));

		Range r31 = new Range();
		r31.setBaseColumns(base);
		r31.setColumn(CCIndexTestCase.FAMILY_NAME_AND_QUALIFIER_NAME_3);
		r31.setStart(Bytes.toBytes(300.34));
		r31.setEnd(null);

		range2[0] = r11;
		range2[1] = r21;
		range2[2] = r31;

		// The query runs a single scan, driven by range1 alone.
		Range[][] ranges = { range1 };

		// An empty rule list is passed to every scan.
		List<StatField> rules = new ArrayList<StatField>();
		QueryProcessor p = new QueryProcessorImpl();
		try {
			List<Pair<CalHTable, List<Long>>> pairs = p.startQuery(ranges, rules,
					new CCIndexTable(HBaseConfiguration.create(), Bytes
							.toBytes("TestTable")));
			// The timer starts after all scans are opened.
			long start = System.currentTimeMillis();
			while (true) {
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				float percentage = p.checkFinish(pairs);
				// Polling stops only when checkFinish returns exactly 1.
				if (percentage == 1)
					break;
				else {
					System.out.println("not finish percentage:" + percentage);
					System.out.println("--------------------------------");
				}

			}
			int rn = 0;
			StatResult ret = p.getResult(pairs);
			// getResult returns null when nothing came back: no rows were counted.
			if (ret != null)
				rn = (int) ret.getTotalrownum();
			float timeS = (System.currentTimeMillis() - start) / 1000f;

			System.out.println("rowN is:" + rn);
			System.out.println("time is:" + timeS + "s");
			System.out.println("TPS is:" + rn / timeS);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public HashMap<HServerAddress, Integer> getUnfinished(
			List<Pair<CalHTable, List<Long>>> ids) {
		// Sums unfinished counts per server address over all pairs; for example, a server with 2
		// in one pair and 3 in another ends at 5.
		HashMap<HServerAddress, Integer> ret=new HashMap<HServerAddress, Integer>();
		for (Pair<CalHTable, List<Long>> p : ids) {
			HashMap<HServerAddress, Integer> map=p.getFirst().getUnfinishedMap(p.getSecond());
			for(HServerAddress add:map.keySet()){
				if(ret.get(add)==null){
					ret.put(add,map.get(add));
				}else{
					ret.put(add,ret.get(add)+map.get(add));
				}
			}
		}
		return ret;
	}

	/**
	 * Each range's column is split into family and qualifier by KeyValue.parseColumn. A start
	 * bound becomes an inclusive filter and an end bound an exclusive one, so start 10 and end 100
	 * keep values from 10 up to but not including 100. FilterList built from a list requires every
	 * filter to pass. Returns null when no range has a bound, and the caller then sets no filter.
	 */
	private static FilterList getFilter(Range[] range) {
		List<Filter> ftlist = new ArrayList<Filter>();
		for (int i = 0; i < range.length; i++) {
			byte[][] fq = KeyValue.parseColumn(range[i].getColumn());
			if (range[i].getStart() != null)
				ftlist.add(new SingleColumnValueFilter(fq[0], fq[1],
						CompareFilter.CompareOp.GREATER_OR_EQUAL, range[i]
								.getStart()));
			if (range[i].getEnd() != null)
				ftlist.add(new SingleColumnValueFilter(fq[0], fq[1],
						CompareFilter.CompareOp.LESS, range[i].getEnd()));
		}
		FilterList f = null;
		if (ftlist.size() != 0)
			f = new FilterList(ftlist);
		return f;
	}

	/**
	 * Row limits come from start and end, not from the ranges. Ranges only add value filters and
	 * columns, and a null start or end leaves that side of the scan open.
	 */
	@Override
	public List<Pair<CalHTable, List<Long>>> startQuery(byte[] start,
			byte[] end, Range[][] ranges, List<StatField> rules, HTable table) {
		List<Pair<CalHTable, List<Long>>> ret = new ArrayList<Pair<CalHTable, List<Long>>>();
		for (Range[] range : ranges) {
			FilterList f = getFilter(range);
			CalScan scan = new CalScan();
			if (start != null)
				scan.setStartRow(start);
			if (end != null)
				scan.setStopRow(end);
			if (f != null)
				scan.setFilter(f);
			for (Range r : range) {
				// Unlike the CCIndexTable variant, every range's column and base columns are read,
				// since all of them are filtered.
				scan.addColumn(r.getColumn());
				for (byte[] fq : r.getBaseColumns())
					scan.addColumn(fq);
			}
			scan.setRule(rules);

			Pair<CalHTable, List<Long>> p = new Pair<CalHTable, List<Long>>();
			// Each range group gets its own CalHTable, all wrapping the same table.
			CalHTable ct = new CalHTable(table);
			if(verbose){
				System.out.println("----------------------------");
				System.out.println("");
				System.out.println(Bytes.toString(table.getTableName()));
				if (f != null)
					for (Filter ff : f.getFilters())
						System.out.println(ff);
				System.out.println(scan);
				System.out.println(rules);
			}
			try {
				// A failed openScan drops this group's pair, as in the other startQuery.
				List ids = ct.openScan(scan);

				p.setFirst(ct);
				p.setSecond(ids);
				ret.add(p);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
