/*
 * Exposes the native functions of the MTJNI library through static methods. When the class is
 * first used, the static block loads the library and builds the one shared instance. Each static
 * wrapper passes its arguments unchanged to the matching native method on that instance and
 * returns its int result.
 */
package syvivia.jpos113.io;

import jpos.JposException;

public class MTIO implements Runnable {
	static
	{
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
		return MTio.OpenDevice();
	}

	public static int getPID()
	{
		return MTio.GetPID();
	}

	public static int sendCommand(char cmdDataArray[], int cmdDataLen, char resDataArray[], int resDataLen) throws JposException
	{
		return MTio.SendCommand(cmdDataArray, cmdDataLen, resDataArray, resDataLen);
	}

	public static int getCardDataStr(char resDataArray[], char fieldDelimiter[]) 
	{
		// The delimiter array needs at least one slot, because its first entry is set to a tab
		// before the native call, whatever the caller passed in.
		fieldDelimiter[0] = '\t';
		return MTio.GetCardDataStr(resDataArray, fieldDelimiter);
	}

	public static int getDeviceState()
	{
		return MTio.GetDeviceState();
	}

	public static int getCardDataState()
	{
		return MTio.GetCardDataState();
	}

	public static int clearBuffer()
	{
		return MTio.ClearBuffer();
	}

	public static int closeDevice() throws JposException
	{
		return MTio.CloseDevice();
	}

	public void run() {

	}
}
