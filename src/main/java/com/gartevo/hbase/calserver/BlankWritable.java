/*
 * A Writable with no fields: readFields and write do nothing, so an instance serializes to zero
 * bytes.
 */
package com.gartevo.hbase.calserver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class BlankWritable implements Writable{

	@Override
	public void readFields(DataInput arg0) throws IOException {
	}

	@Override
	public void write(DataOutput arg0) throws IOException {
	}

}
