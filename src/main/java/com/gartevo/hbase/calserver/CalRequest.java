/*
 * A Get that also carries a calculation scheme, a rule and extra gets, each paired with a table
 * name, and serializes all of them for RPC. On the wire the base Get comes first, then the scheme,
 * the rule, a count and each extra Get with its table name, and readFields reads in that order.
 * The rule's class is not written: readFields builds the rule from the scheme's rule name and lets
 * it read its own fields.
 */
package com.gartevo.hbase.calserver;

import com.gartevo.hbase.calserver.impl.BlankRule;
import com.gartevo.hbase.calserver.inter.Rule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Writable;

public class  CalRequest extends Get implements Writable{
	private static final Configuration  conf = HBaseConfiguration.create();

	private List<Pair<Get,byte[]>> additionGet = new ArrayList<Pair<Get,byte[]>>();
	
	public List<Pair<Get, byte[]>> getAdditionGet() {
		return additionGet;
	}
	public void setAdditionGet(List<Pair<Get, byte[]>> additionGet) {
		this.additionGet = additionGet;
	}
	private CalScheme scheme = new CalScheme();
	
	public CalScheme getScheme() {
		return scheme;
	}
	public void setScheme(CalScheme scheme) {
		this.scheme = scheme;
	}
	public Rule rule;
	public Rule getRule(){
 
	return rule;
	}
	
	/**
	 * Creates a Rule by class name, falling back to BlankRule when the name cannot be loaded;
	 * returns null if no public no-argument constructor succeeds.
	 */
	public Rule getRule(String imp){
		Class<? extends Rule> RuleClass = null;
		try {
			RuleClass = Class.forName(imp, false, CalRequest.class.getClassLoader()).asSubclass(Rule.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(RuleClass == null)
			RuleClass = BlankRule.class;
		try {
			Constructor<? extends Rule> c = RuleClass.getConstructor();
			return c.newInstance();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	 
	}

	public CalRequest() {
		
	}
	
	public CalRequest(byte[] row,Rule rule,CalScheme scheme) {
		super(row);
		this.scheme = scheme;
		this.rule = rule;
		
	}

	public CalRequest(byte[] row,Rule rule) {
		super(row);
		this.rule = rule;
		
	}

	public void setRule(Rule rule)
	{
		this.rule = rule;
	}

	public void write(DataOutput out) throws IOException{
			super.write(out);
			scheme.write(out);
			// rule must be set before writing; the constructors taking a rule set it, the
			// no-argument one does not.
			rule.write(out);
			out.writeInt(additionGet.size());
			for(int i = 0; i < additionGet.size(); ++i)
			{
				Pair<Get,byte[]> p = additionGet.get(i); 
				p.getFirst().write(out);
				Util.writeBytes(out, p.getSecond());
			}

	}

	public void readFields(DataInput in) throws IOException{

			super.readFields(in);
			scheme.readFields(in);
			rule = getRule(scheme.getRuleImp());
			if(rule == null)
				throw new IOException("cannot create rule " + scheme.getRuleImp());
			// The rule's readFields returns the instance to keep, which may differ from the one
			// created.
			rule = rule.readFields(in);
			int size = in.readInt();
			for(int i = 0; i < size; ++i)
			{
				Get g = new Get();
				g.readFields(in);
				byte[] table = Util.readBytes(in);
				// Entries are appended, so reading into a request that already holds extra gets
				// keeps the old ones.
				additionGet.add(new Pair<Get,byte[]>(g,table));
			}

	}

	
}
