/** 报表引擎库的替身（stand-in）：按序保存的一列值。 */
package com.raq.dm;

public class Sequence {
	private final Object[] values;

	public Sequence(Object[] values) {
		this.values = values;
	}

	public Object[] toArray() { return values; }
}
