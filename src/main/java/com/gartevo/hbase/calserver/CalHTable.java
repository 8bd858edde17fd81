/*
 * Client-side wrapper around an HTable that runs calculation requests on region servers through
 * the CalInterface RPC. openScan looks up the table's regions in the catalog and opens one
 * server-side scan per region. It records each returned id with the server proxy in calScanners.
 * The progress, result and close methods take those ids and ask the proxy stored for each,
 * skipping ids that were never opened or are already closed. The two get methods instead send a
 * single-row request, with retries, to the server holding that row.
 */
package com.gartevo.hbase.calserver;

import ict.ocrabase.main.java.regionserver.StatResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HServerAddress;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.MetaScanner;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ServerCallable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.util.Writables;
import org.mortbay.log.Log;

public class CalHTable {


	HTable table;
	HConnection connection;
	byte[] tableName;
	
	
	protected CalInterface server;
	public static final Configuration  conf = HBaseConfiguration.create();

	/**
	 * Scan id to the region server proxy that opened it; filled by openScan and emptied by
	 * closeScan.
	 */
	private final HashMap<Long,CalInterface>  calScanners = new HashMap<Long,CalInterface> ();
	
	public CalHTable( HTable t)
	{
		table = t;
		connection = table.getConnection();
		tableName = table.getTableName();

	}
	
	/**
	 * Fraction of ids whose scan reports finished, e.g. 3 finished of 4 gives 0.75. Unknown ids
	 * count in the divisor but never as finished. An empty list gives 1 because 0 == 0. Each
	 * finished call also renews that scan's lease on the server.
	 */
	public float getFinished(List<Long> ids)
	{
		int sum = ids.size();
		int finished = 0;
		for(long id: ids )
		{
			if(calScanners.get(id) == null)
				continue;
			try {
				if(calScanners.get(id).finished(id))
					finished ++;
			} catch (IOException e) {
				// The IOException is rethrown unchecked, so one failing server aborts the whole
				// count.
				throw new UncheckedIOException(e);
			}
		}
		return finished == sum ? 1 : ((float)finished )/ sum;
	}
	
	/**
	 * Same count as getFinished, returned as the raw number of finished scans without dividing by
	 * the list size.
	 */
	public int getFinishedInt(List<Long> ids)
	{
		int finished = 0;
		for(long id: ids )
		{
			if(calScanners.get(id) == null)
				continue;
			try {
				if(calScanners.get(id).finished(id))
					finished ++;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return finished;
	}
	
	/**
	 * Counts unfinished scans per server, e.g. two pending scans on server A give {A=2}; finished
	 * and unknown ids are left out.
	 */
	public HashMap<HServerAddress, Integer> getUnfinishedMap(List<Long> ids)
	{
		int finished = 0;
		HashMap<HServerAddress, Integer> ret = new HashMap<HServerAddress, Integer>();
		for(long id: ids )
		{
			if(calScanners.get(id) == null)
				continue;
			try {
				if(calScanners.get(id).finished(id))
				{
					finished ++;
				}
				else
				{
					// getHServerInfo is one more RPC to the same proxy, made only for unfinished
					// ids.
					HServerAddress addr = calScanners.get(id).getHServerInfo().getServerAddress();
					if(ret.get(addr) == null)
						ret.put(addr, 0);
					ret.put(addr, ret.get(addr) + 1);
						
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		return ret;
		
	}

	/**
	 * Results come back in the order of ids, with unknown ids skipped; each result box is cast to
	 * StatResult, and the server renews the lease on every read.
	 */
	public Vector<StatResult> getResult(List<Long> ids)
	{
		Vector<StatResult> ret = new Vector<StatResult>();
		for(long id: ids )
		{
			if(calScanners.get(id) == null)
				continue;
			try {
					ret.add((StatResult)(calScanners.get(id).getResult(id).getResultBox()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}			
		}
		return ret;
	}
	public void closeScan(List<Long> ids)
	{
		for(long id: ids )
		{
			if(calScanners.get(id) == null)
				continue;
			try {
					// remove both drops the entry and yields the proxy, so a repeated close of the
					// same id is skipped; a failed close is only printed, and the entry stays
					// removed.
					calScanners.remove(id).closeScanner(id);
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
		
	/**
	 * Opens one scan per region, from the region holding the start row up to the region holding
	 * the stop row, and returns the server ids in catalog order.
	 */
	public List<Long> openScan(final CalScan scan) throws IOException{
				
		
		//first : scan all .meta table for ranges and servers

		final List<Pair<HRegionInfo,HRegionLocation>> infos = new ArrayList<Pair<HRegionInfo,HRegionLocation>>();
		
		MetaScanner.MetaScannerVisitor visitor = new MetaScanner.MetaScannerVisitor() {
			
			public boolean processRow(Result result) throws IOException {
				byte [] value = result.getValue(HConstants.CATALOG_FAMILY,
						HConstants.REGIONINFO_QUALIFIER);
					byte[] serverValue = result.getValue(HConstants.CATALOG_FAMILY,
						HConstants.SERVER_QUALIFIER);

				HRegionInfo info = null;
				// Catalog rows without region info are skipped, but the walk goes on.
				if(value!=null)
					info = Writables.getHRegionInfo(value);
				else
					return true;
				// Returning false stops the catalog walk once rows of another table appear.
				if(!Bytes.equals(info.getTableDesc().getName(), tableName))
					return false;
				// An empty stop row means scan to the table end. Otherwise, with stop row "m", a
				// region starting at "n" compares greater and ends the walk.
				if(scan.getStopRow().length!= 0 && Bytes.compareTo(info.getStartKey(), scan.getStopRow())>0){
					return false;
				}
				
				String serverAddress = Bytes.toString(serverValue);
				HRegionLocation loc = new HRegionLocation(info, new HServerAddress(
						serverAddress));
				infos.add(new Pair<HRegionInfo, HRegionLocation>(info, loc));				
				return true;
			}
		};

		MetaScanner.metaScan(conf, visitor,tableName,scan.getStartRow(),Integer.MAX_VALUE);
		
		List<Long> scanId = new ArrayList<Long>();
		for(Pair<HRegionInfo,HRegionLocation> p:infos)
		{
			// The proxy is cast to CalInterface, so the servers must implement it or a
			// ClassCastException follows.
			CalInterface server = (CalInterface)connection.getHRegionConnection(p.getSecond().getServerAddress());
			long id = server.scanOpen(p.getFirst().getRegionName(), scan);
			System.out.println("id is:" + id);

			scanId.add(id);
			// The id is stored with the proxy that created it, so later calls reach the same
			// server.
			calScanners.put(id, server);
		}
		return scanId;
	}

	
	/**
	 * Retrieves a single row calculated as defined by <i>calRequest</i>
	 * on the region server holding that row.
	 *
	 * @param calRequest CalRequest to perform
	 * @return CalResult
	 * @throws IOException
	 */
	public CalResult get(final CalRequest calRequest) throws IOException {

		System.out.println(Bytes.toString(calRequest.getRow()));
		// getRegionServerWithRetries locates the region holding the row and reruns call on
		// failure; server and location are filled in before call runs.
		return (CalResult)this.connection.getRegionServerWithRetries(new ServerCallable<Result>(
		connection, tableName, calRequest.getRow()) {
			public Result call() throws IOException {
				System.out.println(server.getHServerInfo());
				return ((CalInterface)server).get(location.getRegionInfo().getRegionName(),
				calRequest);
				}
		});
		}

	/**
	 * Sends a TotalGet to the region server holding its row.
	 *
	 * @param get TotalGet to perform
	 * @return BlankByteResult
	 * @throws IOException
	 */
	public BlankByteResult get(final TotalGet  get) throws IOException {

		System.out.println(Bytes.toString(get.getRow()));
		// Same retry path as the CalRequest get; the server answers with a BlankByteResult.
		return (BlankByteResult)this.connection.getRegionServerWithRetries(new ServerCallable<Result>(
		connection, tableName, get.getRow()) {
			public Result call() throws IOException {
				System.out.println(server.getHServerInfo());
				return ((CalInterface)server).get(location.getRegionInfo().getRegionName(),
				get);
				}
		});
			
	}

	
	
	public void close()
	{
		try {
			table.close();
		} catch (IOException e) {
			// A close failure is only logged at debug level.
			Log.debug(e);
		}
	}
}
