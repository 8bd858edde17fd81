/*
 * Stand-in for the index library's query range (not served): values of one column (family:qualifier)
 * from start (inclusive) to end (exclusive), either bound null when open, and the base columns to
 * read.
 */
package org.apache.hadoop.hbase.client.ccindex;

public class Range {
	private byte[] start;
	private byte[] end;
	private byte[] column;
	private byte[][] baseColumns = new byte[0][];

	public byte[] getStart() {
		return start;
	}

	public void setStart(byte[] start) {
		this.start = start;
	}

	public byte[] getEnd() {
		return end;
	}

	public void setEnd(byte[] end) {
		this.end = end;
	}

	public byte[] getColumn() {
		return column;
	}

	public void setColumn(byte[] column) {
		this.column = column;
	}

	public byte[][] getBaseColumns() {
		return baseColumns;
	}

	public void setBaseColumns(byte[][] baseColumns) {
		this.baseColumns = baseColumns;
	}
}
