/*
 * Runs one calculation request for a single row key on table "testPri8", then an aggregating scan
 * over that table and reports on it. The scan carries count, group and sum rules over rows "0" to
 * "99". Its progress is polled once a second until getFinished reports completion. Each partial
 * result is then printed, and the row counts are summed to give elapsed time and rows per second.
 */
package com.gartevo.hbase.calserver.calservertest;

import com.gartevo.hbase.calserver.CalHTable;
import com.gartevo.hbase.calserver.CalRequest;
import com.gartevo.hbase.calserver.CalScan;
import com.gartevo.hbase.calserver.CalScheme;
import com.gartevo.hbase.calserver.impl.RuleTest2;

import ict.ocrabase.main.java.regionserver.StatField;
import ict.ocrabase.main.java.regionserver.StatResult;
import ict.ocrabase.main.java.regionserver.Valuetype;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Bytes;

public class TestForCalServer {

	public static void main(String[] args) {
		try {

			HTable t = new HTable("testPri8");
			CalHTable ct = new CalHTable(t);

			RuleTest2 rule = new RuleTest2();
			rule.setInfo("this the info for server");
			// CalScheme is given three fully qualified class names as strings, in the order rule,
			// result processor, calculator.
			CalScheme scheme = new CalScheme("com.gartevo.hbase.calserver.impl.RuleTest2",
					"com.gartevo.hbase.calserver.impl.ResultProcessorTest2",
					"com.gartevo.hbase.calserver.impl.CalculatorTest2");
			CalRequest g = new CalRequest(Bytes.toBytes("20110405,1101,20183,36939635"), rule, scheme);

			ct.get(g);

			CalScan scan = new CalScan();
			List<StatField> rules = new ArrayList<StatField>();

			rules.add(new StatField(CalScan.Operator.count, Bytes.toBytes("ff"), Bytes
					.toBytes("ff2"), Valuetype.vint));
			rules.add(new StatField(CalScan.Operator.group, Bytes.toBytes("ff2"), Bytes
					.toBytes("ff3"), Valuetype.vempty));
			rules.add(new StatField(CalScan.Operator.sum, Bytes.toBytes("ff2"), Bytes
					.toBytes("ff3"), Valuetype.vint));
			scan.setRule(rules);
			scan.setStartRow(Bytes.toBytes("0"));
			scan.setStopRow(Bytes.toBytes("99"));

			// The ids returned here identify the scan for the later getFinished and getResult
			// calls, which both take the same list.
			List ids = ct.openScan(scan);

			// The timer starts after openScan returns, so scan setup is outside the measured time.
			long start = System.currentTimeMillis();
			while (true) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				float percentage = ct.getFinished(ids);
				// The loop ends only when getFinished returns exactly 1; any other value is
				// printed and polling continues.
				if (percentage == 1) break;
				else {
					System.out.println("not finish percentage:" + percentage);
					System.out.println("--------------------------------");
				}

			}

			int rn = 0;
			Vector<StatResult> ret = ct.getResult(ids);
			for (StatResult r : ret) {
				System.out.println(r.toString());
				// Each StatResult carries its own row total, so the overall count is the sum
				// across all returned results.
				rn += r.getTotalrownum();
			}

			float timeS = (System.currentTimeMillis() - start) / 1000f;

			System.out.println("rowN is:" + rn);
			System.out.println("time is:" + timeS + "s");
			// For example, 5000 rows in 2.5 seconds prints 2000.
			System.out.println("TPS is:" + rn / timeS);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
