package com.gartevo.hbase.calserver.inter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A rule for the calServer, be responsible for both the server and the client.
 */
public abstract class Rule {
	/**
	 * readFields must read the fields in exactly the order write writes them.
	 */
	public abstract void write(DataOutput out) throws IOException;

	/**
	 * Returns the rule itself, so a read can be chained.
	 */
	public abstract Rule readFields(DataInput in) throws IOException;
}
