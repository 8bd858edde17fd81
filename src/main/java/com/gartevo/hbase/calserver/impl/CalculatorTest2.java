/*
 * Test Calculator: init prints objs[0], so it needs a non-empty array; getResult returns a new
 * list of one fixed string instead of a map.
 */
package com.gartevo.hbase.calserver.impl;

import com.gartevo.hbase.calserver.inter.Calculator;

import java.util.ArrayList;
import java.util.List;

public class CalculatorTest2 extends Calculator {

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
		List ret = new ArrayList<String>();
		String first = "sdfdfdfdfdfdfdfdfdfdfdfdf";
		ret.add(first);
		return ret;
	}

}
