package syvivia.jpos113.io;

import jpos.JposException;

/**
 * Static wrappers over the native MTJNI library; all calls go through one shared instance built
 * when the class loads.
 */
public class MTIO implements Runnable {
	static
	{
		// The library must load before the instance is created, or the first native call fails
		// with UnsatisfiedLinkError.
		System.loadLibrary("MTJNI");
		MTio = new MTIO();
	}

	public native int OpenDevice();
	public native int GetPID();
	public native int SendCommand(char cmdDataArray[], int cmdDataLen, char resDataArray[], int resDataLen);
	public native int GetCardDataStr(char resDataArray[], char fieldDelimiter[]);
	public native int GetDeviceState();
	public native int GetCardDataState();
	public native int ClearBuffer();
	public native int CloseDevice();

	static MTIO MTio;

	public static int openDevice() throws JposException
	{
		int res = 0;
		res = MTio.OpenDevice(); 
		return res;
	}

	public static int getPID()
	{
		int res = 0;
		res = MTio.GetPID(); 
		return res;
	}

	public static int sendCommand(char cmdDataArray[], int cmdDataLen, char resDataArray[], int resDataLen) throws JposException
	{
		int res = 0;
		res = MTio.SendCommand(cmdDataArray, cmdDataLen, resDataArray, resDataLen); 
		return res;
	}

	/**
	 * fieldDelimiter needs at least one element; its first entry is always overwritten with a tab
	 * before the native call, so any delimiter the caller sets is replaced.
	 */
	public static int getCardDataStr(char resDataArray[], char fieldDelimiter[]) 
	{
		int res = 0;

		fieldDelimiter[0] = '\t';
		res = MTio.GetCardDataStr(resDataArray, fieldDelimiter); 
		return res;
	}

	public static int getDeviceState()
	{
		int res = 0;
		res = MTio.GetDeviceState(); 
		return res;
	}

	public static int getCardDataState()
	{
		int res = 0;
		res = MTio.GetCardDataState(); 
		return res;
	}

	public static int clearBuffer()
	{
		int res = 0;
		res = MTio.ClearBuffer(); 
		return res;
	}

	public static int closeDevice() throws JposException
	{
		int res = 0;
		res = MTio.CloseDevice(); 
		return res;
	}

	public void run() {

	}
}
