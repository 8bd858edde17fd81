/*
 * Region server that adds calculation RPCs on top of IndexedRegionServer. A CalRequest get reads
 * the row, fetches any extra rows hosted here and turns the results into an array through a
 * ResultProcessor. It hands that array to a Calculator; both are loaded by class name with blank
 * fallbacks. Errors come back inside a CalResult rather than as exceptions. Each scan starts a
 * DataStreamProcessor thread, stored under a random id and guarded by a lease, so a client that
 * stops polling lets the lease expire and the processor is closed and dropped.
 */
package com.gartevo.hbase.calserver;

import com.gartevo.hbase.calserver.impl.BlankCalculator;
import com.gartevo.hbase.calserver.impl.BlankResultProcessor;
import com.gartevo.hbase.calserver.inter.Calculator;
import com.gartevo.hbase.calserver.inter.ResultProcessor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.ipc.HBaseRPCProtocolVersion;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.regionserver.LeaseListener;
import org.apache.hadoop.hbase.regionserver.Leases;
import org.apache.hadoop.hbase.regionserver.ccindex.IndexedRegionServer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Writable;

public class CalRegionServer  extends IndexedRegionServer implements CalInterface {

	private static final Log LOG = LogFactory.getLog(CalRegionServer.class);

	/**
	 * Running scan processors by id; a concurrent map, because RPC handler threads and the lease
	 * thread both change it.
	 */
	private Map<Long,DataStreamProcessor> processors =  new  ConcurrentHashMap<Long,DataStreamProcessor>() ;

	/**
	 * The lease period is 20 times the configured region server lease period, so calculation scans
	 * may stay unpolled much longer than ordinary scanners.
	 */
	Leases leasesCalJob = new Leases(
			 20 * (int) this.conf.getLong(
	        		HConstants.HBASE_REGIONSERVER_LEASE_PERIOD_KEY,
	          HConstants.DEFAULT_HBASE_REGIONSERVER_LEASE_PERIOD),
	        this.threadWakeFrequency);
  /**
   * On expiry, closes and removes the processor; if closeScanner already removed it, there is
   * nothing to close.
   */
  private class CalScannerListener
  implements LeaseListener {
private final long scannerName;
private int expireTimes = 0;
private int expireTimesMax = 10;

CalScannerListener(final long n) {
this.scannerName = n;
}

public void leaseExpired() {
LOG.info("Scanner " + this.scannerName + " lease expired");
DataStreamProcessor s = processors.remove(this.scannerName);
if (s != null) {
  s.close();
}
}
}
  
	/**
	 * The lease thread starts before the server loop and is told to finish once its remaining
	 * leases expire after the loop ends.
	 */
	@Override
	public void run() {
		leasesCalJob.start();
		super.run();
		leasesCalJob.closeAfterLeasesExpire();
	}
	  @Override
	public long getProtocolVersion(final String protocol,
			final long clientVersion) {
		super.getLeases();
		return HBaseRPCProtocolVersion.versionID;
	}
	
	/**
	 * Dispatches on the runtime type; anything that is not a CalRequest is cast to TotalGet.
	 */
	public Result get(byte[] regionName,Writable get) throws IOException
	{
		if(get instanceof CalRequest)
			return get(regionName, (CalRequest)get);
		else
			return get(regionName, (TotalGet)get);
		
	}
	
	/**
	 * Loads impl without initializing it. If the name cannot be loaded or is not a Calculator, the
	 * error is printed and BlankCalculator is used. The class needs a public no-argument
	 * constructor, or the reflection exception propagates.
	 */
	public Calculator getCalculator(String impl)throws SecurityException,
	NoSuchMethodException, IllegalArgumentException, InstantiationException,
	IllegalAccessException, InvocationTargetException{
		Class<? extends Calculator> CalculatorClass = null;
		try {
			CalculatorClass = Class.forName(impl, false, CalRegionServer.class.getClassLoader()).asSubclass(Calculator.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(CalculatorClass == null)
			CalculatorClass = BlankCalculator.class;
		Constructor<? extends Calculator> c = CalculatorClass.getConstructor();
		return c.newInstance();
		
	}
	
	/**
	 * Same lookup as getCalculator, falling back to BlankResultProcessor.
	 */
	public ResultProcessor getResultProcessor(String impl)throws SecurityException,
		NoSuchMethodException, IllegalArgumentException, InstantiationException,
		IllegalAccessException, InvocationTargetException{
			Class<? extends ResultProcessor> ResultProcessorClass = null;
			try {
				ResultProcessorClass = Class.forName(impl, false, CalRegionServer.class.getClassLoader()).asSubclass(ResultProcessor.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(ResultProcessorClass == null)
				ResultProcessorClass = BlankResultProcessor.class;
			Constructor<? extends ResultProcessor> c = ResultProcessorClass.getConstructor();
			return c.newInstance();
			
		}

	/**
	 * Builds an error result with no calculated list, appending the exception message to
	 * errorInfo.
	 */
	public CalResult processException(Exception e)
	{
		CalResult pret = new CalResult(null);
		e.printStackTrace();
		pret.errorInfo += e.getMessage();
		return pret;
	}
	
	public CalResult processException(String e)
	{
		CalResult pret = new CalResult(null);
		pret.errorInfo += e;
		return pret;
	}
	
	/**
	 * For each extra Get, finds an online region here whose table name matches and that contains
	 * the row, and reads it there. Gets with no such region, or whose read throws or gives null,
	 * go to left for the processor. ret holds only the rows found, so its indices need not match
	 * input's.
	 */
	private List<Result> processAdditionGets(List<Pair<Get,byte[]>> input, List<Pair<Get,byte[]>> left)
	{
		List<Result> ret = new ArrayList<Result>();
		List<HRegionInfo> infos = this.getOnlineRegions();
		byte[][] regionNames = new byte[input.size()][];
		for(int i = 0; i < input.size(); ++i)
		{
			Get g = input.get(i).getFirst();
			for(HRegionInfo info:infos)
			{
				if(Bytes.equals(info.getTableDesc().getName(), input.get(i).getSecond())
						&& info.containsRow(g.getRow()))
				{
					regionNames[i] = info.getRegionName();
					break;
				}
			}
			if(regionNames[i] == null)
			{
				left.add(input.get(i));
				continue;
			}
			Result r = null;
			try {
				r = super.get(regionNames[i],g);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(r != null)
				ret.add(r);
			else
				left.add(input.get(i));
		}
		return ret;
		
	}
	/**
	 * Steps: read the main row, read the extra rows, let the processor build an array, then run
	 * the calculator on that array. Any Exception at any step is returned as an error CalResult.
	 */
	public CalResult get(byte[] regionName,CalRequest get) throws IOException{

		try {
			boolean haveAddition = false;
			String errorS = "";
			List<Pair<Get,byte[]>> left = new ArrayList<Pair<Get,byte[]>>();
			List<Result> results = null;
			Result r= super.get(regionName, get);

			if(get.getAdditionGet().size() != 0 )
			{
				haveAddition = true;
				results  = processAdditionGets(get.getAdditionGet(), left);
			}
			ResultProcessor processor = null;
			try {
				processor = getResultProcessor(get.getScheme().getProcessorImp());
			} catch (Exception e) {
				return processException(e);

			}
			if(processor != null)
			{
				Object[] ret = null;
				try {
					// The four-argument form is used whenever extra rows were requested, even if
					// every one of them ended in left.
					if(haveAddition)
						ret = processor.processResult(get,r,results,left);
					else
						ret = processor.processResult(get,r);

				} catch (Exception e) {
					return processException(e);
				}
				if(ret != null)
				{
					List result = null;
					Calculator calculator = null;
					try {
						calculator = getCalculator(get.getScheme().getCalculatorImp());
					} catch (Exception e) {
						return processException(e);
					}
					if(calculator != null)
					{
						calculator.init(ret);
						calculator.doJob();
						result = calculator.getResult();
					}
					CalResult pret = new CalResult(result);
					// transInfoSize records how many processed values were handed to the
					// calculator.
					pret.setTransInfoSize(ret.length);
					pret.errorInfo = errorS;
					return pret;
					
				}
				else
				{
					// A null array from the processor ends as an error result carrying this
					// message.
					errorS = errorS + "result of processor is null";

				}
			}
				return processException(errorS);
			
		} catch (Exception e) {
			return processException(e);
		}

	}
	/**
	   * Always returns an empty BlankByteResult.
	   *
	   * @param get TotalGet to perform
	   * @return BlankByteResult
	   * @throws IOException
	   */
	  public BlankByteResult get(byte [] regionName, TotalGet get)
	  throws IOException{

		  return new BlankByteResult(Bytes.toBytes(""));
	  }
	
		 
		  public Map<String,InternalScanner> scannersMap = new ConcurrentHashMap<String,InternalScanner>();

		  private static final int QOS_THRESHOLD = 10;

		  /**
		   * Creates the region server with the given configuration.
		   *
		   * @param conf
		   * @throws IOException
		   * @throws InterruptedException
		   */
		  public CalRegionServer(Configuration conf) throws IOException,
		      InterruptedException {
		    super(conf);
		  }

		

  
/**
 * Overload for a CalScan argument that only returns the id carried in the scan; it starts no
 * processor and creates no lease.
 */
public long scanOpen(final byte[] s,final CalScan scan) throws IOException {

	
	return scan.getID();
	

}
/**
 * Shared generator for scan ids.
 */
static final Random r = new Random();


/**
 * Starts the processor thread, stores it under a random id and creates a lease named by the
 * decimal form of that id, whose expiry closes the processor.
 */
public long scanOpen(byte[] regionName, Writable scan) throws IOException {


	DataStreamProcessor processor = new DataStreamProcessor((CalScan)scan,this,regionName);
	processor.start();
	long id =  r.nextLong();
	processors.put(id, processor);
	leasesCalJob.createLease(id+"", new CalScannerListener(id));
	return id;

}

/**
 * The lease is renewed before the result is read, so each poll keeps the scan alive.
 */
public CalResult getResult(long scanID) throws IOException {
	leasesCalJob.renewLease(scanID+"");
	return processors.get(scanID).getResult();
}

/**
 * Closes the processor if present and removes it; the lease is left to expire, and its listener
 * then finds nothing to close.
 */
public void closeScanner(long scanID) throws IOException {
	if(processors.get(scanID)!=null)
		processors.get(scanID).close();
	processors.remove(scanID);
}

/**
 * A scan counts as finished once its processor thread has ended; polling also renews the lease.
 */
public boolean finished(long scanID) throws IOException {
	leasesCalJob.renewLease(scanID+"");
	return !(processors.get(scanID).isAlive());
}

}
