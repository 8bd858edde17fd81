/*
 * Fans rows of the cluster_index table out into data_org, with one thread per region scanning its
 * own key range. For each row, the comma-separated keys in d:i0 are paired in order with 75-byte
 * records cut from cd:d, and record i is written under key i. The key list is also copied under
 * the source row into cache_index and second_index. Puts go through ten buffered handles per
 * target table, and main flushes them all after joining every thread.
 */
package com.gartevo.hbase.index;

import java.io.IOException;
import java.util.Random;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class GenerateOrgDetail {
	static HTable[] t;
	static HTable[] tc;
	static HTable[] ts;
	static {
		try {
			t = new HTable[10];
			tc = new HTable[10];
			ts = new HTable[10];
			for (int i = 0; i < 10; i++) {
				t[i] = new HTable("data_org");
				t[i].setWriteBufferSize(4194304);
				t[i].setAutoFlush(false);

				tc[i] = new HTable("cache_index");
				ts[i] = new HTable("second_index");
				tc[i].setWriteBufferSize(4194304);
				tc[i].setAutoFlush(false);

				ts[i].setWriteBufferSize(4194304);
				ts[i].setAutoFlush(false);
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String[] getKeys(byte[] key) {
		// Bytes.toString decodes UTF-8, and String.split drops trailing empty strings, so a,b,
		// yields two keys.
		return Bytes.toString(key).split(",");
	}

	// Splits the value into consecutive 75-byte records
	public static byte[][] getValues(byte[] value) {
		// value.length must be a multiple of 75: 150 bytes gives two records, bytes 0 to 74 and 75
		// to 149.
		byte[][] ret = new byte[value.length / 75][];
		int index = 0;
		for (int i = 0; i < value.length;) {
			int k = 0;
			ret[index] = new byte[75];
			for (k = 0; k < 75; k++) {
				ret[index][k] = value[i + k];
			}
			i += k;
			index++;
		}
		return ret;
	}

	public static void main(String[] args) throws IOException {
		final HTable table = HFileImporter.getTable();
		final byte[][] startkeys = table.getStartKeys();
		Thread[] threads = new Thread[startkeys.length];

		final Random rand = new Random();
		for (int i = 0; i < startkeys.length; i++) {
			final int index = i;
			threads[i] = new Thread() {
				@Override
				public void run() {
					byte[] start = startkeys[index];
					// The last region has no next start key, so its scan runs to the end of the
					// table.
					byte[] end = HConstants.LAST_ROW;
					if (index + 1 < startkeys.length) {
						end = startkeys[index + 1];
					}
					Scan scan = new Scan();
					scan.setStartRow(start);
					scan.setStopRow(end);

					try {
						ResultScanner rs = table.getScanner(scan);
						Result r = rs.next();

						int lines = 0;
						while (r != null) {
							lines++;
							if (lines % 1000 == 0) {
								System.out.println(getName() + ":" + lines);
							}
							try {
								int tIndex = rand.nextInt(10);
								try {
									byte[] keys = r.getValue(
											Bytes.toBytes("d"),
											Bytes.toBytes("i0"));
									byte[] values = r.getValue(
											Bytes.toBytes("cd"),
											Bytes.toBytes("d"));
									String[] rowKeys = GenerateOrgDetail
											.getKeys(keys);
									byte[][] records = GenerateOrgDetail
											.getValues(values);
									// A count mismatch is only logged; the loop below then fails
									// on records[i] if there are fewer records than keys.
									if (rowKeys.length != records.length) {
										System.out.println("size error :" + r);
									}
									for (int i = 0; i < rowKeys.length; i++) {
										Put p = new Put(Bytes
												.toBytes(rowKeys[i]));
										p.add(Bytes.toBytes("cd"),
												Bytes.toBytes("d"),
												records[i]);
										// Locked per handle because threads share randomly chosen
										// slots.
										synchronized (t[tIndex]) {
											t[tIndex].put(p);
										}
									}
									Put p = new Put(r.getRow());
									p.add(Bytes.toBytes("cd"),
											Bytes.toBytes("d"), keys);
									// This lock is the whole tc array, so cache_index puts from
									// all threads run one at a time; ts below works the same way.
									synchronized (tc) {
										tc[tIndex].put(p);
									}
									p = new Put(r.getRow());
									p.add(Bytes.toBytes("cd"),
											Bytes.toBytes("d"), keys);
									synchronized (ts) {
										ts[tIndex].put(p);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								r = rs.next();
							} catch (Exception e) {
								// Reached mainly when rs.next() throws, since processing errors
								// are caught above. The scan restarts at the current row, which is
								// inclusive, so that row is processed again.
								scan = new Scan();
								scan.setStartRow(r.getRow());
								scan.setStopRow(end);
								rs.close();
								rs = table.getScanner(scan);
								e.printStackTrace();
							}
						}
						rs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
		}
		for (int i = 0; i < startkeys.length; i++) {
			threads[i].start();
		}
		for (int i = 0; i < startkeys.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < 10; i++) {
			t[i].flushCommits();
			tc[i].flushCommits();
			ts[i].flushCommits();
		}
	}
}
