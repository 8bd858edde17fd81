/*
 * Stand-in for the index library's test fixture (not served): the three columns of its test table
 * and its fixed-width number format.
 */
package org.apache.hadoop.hbase;

import org.apache.hadoop.hbase.util.Bytes;

public class CCIndexTestCase {
	public static final byte[] FAMILY_NAME_AND_QUALIFIER_NAME = Bytes.toBytes("f:q1");
	public static final byte[] FAMILY_NAME_AND_QUALIFIER_NAME_2 = Bytes.toBytes("f:q2");
	public static final byte[] FAMILY_NAME_AND_QUALIFIER_NAME_3 = Bytes.toBytes("f:q3");

	/** Zero-padded to ten digits, so that byte order follows number order. */
	public static byte[] format(int i) {
		return Bytes.toBytes(String.format("%010d", i));
	}
}
