/*
 * Declares a staged query contract. Either startQuery overload takes index ranges and statistic
 * fields and returns pairs of a CalHTable and a list of longs. That same list is then handed back
 * to checkFinish for a progress float, to getUnfinished for per-server integers, and to getResult
 * for the StatResult.
 */
package com.gartevo.hbase.calserver.ccindex.inter;

import com.gartevo.hbase.calserver.CalHTable;

import ict.ocrabase.main.java.regionserver.StatField;
import ict.ocrabase.main.java.regionserver.StatResult;

import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.hbase.HServerAddress;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.ccindex.CCIndexTable;
import org.apache.hadoop.hbase.client.ccindex.Range;
import org.apache.hadoop.hbase.util.Pair;

public interface QueryProcessor {
	public List<Pair<CalHTable, List<Long>>> startQuery(byte[] startRow,
			byte[] stopRow, Range[][] ranges, List<StatField> fields,
			HTable htableName);

	public List<Pair<CalHTable, List<Long>>> startQuery(Range[][] ranges,
			List<StatField> fields, CCIndexTable ht);

	public float checkFinish(List<Pair<CalHTable, List<Long>>> queries);

	public StatResult getResult(List<Pair<CalHTable, List<Long>>> queries);
	
	public HashMap<HServerAddress, Integer> getUnfinished(List<Pair<CalHTable, List<Long>>> queries);
}
