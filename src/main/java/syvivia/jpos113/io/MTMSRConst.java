/*
 * Shared buffer sizes and status codes for the reader code. DEF_MSR_DATA_LEN of 256 sizes each
 * per-field buffer in MTMSRDATA, and the combined card buffers there are three times that, 768
 * chars.
 */
package syvivia.jpos113.io;

public class MTMSRConst {

	public static final int MAXDATAEVENTS = 25;
	public static final int MAXDEVSTATS   =  5;
	
	public static final int DEF_STR_DATA_SIZE = 4096;
	public static final int DEF_MSR_DATA_LEN  = 256;
	public static final int DEF_FLD_DATA_SIZE = 16;

	/**
	 * Each group below numbers its states from 0, so values repeat across groups and a code only
	 * has meaning within its own group.
	 */
	public static final int MTSCRA_ST_OK            = 0;
	public static final int MTSCRA_ST_FAILED        = 1;
	public static final int MTSCRA_ST_OPEN          = 2;
	public static final int MTSCRA_ST_INVALID_PARAM = 3;
	
	public static final int MTSCRA_STATE_DISCONNECTED = 0;
	public static final int MTSCRA_STATE_CONNECTED    = 1;
	public static final int MTSCRA_STATE_ERROR        = 2;
	
	public static final int MTSCRA_CARDREAD_OK    = 0;
	public static final int MTSCRA_CARDREAD_ERROR = 1;

	public static final int MTSCRA_DATA_NOTREADY  = 0;
	public static final int MTSCRA_DATA_READY     = 1;
	public static final int MTSCRA_DATA_ERROR     = 2;
};
