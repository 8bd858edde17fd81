/*
 * Stand-in for the index library's region server (not served): HBase's own HRegionServer, with the
 * constructor CalRegionServer calls.
 */
package org.apache.hadoop.hbase.regionserver.ccindex;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.regionserver.HRegionServer;

public class IndexedRegionServer extends HRegionServer {

	public IndexedRegionServer(Configuration conf) throws IOException, InterruptedException {
		super(conf);
	}
}
