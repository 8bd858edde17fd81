/*
 * Holds one shared HBase Configuration and three implementation class names, loaded once when the
 * class is first used. The static block calls init, which reads cal.properties from the classpath
 * root and replaces each name with its property, or with the same default when the key is absent.
 * If the file is missing or unreadable, the stack trace is printed and the initial values stay.
 */
package com.gartevo.hbase.calserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

public class CalConstants {

	public static final Configuration  conf = HBaseConfiguration.create();//provide common configurations
	
	public static  String calculatorImpl = "com.taobao.edp.hbase.calserver.impl.SimpleCalculator";
	public static  String ruleImpl = "com.taobao.edp.hbase.calserver.impl.SimpleRule";
	public static  String resultProcessorImpl = "com.taobao.edp.hbase.calserver.impl.SimpleResultProcessor";
	
	static{
		init();
	}
	
	public static void init()
	{
		
		Properties  prop= new Properties();

		try {
			FileInputStream in = new FileInputStream(new File(CalConstants.class.getResource("/").getPath() + "/"
				    + "cal.properties"));
			try {
				prop.load(in);
			} finally {
				// Closing in finally releases the stream even when load throws.
				in.close();
			}
			calculatorImpl = prop.getProperty("calculatorImpl", "com.taobao.edp.hbase.calserver.impl.SimpleCalculator") ;
			ruleImpl = prop.getProperty("ruleImpl", "com.taobao.edp.hbase.calserver.impl.SimpleRule") ;
			resultProcessorImpl = prop.getProperty("resultProcessorImpl", "com.taobao.edp.hbase.calserver.impl.SimpleResultProcessor") ;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		
		
	}

	
}
