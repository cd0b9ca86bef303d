/*
 * Helpers for zero-terminated char arrays: counting and splitting on a delimiter, copying,
 * converting and measuring, each stopping at the first 0 char.
 */
package syvivia.jpos113.strings;

public class Strings {

	/**
	 * data must hold a 0 before its end. For example, "a,b,c" followed by 0, with ',' as the
	 * delimiter, returns 2.
	 */
	public static int delCount(char del, char data[])
	{
		int retcnt = 0;
		int cnt = 0;

		while(true) {
			if (data[cnt] != 0) {
				if (data[cnt] == del) {
					retcnt++;
				}
			}
			else
				break;

			cnt++;
		}

		return retcnt;
	}

	/**
	 * Returns the 1-based num-th field and its length. Trace "ab\tcd\tef" with a tab delimiter and
	 * num 2: "ab" is dropped at the first tab, the second tab ends "cd", and 2 is returned. With
	 * num 3 the loop runs to the terminator, count 2 equals num-1, and 2 is returned for "ef". An
	 * empty field also returns 0.
	 */
	public static int subString(int num, char del, char data[], char string[])
	{
		int retcnt = 0;
		int count = 0;
		int gindx = 0;
		int indx  = 0;

		if (data[0] == 0)
			return 0;

		retcnt = delCount(del, data);
		count = retcnt + 1;

		if ((num == 0) || (count < 1) || (num > count)) {
			return 0;
		}
		// string must hold at least 256 chars.
		for ( int i = 0; i < 256 ; i++)
			string[i] = 0;

		count = 0;
		while (true) {
			if (data[indx] != 0) {
				if (data[indx] == del) {
					count++;
					if (count == num)
					{
						string[gindx] = 0;
						retcnt = gindx;
						return retcnt;
					}
					indx++;
					gindx = 0;
					continue;
				}
				else
				{
					string[gindx] = data[indx];
					gindx++;
				}
			}
			else
				break;
			indx++;
		}
		if (count == num - 1)
		{
			string[gindx] = 0;
			retcnt = gindx;
		}
		else
		{
			string[gindx] = 0;
			retcnt = 0;
		}
		return retcnt;
	}

	/**
	 * Copies up to len chars starting at offset indx; for example "ABCDEF" with 2 and 3 gives
	 * "CDE". It returns 1 for any non-empty data.
	 */
	public static int subStringIndex(int indx, int len, char data[], char string[])
	{
		int retcnt = 0;
		int count = 0;
		int gindx = 0;
		int index  = 0;

		if (data[0] == 0)
			return 0;

		for (int i = 0; i < string.length; i++)
			string[i] = 0;

		while (true) {
			if (data[index] != 0) {
				if (count >= indx) {
					string[gindx] = data[index];
					gindx++;
					retcnt++;
				}
				if (retcnt == len)
				{
					string[gindx] = 0;
					retcnt = 1;
					return retcnt;
				}
			}
			else
				break;
			count++;
			index++;
		}
		string[gindx] = 0;
		retcnt = 1;
		return retcnt;
	}

	public static void charArrayToCharArray(char data[], int len, char ndata[])
	{
		int indx  = 0;

		ndata[0] = 0;
		while (true) {
			if (indx < len) {
				if (data[indx] != 0) {
					ndata[indx] = data[indx];
				}
				else
					break;
			}
			else
				break;
			indx++;
		}
		// ndata needs len+1 slots when data has no 0 in its first len chars.
		ndata[indx] = 0;
	}

	public static void charArrayToByteArray(char data[], int len, byte ndata[])
	{
		int indx  = 0;

		if (len == 0)
			return;

		ndata[0] = 0;
		while (true) {
			if (indx < len) {
				if (data[indx] != 0) {
					// Keeps only the low 8 bits of each char, and no terminator is written after
					// the copy.
					ndata[indx] = (byte)data[indx];
				}
				else
					break;
			}
			else
				break;
			indx++;
		}
	}

	public static String charArrayToString(char data[], int dlen)
	{
		String sres = "";

		for (int i = 0; i < dlen; i++) {
			if (data[i] != 0) {
				sres += data[i];
			}
			else
				break;
		}
		return sres;
	}

	public static void charArrayClear(char data[])
	{
		for (int i = 0; i < data.length; i++)
			data[i] = 0;
	}

	public static int charArrayLen(char data[])
	{
		int indx;
		// Scans at most 256 entries and returns 256 when none of them is 0.
		for (indx = 0; indx < 256; indx++) {
			if (data[indx] != 0)
				continue;
			break;
		}
		return indx;
	}

	public static int byteArrayLen(byte data[])
	{
		int indx;
		if (data == null)
			return 0;

		if (data.length == 0)
			return 0;

		for (indx = 0; indx < 256; indx++) {
			if (data[indx] != 0)
				continue;
			break;
		}
		return indx;
	}
}
