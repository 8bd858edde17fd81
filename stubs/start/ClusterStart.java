/*
 * Stands in for HDFS's and HBase's own start scripts, which are not served: starts, in this JVM and
 * from the served jars only, HDFS (MiniDFSCluster with three datanodes, one on the host name the
 * region server reports) and then ZooKeeper and HBase through HBase's own standalone start
 * (HMaster "start"), whose region server is the configured hbase.regionserver.impl.
 */
package start;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.net.DNS;

public class ClusterStart {
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		Configuration conf = HBaseConfiguration.create();
		if (System.getProperty("test.build.data") == null)
			System.setProperty("test.build.data", "target/cluster");
		String rsHost = DNS.getDefaultHost(conf.get("hbase.regionserver.dns.interface", "default"),
				conf.get("hbase.regionserver.dns.nameserver", "default"));
		int nameNodePort = URI.create(conf.get("fs.default.name")).getPort();
		MiniDFSCluster dfs = new MiniDFSCluster(nameNodePort, conf, 3, true, true, true, null, null,
				new String[] { rsHost, "dn-b", "dn-c" }, null);
		dfs.waitActive();
		HMaster.main(new String[] { "start" });
		HBaseAdmin admin = new HBaseAdmin(conf);
		while (admin.getClusterStatus().getServers() == 0 || !admin.tableExists(".META."))
			Thread.sleep(500);
		started = true;
		System.out.println("cluster is up: hdfs " + conf.get("fs.default.name") + ", zookeeper port "
				+ conf.get("hbase.zookeeper.property.clientPort") + ", region server host " + rsHost);
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}
}
