/*
 * Copies the KeyValues of selected local HFiles into the cluster_index table, one single-cell Put
 * each, and can create the data_org table with families cd, i0, d and i. processDir walks a
 * directory tree and hands each matching file to processFile, which starts an import thread. The
 * shared ThreadN counter, raised by processDir and lowered by each thread, throttles the walk and
 * also picks which cached table handle a new thread writes through.
 */
package com.gartevo.hbase.index;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.io.IOUtils;

public class HFileImporter {
	static final Configuration conf = HBaseConfiguration.create();
	/**
	 * Slots are indexed by ThreadN and filled with a getTable() handle when first used.
	 */
	static final HTable[] ts = new HTable[20];

	public static void main(String[] args) throws IOException {
		buildTable();
	}

	/**
	 * Each call opens a new handle with auto-flush off and a 4 MB buffer, so puts wait for
	 * flushCommits or a full buffer.
	 */
	public static HTable getTable() throws IOException {
			HTable t = new HTable("cluster_index");
			t.setWriteBufferSize(4194304);
			t.setAutoFlush(false);
			return t;
	}

	public static void buildTable() throws IOException {
		HBaseAdmin admin = new HBaseAdmin(conf);
		try {
			HTableDescriptor desc = new HTableDescriptor("data_org");
			HColumnDescriptor d = new HColumnDescriptor("cd");
			desc.addFamily(d);
			d = new HColumnDescriptor("i0");
			desc.addFamily(d);
			d = new HColumnDescriptor("d");
			desc.addFamily(d);
			d = new HColumnDescriptor("i");
			desc.addFamily(d);

			// An existing table is kept.
			admin.createTable(desc);
		} catch (TableExistsException e) {

		}
	}

	/**
	 * volatile so the polling loop in processDir sees decrements made by import threads.
	 */
	static volatile int ThreadN = 0;

	public static void processDir(String dir) throws IOException {
		File file = new File(dir);
		for (File f : file.listFiles()) {
			if (f.isDirectory()) {
				processDir(f.getAbsolutePath());
			} else {
				if (f.getAbsolutePath().indexOf("cluster_index7_2") != -1) {
					processFile(f.getAbsolutePath());
					synchronized (HFileImporter.class) {
						// Incremented under the class lock because ++ is not atomic, and only
						// after the thread has already started.
						ThreadN++;
					}
					// Wait while more than 10 import threads are running
					while (ThreadN > 10) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

			}
		}
	}

	public static void processFile(final String path) throws IOException {
		// When called from processDir, ThreadN is at most 10 here, so only slots 0 to 10 fill;
		// running threads can share one slot, hence the locks on t.
		if (ts[ThreadN] == null)
			ts[ThreadN] = getTable();
		final HTable t = ts[ThreadN];
		Thread th = new Thread() {
			@Override
			public void run() {
				HFile.Reader reader = null;
				try {
					Path file = new Path(path);
					System.out.println("process :" + path);
					FileSystem fs = FileSystem.getLocal(conf);
					reader = new HFile.Reader(fs, file, null,
							false);
					reader.loadFileInfo();
					HFileScanner scanner = reader.getScanner(false, false);
					scanner.seekTo();
					do {
						KeyValue kv = scanner.getKeyValue();
						Put p = new Put(kv.getRow());
						p.add(kv.getFamily(), kv.getQualifier(), kv.getValue());
						synchronized (t) {
							t.put(p);
						}
					} while (scanner.next());
				} catch (Exception e) {
					e.printStackTrace();
				}
				IOUtils.closeStream(reader);

				synchronized (HFileImporter.class) {
					// The count drops before the flush, so processDir may start another file while
					// this one is still flushing.
					ThreadN--;
				}
				try {
					synchronized (t) {
						t.flushCommits();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		th.start();
	}

}
