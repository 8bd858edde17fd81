/*
 * Stand-in for the statistics library's rule (not served): an operator on one column, with the
 * type its values are read as.
 */
package ict.ocrabase.main.java.regionserver;

import com.gartevo.hbase.calserver.CalScan;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

public class StatField implements Writable {
	CalScan.Operator operator;
	byte[] family;
	byte[] qualifier;
	Valuetype type;

	public StatField() {
	}

	public StatField(CalScan.Operator operator, byte[] family, byte[] qualifier, Valuetype type) {
		this.operator = operator;
		this.family = family;
		this.qualifier = qualifier;
		this.type = type;
	}

	public void write(DataOutput out) throws IOException {
		out.writeUTF(operator.name());
		Bytes.writeByteArray(out, family);
		Bytes.writeByteArray(out, qualifier);
		out.writeUTF(type.name());
	}

	public void readFields(DataInput in) throws IOException {
		operator = CalScan.Operator.valueOf(in.readUTF());
		family = Bytes.readByteArray(in);
		qualifier = Bytes.readByteArray(in);
		type = Valuetype.valueOf(in.readUTF());
	}
}
