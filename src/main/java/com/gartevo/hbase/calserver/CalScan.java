/*
 * Extends an HBase Scan with an id and a list of StatField rules, written after the Scan's own
 * fields as the id, the rule count and each rule in turn; readFields reads them back in that
 * order.
 */
package com.gartevo.hbase.calserver;

import ict.ocrabase.main.java.regionserver.StatField;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.hbase.client.Scan;

/**
 * A Scan that carries the statistic rules computed over the rows it reads, and an id.
 */
public class CalScan extends Scan {
	public enum Operator {
		count, group, sum
	}

	private static final Random random = new Random();

	/**
	 * Drawn at construction; readFields overwrites it, so a copy read from the wire keeps the
	 * sender's id.
	 */
	private long id = random.nextLong();
	private List<StatField> rules = new ArrayList<StatField>();

	public CalScan() {
	}

	public long getID() {
		return id;
	}

	public List<StatField> getRule() {
		return rules;
	}

	public void setRule(List<StatField> rules) {
		this.rules = rules;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		super.write(out);
		out.writeLong(id);
		out.writeInt(rules.size());
		for (StatField f : rules)
			f.write(out);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		super.readFields(in);
		id = in.readLong();
		int size = in.readInt();
		// A new list replaces the old one instead of appending to it.
		rules = new ArrayList<StatField>();
		for (int i = 0; i < size; i++) {
			StatField f = new StatField();
			f.readFields(in);
			rules.add(f);
		}
	}
}
