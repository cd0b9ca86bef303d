/*
 * Serves a magnetic stripe reader through a JavaPOS service interface. Most lifecycle methods are
 * no-ops, and the real work is in enabling, direct commands and statistics. setDeviceEnabled opens
 * the device through MTIO, resets the shared statistics records, fills one record through
 * LoadXMLUPOSStatistics, and then accepts or rejects the reader by comparing its product id with
 * the requested device type. retrieveStatistics turns the caller's request into per-instance
 * selection flags and a list of unrecognised names, and BuildUPOSXMLString renders the chosen
 * record and flags as UnifiedPOS statistics XML. Enabling must therefore succeed before statistics
 * are read, because until then the records are null.
 */
package syvivia.jpos113.utilities;

import java.awt.Frame;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

import syvivia.jpos113.io.DEVSTATS;
import syvivia.jpos113.io.MTIO;
import syvivia.jpos113.io.MTMSRConst;
import syvivia.jpos113.strings.Strings;

/**
 * Each instance keeps its own selection flags and unknown-name list, but the statistics records
 * live in the static devStats array. The deviceIdx field is never reassigned from 0, so every
 * instance that enables fills the first record, while retrieveStatistics reports whichever record
 * its caller's index picks.
 */
class MSR extends Frame implements SyviViaMSR {

   /**
    * Only stores the logical name; no device is opened until setDeviceEnabled(true, ...) runs.
    */
   public MSR (String logicalName) { this.logicalName = logicalName; }

   /**
    * Returns 1 on success and 0 on failure. Enabling fails when the device can't be opened, when
    * statistics loading reports 0 (which also sets state to JPOS_S_ERROR), or when the product id
    * doesn't fit deviceType. In the last case the device is closed before returning 0.
    */
   public int setDeviceEnabled(boolean deviceEnabled, int deviceType) throws JposException {
      // LDN is refreshed on both the enable and the disable path, before either branch runs.
      LDN = logicalName;

      if(deviceEnabled) {
         // Any result below 1 ends the enable straight away, leaving deviceName and every
         // statistics record as they were.
         int res = MTIO.openDevice();
   
         if(res < 1) {
            return 0;   
         }
         deviceName = logicalName;
   
         // devStats is static, so these five entries are shared by every MSR instance, and
         // enabling any instance replaces them.
         for (int i=0; i < MTMSRConst.MAXDEVSTATS; i++) { // UnifiedPOSStatistics
            devStats[i] = new DEVSTATS();
            devStats[i].deviceName = "";
         }
   
         // Clears the first 16 slots of the selection arrays. Only indexes 1 to 15 are ever set,
         // so slots 16 to 29 of the 30-element arrays stay at their default of 0.
         for (int i=0; i < 16; i++){ // UnifiedPOSStatistics
            UPOSDeviceCategory[i] = 0;
            MFRDeviceCategory[i] = 0;
            MissingFieldNameList[i] = "";
         }

         // Every field becomes "0" and deviceName becomes empty. LoadXMLUPOSStatistics then
         // overwrites only the record at deviceIdx, so the other records keep these defaults.
         for (int i = 0; i < MTMSRConst.MAXDEVSTATS; i++) { // UnifiedPOSStatistics
            devStats[i].deviceName = "";
            devStats[i].unifiedPOSVersion = "0";
            devStats[i].deviceCategory = "0";
            devStats[i].manufacturerName = "0";
            devStats[i].modelName = "0";
            devStats[i].serialNumber = "0";
            devStats[i].manufactureDate = "0";
            devStats[i].mechanicalRevision = "0";
            devStats[i].firmwareRevision = "0";
            devStats[i].interfaceType = "0";
            devStats[i].installationDate = "0";
            devStats[i].hoursPoweredCount = "0";
            devStats [i].communicationErrorCount = "0";
            devStats [i].goodReadCount = "0";
            devStats [i].failedReadCount = "0";
            devStats [i].unreadableCardCount = "0";
            devStats [i].goodWriteCount = "0";
            devStats [i].failedWriteCount = "0";
            devStats [i].missingStartSentinelTrack1Count = "0";
            devStats [i].parityLRCErrorTrack1Count = "0";
            devStats [i].missingStartSentinelTrack2Count = "0";
            devStats [i].parityLRCErrorTrack2Count = "0";
            devStats [i].missingStartSentinelTrack3Count = "0";
            devStats [i].parityLRCErrorTrack3Count = "0";
            devStats [i].missingStartSentinelTrack4Count = "0";
            devStats [i].parityLRCErrorTrack4Count = "0";
         }

         // Fills only devStats[deviceIdx], which is devStats[0] because that field is never
         // changed.
         res = LoadXMLUPOSStatistics();
         
         if (res == 0){
            state = JposConst.JPOS_S_ERROR;
            return res;
         }
  
         // the product id of the attached reader has to match the requested device type
         res = MTIO.getPID();
            // Product id 0 is rejected for any deviceType. Id 2 is accepted only with deviceType
            // 0, id 17 only with deviceType 1, and any other id is accepted whatever deviceType
            // is. For example, getPID returning 17 with deviceType 0 closes the device and returns
            // 0.
            switch (res) {         
            case 0:
               MTIO.closeDevice();
               return 0;
            case 2:
                    if (deviceType != 0) {
                        MTIO.closeDevice();
                        return 0;
                    }
                    return 1;
            case 17:
                    if (deviceType != 1) {
                        MTIO.closeDevice();
                        return 0;
                    }
                    return 1;
            default: return 1;
            }
      }
      else {
         // The disable path returns 1 whatever clearBuffer and closeDevice report. The device is
         // closed only after its buffer has been cleared.
         MTIO.clearBuffer();
         MTIO.closeDevice();

        // The 250 ms pause comes after closing. An interrupt ends the pause early and is
        // swallowed, which leaves the thread's interrupt status cleared, and the method still
        // returns 1.
        try {
          Thread.sleep(250);
        }
        catch (InterruptedException e) {
         }
		  return 1;
      }
   }
   
   /**
    * setFreezeEvents, setPowerNotify, claim, close, checkHealth, compareFirmwareVersion, open and
    * release have empty bodies here. Calling them changes neither state nor checkHealthText.
    */
   public void setFreezeEvents(boolean freezeEvents) throws JposException { }

   /**
    * Power reporting is fixed: notification always reads as disabled and the power state as
    * unknown, whatever setPowerNotify was given.
    */
   public int getPowerNotify() throws JposException { return JposConst.JPOS_PN_DISABLED; }

   public void setPowerNotify(int powerNotify) throws JposException { }

   public int getPowerState() throws JposException { return JposConst.JPOS_PS_UNKNOWN; }

   /**
    * The text is set at construction and never reassigned, because checkHealth does nothing.
    */
   public String getCheckHealthText() throws JposException { return checkHealthText; }

   /**
    * state starts as IDLE and changes only to ERROR, when statistics loading in setDeviceEnabled
    * returns 0.
    */
   public int getDeviceState() throws JposException { return state; }

   public void claim(int timeout) throws JposException { }

   public void close() throws JposException { }

   public void checkHealth(int level) throws JposException { }

   public void compareFirmwareVersion(String buffer, int result) throws JposException { }

   /**
    * data must hold at least 256 ints, or the first loop throws ArrayIndexOutOfBoundsException.
    * Each int becomes one char of the command, keeping only its low 16 bits. On success the first
    * 128 response chars are copied back into data[0..127], while data[128..255] keep the caller's
    * values.
    */
   public void directIO (int command, int [] data, Object object) throws JposException {
      char [] cmdDataArray = new char[256];
      char [] resDataArray = new char[256];
      int i=0, status;

      for (i=0; i < 256; i++){
         cmdDataArray[i] =(char)data[i];
      }	

      for (i=0; i < 256; i++){
         resDataArray[i] = 0;
      }	

      // The length handed to MTIO is whatever Strings.charArrayLen reports for the 256 converted
      // chars.
      int cmdDataLen = Strings.charArrayLen(cmdDataArray);
      int resDataLen = 0;	

      status = MTIO.sendCommand(cmdDataArray, cmdDataLen, resDataArray, resDataLen );

      // This runs before the status check, so a failed command still zeroes data[0..127] before
      // JPOS_E_FAILURE is thrown.
      for (i=0; i < 128; i++){
           data[i] = 0;
      }

      if (status == MTMSRConst.MTSCRA_ST_OK){
         for (i=0; i < 128; i++){
            data[i] = resDataArray[i];
         }
         return;
      } else throw(new JposException(JposConst.JPOS_E_FAILURE,"DirectIO Command Not Supported "));
   }

   public void open(String logicalName, EventCallbacks cb) throws JposException { }

   public void release() throws JposException { }

   /**
    * Always refuses with JPOS_E_ILLEGAL, as updateStatistics and updateFirmware do. The statistics
    * counters therefore can't be reset or changed through the service.
    */
   public void resetStatistics(String buffer) throws JposException{
      throw (new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported "));
   }

   /**
    * Reads the request from buffer[0] and replaces it with the XML, so buffer needs at least one
    * element and buffer[0] must not be null, or cmd.equals throws NullPointerException. The
    * deviceIdx parameter hides the field of the same name and chooses the record to report; an
    * index outside devStats, or one whose record was never created, throws.
    */
   public void retrieveStatistics(String [ ] buffer, int deviceIdx) throws JposException { 

      char [] cmdstr = new char[512];
      char [] datastr = new char[512];
      int cmdLen = 0, count = 0, slen = 0, code = -1;
      String substr = "";
      
      for (int i=0; i < 16; i++) { // reset category array
         UPOSDeviceCategory[i] = 0;
         MFRDeviceCategory[i] = 0;
         MissingFieldNameList[i] = "";
      }
      // Reset together with the list, so unknown names from this request fill from slot 0 again
      // and nothing carries over from an earlier call.
      missingFieldIndex = 0;

         String cmd = buffer[0];

         // 0: all statistics, 1: UnifiedPOS statistics, 2: manufacturer statistics, 3: named statistics
         if (cmd.equals("")) code = 0;
         else if (cmd.startsWith("U_")) code = 1;
         else if (cmd.startsWith("M_")) code = 2;
         else  code = 3;

         // Cases 0 and 1 fall through to the same block, so an empty request and any "U_" request
         // both select all fifteen counters. An "M_" request selects nothing, and the output then
         // holds only the Equipment block.
         switch (code) {
            case 0:
            case 1:
                UPOSDeviceCategory[POS_HoursPoweredCount] = 1;
                UPOSDeviceCategory[POS_CommunicationErrorCount] = 1;
                UPOSDeviceCategory[POS_GoodReadCount] = 1;
                UPOSDeviceCategory[POS_FailedReadCount] = 1;
                UPOSDeviceCategory[POS_UnreadableCardCount] = 1;
                UPOSDeviceCategory[POS_GoodWriteCount] = 1;
                UPOSDeviceCategory[POS_FailedWriteCount] = 1;
                UPOSDeviceCategory[POS_MissingStartSentinelTrack1Count] = 1;
                UPOSDeviceCategory[POS_ParityLRCErrorTrack1Count] = 1;
                UPOSDeviceCategory[POS_MissingStartSentinelTrack2Count] = 1;
                UPOSDeviceCategory[POS_ParityLRCErrorTrack2Count] = 1;
                UPOSDeviceCategory[POS_MissingStartSentinelTrack3Count] = 1;
                UPOSDeviceCategory[POS_ParityLRCErrorTrack3Count] = 1;
                UPOSDeviceCategory[POS_MissingStartSentinelTrack4Count] = 1;
                UPOSDeviceCategory[POS_ParityLRCErrorTrack4Count] = 1;
                break;

            case 2:
                // no manufacturer specific statistics
                break;
            // cmdstr and datastr hold 512 chars, or the request and its terminating zero if that
            // is longer.
            case 3:
                // The buffers are reallocated for this request only. Tokens are then taken one at
                // a time, from position 1 to count, out of the comma-separated list.
                cmdLen = cmd.length();
                cmdstr = new char[Math.max(512, cmdLen + 1)];
                datastr = new char[cmdstr.length];
                cmd.getChars(0, cmdLen, cmdstr, 0);
                count = Strings.delCount(',', cmdstr) +1; //get tokencount delimiting commas
                for (int i=1; i<=count; i++) {
                   slen = Strings.subString (i, ',', cmdstr, datastr);   // get tokenstr
                   substr = "";
               // Tokens of length 0 or 1 are skipped entirely. A one-character name is neither
               // matched nor recorded as missing.
               if(slen > 1) {
                      substr = String.copyValueOf(datastr, 0, slen);
                      // Matching is exact and case-sensitive, so "goodReadCount" falls through to
                      // the missing-name list. A known name repeated in the request just sets the
                      // same flag again and is reported once, but a repeated unknown name is
                      // stored and reported twice.
                      if (substr.compareTo("HoursPoweredCount") == 0) {
                                UPOSDeviceCategory[POS_HoursPoweredCount] = 1;
                      } else if (substr.compareTo("CommunicationErrorCount") == 0) {
                                UPOSDeviceCategory[POS_CommunicationErrorCount] = 1;
                      } else if (substr.compareTo("GoodReadCount") == 0) {
                                UPOSDeviceCategory[POS_GoodReadCount] = 1;
                      } else if (substr.compareTo("FailedReadCount") == 0) {
                                UPOSDeviceCategory[POS_FailedReadCount] = 1;
                      } else if (substr.compareTo("UnreadableCardCount") == 0) {
                                UPOSDeviceCategory[POS_UnreadableCardCount] = 1;
                      } else if (substr.compareTo("GoodWriteCount") == 0) {
                                UPOSDeviceCategory[POS_GoodWriteCount] = 1;
                      } else if (substr.compareTo("FailedWriteCount") == 0) {
                                UPOSDeviceCategory[POS_FailedWriteCount] = 1;
                      } else if (substr.compareTo("MissingStartSentinelTrack1Count") == 0) {
                                UPOSDeviceCategory[POS_MissingStartSentinelTrack1Count] = 1;
                      } else if (substr.compareTo("ParityLRCErrorTrack1Count") == 0) {
                                UPOSDeviceCategory[POS_ParityLRCErrorTrack1Count] = 1;
                      } else if (substr.compareTo("MissingStartSentinelTrack2Count") == 0) {
                                UPOSDeviceCategory[POS_MissingStartSentinelTrack2Count] = 1;
                      } else if (substr.compareTo("ParityLRCErrorTrack2Count") == 0) {
                                UPOSDeviceCategory[POS_ParityLRCErrorTrack2Count] = 1;
                      } else if (substr.compareTo("MissingStartSentinelTrack3Count") == 0) {
                                UPOSDeviceCategory[POS_MissingStartSentinelTrack3Count] = 1;
                      } else if (substr.compareTo("ParityLRCErrorTrack3Count") == 0) {
                                UPOSDeviceCategory[POS_ParityLRCErrorTrack3Count] = 1;
                      } else if (substr.compareTo("MissingStartSentinelTrack4Count") == 0) {
                                UPOSDeviceCategory[POS_MissingStartSentinelTrack4Count] = 1;
                      } else if (substr.compareTo("ParityLRCErrorTrack4Count") == 0) {
                                UPOSDeviceCategory[POS_ParityLRCErrorTrack4Count] = 1;
                        } else { // missing field name.
                        // Names longer than 50 chars keep only their first 49; for example, a
                        // 60-char name keeps chars 0 to 48. A name of exactly 50 chars is kept
                        // whole.
                        if (substr.length() > 50) {
                            substr = substr.substring(0,49);
                        }
                        MissingFieldNameList[missingFieldIndex] = substr;
                        missingFieldIndex++;
                        // The index stops at 15. After 16 unknown names, each further one
                        // overwrites slot 15, so only the last of them is reported.
                        if (missingFieldIndex > 15) missingFieldIndex = 15;
                    }
                }
            }          
            break;
         }

         // Built even when nothing was selected; the result then contains the Equipment block and
         // no Event block.
         buffer[0] = BuildUPOSXMLString(deviceIdx);
   }

   public void updateStatistics(String buffer) throws JposException {
      throw (new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported "));
   }

   public void updateFirmware(String buffer) throws JposException {
       throw (new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported "));
   }

   // Load data into devStats array for later retrieval by retrieveStatistics()
   int LoadXMLUPOSStatistics() {
      devStats[deviceIdx].deviceName = deviceName;
      devStats[deviceIdx].unifiedPOSVersion = "1.13";
      devStats[deviceIdx].deviceCategory = "MSR";
      devStats[deviceIdx].manufacturerName = "SyviVia";
      devStats[deviceIdx].serialNumber = "0";
      devStats[deviceIdx].manufactureDate = "01/01/2012";
      devStats[deviceIdx].mechanicalRevision = "1.0";
      devStats[deviceIdx].firmwareRevision = "1.0";
      devStats[deviceIdx].hoursPoweredCount = "0";
      devStats [deviceIdx].communicationErrorCount = "0";
      devStats [deviceIdx].goodReadCount = "0";
      devStats [deviceIdx].failedReadCount = "0";
      devStats [deviceIdx].unreadableCardCount = "0";
      devStats [deviceIdx].goodWriteCount = "0";     
      devStats [deviceIdx].failedWriteCount = "0";
      devStats [deviceIdx].missingStartSentinelTrack1Count = "0";
      devStats [deviceIdx].parityLRCErrorTrack1Count = "0";
      devStats [deviceIdx].missingStartSentinelTrack2Count = "0";
      devStats [deviceIdx].parityLRCErrorTrack2Count = "0";
      devStats [deviceIdx].missingStartSentinelTrack3Count = "0";
      devStats [deviceIdx].parityLRCErrorTrack3Count = "0";
      devStats [deviceIdx].missingStartSentinelTrack4Count = "0";
      devStats [deviceIdx].parityLRCErrorTrack4Count = "0";

      // The installation date is the date of the latest successful open: a four-digit year, then
      // two-digit month and day, separated by slashes. It changes on every enable, because the
      // record is rebuilt each time.
      DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
      Date date = new Date();
      String currentDate = dateFormat.format(date);
	   devStats[deviceIdx].installationDate = currentDate;
      devStats[deviceIdx].modelName = "SyviVia MSR Device";
      devStats[deviceIdx].interfaceType = "USB";
      return 1;
   }

   // build the xml string returned by retrieveStatistics
   String BuildUPOSXMLString(int deviceIdx)
   {
      String xmlString ="<?xml version=\"1.0\" ?>\n";

      xmlString += "<UPOSStat version=";
      xmlString += "\"1.13.0\"";
      xmlString += " xmlns:xsi=";
      xmlString += "\"http://www.w3.org/2001/XMLSchema-instance\"";
      xmlString += " xmlns=";
      xmlString += "\"http://www.nrf-arts.org/IXRetail/namespace/\"";
      xmlString += " xsi:schemaLocation=";
      xmlString += "\"http://www.nrf-arts.org/IXRetail/namespace/ UPOSStat.xsd\"";
      xmlString += ">\n";

      xmlString += "<Equipment>\n";
      xmlString += "<UnifiedPOSVersion>";
      xmlString += "1.13";
      xmlString += "</UnifiedPOSVersion>\n";
      xmlString += "<DeviceCategory UPOS=";
      xmlString += "\"MSR\"";
      xmlString += "/>\n";
      xmlString += "<ManufacturerName>";
      xmlString += "SyviVia";
      xmlString += "</ManufacturerName>\n";
      xmlString += "<ModelName>";
      xmlString += devStats[deviceIdx].modelName;
      xmlString += "</ModelName>\n";
      xmlString += "<SerialNumber>";
      xmlString += devStats[deviceIdx].serialNumber;
      xmlString += "</SerialNumber>\n";

      xmlString += "<ManufactureDate>";
      xmlString += devStats[deviceIdx].manufactureDate;
      xmlString += "</ManufactureDate>\n";
      xmlString += "<MechanicalRevision>";
      xmlString += devStats[deviceIdx].mechanicalRevision;
      xmlString += "</MechanicalRevision>\n";
      xmlString += "<FirmwareRevision>";
      xmlString += devStats[deviceIdx].firmwareRevision;
      xmlString += "</FirmwareRevision>\n";
      xmlString += "<Interface>";
      xmlString += devStats[deviceIdx].interfaceType;
      xmlString += "</Interface>\n";
      xmlString += "<InstallationDate>";
      xmlString += devStats[deviceIdx].installationDate;
      xmlString += "</InstallationDate>\n";
      xmlString += "</Equipment>\n";

      // The Event block is emitted only when at least one flag equals 1 or an unknown name was
      // stored. A request naming only unknown statistics still produces an Event holding just
      // those names.
      if((UPOSDeviceCategory[POS_HoursPoweredCount] == 1) || (UPOSDeviceCategory[POS_CommunicationErrorCount] == 1) ||
         (UPOSDeviceCategory[POS_GoodReadCount] == 1) || (UPOSDeviceCategory[POS_FailedReadCount] == 1) ||
            (UPOSDeviceCategory[POS_UnreadableCardCount] == 1) || (UPOSDeviceCategory[POS_GoodWriteCount] == 1) ||
               (UPOSDeviceCategory[POS_FailedWriteCount] == 1) || (UPOSDeviceCategory[POS_MissingStartSentinelTrack1Count] == 1) ||
                  (UPOSDeviceCategory[POS_ParityLRCErrorTrack1Count] == 1) || (UPOSDeviceCategory[POS_MissingStartSentinelTrack2Count] == 1) ||
                     (UPOSDeviceCategory[POS_ParityLRCErrorTrack2Count] == 1) || (UPOSDeviceCategory[POS_MissingStartSentinelTrack3Count] == 1) ||
                        (UPOSDeviceCategory[POS_ParityLRCErrorTrack3Count] == 1) || (UPOSDeviceCategory[POS_MissingStartSentinelTrack4Count] == 1) ||
                           (UPOSDeviceCategory[POS_ParityLRCErrorTrack4Count] == 1) || (missingFieldIndex > 0)) {

         xmlString += "<Event>\n";

         if (UPOSDeviceCategory[POS_HoursPoweredCount] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>HoursPoweredCount</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].hoursPoweredCount;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_CommunicationErrorCount] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>CommunicationErrorCount</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].communicationErrorCount;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_GoodReadCount] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>GoodReadCount</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].goodReadCount;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_FailedReadCount] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>FailedReadCount</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].failedReadCount;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_UnreadableCardCount] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>UnreadableCardCount</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].unreadableCardCount;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_GoodWriteCount] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>GoodWriteCount</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].goodWriteCount;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_FailedWriteCount] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>FailedWriteCount</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].failedWriteCount;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_MissingStartSentinelTrack1Count] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>MissingStartSentinelTrack1Count</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].missingStartSentinelTrack1Count;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_ParityLRCErrorTrack1Count] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>ParityLRCErrorTrack1Count</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].parityLRCErrorTrack1Count;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_MissingStartSentinelTrack2Count] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>MissingStartSentinelTrack2Count</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].missingStartSentinelTrack2Count;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_ParityLRCErrorTrack2Count] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>ParityLRCErrorTrack2Count</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].parityLRCErrorTrack2Count;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_MissingStartSentinelTrack3Count] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>MissingStartSentinelTrack3Count</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].missingStartSentinelTrack3Count;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_ParityLRCErrorTrack3Count] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>ParityLRCErrorTrack3Count</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].parityLRCErrorTrack3Count;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_MissingStartSentinelTrack4Count] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>MissingStartSentinelTrack4Count</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].missingStartSentinelTrack4Count;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }
         if (UPOSDeviceCategory[POS_ParityLRCErrorTrack4Count] == 1) {
            xmlString += "<Parameter>\n";
            xmlString += "<Name>ParityLRCErrorTrack4Count</Name>\n";
            xmlString += "<Value>";
            xmlString += devStats[deviceIdx].parityLRCErrorTrack4Count;
            xmlString += "</Value>\n";
            xmlString += "</Parameter>\n";
         }

         // Reads from slot 0 up to the first empty slot, which relies on retrieveStatistics
         // filling the list in order. Names are reported in request order, and at most 16 appear.
         for(int i=0; i < 16;  i++) {
            if (MissingFieldNameList[i] != "") {
               xmlString += "<Parameter>\n";
               xmlString += "<Name>";
               xmlString += MissingFieldNameList[i];
               xmlString += "</Name>\n";
               xmlString += "<Value>";
               xmlString += "0"; // unknown statistics are reported with a value of 0
               xmlString += "</Value>\n";
               xmlString += "</Parameter>\n";
            } else break;
         }
         xmlString += "</Event>\n";
      }
      xmlString += "</UPOSStat>\n";

      return xmlString;
   }

   protected String checkHealthText = "MSR CheckHealth INTERNAL: Successful";
   /**
    * Reported by getDeviceState. No method here moves it back to IDLE after an error.
    */
   protected int state = JposConst.JPOS_S_IDLE;
   protected String deviceName = "";
   protected String modelName = "";
   protected String modelInterface = "";
   /**
    * Copy of the logical name, set each time setDeviceEnabled runs.
    */
   protected String LDN = "";

   // UnifiedPOSStatistics
   private final static int MaxDIOData 	=500;
   /**
    * The slots are null until a setDeviceEnabled(true, ...) call gets past a successful open and
    * runs the reset loop. Building XML from a record before then throws NullPointerException.
    */
   private static DEVSTATS [] devStats = new DEVSTATS[MTMSRConst.MAXDEVSTATS];
   /**
    * Indexed by the POS_ constants below. A 1 means the statistic was requested by the current
    * retrieveStatistics call, and a 0 means it was not.
    */
   private int [] UPOSDeviceCategory	= new int [30];	
   private int [] MFRDeviceCategory	= new int [30];	
   /**
    * Unknown requested names in the order they were given, with "" marking free slots. The list
    * holds at most 16 entries.
    */
   private String [] MissingFieldNameList	= new String [16];	
   /**
    * Next free slot in MissingFieldNameList. It is held at 15 once it gets there, and it is reset
    * at the start of each retrieveStatistics call.
    */
   private int missingFieldIndex = 0;
   /**
    * Record filled by LoadXMLUPOSStatistics. It stays 0, so enabling always fills devStats[0].
    */
   private int deviceIdx = 0;
   private String logicalName = "Unknown";

    // Statistic constants used only within this class.
    private final static int POS_HoursPoweredCount = 1;
    private final static int POS_CommunicationErrorCount = 2;
    private final static int POS_GoodReadCount = 3;
    private final static int POS_FailedReadCount = 4;
    private final static int POS_UnreadableCardCount = 5;
    private final static int POS_GoodWriteCount = 6;
    private final static int POS_FailedWriteCount = 7;
    private final static int POS_MissingStartSentinelTrack1Count = 8;
    private final static int POS_ParityLRCErrorTrack1Count = 9;
    private final static int POS_MissingStartSentinelTrack2Count = 10;
    private final static int POS_ParityLRCErrorTrack2Count = 11;
    private final static int POS_MissingStartSentinelTrack3Count = 12;
    private final static int POS_ParityLRCErrorTrack3Count = 13;
    private final static int POS_MissingStartSentinelTrack4Count = 14;
    private final static int POS_ParityLRCErrorTrack4Count = 15;
}
