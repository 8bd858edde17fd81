/*
 * Stand-in for the index library's indexed table (not served). It keeps no index up to date; it
 * finds the index tables by this naming rule: the index table of column f:q of table T is named
 * "T-f-q", its row key is the indexed value followed by the base row key, and it holds the base
 * columns. Whoever loads the data writes those rows.
 */
package org.apache.hadoop.hbase.client.ccindex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class CCIndexTable {
	private final Map<byte[], HTable> indexColumnToTable = new TreeMap<byte[], HTable>(
			Bytes.BYTES_COMPARATOR);

	public CCIndexTable(Configuration conf, byte[] tableName) throws IOException {
		String prefix = Bytes.toString(tableName) + "-";
		for (HTableDescriptor d : new HBaseAdmin(conf).listTables()) {
			String[] fq = d.getNameAsString().startsWith(prefix)
					? d.getNameAsString().substring(prefix.length()).split("-") : new String[0];
			if (fq.length == 2)
				indexColumnToTable.put(Bytes.toBytes(fq[0] + ":" + fq[1]), new HTable(conf, d.getName()));
		}
	}

	public Map<byte[], HTable> getIndexColumnToTable() {
		return indexColumnToTable;
	}

	public Refiner getRefiner() {
		return new Refiner();
	}

	public class Refiner {
		/** The first range with a bound whose column is indexed, else 0. */
		public int whichToScan(Range[] ranges) {
			for (int i = 0; i < ranges.length; i++)
				if ((ranges[i].getStart() != null || ranges[i].getEnd() != null)
						&& indexColumnToTable.containsKey(ranges[i].getColumn()))
					return i;
			return 0;
		}
	}

	/** Start-inclusive, end-exclusive value filters of all ranges but the chosen one; null if none. */
	public FilterList getFilter(Range[] ranges, int chosen) {
		List<Filter> filters = new ArrayList<Filter>();
		for (int i = 0; i < ranges.length; i++) {
			if (i == chosen)
				continue;
			byte[][] fq = KeyValue.parseColumn(ranges[i].getColumn());
			if (ranges[i].getStart() != null)
				filters.add(new SingleColumnValueFilter(fq[0], fq[1],
						CompareFilter.CompareOp.GREATER_OR_EQUAL, ranges[i].getStart()));
			if (ranges[i].getEnd() != null)
				filters.add(new SingleColumnValueFilter(fq[0], fq[1],
						CompareFilter.CompareOp.LESS, ranges[i].getEnd()));
		}
		return filters.isEmpty() ? null : new FilterList(filters);
	}
}
