/*
 * Tests that HDFSBalancerWithRegionLocation moves a table's store-file blocks onto the host of a
 * region server. It creates an eight-region table, writes and flushes until some block has no
 * replica on that host, runs the balancer's main and waits until every block has one. It then
 * checks the status, the finish percent and a second run that finds nothing to move.
 */
package org.apache.hadoop.hdfs.server.balancer;

import static org.junit.Assert.*;

import com.gartevo.hbase.ClusterTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.junit.Test;

public class HDFSBalancerWithRegionLocationTest extends ClusterTestBase {

	/** The hosts of each block of the table's store files; the root dir is nested, /cluster/hbase. */
	static List<List<String>> blockHosts(String table) throws Exception {
		FileSystem fs = FileSystem.get(conf);
		List<List<String>> hosts = new ArrayList<List<String>>();
		// Walks root/table/region/family/file, skipping directories whose names start with a dot,
		// and adds one host list per block.
		for (FileStatus region : fs.listStatus(new Path(FSUtils.getRootDir(conf), table)))
			if (region.isDir() && !region.getPath().getName().startsWith("."))
				for (FileStatus family : fs.listStatus(region.getPath()))
					if (family.isDir() && !family.getPath().getName().startsWith("."))
						for (FileStatus file : fs.listStatus(family.getPath()))
							for (BlockLocation b : fs.getFileBlockLocations(file, 0, file.getLen()))
								hosts.add(Arrays.asList(b.getHosts()));
		return hosts;
	}

	/**
	 * An empty list counts as all on the host.
	 */
	static boolean allOn(List<List<String>> hosts, String host) {
		for (List<String> h : hosts)
			if (!h.contains(host))
				return false;
		return true;
	}

	@Test(timeout = 300000)
	public void movesStoreFileBlocksToTheRegionServerHost() throws Exception {
		// one store file per region and flush, too few for a compaction to rewrite them
		byte[][] splits = new byte[7][];
		for (int i = 0; i < 7; i++)
			splits[i] = Bytes.toBytes("" + (char) ('b' + i));
		HTable t = createTable("balanced", splits, "f");
		// Takes the host of the first region server that the cluster status lists.
		String rsHost = admin.getClusterStatus().getServerInfo().iterator().next().getHostname();
		// A second flush happens only if every block from the first already lies on that host;
		// there are at most two flushes.
		for (int flush = 0; flush < 2 && (flush == 0 || allOn(blockHosts("balanced"), rsHost)); flush++) {
			for (int region = 0; region < 8; region++) {
				Put p = new Put(Bytes.toBytes((char) ('a' + region) + "-" + flush));
				p.add(Bytes.toBytes("f"), Bytes.toBytes("q"), new byte[1000]);
				t.put(p);
			}
			admin.flush("balanced");
			// Expects 8 more blocks after each flush, waiting up to 50 times 200 ms.
			for (int i = 0; i < 50 && blockHosts("balanced").size() < 8 * (flush + 1); i++)
				Thread.sleep(200);
		}
		System.out.println("before: " + blockHosts("balanced"));
		assertFalse(allOn(blockHosts("balanced"), rsHost));

		String out = captureOut(() -> HDFSBalancerWithRegionLocation.main(null));
		assertTrue(out.contains("start moving"));
		// Waits up to 100 times 300 ms for the moves to land.
		for (int i = 0; i < 100 && !allOn(blockHosts("balanced"), rsHost); i++)
			Thread.sleep(300);
		System.out.println("after: " + blockHosts("balanced"));
		assertTrue(allOn(blockHosts("balanced"), rsHost));
		assertTrue(HDFSBalancerWithRegionLocation.getStatus().contains("RegionServer:" + rsHost));
		assertEquals(1f, HDFSBalancerWithRegionLocation.getFinishPercent(), 0f);
		Thread.sleep(3000);
		out = captureOut(() -> HDFSBalancerWithRegionLocation.main(null));
		assertTrue(out.contains("there are 0blockes need to be move"));
	}
}
