/*
 * Holds the three class names the server uses for a request, with defaults taken from
 * CalConstants, and writes them as length-prefixed strings in the order rule, processor,
 * calculator, which readFields must follow.
 */
package com.gartevo.hbase.calserver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Names the Rule, ResultProcessor and Calculator classes that the server uses for a request.
 */
public class CalScheme implements Writable {
	private String ruleImp;
	private String processorImp;
	private String calculatorImp;

	public CalScheme() {
		this(CalConstants.ruleImpl, CalConstants.resultProcessorImpl,
				CalConstants.calculatorImpl);
	}

	public CalScheme(String ruleImp, String processorImp, String calculatorImp) {
		this.ruleImp = ruleImp;
		this.processorImp = processorImp;
		this.calculatorImp = calculatorImp;
	}

	public String getRuleImp() {
		return ruleImp;
	}

	public String getProcessorImp() {
		return processorImp;
	}

	public String getCalculatorImp() {
		return calculatorImp;
	}

	/**
	 * Each name goes through Util.writeString, so it travels as a length followed by its bytes.
	 */
	public void write(DataOutput out) throws IOException {
		Util.writeString(out, ruleImp);
		Util.writeString(out, processorImp);
		Util.writeString(out, calculatorImp);
	}

	public void readFields(DataInput in) throws IOException {
		ruleImp = Util.readString(in);
		processorImp = Util.readString(in);
		calculatorImp = Util.readString(in);
	}
}
