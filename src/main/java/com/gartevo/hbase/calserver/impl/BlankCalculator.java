/*
 * Placeholder Calculator whose doJob does nothing and whose getResult builds a new one-map list on
 * each call.
 */
package com.gartevo.hbase.calserver.impl;

import com.gartevo.hbase.calserver.inter.Calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BlankCalculator extends Calculator {
	@Override
	public void init(Object[] objs) {
		// Needs a non-empty array, or indexing throws ArrayIndexOutOfBoundsException.
		System.out.println("this is the first arg of objs" + objs[0]);
	}

	@Override
	public void doJob() {
	}

	@Override
	public List getResult() {
		List ret = new ArrayList<HashMap<String, String>>();
		HashMap first = new HashMap<String, String>();
		first.put("first", "right");
		ret.add(first);
		return ret;
	}
}
