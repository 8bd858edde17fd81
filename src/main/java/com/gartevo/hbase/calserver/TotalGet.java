package com.gartevo.hbase.calserver;

import org.apache.hadoop.hbase.client.Get;

/**
 * A row lookup that the server answers with an empty BlankByteResult.
 */
public class TotalGet extends Get {

	public TotalGet() {
	}

	public TotalGet(byte[] row) {
		super(row);
	}
}
