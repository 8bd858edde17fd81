/*
 * Runs one statistics scan of a region in a daemon thread. It opens a scanner on the server, pulls
 * rows in batches of up to 100 into a StatResult until a batch comes back null or empty or close()
 * is called, and then closes the scanner. getResult may be called while the scan runs, because it
 * takes the same lock on the StatResult as the loop.
 */
package com.gartevo.hbase.calserver;

import ict.ocrabase.main.java.regionserver.ServerStat;
import ict.ocrabase.main.java.regionserver.StatResult;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Result;

/**
 * Scans one region of the server in the background and computes the StatResult of the scan's
 * rules.
 */
public class DataStreamProcessor extends Thread {
	private static final Log LOG = LogFactory.getLog(DataStreamProcessor.class);

	private final CalScan scan;
	private final CalRegionServer server;
	private final byte[] regionName;
	private final StatResult result = new StatResult();
	/**
	 * Volatile so that a close() from another thread is seen; the loop checks it only between
	 * batches, so a batch already fetched is still added.
	 */
	private volatile boolean closed = false;

	public DataStreamProcessor(CalScan scan, CalRegionServer server, byte[] regionName) {
		this.scan = scan;
		this.server = server;
		this.regionName = regionName;
		setDaemon(true);
	}

	@Override
	public void run() {
		// Stays -1 when openScanner fails, so the finally block only closes a scanner that was
		// opened.
		long scannerId = -1;
		try {
			scannerId = server.openScanner(regionName, scan);
			while (!closed) {
				Result[] rows = server.next(scannerId, 100);
				if (rows == null || rows.length == 0)
					break;
				synchronized (result) {
					for (Result r : rows)
						result.add(r, scan.getRule());
				}
			}
		} catch (IOException e) {
			// The thread then ends with the rows added so far, which getResult still returns.
			LOG.error("statistic scan failed", e);
		} finally {
			if (scannerId != -1) {
				try {
					server.close(scannerId);
				} catch (IOException e) {
					LOG.warn("closing scanner failed", e);
				}
			}
		}
	}

	public CalResult getResult() {
		synchronized (result) {
			return new CalResult(ServerStat.mergerTempResult(new StatResult(), result));
		}
	}

	public void close() {
		closed = true;
	}
}
