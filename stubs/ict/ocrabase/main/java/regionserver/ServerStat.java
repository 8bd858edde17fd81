/*
 * Stand-in for the statistics library's merge of per-region results (not served).
 */
package ict.ocrabase.main.java.regionserver;

public class ServerStat {

	public static StatResult mergerTempResult(StatResult a, StatResult b) {
		StatResult merged = new StatResult();
		merged.merge(a);
		merged.merge(b);
		return merged;
	}
}
