package com.gartevo.hbase.calserver.impl;

import com.gartevo.hbase.calserver.Util;
import com.gartevo.hbase.calserver.inter.Rule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Rule whose only state is a string, written and read as one string field.
 */
public class BlankRule extends Rule {
	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * Starts empty so that write never serializes a null field.
	 */
	String info = "";

	@Override
	public void write(DataOutput out) {
		try {
			Util.writeString(out, info);
		} catch (IOException e) {
			// Write errors are printed and swallowed, so the stream may end up short without the
			// caller knowing.
			e.printStackTrace();
		}
	}

	@Override
	public Rule readFields(DataInput in) {
		try {
			info = Util.readString(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns this even when the read failed, in which case info keeps its previous value.
		return this;
	}

}
