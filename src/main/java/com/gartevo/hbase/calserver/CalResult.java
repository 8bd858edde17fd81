/*
 * Carries a server answer as an HBase Result followed by three fields: the error text, an int size
 * and an optional result object. write and readFields must keep the same order: error text, size,
 * a one-byte tag, then the object. The tag selects how the object is encoded: nothing for null,
 * its class name followed by its own Writable form, or Java serialization packed into one
 * length-prefixed byte array.
 */
package com.gartevo.hbase.calserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * The answer of the server: the calculator's result box (or a scan's StatResult), the size of the
 * processor's output and the error text.
 */
public class CalResult extends Result {
	/**
	 * Tag values written before the box; readFields treats any tag other than NONE or WRITABLE as
	 * serialized.
	 */
	private static final byte NONE = 0, WRITABLE = 1, SERIALIZED = 2;

	private Object resultBox;
	private int transInfoSize;
	public String errorInfo = "";

	public CalResult() {
	}

	public CalResult(Object resultBox) {
		this.resultBox = resultBox;
	}

	public Object getResultBox() {
		return resultBox;
	}

	public void setTransInfoSize(int transInfoSize) {
		this.transInfoSize = transInfoSize;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		super.write(out);
		Util.writeString(out, errorInfo);
		out.writeInt(transInfoSize);
		if (resultBox == null) {
			out.writeByte(NONE);
		} else if (resultBox instanceof Writable) {
			out.writeByte(WRITABLE);
			// The class name lets the reader build an empty instance by reflection, so the class
			// needs a no-argument constructor.
			Util.writeString(out, resultBox.getClass().getName());
			((Writable) resultBox).write(out);
		} else {
			out.writeByte(SERIALIZED);
			// Serializing into a buffer first lets the bytes go out as one length-prefixed field;
			// a box that is not Serializable makes writeObject throw.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(resultBox);
			oos.close();
			Util.writeBytes(out, bytes.toByteArray());
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		super.readFields(in);
		errorInfo = Util.readString(in);
		transInfoSize = in.readInt();
		byte kind = in.readByte();
		if (kind == NONE) {
			resultBox = null;
		} else if (kind == WRITABLE) {
			try {
				Writable w = (Writable) ReflectionUtils.newInstance(
						Class.forName(Util.readString(in)), null);
				w.readFields(in);
				resultBox = w;
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		} else {
			ObjectInputStream ois = new ObjectInputStream(
					new ByteArrayInputStream(Util.readBytes(in)));
			try {
				resultBox = ois.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
	}
}
