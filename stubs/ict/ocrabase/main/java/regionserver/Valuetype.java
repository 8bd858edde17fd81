/*
 * Stand-in for the statistics library's value type (not served): how a summed column's bytes are
 * read.
 */
package ict.ocrabase.main.java.regionserver;

public enum Valuetype {
	vint, vempty
}
