/*
 * Test Calculator: init prints objs[0], so it needs a non-empty array; doJob is empty; getResult
 * returns a new list holding one map keyed test 1: first.
 */
package com.gartevo.hbase.calserver.impl;

import com.gartevo.hbase.calserver.inter.Calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalculatorTest1 extends Calculator {

	@Override
	public void init(Object[] objs) {
		System.out.println("this is the first arg of objs this is test 1:"
				+ objs[0]);
	}

	@Override
	public void doJob() {

	}

	@Override
	public List getResult() {
		List ret = new ArrayList<HashMap<String, String>>();
		HashMap first = new HashMap<String, String>();
		first.put("test 1: first", "right");
		ret.add(first);
		return ret;
	}

}
