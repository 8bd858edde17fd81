/*
 * Test ResultProcessor that behaves like BlankResultProcessor. Single-result calls get null, while
 * batch calls print the request and the sizes of results and left, then return a fixed one-element
 * array.
 */
package com.gartevo.hbase.calserver.impl;

import com.gartevo.hbase.calserver.CalRequest;
import com.gartevo.hbase.calserver.exceptions.ResultProcessException;
import com.gartevo.hbase.calserver.inter.ResultProcessor;

import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Pair;

public class ResultProcessorTest1 extends ResultProcessor {
	@Override
	public Object[] processResult(CalRequest get, Result r)
			throws ResultProcessException {
		return null;
	}

	@Override
	public Object[] processResult(CalRequest get, Result r,
			List<Result> results,
			List<Pair<Get, byte[]>> left)
			throws ResultProcessException {
		System.out
				.println("-------------in ProcessResult (CalGet get, Result r, List<Result> results,List<Get> left)----------------");
		System.out.println("main get is:" + get);
		System.out.println("size of result in this server :" + results.size());
		// Throws NullPointerException if either list is null.
		System.out.println("size of get not in this server:" + left.size());
		return new Object[] { "the result of processResult" };
	}
}
