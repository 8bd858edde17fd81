/*
 * Writes strings and byte arrays through HBase's Bytes: a string becomes its UTF-8 bytes, and each
 * byte array is written as a variable-length size followed by its bytes, which the read methods
 * expect back in the same form.
 */
package com.gartevo.hbase.calserver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Writes and reads the strings and byte arrays of requests as length-prefixed fields.
 */
public class Util {

	public static void writeString(DataOutput out, String s) throws IOException {
		writeBytes(out, Bytes.toBytes(s));
	}

	public static String readString(DataInput in) throws IOException {
		return Bytes.toString(readBytes(in));
	}

	public static void writeBytes(DataOutput out, byte[] b) throws IOException {
		Bytes.writeByteArray(out, b);
	}

	public static byte[] readBytes(DataInput in) throws IOException {
		return Bytes.readByteArray(in);
	}
}
