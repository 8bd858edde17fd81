/*
 * Stand-in for the statistics library's result (not served): the rows scanned and, per group of
 * the group columns' values, one figure per count or sum rule, in the order of the rules.
 */
package ict.ocrabase.main.java.regionserver;

import com.gartevo.hbase.calserver.CalScan;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

public class StatResult implements Writable {
	private long totalrownum;
	private final TreeMap<String, long[]> groups = new TreeMap<String, long[]>();

	public long getTotalrownum() {
		return totalrownum;
	}

	/** Adds one scanned row to the figures of the given rules. */
	public void add(Result row, List<StatField> rules) {
		totalrownum++;
		StringBuilder key = new StringBuilder();
		String separator = "";
		List<StatField> figures = new ArrayList<StatField>();
		for (StatField f : rules) {
			if (f.operator == CalScan.Operator.group) {
				byte[] v = row.getValue(f.family, f.qualifier);
				key.append(separator).append(v == null ? "" : Bytes.toStringBinary(v));
				separator = ",";
			} else {
				figures.add(f);
			}
		}
		long[] sums = figure(key.toString(), figures.size());
		for (int i = 0; i < figures.size(); i++) {
			StatField f = figures.get(i);
			byte[] v = row.getValue(f.family, f.qualifier);
			if (v == null)
				continue;
			if (f.operator == CalScan.Operator.count)
				sums[i]++;
			else if (f.type == Valuetype.vint)
				sums[i] += Bytes.toInt(v);
		}
	}

	private long[] figure(String key, int size) {
		long[] sums = groups.get(key);
		if (sums == null) {
			sums = new long[size];
			groups.put(key, sums);
		}
		return sums;
	}

	void merge(StatResult other) {
		totalrownum += other.totalrownum;
		for (Map.Entry<String, long[]> e : other.groups.entrySet()) {
			long[] sums = figure(e.getKey(), e.getValue().length);
			for (int i = 0; i < sums.length; i++)
				sums[i] += e.getValue()[i];
		}
	}

	public void write(DataOutput out) throws IOException {
		out.writeLong(totalrownum);
		out.writeInt(groups.size());
		for (Map.Entry<String, long[]> e : groups.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeInt(e.getValue().length);
			for (long v : e.getValue())
				out.writeLong(v);
		}
	}

	public void readFields(DataInput in) throws IOException {
		totalrownum = in.readLong();
		groups.clear();
		for (int n = in.readInt(); n > 0; n--) {
			String key = in.readUTF();
			long[] sums = new long[in.readInt()];
			for (int i = 0; i < sums.length; i++)
				sums[i] = in.readLong();
			groups.put(key, sums);
		}
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("rows=" + totalrownum);
		for (Map.Entry<String, long[]> e : groups.entrySet()) {
			s.append(" [").append(e.getKey()).append("]");
			for (long v : e.getValue())
				s.append(" ").append(v);
		}
		return s.toString();
	}
}
