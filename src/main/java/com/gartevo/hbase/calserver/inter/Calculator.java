/*
 * Abstract calculation with hooks for arguments, running, and returning a raw List.
 */
package com.gartevo.hbase.calserver.inter;

import java.util.List;

public abstract class Calculator {
	public abstract void init(Object[] objs);

	public abstract void doJob();

	public abstract List getResult();
}
