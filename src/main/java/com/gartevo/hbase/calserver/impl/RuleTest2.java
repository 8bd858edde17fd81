/*
 * Rule whose info string ResultProcessorTest2 reads after a cast; write and readFields move just
 * that string through Util.
 */
package com.gartevo.hbase.calserver.impl;

import com.gartevo.hbase.calserver.Util;
import com.gartevo.hbase.calserver.inter.Rule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class RuleTest2 extends Rule {
	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	String info = "";

	@Override
	public void write(DataOutput out) throws IOException {
		Util.writeString(out, info);
	}

	@Override
	public Rule readFields(DataInput in) throws IOException {
		// Replaces info and returns this instance rather than a new one.
		info = Util.readString(in);
		return this;
	}
}
