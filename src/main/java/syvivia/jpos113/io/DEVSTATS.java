/*
 * Plain holder for one device's statistics, each kept as a String; every field starts null until
 * some code assigns it, and nothing here reads or checks the values.
 */
package syvivia.jpos113.io;

public class DEVSTATS {
	public String deviceName;
	public String unifiedPOSVersion;
	public String deviceCategory;
	public String manufacturerName;
	public String modelName;
	public String serialNumber;
	public String manufactureDate;
	public String mechanicalRevision;
	public String firmwareRevision;
	public String interfaceType;
	public String installationDate;
	public String hoursPoweredCount;
	public String communicationErrorCount;
	public String goodReadCount;
	public String failedReadCount;
	public String unreadableCardCount;
	public String goodWriteCount;
	public String failedWriteCount;

	/**
	 * Per-track counters for tracks 1 to 4; for tracks 3 and 4 the parity entry is declared before
	 * the missing-start-sentinel entry.
	 */
	public String missingStartSentinelTrack1Count;
	public String parityLRCErrorTrack1Count;
	public String missingStartSentinelTrack2Count;
	public String parityLRCErrorTrack2Count;
	public String parityLRCErrorTrack3Count;
	public String missingStartSentinelTrack3Count;
	public String parityLRCErrorTrack4Count;
	public String missingStartSentinelTrack4Count;
};
