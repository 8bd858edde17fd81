/*
 * Abstract handler mapping a CalRequest and its Result to an Object array. The second overload
 * also gets more Results and pairs of a Get with a byte array, and either overload may throw
 * ResultProcessException.
 */
package com.gartevo.hbase.calserver.inter;

import com.gartevo.hbase.calserver.CalRequest;
import com.gartevo.hbase.calserver.exceptions.ResultProcessException;

import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Pair;

public abstract class ResultProcessor {
	public abstract Object[] processResult(CalRequest get, Result r)
			throws ResultProcessException;

	public abstract Object[] processResult(CalRequest get, Result r,
			List<Result> results,
			List<Pair<Get, byte[]>> list)
			throws ResultProcessException;
}
