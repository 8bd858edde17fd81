/*
 * Test ResultProcessor that requires the request's rule to be a RuleTest2, casting getRule() in
 * both overloads and printing its info. The single-result overload returns a one-string array that
 * appends r's string form, and the batch one returns a fixed string.
 */
package com.gartevo.hbase.calserver.impl;

import com.gartevo.hbase.calserver.CalRequest;
import com.gartevo.hbase.calserver.exceptions.ResultProcessException;
import com.gartevo.hbase.calserver.inter.ResultProcessor;

import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Pair;

public class ResultProcessorTest2 extends ResultProcessor {
	@Override
	public Object[] processResult(CalRequest get, Result r)
			throws ResultProcessException {
		System.out
				.println("-------------in ProcessResult (CalGet get, Result r, List<Result> results,List<Get> left)----------------");
		System.out.println("main get is:" + get);
		// A null rule or any other Rule subclass fails here, with NullPointerException or
		// ClassCastException.
		System.out.println("the info of rule is:"
				+ ((RuleTest2) get.getRule()).getInfo());
		return new Object[] { "the result of processResult" + r };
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
		System.out.println("size of get not in this server:" + left.size());
		// left must hold at least one pair; an empty list throws IndexOutOfBoundsException.
		System.out.println("the first not in this server is:" + left.get(0));
		System.out.println("the info of rule is:"
				+ ((RuleTest2) get.getRule()).getInfo());
		return new Object[] { "the result of processResult" };
	}
}
