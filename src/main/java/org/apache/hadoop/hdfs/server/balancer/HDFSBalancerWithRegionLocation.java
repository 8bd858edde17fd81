/*
 * Moves HDFS blocks of HBase store files onto the datanode that runs on the same host as the
 * region server serving each region. main asks the cluster for every region server's online
 * regions and turns each region name into its directory under the HBase root. It lists the store
 * files there and asks the namenode where their blocks live. For each block with no replica on the
 * serving host, it asks that host's live datanode to copy the block from a current replica, using
 * the replace-block data transfer request. Moves run on background threads capped by a shared
 * counter. Progress is published through static fields that getStatus and getFinishPercent read.
 */
package org.apache.hadoop.hdfs.server.balancer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HServerInfo;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.ipc.HRegionInterface;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.protocol.Block;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DataTransferProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.FSConstants;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.security.token.block.BlockTokenIdentifier;
import org.apache.hadoop.hdfs.security.token.block.BlockTokenSecretManager;
import org.apache.hadoop.hdfs.security.token.block.ExportedBlockKeys;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.hdfs.server.protocol.NamenodeProtocol;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.retry.RetryPolicies;
import org.apache.hadoop.io.retry.RetryPolicy;
import org.apache.hadoop.io.retry.RetryProxy;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Daemon;

public class HDFSBalancerWithRegionLocation {

  private static final Log LOG = LogFactory
      .getLog(HDFSBalancerWithRegionLocation.class.getName());
  
  /**
   * maxThreadN caps concurrent moves. threadN is read without a lock in moveBlockTh's wait loop,
   * so it is volatile, and it is changed only under the class lock.
   */
  int maxThreadN=3;
  volatile int threadN=0;
  /**
   * Set by the constructor only when the namenode reports block tokens enabled; sendRequest reads
   * it only in that case.
   */
  private static BlockTokenSecretManager blockTokenSecretManager;
  /**
   * One configuration shared by the static initializer, the namenode proxies, the DFS client and
   * the HBase admin connection.
   */
  static final Configuration conf = HBaseConfiguration.create();
  
  private NamenodeProtocol namenode;
  /**
   * Namenode client used for block locations and the live datanode report; it is built once at
   * class load.
   */
  private static ClientProtocol client;
  private static boolean isBlockTokenEnabled;
  private long keyUpdaterInterval;
  private Daemon keyupdaterthread;
  /**
   * Cleared by main at the end of a run; the key updater sees it only after its current sleep
   * ends.
   */
  private volatile boolean shouldRun; 
  private DFSClient dfs;
  static FileSystem fs;
  /**
   * Progress state shared by all runs; main resets the two counters at its start, while status
   * keeps the last move report.
   */
  private static int jobsTotal=0;
  private static int finished=0;
  private static String status="";
  
  static{
    // If the namenode client cannot be built, class initialization fails. A FileSystem failure is
    // only printed, which leaves fs null.
    try {
      client = DFSClient.createNamenode(conf);
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
    try {
      fs = FileSystem.get(conf);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Snapshot of live datanodes taken once by the constructor; getDN searches only this snapshot,
   * so nodes that join later are never targets.
   */
  private DatanodeInfo[] datanode;
 
  
  /**
   * initNode runs first and relies on the static client being ready. If the block keys cannot be
   * read, the error is logged and isBlockTokenEnabled keeps its previous value, which is false on
   * a first construction.
   */
  private HDFSBalancerWithRegionLocation() throws IOException{
    initNode();
    namenode = createNamenode(conf);
    try {
      dfs =new DFSClient(conf);
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    try {
      ExportedBlockKeys keys = namenode.getBlockKeys();
      isBlockTokenEnabled = keys.isBlockTokenEnabled();
      if (isBlockTokenEnabled) {
          long blockKeyUpdateInterval = keys.getKeyUpdateInterval();
          long blockTokenLifetime = keys.getTokenLifetime();
          blockTokenSecretManager = new BlockTokenSecretManager(false,
              blockKeyUpdateInterval, blockTokenLifetime);
          blockTokenSecretManager.setKeys(keys);
          // Keys are refreshed four times per key update interval; for example, an interval of
          // 600000 ms gives a refresh every 150000 ms.
          keyUpdaterInterval = blockKeyUpdateInterval / 4;
          keyupdaterthread = new Daemon(new BlockKeyUpdater());
          shouldRun = true;
          keyupdaterthread.start();
      }
    } catch (IOException e) {
      LOG.warn("Iint block token error:");
      LOG.warn(e);
    }
  }
  
  /**
   * Runs while shouldRun is true, using the outer instance's namenode proxy. A failed fetch is
   * logged and retried after the next sleep, and an interrupt only ends the sleep early.
   */
  class BlockKeyUpdater implements Runnable {

    public void run() {
      while (shouldRun) {
        try {
          blockTokenSecretManager.setKeys(namenode
                    .getBlockKeys());
        } catch (Exception e) {
          LOG.warn(e);
        }
        try {
          Thread.sleep(keyUpdaterInterval);
        } catch (InterruptedException ie) {
        }
      }
    }
  }
  
  /**
   * Each file's block locations are requested for the range 0 to its length, so one LocatedBlocks
   * covers the whole file. Results are paired with the original path.
   */
  private static List<Pair<Path, LocatedBlocks>> getLocations(List<Path> storeFiles){
    List<Pair<Path, LocatedBlocks>> ret=new ArrayList<Pair<Path, LocatedBlocks>>();
    for(Path p:storeFiles){
      FileStatus status=null;
      String file=null;
      try {
        status=fs.getFileStatus(p);
        long len=status.getLen();
        // Store-file paths are fully qualified, but the namenode takes the path part alone. A file
        // that fails here is logged and skipped, so the returned list can be shorter than the input.
        file=status.getPath().toUri().getPath();
        LocatedBlocks locations=client.getBlockLocations(file, 0, len);
        ret.add(new Pair<Path, LocatedBlocks>(p, locations));
      } catch (IOException e) {
        LOG.warn("Error when get block list, file is:"+file);
      }      
    }
    return ret;
  }
  
  /**
   * Collect the store files in the family directories under a region directory
   */
  private static List<Path> getStoreFiles(Path regionDir) throws IOException
  {
    List<Path> res = new ArrayList<Path>();
    // Get the family directories of the region
    PathFilter dirFilter=new FSUtils.DirFilter(fs);
    // DirFilter keeps only subdirectories, taken as column families. Entries inside them that are
    // directories are dropped by the isDir check below.
    FileStatus[] familyDirs = fs.listStatus(regionDir, dirFilter);

    for(FileStatus familyDir: familyDirs){
      FileStatus[] files = fs.listStatus(familyDir.getPath());
      for(FileStatus file: files){
        if (!file.isDir())
        {
          res.add(file.getPath());
        }
      }
    }
    return res;
  }
  
  /**
   * The first part of the parsed region name gives the table directory. The encoded name is
   * computed from the full region name bytes and gives the region directory below it.
   */
  private static List<Pair<Path, LocatedBlocks>> processRegion(String regionName) throws IOException
  {
    // Parse the region name
    byte[] rn = Bytes.toBytes(regionName);
    byte[][] nameParts = HRegionInfo.parseRegionName(rn);
    Path rootDir = FSUtils.getRootDir(conf);
    
    // Directory structure looks like following:
    // $ROOT_DIR/$TABLE/$ENCODED_REGION_NAME/$COLUMN_FAMILY/$file

    Path tableDir = new Path(rootDir, Bytes.toString(nameParts[0]));

    String enc=HRegionInfo.encodeRegionName(rn);
    Path regionDir = new Path(tableDir, enc);
    List<Path> list=getStoreFiles(regionDir);
    return getLocations(list);
  }
  
  /**
   * Runs a whole balancing pass synchronously in the caller's thread; an IOException is printed,
   * not rethrown.
   */
  public static void startBalance() {
    try {
      HDFSBalancerWithRegionLocation.main(null);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public static String getStatus() {
    return status;
  }
  
  /**
   * For example, 30 finished of 120 gives 0.25. Before any regions are counted, jobsTotal is 0,
   * and float division gives NaN instead of throwing.
   */
  public static float getFinishPercent() {
    return (float)finished/jobsTotal;
  }
  
  /**
   * args is ignored. The constructor must run before the region scan, because getDN and
   * moveBlockTh use its datanode list and token keys.
   */
  public static void main(String[] args) throws IOException{
    long shouldMoveN=0;
    long noNeedMoveN=0;
    jobsTotal=0;
    finished=0;
    HDFSBalancerWithRegionLocation t=new HDFSBalancerWithRegionLocation();
    // get the online regions of each region server
    HBaseAdmin admin=new HBaseAdmin(conf);
    Collection<HServerInfo> servers=admin.getClusterStatus().getServerInfo();
    List<Pair<HServerInfo,List<HRegionInfo>>>serverRegions=new ArrayList<Pair<HServerInfo,List<HRegionInfo>>>();
    for(HServerInfo server:servers){
      HRegionInterface serverInter=admin.getConnection().getHRegionConnection(server.getServerAddress());
      // jobsTotal counts every online region, root and meta included. finished is raised before
      // those are skipped, so the fraction reaches 1 after the last region.
      jobsTotal+=serverInter.getOnlineRegions().size();
      serverRegions.add(new Pair<HServerInfo, List<HRegionInfo>>(server, serverInter.getOnlineRegions()));
    }
    for(Pair<HServerInfo, List<HRegionInfo>> p:serverRegions){
      for(HRegionInfo info:p.getSecond()){
        finished++;
        if(info.isRootRegion()||info.isMetaRegion())
          continue;
        
        List<Pair<Path, LocatedBlocks>> locations=processRegion(info.getRegionNameAsString());
        for(Pair<Path, LocatedBlocks> ploc:locations){
          for(LocatedBlock b:ploc.getSecond().getLocatedBlocks()){
            // A block counts as local if any replica's host name exactly equals the region
            // server's host name.
            boolean shouldMove=true;
            String locationS="";
            for (DatanodeInfo node : b.getLocations()) {
              if(node.getHostName().equals(p.getFirst().getHostname()))
                shouldMove=false;
              locationS+=node.getHostName()+";";
            }
            if(shouldMove){
              // target is null when no live datanode in the snapshot has that host name; such a
              // block is counted neither as moved nor as local.
              DatanodeInfo target=t.getDN(p.getFirst().getHostname());
              String stat="";
              if(target!=null){
                // This call may block until a move slot frees, then returns once the thread
                // starts. The report below therefore means the request was launched, not that the
                // copy finished.
                t.moveBlockTh(b.getBlock(), b.getLocations(), target);
                stat+="-------------------start moving----------------\n\r";
                stat+="block :"+b.getBlock()+"\n\r";
                stat+="locations:"+locationS+"\n\r";
                stat+="RegionServer:"+p.getFirst().getHostname()+"\n\r";
                stat+="Region info:"+info+"\n\r";
                stat+="-------------------moving  over----------------\n\r";
                System.out.println(stat);
                shouldMoveN++;
                status=stat;
              }
            }else{
              noNeedMoveN++;
            }
          }
        }
      }
    }
    System.out.println("there are "+shouldMoveN+"blockes need to be move");
    System.out.println("there are "+noNeedMoveN+"blockes right on the RS");
    // The move threads are not joined, so moves still running continue after main returns. The key
    // updater stops after its current sleep.
    t.shouldRun=false;
    IOUtils.closeStream(t.dfs);
  }
 
  /**
   * Writes the replace-block request in the field order the target datanode reads: version, op
   * code, block id, generation stamp, source storage ID, source datanode, then token.
   */
  private static void sendRequest(DataOutputStream out, Block block,
      DatanodeInfo source
      ) throws IOException {
  
    // write data transfer version and op code
    out.writeShort(DataTransferProtocol.DATA_TRANSFER_VERSION);
    out.writeByte(DataTransferProtocol.OP_REPLACE_BLOCK);
  
    // write block id
    out.writeLong(block.getBlockId());
    // write generation stamp
    out.writeLong(block.getGenerationStamp());
    // write source id
    Text.writeString(out, source.getStorageID());
    // write source datanode
    source.write(out);
  
    // With tokens disabled, the dummy token is sent. Otherwise a token is generated for this block
    // with REPLACE and COPY access.
    Token<BlockTokenIdentifier> accessToken = BlockTokenSecretManager.DUMMY_TOKEN;
    if(isBlockTokenEnabled) 
    {
      accessToken = blockTokenSecretManager.generateToken(null, block,
          EnumSet.of(BlockTokenSecretManager.AccessMode.REPLACE, BlockTokenSecretManager.AccessMode.COPY));
    }

   
    accessToken.write(out);
    
    out.flush();
  }
  
  /** Receive a block move completion message from the target datanode */
  private static void receiveResponse(DataInputStream in
      ) throws IOException {
    // Only OP_STATUS_SUCCESS counts as success. An access token error is reported separately.
    short status = in.readShort();
    if (status != DataTransferProtocol.OP_STATUS_SUCCESS) {
      if (status == DataTransferProtocol.OP_STATUS_ERROR_ACCESS_TOKEN) {
        throw new IOException("block move failed due to access token error");
      }
      throw new IOException("block move is failed");
    }
  }
  
  private void moveBlockTh(final Block block,final DatanodeInfo[] source,final DatanodeInfo target){
    // Waits in 3-second steps while more than maxThreadN moves are running, so up to maxThreadN +
    // 1 moves can run at once. The counter is raised before the new thread starts.
    while(threadN>maxThreadN)
    {
      try {
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    synchronized(HDFSBalancerWithRegionLocation.class) {
      threadN++;
    }
    // The thread lowers the counter after moveBlock returns, which frees a slot for the wait loop
    // above.
    Thread t=new Thread(){
      public void run(){
        moveBlock(block, source, target);
        synchronized(HDFSBalancerWithRegionLocation.class) {
          threadN--;
        }
      }
    };
    t.start();
  }
  /*
   * ask the target datanode to copy the block from each source in turn
   * until one of them succeeds
   */
  private static void moveBlock(Block block
      ,DatanodeInfo[] sourceArray
      ,DatanodeInfo target
      ) {
  
    Socket sock = null;
    DataOutputStream out = null;
    DataInputStream in = null;
    // Replicas are tried as sources in array order, and the first successful response returns. If
    // every source fails, only printed messages remain and the caller is not told.
    for(DatanodeInfo source:sourceArray){
      try {
        sock = new Socket();
        out = null;
        in = null;
        // target.getName() is the datanode's data transfer address; the connect attempt times out
        // after 60000 ms.
        sock.connect(
                     NetUtils.createSocketAddr(target.getName()),
                      60000);
                      sock.setKeepAlive(true);
                      out = new DataOutputStream( new BufferedOutputStream(
                                                                                sock.getOutputStream(),
                                                                                FSConstants.BUFFER_SIZE));
                      sendRequest(out, block, source);
                      in = new DataInputStream( new BufferedInputStream(
                                                                              sock.getInputStream(),
                                                                              FSConstants.BUFFER_SIZE));
                      receiveResponse(in);
                      return ;
      } catch (IOException e) {
        System.out.println("Error moving block " +  
            block.getBlockId() + " from " +
                              " to "+  
                              target.getName() +
                              " through " + 
                              ": "+ e.getMessage());
      }finally {
        // Streams and socket are closed after every attempt, success or failure, before the next
        // source opens a new socket.
        IOUtils.closeStream(out);
        IOUtils.closeStream(in);
        IOUtils.closeSocket(sock);
      }
    }
  }
  
  /*
   * get the list of live datanodes from the namenode
   */
  private void initNode() throws IOException{
    // Only live datanodes are listed, so dead nodes never become move targets.
    datanode=client.getDatanodeReport(FSConstants.DatanodeReportType.LIVE);
  }
  
  /**
   * Returns the first datanode whose host name equals hostName exactly, or null if there is none.
   */
  private DatanodeInfo getDN(String hostName){
    for(DatanodeInfo d:datanode){
      if(d.getHostName().equals(hostName))
        return d;
    }
    return null;
  }

  /*
   * use the Namenode proxy in balancer
   */
  private static NamenodeProtocol createNamenode(Configuration conf) throws IOException
  {
      // The retry policy allows up to 5 retries with exponential backoff from a 200 ms base. With
      // the exception map empty, every exception falls back to that backoff policy.
      InetSocketAddress nameNodeAddr = NameNode.getServiceAddress(conf, true);
      RetryPolicy timeoutPolicy = RetryPolicies.exponentialBackoffRetry(
              5, 200, TimeUnit.MILLISECONDS);
      Map<Class<? extends Exception>, RetryPolicy> exceptionToPolicyMap = new HashMap<Class<? extends Exception>, RetryPolicy>();
      RetryPolicy methodPolicy = RetryPolicies.retryByException(
              timeoutPolicy, exceptionToPolicyMap);
      Map<String, RetryPolicy> methodNameToPolicyMap = new HashMap<String, RetryPolicy>();
      // Only calls named getBlocks and getAccessKeys get the backoff policy; any other method,
      // such as getBlockKeys, goes through RetryProxy's default handling.
      methodNameToPolicyMap.put("getBlocks", methodPolicy);
      methodNameToPolicyMap.put("getAccessKeys", methodPolicy);
          UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
          return (NamenodeProtocol) RetryProxy.create(
              NamenodeProtocol.class,
              RPC.getProxy(NamenodeProtocol.class,
                  NamenodeProtocol.versionID, nameNodeAddr, ugi, conf,
                  NetUtils.getDefaultSocketFactory(conf)),
                  methodNameToPolicyMap);
  }

}
