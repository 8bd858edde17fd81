/*
 * RPC protocol of the calculation region server: calculated single-row gets, plus scans that are
 * opened per region and then polled, read and closed by the returned id.
 */
package com.gartevo.hbase.calserver;

import java.io.IOException;

import org.apache.hadoop.hbase.ipc.HRegionInterface;
import org.apache.hadoop.io.Writable;

public interface CalInterface  extends HRegionInterface{

	public  CalResult get(byte[] regionName, CalRequest calRequest) throws IOException;
	public  BlankByteResult get(byte[] regionName, TotalGet get) throws IOException;
	public long scanOpen(byte[] regionName, Writable scan) throws IOException;
	public   CalResult getResult(long scanID) throws IOException;
	public void closeScanner(long scanID) throws IOException;
	public boolean finished(long scanID) throws IOException;
	}
