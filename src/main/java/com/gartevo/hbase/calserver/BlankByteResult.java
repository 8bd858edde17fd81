/*
 * Extends an HBase Result with one byte array that is written after the Result's own fields and
 * read back in the same order, so both ends must agree on that layout.
 */
package com.gartevo.hbase.calserver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.client.Result;

/**
 * A Result that carries only a byte array.
 */
public class BlankByteResult extends Result {
	private byte[] bytes;

	public BlankByteResult() {
	}

	public BlankByteResult(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		super.write(out);
		Util.writeBytes(out, bytes);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		super.readFields(in);
		bytes = Util.readBytes(in);
	}
}
