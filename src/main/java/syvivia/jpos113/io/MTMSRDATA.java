/*
 * Holds the results of one card read as fixed-size char buffers plus int lengths and status codes.
 * The constructor allocates every buffer, and Java fills them with zeros, so each one reads as an
 * empty zero-terminated string to the Strings routines until something writes to it. Clear and
 * masked copies of the combined data and of each track sit side by side.
 */
package syvivia.jpos113.io;

public class MTMSRDATA {

	public MTMSRDATA()
	{
		// The combined buffers are 3 * 256 = 768 chars, the size of three per-track buffers
		// together.
		m_szCardData = new char[3 * DEF_MSR_DATA_LEN];
		m_szCardDataMasked = new char[3 * DEF_MSR_DATA_LEN];

		m_szTrack1Data = new char[DEF_MSR_DATA_LEN];
		m_szTrack2Data = new char[DEF_MSR_DATA_LEN];
		m_szTrack3Data = new char[DEF_MSR_DATA_LEN];
		m_szTrack1DataMasked = new char[DEF_MSR_DATA_LEN];
		m_szTrack2DataMasked = new char[DEF_MSR_DATA_LEN];
		m_szTrack3DataMasked = new char[DEF_MSR_DATA_LEN];

		m_szMagnePrintData = new char[DEF_MSR_DATA_LEN];
		m_szCardEncodeType = new char[DEF_MSR_DATA_LEN];

		m_szMagnePrintStatus = new char[DEF_MSR_DATA_LEN];
		m_szDUKPTSessionID = new char[DEF_MSR_DATA_LEN];
		m_szDeviceSerialNumber = new char[DEF_MSR_DATA_LEN];
		m_szDUKPTKSN = new char[DEF_MSR_DATA_LEN];
		m_szFirstName = new char[DEF_MSR_DATA_LEN];
		m_szLastName = new char[DEF_MSR_DATA_LEN];
		m_szPAN = new char[DEF_MSR_DATA_LEN];
		m_szMonth = new char[DEF_MSR_DATA_LEN];
		m_szYear = new char[DEF_MSR_DATA_LEN];
	}

	/**
	 * Local copies of the shared sizes. Strings.subString clears 256 entries of its output and
	 * charArrayLen scans up to 256, so these 256-char buffers match those routines.
	 */
	private static final int DEF_MSR_DATA_LEN = MTMSRConst.DEF_MSR_DATA_LEN;
	private static final int DEF_LOG_DATA_SIZE = MTMSRConst.DEF_STR_DATA_SIZE;

	public int m_dwReaderID;

	public char m_szCardData[];
	public char m_szCardDataMasked[];
	public char m_szTrack1Data[];
	public char m_szTrack2Data[];
	public char m_szTrack3Data[];
	public char m_szTrack1DataMasked[];
	public char m_szTrack2DataMasked[];
	public char m_szTrack3DataMasked[];
	/**
	 * The lengths are kept apart from the buffers and start at 0; nothing here keeps them in step
	 * with what the buffers hold.
	 */
	public int m_dwTrack1Length;
	public int m_dwTrack2Length;
	public int m_dwTrack3Length;
	public int m_dwTrack1LengthMasked;
	public int m_dwTrack2LengthMasked;
	public int m_dwTrack3LengthMasked;

	public char m_szMagnePrintData[];
	public int m_dwMagnePrintLength;
	public int m_dwCardEncodeType;
	public char m_szCardEncodeType[];

	public int  m_dwTrack1DcdStatus;
	public int  m_dwTrack2DcdStatus;
	public int  m_dwTrack3DcdStatus;
	public char m_szMagnePrintStatus[];
	public int  m_dwMagnePrintStatus;

	public int m_dwCardSwipeStatus;

	public int errorCode;
	public int errorCodeExtended;
	public int errorLocus;
	public int errorResult;
	
	public char m_szDUKPTSessionID[];
	public char m_szDeviceSerialNumber[];
	public char m_szDUKPTKSN[];
	public char m_szFirstName[];
	public char m_szLastName[];
	public char m_szPAN[];
	public char m_szMonth[];
	public char m_szYear[];

};
