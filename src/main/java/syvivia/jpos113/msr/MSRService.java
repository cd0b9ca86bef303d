/*
 * Implements a JavaPOS magnetic stripe reader service for a card reader reached through the static
 * MTIO calls and a SyviViaMSR object created at open. Enabling the device starts a polling thread
 * (run). When a swipe is ready, ProcessCardData parses the reader's delimited record into the next
 * slot of a fixed queue. fireEnqueuedDataEvents then pops the oldest slot into Mtmsrdata, decodes
 * its tracks into the result properties and posts one DataEvent or ErrorEvent through a
 * JposEventThread. The queue, its count and the track-data arrays are static, so every instance
 * shares them. open must come first, because it creates the event helper and reader object that
 * the other methods use.
 */
package syvivia.jpos113.msr;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService113;

import syvivia.jpos113.events.JposEventThread;
import syvivia.jpos113.io.MTIO;
import syvivia.jpos113.io.MTMSRConst;
import syvivia.jpos113.io.MTMSRDATA;
import syvivia.jpos113.strings.Strings;
import syvivia.jpos113.utilities.DeviceService;
import syvivia.jpos113.utilities.SyviViaMSR;
import syvivia.jpos113.utilities.SyviViaMSRFactory;

/**
 * Runnable is implemented so the service itself is the body of the polling thread started from
 * setDeviceEnabled. Many of the flags it reads and writes, such as deviceEnabled,
 * dataEventEnabled, tracksToRead, errorReportingType, autoDisable and claimed, are inherited from
 * DeviceService and are not declared here.
 */
public class MSRService extends DeviceService
        implements MSRService113,
        Runnable
{
    /**
     * Puts a fresh MTMSRDATA in every queue slot, because the array starts with null elements and
     * the parser and the queue shift index into it without null checks. The array is static, so
     * constructing another instance replaces the slots and drops anything already queued.
     */
    public MSRService()
    {
        int i;
        for (i = 0; i < MTMSRConst.MAXDATAEVENTS; i++)
            MSRDataEvents[i] = new MTMSRDATA();
    }

    /**
     * Has an empty body, so the trace calls placed around the parser and delivery steps produce no
     * output.
     */
    private static void debugMsg(String lpstrData)
    {
    }

    //
    // Property Accessors / Modifiers
    //


    //
    // Power Capabilities
    //
    public int getCapPowerReporting() throws JposException
    {
        // No power reporting is offered.
        return JposConst.JPOS_PR_NONE;
    }

    //
    // Statistics and Firmware Capabilities
    //
    public boolean getCapStatisticsReporting() throws JposException
    {
        // Returns an inherited field. None of the capability fields read by the getters from here
        // to getCapTrackDataMasking is assigned in this class.
        return (capStatisticsReporting);
    }

    /**
     * resetStatistics and updateStatistics below throw JPOS_E_ILLEGAL whatever this inherited flag
     * holds.
     */
    public boolean getCapUpdateStatistics() throws JposException
    {
        return (capUpdateStatistics);
    }

    /**
     * compareFirmwareVersion throws JPOS_E_ILLEGAL regardless of the value returned here, and
     * updateFirmware does the same regardless of the next flag.
     */
    public boolean getCapCompareFirmwareVersion() throws JposException
    {
        return (capCompareFirmwareVersion);
    }

    public boolean getCapUpdateFirmware() throws JposException
    {
        return (capUpdateFirmware);
    }

    //
    // Only Applicable to MSR
    //
    public boolean getCapISO() throws JposException
    {
        return (capISO);
    }

    public boolean getCapJISOne() throws JposException
    {
        return (capJISOne);
    }

    public boolean getCapJISTwo() throws JposException
    {
        return (capJISTwo);
    }

    public boolean getCapTransmitSentinels() throws JposException
    {
        return (capTransmitSentinels);
    }

    /**
     * writeTracks and setWriteCardType throw JPOS_E_ILLEGAL whatever this count reports.
     */
    public int getCapWritableTracks() throws JposException
    {
        return (capWritableTracks);
    }

    public int getCapDataEncryption() throws JposException
    {
        return (capDataEncryption);
    }

    /**
     * authenticateDevice, deauthenticateDevice, both retrieveDeviceAuthenticationData forms and
     * updateKey all throw JPOS_E_ILLEGAL whatever this value is.
     */
    public int getCapDeviceAuthentication() throws JposException
    {
        return (capDeviceAuthentication);
    }

    public boolean getCapTrackDataMasking() throws JposException
    {
        return (capTrackDataMasking);
    }


    /**
     * Only forwards to DeviceService. The inherited autoDisable flag takes effect in
     * fireEnqueuedDataEvents, which stops polling and disables the reader after each DataEvent
     * while it is set.
     */
    public void setAutoDisable(boolean autoDisable) throws JposException
    {
        super.setAutoDisable(autoDisable);
    }

    //
    // Event Buffering
    //
    public int getDataCount() throws JposException
    {
        // Counts occupied queue slots, from 0 to MAXDATAEVENTS. Because the count is static, it
        // includes swipes queued through any instance.
        return dataCount;
    }

    /**
     * The flag is stored through super first, because fireEnqueuedDataEvents reads
     * dataEventEnabled before it posts anything.
     */
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
    {
        super.setDataEventEnabled(dataEventEnabled);
        // Enabling while entries wait delivers the oldest one at once. Only one entry goes out per
        // call: a DataEvent turns dataEventEnabled off again, while after an error entry the next
        // entry waits for another swipe or another call.
        if (dataEventEnabled && deviceEnabled
                && (dataCount > 0))
        {
            fireEnqueuedDataEvents();
        }
    }

    //
    // Device Availability and Status
    //
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException
    {
        // Enabling asks the reader object to enable for the current device type and then starts
        // the polling thread. Disabling signals that thread to stop, waits, and then disables the
        // reader.
        int res;
        super.setDeviceEnabled(deviceEnabled);
        // mdeviceType keeps the device type for the parser. A value of 0 selects the plain track
        // fields; any other value selects the masked fields plus the KSN, MagnePrint and encrypted
        // data.
        mdeviceType = deviceType;

        if (deviceEnabled)
        {
            res = mMSR.setDeviceEnabled(deviceEnabled, deviceType);
            // A result below 1 means no hardware, and the device stays disabled.
            if (res < 1)
            {
                // State and health text are set so that a later getState or checkHealth reports
                // the missing hardware.
                this.state = JposConst.JPOS_S_ERROR; // No Hardware
                this.checkHealthText = "MSR CheckHealth INTERNAL: No Hardware";
                this.deviceEnabled = false;
                throw new JposException(JposConst.JPOS_E_FAILURE, "No Hardware");
            }
            // Both values are set only after the reader object reports hardware, and state returns
            // to idle in case an earlier failed enable left it in error.
            this.deviceEnabled = true;
            state = JposConst.JPOS_S_IDLE;
            // release and close set this flag true again when the device is given up.
            released = false;
            try
            {
                // Waits 250 ms after enabling before the polling thread starts.
                Thread.sleep(250);
            }
            catch (InterruptedException e)
            {
                // If the settling wait is interrupted, the reader is disabled again with device
                // type 0 and no polling thread is started.
                this.deviceEnabled = false;
                mMSR.setDeviceEnabled(false, 0);
                throw new JposException(JposConst.JPOS_E_FAILURE, "Internal delay failure ");
            }
            // runningThread prevents a second poller when enable is called while an earlier thread
            // is still alive. run clears the flag as it exits.
            if (!runningThread)
            {
                runningThread = true;
                new Thread(this).start();
            }
        }
        else
        {
            // stopThread is read at the top of the run loop, so the polling thread leaves at its
            // next pass. The caller waits one second before the reader is disabled.
            stopThread = true;
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // On interruption the method throws before the reader object is told to disable.
                deviceEnabled = false;
                throw new JposException(JposConst.JPOS_E_FAILURE, "Internal delay failure ");
            }
            mMSR.setDeviceEnabled(deviceEnabled, 0);
            deviceEnabled = false;
        }
    }

    /**
     * Synchronized like the parser methods, so a change of freeze state cannot interleave with an
     * event that the polling thread is posting from ProcessCardData or fireEnqueuedDataEvents.
     */
    public synchronized void setFreezeEvents(boolean freezeEvents) throws JposException
    {
        super.setFreezeEvents(freezeEvents);
        // The event helper is created at open, so events can be frozen before the first enable.
        if (freezeEvents)
            eventHelper.suspend();
        else
            eventHelper.resume();
    }

    //
    // Power Reporting
    //
    public int getPowerNotify() throws JposException
    {
        // Power notification is fixed at disabled, and setPowerNotify ignores its argument, which
        // matches the JPOS_PR_NONE capability.
        return JposConst.JPOS_PN_DISABLED;
    }

    public void setPowerNotify(int powerNotify) throws JposException
    {
    }

    public int getPowerState() throws JposException
    {
        // Without power reporting, the power state is always reported as unknown.
        return JposConst.JPOS_PS_UNKNOWN;
    }

    public String getCheckHealthText() throws JposException
    {
        // This text is set by open, by an enable that finds no hardware, and by checkHealth at the
        // internal level.
        return checkHealthText;
    }

    public int getState() throws JposException
    {
        // Updated by open, by enable and by the polling thread from the reader's connection state,
        // so the value can change between calls without any action by the application.
        return state;
    }

    //
    // Properties
    //
    public void setDecodeData(boolean decodeData) throws JposException
    {
        // Only forwards. Decoding in fireEnqueuedDataEvents depends on parseDecodeData and
        // TracksToRead, not on this flag.
        super.setDecodeData(decodeData);
    }

    /**
     * DecodeData is turned on whatever value is passed, so turning parsing off still leaves
     * decoding on.
     */
    public void setParseDecodeData(boolean parseDecodeData) throws JposException
    {
        super.setParseDecodeData(parseDecodeData);
        super.setDecodeData(true);
    }

    /**
     * TracksToRead is read when the parser decides which decode failures count and when
     * fireEnqueuedDataEvents blanks unrequested tracks. A new value therefore applies from the
     * next swipe parsed or the next entry delivered.
     */
    public void setTracksToRead(int tracksToRead) throws JposException
    {
        super.setTracksToRead(tracksToRead);
    }

    /**
     * The reporting type selects the error test in ProcessCardData. Card level uses the swipe
     * status, track level uses each requested track's decode status, and any other value queues
     * every swipe as data.
     */
    public void setErrorReportingType(int errorReportingType) throws JposException
    {
        super.setErrorReportingType(errorReportingType);
    }

    public void setTransmitSentinels(boolean transmitSentinels) throws JposException
    {
        super.setTransmitSentinels(transmitSentinels);
        // processSentinels rebuilds the track properties from Mtmsrdata, so the data of the last
        // delivered event changes form at once, not at the next swipe.
        processSentinels();
    }

    public void setTracksToWrite(int tracksToWrite) throws JposException
    {
        super.setTracksToWrite(tracksToWrite);
    }

    /**
     * Only forwards; no encryption setting is read in this class.
     */
    public void setDataEncryptionAlgorithm(int dataEncryptionAlgorithm) throws JposException
    {
        super.setDataEncryptionAlgorithm(dataEncryptionAlgorithm);
    }


    //
    // Results
    //
    public String getAccountNumber() throws JposException
    {
        // Filled by fireEnqueuedDataEvents with spaces removed when parseDecodeData is set.
        // Otherwise it is set to an empty string at each DataEvent.
        return accountNumber;
    }

    public String getExpirationDate() throws JposException
    {
        // The first four characters of the data field that follows the account number on the track
        // chosen by the decoder.
        return expirationDate;
    }

    public String getFirstName() throws JposException
    {
        return firstName;
    }

    public String getMiddleInitial() throws JposException
    {
        return middleInitial;
    }

    public String getServiceCode() throws JposException
    {
        // The three characters that follow the expiration date in the same data field.
        return serviceCode;
    }

    public String getSuffix() throws JposException
    {
        return suffix;
    }

    public String getSurname() throws JposException
    {
        // Taken from the part of the track 1 name field before the '/'. It is empty when track 1
        // is not requested.
        return surname;
    }

    public String getTitle() throws JposException
    {
        // The part after a '.' in the last space-separated word of the name.
        return title;
    }

    public byte[] getTrack1Data() throws JposException
    {
        // Returns the static array itself. It holds track 1 with or without sentinels depending on
        // transmitSentinels, taken from the plain field or the masked field depending on device
        // type.
        return track1Data;
    }

    public byte[] getTrack1DiscretionaryData() throws JposException
    {
        // Bytes from index 7 of the track 1 data field, without its last character. It is empty
        // when track 1 is not requested.
        return track1DiscretionaryData;
    }

    public byte[] getTrack2Data() throws JposException
    {
        return track2Data;
    }

    public byte[] getTrack2DiscretionaryData() throws JposException
    {
        return track2DiscretionaryData;
    }

    public byte[] getTrack3Data() throws JposException
    {
        return track3Data;
    }

    public byte[] getTrack4Data() throws JposException
    {
        // Always empty, because neither decode path fills track 4.
        return track4Data;
    }

    public byte[] getAdditionalSecurityInformation() throws JposException
    {
        // Holds the DUKPT KSN field for nonzero device types and is empty for type 0.
        return additionalSecurityInformation;
    }

    public String getCapCardAuthentication() throws JposException
    {
        // A fixed text for nonzero device types and empty for type 0. It is set at each DataEvent.
        return capCardAuthentication;
    }

    public byte[] getCardAuthenticationData() throws JposException
    {
        // MagnePrint data for nonzero device types, otherwise empty.
        return cardAuthenticationData;
    }

    public String getCardPropertyList() throws JposException
    {
        // This class never changes it from its initial empty value.
        return cardPropertyList;
    }

    public String getCardType() throws JposException
    {
        // Fixed at BANK.
        return cardType;
    }


    //
    //  Potential Cards and Properties List
    //
    public String getCardTypeList() throws JposException
    {
        return cardTypeList;
    }


    //
    // Return Raw Encrypted Data
    //
    public byte[] getTrack1EncryptedData() throws JposException
    {
        // Filled from the plain track 1 field for nonzero device types. For type 0 it is emptied
        // at each DataEvent.
        return track1EncryptedData;
    }

    public byte[] getTrack2EncryptedData() throws JposException
    {
        return track2EncryptedData;
    }

    public byte[] getTrack3EncryptedData() throws JposException
    {
        return track3EncryptedData;
    }

    public byte[] getTrack4EncryptedData() throws JposException
    {
        return track4EncryptedData;
    }

    public String getWriteCardType() throws JposException
    {
        // Returns the initial BANK value, since the setter below refuses every change.
        return writeCardType;
    }

    public void setWriteCardType(String writeCardType) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapWritableTracks = FALSE");
    }


    public void open(
            String logicalName,
            EventCallbacks cb) throws JposException
    {
        super.open(logicalName, cb);
        ecb = cb;
        // Every event this class posts, from directIO and from the parser, goes through this
        // helper built from the application's callbacks.
        eventHelper = new JposEventThread(ecb);
        deviceName = logicalName;
        // The factory chooses the reader object from the logical name. A null result makes open
        // throw JPOS_E_FAILURE.
        mMSR = new SyviViaMSRFactory().createMSR(logicalName);
        if (mMSR == null)
            throw new JposException(JposConst.JPOS_E_FAILURE, "Failed to create SyviVia MSR object ");
        // Health text and state start as successful and idle before any hardware check.
        // setDeviceEnabled replaces them if no hardware answers.
        checkHealthText = "SyviVia MSR CheckHealth INTERNAL: Successful";
        state = JposConst.JPOS_S_IDLE;
    }


    public void claim(int timeout) throws JposException
    {
        // The timeout is not used and no exclusivity check is made, so a claim always succeeds. It
        // only sets the flag that clearInput, clearInputProperties, retrieveCardProperty and
        // release check.
        claimed = true;
    }


    public void directIO(int command, int[] data, Object object) throws JposException
    {
        // The device must be enabled. data must hold at least one element, because data[0] becomes
        // the event's data value.
        if (!deviceEnabled)
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device not enabled ");
        mMSR.directIO(command, data, object);
        // The DirectIOEvent carries syncCounter as its event number, which starts at 1 and rises
        // by one after each call. The event gets the same data value and object reference that
        // were passed to the reader object.
        dio = new DirectIOEvent(this, syncCounter, data[0], object);
        eventHelper.postEvent(dio);
        syncCounter++;
    }


    public synchronized void clearInput() throws JposException
    {
        // Synchronized with the parser, so a swipe cannot be half written while the queue is
        // reset. Each slot gets a fresh object rather than having its fields zeroed, and the count
        // returns to zero.
        if (!claimed)
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not claimed");
        for (int i = 0; i < MTMSRConst.MAXDATAEVENTS; i++)
            MSRDataEvents[i] = new MTMSRDATA();
        dataCount = 0;
    }


    public void clearInputProperties() throws JposException
    {
        if (!claimed)
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not claimed");
        // Resets every result property to empty, including the encrypted data and the length
        // counters. Mtmsrdata is left untouched, so a later setTransmitSentinels can bring track 1
        // to 3 data back from it.
        accountNumber = "";
        expirationDate = "";
        firstName = "";
        middleInitial = "";
        serviceCode = "";
        suffix = "";
        surname = "";
        title = "";
        additionalSecurityInformation = new byte[0];
        cardAuthenticationData = new byte[0];
        track1Data = new byte[0];
        track2Data = new byte[0];
        track3Data = new byte[0];
        track4Data = new byte[0];
        track1DiscretionaryData = new byte[0];
        track2DiscretionaryData = new byte[0];
        track1EncryptedData = new byte[0];
        track2EncryptedData = new byte[0];
        track3EncryptedData = new byte[0];
        track4EncryptedData = new byte[0];
        cardAuthenticationDataLength = 0;
        track1EncryptedDataLength = 0;
        track2EncryptedDataLength = 0;
        track3EncryptedDataLength = 0;
        track4EncryptedDataLength = 0;

    }


    public void retrieveStatistics(String[] buffer) throws JposException
    {
        if (!deviceEnabled)
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device not enabled ");
        // Passes the caller's buffer and 0 straight to the reader object, which fills the result.
        // The device must be enabled.
        mMSR.retrieveStatistics(buffer, 0);
    }


    public void resetStatistics(String buffer) throws JposException
    {
        // Always throws, whatever the capability fields report.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapUpdateStatistics = FALSE ");
    }


    public void updateStatistics(String buffer) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapUpdateStatistics = FALSE ");
    }


    public void compareFirmwareVersion(
            String buffer,
            int[] result) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapCompareFirmwareVersion = FALSE ");
    }


    public void updateFirmware(String buffer) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapUpdateFirmware = FALSE ");
    }


    public void release() throws JposException
    {
        // A claim is required. If the device is enabled, the poller is stopped as in
        // setDeviceEnabled(false), and the reader is disabled with the stored device type before
        // the claim is dropped.
        if (!claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not claimed ");
        }
        if (deviceEnabled) {
            stopThread = true;
            try {
                // The same one-second wait for the polling thread. If it is interrupted, the
                // method throws with deviceEnabled still true and the claim still held.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "Internal delay failure ");
            }
            deviceEnabled = false;
            mMSR.setDeviceEnabled(deviceEnabled, deviceType);
        }
        claimed = false;
        released = true;
    }


    public void close() throws JposException
    {
        // Performs the same shutdown as release without the claim check, so it also runs on an
        // unclaimed service. mMSR and eventHelper are not cleared.
        if (deviceEnabled)
        {
            stopThread = true;
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                throw new JposException(JposConst.JPOS_E_FAILURE, "Internal delay failure ");
            }
            deviceEnabled = false;
            mMSR.setDeviceEnabled(deviceEnabled, deviceType);
        }
        claimed = false;
        released = true;
    }


    public void checkHealth(int level) throws JposException
    {
        // The device must be enabled. Interactive and external levels throw JPOS_E_ILLEGAL. The
        // internal level only rewrites the text from the current state without calling the
        // hardware, and any other level returns with nothing changed.
        if (!deviceEnabled)
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device not enabled ");
        switch (level)
        {
            case JposConst.JPOS_CH_INTERACTIVE:
                throw new JposException(JposConst.JPOS_E_ILLEGAL);
            case JposConst.JPOS_CH_EXTERNAL:
                throw new JposException(JposConst.JPOS_E_ILLEGAL);
            case JposConst.JPOS_CH_INTERNAL:
                // For states other than idle and error, the previous text is kept.
                switch (state)
                {
                    case JposConst.JPOS_S_IDLE:
                        checkHealthText = "MSR CheckHealth INTERNAL: Successful";
                        break;
                    case JposConst.JPOS_S_ERROR:
                        checkHealthText = "MSR CheckHealth INTERNAL: No Hardware";
                        break;
                }
                break;
        }
    }


    public void authenticateDevice(byte[] response) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapDeviceAuthentication not supported");
    }


    public void deauthenticateDevice(byte[] response) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapDeviceAuthentication not supported");
    }


    public void retrieveCardProperty(
            String name,
            String[] value) throws JposException
    {
        /*
          AccountNumber      Retrieves the account number.
          ExpirationDate     Retrieves the expiration date.
          FirstName          Retrieves the first name.
          MiddleInitial      Retrieves the middle initial.
          ServiceCode        Retrieves the service code.
          Suffix             Retrieves the suffix.
          Surname            Retrieves the surname.
          Title              Retrieves the title.
        */
        if (!claimed)
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not claimed ");

        if("AccountNumber".equals(name))
            value[0]=accountNumber;
        else if("ExpirationDate".equals(name))
            value[0]=expirationDate;
        else  if("FirstName".equals(name))
            value[0]=firstName;
        else  if("MiddleInitial".equals(name))
            value[0]=middleInitial;
        else  if("ServiceCode".equals(name))
            value[0]=serviceCode;
        else  if("Suffix".equals(name))
            value[0]=suffix;
        else  if("Surname".equals(name))
            value[0]=surname;
        else  if("Title".equals(name))
            value[0]=title;
    }


    public void retrieveDeviceAuthenticationData(byte[] challenge) throws JposException
    {
        // Every device-authentication operation from here to updateKey throws JPOS_E_ILLEGAL.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapDeviceAuthentication not supported");
    }


    public void retrieveDeviceAuthenticationData(byte[][] challenge) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapDeviceAuthentication not supported");
    }


    public void updateKey(
            String key,
            String keyName) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapDeviceAuthentication not supported");
    }


    public void writeTracks(
            byte[][] data,
            int timeout) throws JposException
    {
        // Writing is refused for any data and any timeout.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapWritableTracks not supported");
    }

    //
    // Parser
    //
    // The polling thread and the application both change the queue and post events, so the
    // methods that do so are synchronized.
    private synchronized void ProcessCardData()
    {
        // Both buffers are filled by getCardDataStr below. Every field lookup uses
        // resFldDelArray[0] as the separator together with a position number.
        char[] resDataArray = new char[MTMSRConst.DEF_STR_DATA_SIZE];
        char[] resFldDelArray = new char[MTMSRConst.DEF_FLD_DATA_SIZE];
        // A scratch buffer reused for every field. Each conversion reads it with a length of 256.
        char[] data = new char[512];
        String str;
        int res = 0;
        // Each track error stays 0 or becomes JPOS_E_FAILURE. errorCode stays 0 unless an error
        // branch sets it.
        int track1Error = 0,
                track2Error = 0,
                track3Error = 0,
                errorCode = 0,
                errorCodeExtended = 0,
                errorLocus = 0,
                errorResult = 0;
        // bQueueData starts true, so a swipe without an error is queued. bSendError and
        // bClearInput are set only by the error branches.
        boolean bTrack1Read = false,
                bTrack2Read = false,
                bTrack3Read = false,
                bSendError = false,
                bQueueData = true,
                bClearInput = false;
        // Reads the pending swipe record. The hardware buffer is cleared after the queue step
        // below, whether or not the record was stored.
        res = MTIO.getCardDataStr(resDataArray,
                resFldDelArray);
        // The queue holds at most 25 swipes. When it is full, the swipe is not stored, but the
        // device buffer is still cleared after the queue is handled.
        if (dataCount < MTMSRConst.MAXDATAEVENTS)
        {
            // The count is raised before parsing, so the new swipe's slot is dataCount - 1. With
            // an empty queue the swipe goes into slot 0 and the count becomes 1.
            dataCount++;
            switch (errorReportingType)
            {
                case MSRConst.MSR_ERT_CARD:
                    // Field 3 holds the swipe status. Integer.parseInt throws
                    // NumberFormatException for a non-numeric field, and this method does not
                    // catch it.
                    res = Strings.subString(3,resFldDelArray[0],resDataArray,data);
                    str = Strings.charArrayToString(data,256);
                    cardSwipeStatus = Integer.parseInt(str);
                    // Only the card read error code counts at card level; any other status queues
                    // the swipe as data.
                    if (cardSwipeStatus == MTMSRConst.MTSCRA_CARDREAD_ERROR)
                    {
                        debugMsg("ProcessCardData:MSR_ERT_CARD");
                        errorCode = JposConst.JPOS_E_FAILURE;
                        errorCodeExtended = 0;
                        errorLocus = JposConst.JPOS_EL_INPUT;
                        errorResult = JposConst.JPOS_ER_RETRY;
                        bSendError = true;
                        // The hardware buffer is cleared at once. bClearInput asks for the queue
                        // and the properties to be wiped after the error has been delivered.
                        res = MTIO.clearBuffer();
                        bClearInput = true;
                    }
                    break;
                case MSRConst.MSR_ERT_TRACK:
                    // These three switches turn TracksToRead into one flag per track, and a mask
                    // sets the flag of every track it names. For example, MSR_TR_1_3 sets the
                    // flags for tracks 1 and 3 but not track 2.
                    switch (tracksToRead)
                    {
                        case MSRConst.MSR_TR_1:
                        case MSRConst.MSR_TR_1_2:
                        case MSRConst.MSR_TR_1_3:
                        case MSRConst.MSR_TR_1_2_3:
                        case MSRConst.MSR_TR_1_4:
                        case MSRConst.MSR_TR_1_2_4:
                        case MSRConst.MSR_TR_1_3_4:
                        case MSRConst.MSR_TR_1_2_3_4:
                            bTrack1Read = true;
                            break;
                        default:
                            break;
                    }

                    switch (tracksToRead)
                    {
                        case MSRConst.MSR_TR_2:
                        case MSRConst.MSR_TR_1_2:
                        case MSRConst.MSR_TR_2_3:
                        case MSRConst.MSR_TR_1_2_3:
                        case MSRConst.MSR_TR_2_4:
                        case MSRConst.MSR_TR_1_2_4:
                        case MSRConst.MSR_TR_2_3_4:
                        case MSRConst.MSR_TR_1_2_3_4:
                            bTrack2Read = true;
                            break;
                        default:
                            break;
                    }

                    switch (tracksToRead)
                    {
                        case MSRConst.MSR_TR_3:
                        case MSRConst.MSR_TR_1_3:
                        case MSRConst.MSR_TR_2_3:
                        case MSRConst.MSR_TR_1_2_3:
                        case MSRConst.MSR_TR_3_4:
                        case MSRConst.MSR_TR_1_3_4:
                        case MSRConst.MSR_TR_2_3_4:
                        case MSRConst.MSR_TR_1_2_3_4:
                            bTrack3Read = true;
                            break;
                        default:
                            break;
                    }
                    // Fields 5, 6 and 7 hold the decode status of tracks 1, 2 and 3.
                    res = Strings.subString(5,resFldDelArray[0],resDataArray,data);
                    str = Strings.charArrayToString(data,256);
                    int track1DcdStatus = Integer.parseInt(str);

                    res = Strings.subString(6,resFldDelArray[0],resDataArray,data);
                    str = Strings.charArrayToString(data,256);
                    int track2DcdStatus = Integer.parseInt(str);

                    res = Strings.subString(7,resFldDelArray[0],resDataArray,data);
                    str = Strings.charArrayToString(data,256);
                    int track3DcdStatus = Integer.parseInt(str);

                    // A status of 1 counts as a failure only on a requested track, so failures on
                    // unrequested tracks are ignored.
                    if (track1DcdStatus == 1)
                    {
                        if (bTrack1Read)
                            track1Error = JposConst.JPOS_E_FAILURE;
                        else
                            track1Error = 0;
                    } else
                        track1Error = 0;
                    if (track2DcdStatus == 1)
                    {
                        if (bTrack2Read)
                            track2Error = JposConst.JPOS_E_FAILURE;
                        else
                            track2Error = 0;
                    } else
                        track2Error = 0;
                    if (track3DcdStatus == 1)
                    {
                        if (bTrack3Read)
                            track3Error = JposConst.JPOS_E_FAILURE;
                        else
                            track3Error = 0;
                    } else
                        track3Error = 0;
                    // Entered whenever a requested track failed, because unrequested tracks always
                    // have error 0.
                    if ((track1Error > 0) || (track2Error > 0) || (track3Error > 0))
                    {
                        errorCode = JposConst.JPOS_E_EXTENDED;
                        // Each track error takes one byte of the extended code, with track 1
                        // lowest. JPOS_E_FAILURE is 111, so track 2 failing alone gives 111 << 8 =
                        // 28416, and tracks 1 and 3 failing give (111 << 16) | 111 = 7274607.
                        errorCodeExtended = (track3Error << 16) | (track2Error << 8) | track1Error;
                        errorLocus = JposConst.JPOS_EL_INPUT;
                        errorResult = JposConst.JPOS_ER_RETRY;
                        res = MTIO.clearBuffer();
                        bClearInput = true;
                        // Every branch clears the hardware buffer and marks the input to be
                        // cleared once the error is posted. An error is sent if any requested track
                        // failed. bQueueData is cleared only when all requested tracks failed.
                        // Because an error takes precedence over queuing, both cases leave the slot
                        // as an error entry.
                        if (bTrack1Read && bTrack2Read && bTrack3Read)
                        {
                            if ((track1Error > 0) || (track2Error > 0) || (track3Error > 0))
                                bSendError = true;
                            if ((track1Error > 0) && (track2Error > 0) && (track3Error > 0))
                                bQueueData = false;
                        } else if (bTrack1Read && bTrack2Read)
                        {
                            if ((track1Error > 0) || (track2Error > 0))
                                bSendError = true;
                            if ((track1Error > 0) && (track2Error > 0))
                                bQueueData = false;
                        } else if (bTrack1Read && bTrack3Read)
                        {
                            if ((track1Error > 0) || (track3Error > 0))
                                bSendError = true;
                            if ((track1Error > 0) && (track3Error > 0))
                                bQueueData = false;
                        } else if (bTrack2Read && bTrack3Read)
                        {
                            if ((track2Error > 0) || (track3Error > 0))
                                bSendError = true;
                            if ((track2Error > 0) && (track3Error > 0))
                                bQueueData = false;
                        } else if (bTrack1Read)
                        {
                            if (track1Error > 0)
                            {
                                bSendError = true;
                                bQueueData = false;
                            }
                        } else if (bTrack2Read)
                        {
                            if (track2Error > 0)
                            {
                                bSendError = true;
                                bQueueData = false;
                            }
                        } else if (bTrack3Read)
                        {
                            if (track3Error > 0)
                            {
                                bSendError = true;
                                bQueueData = false;
                            }
                        }
                    }
                    break;
                // An unknown reporting type skips every error check, so the swipe is queued as
                // data.
                default: // unknown
                    break;
            }
            // An error entry writes only the four error fields. The slot's other fields keep their
            // earlier contents, which fireEnqueuedDataEvents does not read once errorCode is
            // nonzero.
            if (bSendError)
            {
                debugMsg("ProcessCardData: + setError");
                MSRDataEvents[dataCount - 1].errorCode = errorCode;
                MSRDataEvents[dataCount - 1].errorCodeExtended = errorCodeExtended;
                MSRDataEvents[dataCount - 1].errorLocus = errorLocus;
                MSRDataEvents[dataCount - 1].errorResult = errorResult;
                debugMsg("ProcessCardData: - setError");
            } else if (bQueueData)
            {
                // Fields 1 to 31 are copied in order. Numeric fields are parsed into the int
                // members, and text fields are copied with a length of 256 into the slot's char
                // arrays.
                res = Strings.subString(1,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                MSRDataEvents[dataCount - 1].m_dwReaderID = Integer.parseInt(str);
                res = Strings.subString(2,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szDeviceSerialNumber);
                res = Strings.subString(3,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                MSRDataEvents[dataCount - 1].m_dwCardSwipeStatus = Integer.parseInt(str);
                res = Strings.subString(4,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                MSRDataEvents[dataCount - 1].m_dwCardEncodeType = Integer.parseInt(str);
                res = Strings.subString(5,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                MSRDataEvents[dataCount - 1].m_dwTrack1DcdStatus = Integer.parseInt(str);

                res = Strings.subString(6,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                MSRDataEvents[dataCount - 1].m_dwTrack2DcdStatus = Integer.parseInt(str);

                res = Strings.subString(7,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                MSRDataEvents[dataCount - 1].m_dwTrack3DcdStatus = Integer.parseInt(str);

                // Field 8 is the MagnePrint status, kept as text.
                res = Strings.subString(8,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                                MSRDataEvents[dataCount - 1].m_szMagnePrintStatus);

                res = Strings.subString(9,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                // Fields 9 to 15 are the plain and masked track lengths and the MagnePrint length.
                MSRDataEvents[dataCount - 1].m_dwTrack1Length = Integer.parseInt(str);

                res = Strings.subString(10,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                MSRDataEvents[dataCount - 1].m_dwTrack2Length = Integer.parseInt(str);

                res = Strings.subString(11,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                MSRDataEvents[dataCount - 1].m_dwTrack3Length = Integer.parseInt(str);

                res = Strings.subString(12,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                MSRDataEvents[dataCount - 1].m_dwTrack1LengthMasked = Integer.parseInt(str);

                res = Strings.subString(13,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                MSRDataEvents[dataCount - 1].m_dwTrack2LengthMasked = Integer.parseInt(str);

                res = Strings.subString(14,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                MSRDataEvents[dataCount - 1].m_dwTrack3LengthMasked = Integer.parseInt(str);
                res = Strings.subString(15,resFldDelArray[0],resDataArray,data);
                str = Strings.charArrayToString(data,256);
                MSRDataEvents[dataCount - 1].m_dwMagnePrintLength = Integer.parseInt(str);
                // Fields 16 to 19 are the card data, the masked card data, the DUKPT session id
                // and the KSN.
                res = Strings.subString(16,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szCardData);
                res = Strings.subString(17,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szCardDataMasked);
                res = Strings.subString(18,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szDUKPTSessionID);
                res = Strings.subString(19,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szDUKPTKSN);
                // Fields 20 to 24 store name, PAN, month and year. The decoder in
                // fireEnqueuedDataEvents parses these values from the track text instead of
                // reading these members.
                res = Strings.subString(20,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szFirstName);
                res = Strings.subString(21,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szLastName);
                res = Strings.subString(22,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szPAN);
                res = Strings.subString(23,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szMonth);
                res = Strings.subString(24,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szYear);
                // Fields 25 to 30 are the plain and masked track texts, and field 31 is the
                // MagnePrint data.
                res = Strings.subString(25,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szTrack1Data);
                res = Strings.subString(26,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szTrack2Data);
                res = Strings.subString(27,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szTrack3Data);
                res = Strings.subString(28,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szTrack1DataMasked);
                res = Strings.subString(29,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szTrack2DataMasked);
                res = Strings.subString(30,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szTrack3DataMasked);
                res = Strings.subString(31,resFldDelArray[0],resDataArray,data);
                Strings.charArrayToCharArray(data, 256,
                        MSRDataEvents[dataCount - 1].m_szMagnePrintData);
                // The error fields are zeroed because the slot may still hold an error from an
                // earlier entry, which would make fireEnqueuedDataEvents report this swipe as an
                // error.
                MSRDataEvents[dataCount - 1].errorCode =0;
                MSRDataEvents[dataCount - 1].errorCodeExtended=0;
                MSRDataEvents[dataCount - 1].errorLocus=0;
                MSRDataEvents[dataCount - 1].errorResult=0;
            }
        }
        // Clears the hardware record after every swipe, including when the queue was full and
        // nothing was stored.
        res = MTIO.clearBuffer();

        // Exceptions from delivery are swallowed, because this runs on the polling thread, which
        // has no caller to receive them. With data events off, the entry simply waits in the
        // queue.
        if (dataEventEnabled)
        {
            try
            {
                debugMsg("ProcessCardData: + fireEnqueuedDataEvents");
                fireEnqueuedDataEvents();
                debugMsg("ProcessCardData: - fireEnqueuedDataEvents");
            }
            catch (JposException e)
            {
                // Do Nothing
            }


        }
        debugMsg("ProcessCardData: + clearInput");
        // Once a card or track error has been posted, the queue and every result property are
        // cleared; an error still queued, behind older swipes or while data events are off, is kept
        // until it is reported. The catch hides the not-claimed exception that clearInput throws
        // when the device is not claimed.
        if (bClearInput && (dataCount == 0))
        {
            try
            {
                clearInput();
                clearInputProperties();
            }
            catch (Exception exc)
            {
                // Do Nothing
            }
            debugMsg("ProcessCardData: - clearInput");
        }
    }

    /**
     * Rebuilds track1Data to track3Data from Mtmsrdata according to transmitSentinels. With
     * sentinels, the whole text is copied; without them, the first and last characters are
     * dropped. Plain fields are used for device type 0 and masked fields otherwise. It reads
     * Mtmsrdata as the last fireEnqueuedDataEvents call left it, including the tracks blanked
     * there.
     */
    private void processSentinels()
            throws JposException
    {
        // One 256-character buffer is reused for all three tracks, and each copy overwrites it
        // before its length is taken.
        char[] TrackData = new char[256];
        int len;
        int i;

        if (!transmitSentinels)
        {
            if (mdeviceType == 0)
                Strings.charArrayToCharArray(Mtmsrdata.m_szTrack1Data,
                        256, TrackData);
            else
                Strings.charArrayToCharArray(Mtmsrdata.m_szTrack1DataMasked,
                        256, TrackData);
            len = Strings.charArrayLen(TrackData);
            // Only text longer than five characters is stripped: ';1234?' of length 6 becomes the
            // four bytes '1234', copying len - 2 bytes from index 1. For five or fewer characters
            // the property is left as it was, which after fireEnqueuedDataEvents means the full
            // text or an empty array.
            if (len > 5)
            {
                track1Data = new byte[len - 2];
                // Each char is narrowed to a byte by the cast, which keeps only its low eight
                // bits.
                for (i = 0; i < (len - 2); i++)
                    track1Data[i] = (byte) TrackData[i + 1];
            }
            if (mdeviceType == 0)
                Strings.charArrayToCharArray(Mtmsrdata.m_szTrack2Data,
                        256, TrackData);
            else
                Strings.charArrayToCharArray(Mtmsrdata.m_szTrack2DataMasked,
                        256, TrackData);
            len = Strings.charArrayLen(TrackData);
            if (len > 5)
            {
                track2Data = new byte[len - 2];
                for (i = 0; i < (len - 2); i++)
                    track2Data[i] = (byte) TrackData[i + 1];
            }
            if (mdeviceType == 0)
                Strings.charArrayToCharArray(Mtmsrdata.m_szTrack3Data,
                        256, TrackData);
            else
                Strings.charArrayToCharArray(Mtmsrdata.m_szTrack3DataMasked,
                        256, TrackData);
            len = Strings.charArrayLen(TrackData);
            if (len > 5)
            {
                track3Data = new byte[len - 2];
                for (i = 0; i < (len - 2); i++)
                    track3Data[i] = (byte) TrackData[i + 1];
            }
        } else
        {
            // With sentinels transmitted, each track is copied whole, an empty field gives an
            // empty array, and track 4 is set empty.
            if (mdeviceType == 0)
            {
                len = Strings.charArrayLen(Mtmsrdata.m_szTrack1Data);
                if (len > 0)
                {
                    track1Data = new byte[len];
                    Strings.charArrayToByteArray(Mtmsrdata.m_szTrack1Data,
                                    len, track1Data);
                } else
                    track1Data = new byte[0];
                len = Strings.charArrayLen(Mtmsrdata.m_szTrack2Data);
                if (len > 0)
                {
                    track2Data = new byte[len];
                    Strings.charArrayToByteArray(Mtmsrdata.m_szTrack2Data,
                                    len, track2Data);
                } else
                    track2Data = new byte[0];
                len = Strings.charArrayLen(Mtmsrdata.m_szTrack3Data);
                if (len > 0)
                {
                    track3Data = new byte[len];
                    Strings.charArrayToByteArray(Mtmsrdata.m_szTrack3Data,
                            len, track3Data);
                } else
                    track3Data = new byte[0];
                track4Data = new byte[0];
            } else
            {
                len = Strings.charArrayLen(Mtmsrdata.m_szTrack1DataMasked);
                if (len > 0)
                {
                    track1Data = new byte[len];
                    Strings.charArrayToByteArray(Mtmsrdata.m_szTrack1DataMasked,
                            len, track1Data);
                } else
                    track1Data = new byte[0];
                len = Strings.charArrayLen(Mtmsrdata.m_szTrack2DataMasked);
                if (len > 0)
                {
                    track2Data = new byte[len];
                    Strings.charArrayToByteArray(Mtmsrdata.m_szTrack2DataMasked,
                            len, track2Data);
                } else
                    track2Data = new byte[0];
                len = Strings.charArrayLen(Mtmsrdata.m_szTrack3DataMasked);
                if (len > 0)
                {
                    track3Data = new byte[len];
                    Strings.charArrayToByteArray(Mtmsrdata.m_szTrack3DataMasked,
                            len, track3Data);
                } else
                    track3Data = new byte[0];
                track4Data = new byte[0];
            }
        }
    }

    /**
     * Pops the head of the queue: slot 0 is copied into Mtmsrdata, then every occupied slot after
     * it moves down one place. The count is not changed here; fireEnqueuedDataEvents lowers it
     * only when it posts an event.
     */
    private void updateDataEventQueue() throws JposException
    {
        int i;

        // Move first data packet into Mtmsrdata...
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szCardData,
                256, Mtmsrdata.m_szCardData);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szCardDataMasked,
                256, Mtmsrdata.m_szCardDataMasked);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szTrack1Data,
                256, Mtmsrdata.m_szTrack1Data);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szTrack2Data,
                256, Mtmsrdata.m_szTrack2Data);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szTrack3Data,
                256, Mtmsrdata.m_szTrack3Data);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szTrack1DataMasked,
                256, Mtmsrdata.m_szTrack1DataMasked);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szTrack2DataMasked,
                256, Mtmsrdata.m_szTrack2DataMasked);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szTrack3DataMasked,
                256, Mtmsrdata.m_szTrack3DataMasked);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szMagnePrintData,
                256, Mtmsrdata.m_szMagnePrintData);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szCardEncodeType,
                256, Mtmsrdata.m_szCardEncodeType);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szMagnePrintStatus,
                256, Mtmsrdata.m_szMagnePrintStatus);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szDUKPTSessionID,
                256, Mtmsrdata.m_szDUKPTSessionID);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szDeviceSerialNumber,
                256, Mtmsrdata.m_szDeviceSerialNumber);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szDUKPTKSN,
                256, Mtmsrdata.m_szDUKPTKSN);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szFirstName,
                256, Mtmsrdata.m_szFirstName);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szLastName,
                256, Mtmsrdata.m_szLastName);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szPAN,
                256, Mtmsrdata.m_szPAN);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szMonth,
                256, Mtmsrdata.m_szMonth);
        Strings.charArrayToCharArray(MSRDataEvents[0].m_szYear,
                256, Mtmsrdata.m_szYear);
        // Numeric members and error fields are copied by value. In fireEnqueuedDataEvents, the
        // error fields decide whether this entry becomes an ErrorEvent.
        Mtmsrdata.m_dwReaderID = MSRDataEvents[0].m_dwReaderID;
        Mtmsrdata.m_dwMagnePrintLength = MSRDataEvents[0].m_dwMagnePrintLength;
        Mtmsrdata.m_dwMagnePrintStatus = MSRDataEvents[0].m_dwMagnePrintStatus;
        Mtmsrdata.m_dwTrack1Length = MSRDataEvents[0].m_dwTrack1Length;
        Mtmsrdata.m_dwTrack2Length = MSRDataEvents[0].m_dwTrack2Length;
        Mtmsrdata.m_dwTrack3Length = MSRDataEvents[0].m_dwTrack3Length;
        Mtmsrdata.m_dwTrack1LengthMasked = MSRDataEvents[0].m_dwTrack1LengthMasked;
        Mtmsrdata.m_dwTrack2LengthMasked = MSRDataEvents[0].m_dwTrack2LengthMasked;
        Mtmsrdata.m_dwTrack3LengthMasked = MSRDataEvents[0].m_dwTrack3LengthMasked;
        Mtmsrdata.m_dwCardEncodeType = MSRDataEvents[0].m_dwCardEncodeType;
        Mtmsrdata.m_dwTrack1DcdStatus = MSRDataEvents[0].m_dwTrack1DcdStatus;
        Mtmsrdata.m_dwTrack2DcdStatus = MSRDataEvents[0].m_dwTrack2DcdStatus;
        Mtmsrdata.m_dwTrack3DcdStatus = MSRDataEvents[0].m_dwTrack3DcdStatus;
        Mtmsrdata.m_dwCardSwipeStatus = MSRDataEvents[0].m_dwCardSwipeStatus;

        Mtmsrdata.errorCode = MSRDataEvents[0].errorCode;
        Mtmsrdata.errorCodeExtended	= MSRDataEvents[0].errorCodeExtended;
        Mtmsrdata.errorLocus = MSRDataEvents[0].errorLocus;
        Mtmsrdata.errorResult =	MSRDataEvents[0].errorResult;
        // Shift the data packets up one row.
        for(i= 0; i <(dataCount - 1); i++)
        {
            // With dataCount 3, slot 1 moves to slot 0 and slot 2 to slot 1, while slot 2 keeps
            // its old contents until the parser writes the next swipe there. With dataCount 0 or 1
            // the loop body does not run.
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szCardData               , 256, MSRDataEvents[i].m_szCardData);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szCardDataMasked         , 256, MSRDataEvents[i].m_szCardDataMasked);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szTrack1Data             , 256, MSRDataEvents[i].m_szTrack1Data);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szTrack2Data             , 256, MSRDataEvents[i].m_szTrack2Data);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szTrack3Data             , 256, MSRDataEvents[i].m_szTrack3Data);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szTrack1DataMasked       , 256, MSRDataEvents[i].m_szTrack1DataMasked);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szTrack2DataMasked       , 256, MSRDataEvents[i].m_szTrack2DataMasked);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szTrack3DataMasked       , 256, MSRDataEvents[i].m_szTrack3DataMasked);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szMagnePrintData         , 256, MSRDataEvents[i].m_szMagnePrintData);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szCardEncodeType         , 256, MSRDataEvents[i].m_szCardEncodeType);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szMagnePrintStatus       , 256, MSRDataEvents[i].m_szMagnePrintStatus);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szDUKPTSessionID         , 256, MSRDataEvents[i].m_szDUKPTSessionID);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szDeviceSerialNumber     , 256, MSRDataEvents[i].m_szDeviceSerialNumber);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szDUKPTKSN               , 256, MSRDataEvents[i].m_szDUKPTKSN);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szFirstName              , 256, MSRDataEvents[i].m_szFirstName);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szLastName               , 256, MSRDataEvents[i].m_szLastName);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szPAN                    , 256, MSRDataEvents[i].m_szPAN);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szMonth                  , 256, MSRDataEvents[i].m_szMonth);
            Strings.charArrayToCharArray(MSRDataEvents[i+1].m_szYear                   , 256, MSRDataEvents[i].m_szYear);
            MSRDataEvents[i].m_dwReaderID              = MSRDataEvents[i+1].m_dwReaderID;
            MSRDataEvents[i].m_dwMagnePrintLength      = MSRDataEvents[i+1].m_dwMagnePrintLength;
            MSRDataEvents[i].m_dwMagnePrintStatus 	   = MSRDataEvents[i+1].m_dwMagnePrintStatus;
            MSRDataEvents[i].m_dwTrack1Length      	   = MSRDataEvents[i+1].m_dwTrack1Length;
            MSRDataEvents[i].m_dwTrack2Length      	   = MSRDataEvents[i+1].m_dwTrack2Length;
            MSRDataEvents[i].m_dwTrack3Length      	   = MSRDataEvents[i+1].m_dwTrack3Length;
            MSRDataEvents[i].m_dwTrack1LengthMasked    = MSRDataEvents[i+1].m_dwTrack1LengthMasked;
            MSRDataEvents[i].m_dwTrack2LengthMasked    = MSRDataEvents[i+1].m_dwTrack2LengthMasked;
            MSRDataEvents[i].m_dwTrack3LengthMasked    = MSRDataEvents[i+1].m_dwTrack3LengthMasked;
            MSRDataEvents[i].m_dwCardEncodeType        = MSRDataEvents[i+1].m_dwCardEncodeType;
            MSRDataEvents[i].m_dwTrack1DcdStatus       = MSRDataEvents[i+1].m_dwTrack1DcdStatus;
            MSRDataEvents[i].m_dwTrack2DcdStatus       = MSRDataEvents[i+1].m_dwTrack2DcdStatus;
            MSRDataEvents[i].m_dwTrack3DcdStatus       = MSRDataEvents[i+1].m_dwTrack3DcdStatus;
            MSRDataEvents[i].m_dwCardSwipeStatus       = MSRDataEvents[i+1].m_dwCardSwipeStatus;
            MSRDataEvents[i].errorCode                 = MSRDataEvents[i+1].errorCode;
            MSRDataEvents[i].errorCodeExtended 		   = MSRDataEvents[i+1].errorCodeExtended;
            MSRDataEvents[i].errorLocus 			   = MSRDataEvents[i+1].errorLocus;
            MSRDataEvents[i].errorResult               = MSRDataEvents[i+1].errorResult;
       }

    }

    /**
     * Delivers at most one queued entry per call. It always pops the head into Mtmsrdata first.
     * Then, if data events are on, events are not frozen and the count is above zero, it either
     * posts an ErrorEvent for an error entry or decodes the tracks into the result properties and
     * posts a DataEvent.
     */
    private synchronized void fireEnqueuedDataEvents() throws JposException
    {
        // Scratch buffers for the decoded fields. Java fills new char arrays with '\0', so a field
        // never written, such as DiscretionaryData, keeps that content.
        char [] PANField = new char [256];
        char [] AdditionalDataField = new char [256];
        char [] NameField = new char [256];
        char [] Track1DiscretionaryData = new char [256];
        char [] Track2DiscretionaryData = new char [256];
        char [] CountryCode = new char [256];
        char [] PAN = new char [256];
        char [] ExpirationDate = new char [256];
        char [] ServiceCode = new char [256];
        char [] DiscretionaryData = new char [256];
        char [] Surname = new char [256];
        char [] Firstname = new char [256];
        char [] MiddleInitial = new char [256];
        char [] Suffix = new char [256];
        char [] Title = new char [256];
        int errorCode=0, errorCodeExtended=0, errorLocus=0, errorResult=0;
        int  status;
        updateDataEventQueue();

        // Nothing is posted while frozen, disabled or empty, but the queue has already been
        // shifted.
        if (dataEventEnabled && !freezeEvents
        && (dataCount > 0))
        {

            // Add ****DATA ERROR**** Event
            //
            if (Mtmsrdata.errorCode != 0)
            {
                // An error entry is reported with its stored codes. Data events stay enabled, so
                // the next entry can be delivered without the application enabling them again.
                errorCode =  Mtmsrdata.errorCode;
                errorCodeExtended = Mtmsrdata.errorCodeExtended;
                errorLocus = Mtmsrdata.errorLocus;
                errorResult = Mtmsrdata.errorResult;
                dataCount--;
                ee = new ErrorEvent(this, errorCode, errorCodeExtended, errorLocus, errorResult);
                eventHelper.postEvent(ee);
            }
            // Else add ***DATA EVENT**** Event
            //
            else
            {
                // DataEventEnabled goes false before the DataEvent is posted, as JavaPOS requires,
                // so the application must set it again to receive the next entry.
                dataEventEnabled = false;
                boolean Track1Read = false;
                boolean Track2Read = false;
                boolean Track3Read = false;
                boolean Track4Read = false;
                // Is track 1 requested by TracksToRead?
                switch (tracksToRead)
                {
                    case MSRConst.MSR_TR_1:
                    case MSRConst.MSR_TR_1_2:
                    case MSRConst.MSR_TR_1_3:
                    case MSRConst.MSR_TR_1_2_3:
                    case MSRConst.MSR_TR_1_4:
                    case MSRConst.MSR_TR_1_2_4:
                    case MSRConst.MSR_TR_1_3_4:
                    case MSRConst.MSR_TR_1_2_3_4:
                        Track1Read = true;
                        break;
                    default:
                        break;
                }
                // Is track 2 requested by TracksToRead?
                switch (tracksToRead)
                {
                    case MSRConst.MSR_TR_2:
                    case MSRConst.MSR_TR_1_2:
                    case MSRConst.MSR_TR_2_3:
                    case MSRConst.MSR_TR_1_2_3:
                    case MSRConst.MSR_TR_2_4:
                    case MSRConst.MSR_TR_1_2_4:
                    case MSRConst.MSR_TR_2_3_4:
                    case MSRConst.MSR_TR_1_2_3_4:
                        Track2Read = true;
                        break;
                    default:
                        break;
                }
                // Is track 3 requested by TracksToRead?
                switch (tracksToRead)
                {
                    case MSRConst.MSR_TR_3:
                    case MSRConst.MSR_TR_1_3:
                    case MSRConst.MSR_TR_2_3:
                    case MSRConst.MSR_TR_1_2_3:
                    case MSRConst.MSR_TR_3_4:
                    case MSRConst.MSR_TR_1_3_4:
                    case MSRConst.MSR_TR_2_3_4:
                    case MSRConst.MSR_TR_1_2_3_4:
                        Track3Read = true;
                        break;
                    default:
                        break;
                }
                // Is track 4 requested by TracksToRead?
                switch (tracksToRead)
                {
                    case MSRConst.MSR_TR_4:
                    case MSRConst.MSR_TR_1_4:
                    case MSRConst.MSR_TR_2_4:
                    case MSRConst.MSR_TR_1_2_4:
                    case MSRConst.MSR_TR_3_4:
                    case MSRConst.MSR_TR_1_3_4:
                    case MSRConst.MSR_TR_2_3_4:
                    case MSRConst.MSR_TR_1_2_3_4:
                        Track4Read = true;
                        break;
                    default:
                        break;
                }

                if (mdeviceType == 0)
                {
                    // The name is taken from track 1 even when track 1 is not requested. The
                    // blanking of unrequested properties below removes it in that case.
                    Strings.subString(2, '^', Mtmsrdata.m_szTrack1Data, NameField);
                    // JavaPOS Decoder: Get PAN, Expiration Date, Discretionary Field
                    if (Track1Read)
                    {
                        // When both tracks are requested, the track 2 block below runs second and
                        // overwrites PANField and AdditionalDataField, so account number,
                        // expiration date and service code come from track 2.
                        Strings.subString(1, '^', Mtmsrdata.m_szTrack1Data, PANField);
                        Strings.subString(3, '^', Mtmsrdata.m_szTrack1Data, AdditionalDataField);
                        // Discretionary data starts at index 7, after four characters of
                        // expiration date and three of service code. Its length is the field
                        // length minus 8, which also drops the last character: a 12-character
                        // field 'YYMMSSSDDDD?' gives 'DDDD'.
                        Strings.subStringIndex(7, Strings.charArrayLen(
                                AdditionalDataField) - 8,
                                AdditionalDataField, Track1DiscretionaryData);
                    }
                    // JavaPOS Decoder: Get Remaining Fields from Track2
                    if (Track2Read)
                    {
                        Strings.subString(1, '=', Mtmsrdata.m_szTrack2Data, PANField);
                        Strings.subString(2, '=', Mtmsrdata.m_szTrack2Data, AdditionalDataField);
                        Strings.subStringIndex(7, Strings.charArrayLen(
                                AdditionalDataField) - 8,
                                AdditionalDataField, Track2DiscretionaryData);
                    }

                } else
                {
                    Strings.subString(2, '^', Mtmsrdata.m_szTrack1DataMasked, NameField);
                    if (Track1Read)
                    {
                        Strings.subString(1, '^', Mtmsrdata.m_szTrack1DataMasked, PANField);
                        Strings.subString(3, '^', Mtmsrdata.m_szTrack1DataMasked, AdditionalDataField);
                        Strings.subStringIndex(7, Strings.charArrayLen(
                                AdditionalDataField) - 8,
                                AdditionalDataField, Track1DiscretionaryData);
                    }
                    if (Track2Read)
                    {
                        Strings.subString(1, '=', Mtmsrdata.m_szTrack2DataMasked, PANField);
                        Strings.subString(2, '=', Mtmsrdata.m_szTrack2DataMasked, AdditionalDataField);
                        Strings.subStringIndex(7, Strings.charArrayLen(
                                AdditionalDataField) - 8,
                                AdditionalDataField, Track2DiscretionaryData);
                    }

                }
                // A PAN field that begins with '%' came from track 1, whose text starts with '%B',
                // so the account number follows the 'B'. Otherwise it came from track 2, whose
                // text starts with ';'.
                if (PANField[0] == '%')
                    Strings.subString(2, 'B', PANField, PAN);
                else
                    Strings.subString(2, ';', PANField, PAN);
                // The first four characters of the data field become the expiration date and the
                // next three the service code.
                Strings.subStringIndex(0, 4, AdditionalDataField, ExpirationDate);
                Strings.subStringIndex(4, 3, AdditionalDataField, ServiceCode);
                // The name splits into the surname before '/', then first name, middle initial and
                // suffix separated by spaces, with a title after a '.' in the suffix. For example,
                // 'LAST/FIRST M SFX.TTL' gives LAST, FIRST, M, SFX and TTL.
                Strings.subString(1, '/', NameField, Surname);
                // When the surname starts with the characters '5' and '9', the whole text is
                // copied into CountryCode and the surname becomes the text from index 2 on.
                if ((Surname[0] == '5') && (Surname[1] == '9'))
                {
                    Strings.charArrayToCharArray(Surname, Surname.length, CountryCode);
                    Strings.subStringIndex(2, 99, CountryCode, Surname);
                }
                Strings.subString(2, '/', NameField, Firstname);
                // The first-name part is copied back into NameField so that the next calls split
                // it on spaces. Suffix is reused the same way before the split on '.'.
                Strings.charArrayToCharArray(Firstname, Firstname.length, NameField);
                Strings.subString(1, ' ', NameField, Firstname);
                Strings.subString(2, ' ', NameField, MiddleInitial);
                Strings.subString(3, ' ', NameField, Suffix);
                Strings.charArrayToCharArray(Suffix, Suffix.length, NameField);
                Strings.subString(1, '.', NameField, Suffix);
                Strings.subString(2, '.', NameField, Title);

                // Unrequested tracks are blanked by writing '\0' at index 0. Account number,
                // expiration date and service code are kept if either track 1 or track 2 is
                // requested; the name fields are kept only if track 1 is requested.
                if (!Track1Read)
                {
                    if (!Track2Read)
                    {
                        PAN[0] = '\0';
                        ExpirationDate[0] = '\0';
                        DiscretionaryData[0] = '\0';
                        ServiceCode[0] = '\0';
                    }
                    Firstname[0] = '\0';
                    Surname[0] = '\0';
                    MiddleInitial[0] = '\0';
                    Suffix[0] = '\0';
                    Title[0] = '\0';
                    // The Mtmsrdata track buffers are blanked as well, so both the byte properties
                    // built below and any later processSentinels call see these tracks as empty.
                    Mtmsrdata.m_szTrack1Data[0] = '\0';
                    Mtmsrdata.m_szTrack1DataMasked[0] = '\0';
                    Track1DiscretionaryData[0] = '\0';
                }
                if (!Track2Read)
                {
                    if (!Track1Read)
                    {
                        PAN[0] = '\0';
                        ExpirationDate[0] = '\0';
                        DiscretionaryData[0] = '\0';
                        ServiceCode[0] = '\0';
                    }
                    Mtmsrdata.m_szTrack2Data[0] = '\0';
                    Mtmsrdata.m_szTrack2DataMasked[0] = '\0';
                    Track2DiscretionaryData[0] = '\0';
                }
                if (!Track3Read)
                {
                    Mtmsrdata.m_szTrack3Data[0] = '\0';
                    Mtmsrdata.m_szTrack3DataMasked[0] = '\0';
                }
                // Assign JavaPOS Properties...
                if (parseDecodeData)
                {
                    // Spaces are removed from the account number only; the other strings keep the
                    // conversion's output unchanged.
                    accountNumber = Strings.charArrayToString(PAN, PAN.length);
                    accountNumber = accountNumber.replace(" ", "");
                    expirationDate = Strings.charArrayToString(ExpirationDate, ExpirationDate.length);
                    serviceCode = Strings.charArrayToString(ServiceCode, ServiceCode.length);
                    surname = Strings.charArrayToString(Surname, Surname.length);
                    firstName = Strings.charArrayToString(Firstname, Firstname.length);
                    middleInitial = Strings.charArrayToString(MiddleInitial, MiddleInitial.length);
                    suffix = Strings.charArrayToString(Suffix, Suffix.length);
                    title = Strings.charArrayToString(Title, Title.length);
                } else
                {
                    accountNumber = "";
                    expirationDate = "";
                    serviceCode = "";
                    surname = "";
                    firstName = "";
                    middleInitial = "";
                    suffix = "";
                    title = "";
                }
                // Device type 0 fills the track properties from the plain fields and empties the
                // security, authentication and encrypted properties. Any other type uses the
                // masked fields for the tracks and fills the rest from the KSN, the MagnePrint
                // data and the plain track fields.
                if (mdeviceType == 0)
                {
                    additionalSecurityInformation = new byte[0];
                    capCardAuthentication = "";
                    cardAuthenticationData = new byte[0];
                    cardAuthenticationDataLength = 0;
                    int len = Strings.charArrayLen(Mtmsrdata.m_szTrack1Data);
                    if (len > 0)
                    {
                        track1Data = new byte[len];
                        Strings.charArrayToByteArray(Mtmsrdata.m_szTrack1Data,
                                len, track1Data);
                    } else
                        track1Data = new byte[0];
                    len = Strings.charArrayLen(Mtmsrdata.m_szTrack2Data);
                    if (len > 0)
                    {
                        track2Data = new byte[len];
                        Strings.charArrayToByteArray(Mtmsrdata.m_szTrack2Data,
                                len, track2Data);
                    } else
                        track2Data = new byte[0];
                    len = Strings.charArrayLen(Mtmsrdata.m_szTrack3Data);
                    if (len > 0)
                    {
                        track3Data = new byte[len];
                        Strings.charArrayToByteArray(Mtmsrdata.m_szTrack3Data,
                                len, track3Data);
                    } else
                        track3Data = new byte[0];
                    track4Data = new byte[0];
                    // On this path the discretionary arrays are sized directly by their length,
                    // and a length of 0 gives an empty array.
                    len = Strings.charArrayLen(Track1DiscretionaryData);
                    track1DiscretionaryData = new byte[len];
                    Strings.charArrayToByteArray(Track1DiscretionaryData,
                            len, track1DiscretionaryData);
                    len = Strings.charArrayLen(Track2DiscretionaryData);
                    track2DiscretionaryData = new byte[len];
                    Strings.charArrayToByteArray(Track2DiscretionaryData,
                            len, track2DiscretionaryData);
                    track1EncryptedData = new byte[0];
                    track2EncryptedData = new byte[0];
                    track3EncryptedData = new byte[0];
                    track4EncryptedData = new byte[0];
                    track1EncryptedDataLength = 0;
                    track2EncryptedDataLength = 0;
                    track3EncryptedDataLength = 0;
                    track4EncryptedDataLength = 0;
                } else
                {
                    // The DUKPT KSN text becomes additionalSecurityInformation, and an empty KSN
                    // gives an empty array.
                    int len = Strings.charArrayLen(Mtmsrdata.m_szDUKPTKSN);
                    if (len > 0)
                    {
                        additionalSecurityInformation = new byte[len];
                        Strings.charArrayToByteArray(Mtmsrdata.m_szDUKPTKSN,
                                len, additionalSecurityInformation);
                    } else
                        additionalSecurityInformation = new byte[0];
                    capCardAuthentication = "MAGNEPRINT \u2013 VER 01";
                    len = Strings.charArrayLen(Mtmsrdata.m_szMagnePrintData);
                    if (len > 0)
                    {
                        cardAuthenticationData = new byte[len];
                        Strings.charArrayToByteArray(Mtmsrdata.m_szMagnePrintData,
                                len, cardAuthenticationData);
                    } else
                        cardAuthenticationData = new byte[0];
                    // The length counts the characters of the MagnePrint text, so it equals the
                    // length of the array just set.
                    cardAuthenticationDataLength = Strings.charArrayLen(Mtmsrdata.m_szMagnePrintData);
                    len = Strings.charArrayLen(Mtmsrdata.m_szTrack1DataMasked);
                    if (len > 0)
                    {
                        track1Data = new byte[len];
                        Strings.charArrayToByteArray(Mtmsrdata.m_szTrack1DataMasked,
                                len, track1Data);
                    } else
                        track1Data = new byte[0];
                    len = Strings.charArrayLen(Mtmsrdata.m_szTrack2DataMasked);
                    if (len > 0)
                    {
                        track2Data = new byte[len];
                        Strings.charArrayToByteArray(Mtmsrdata.m_szTrack2DataMasked,
                                len, track2Data);
                    } else
                        track2Data = new byte[0];
                    len = Strings.charArrayLen(Mtmsrdata.m_szTrack3DataMasked);
                    if (len > 0)
                    {
                        track3Data = new byte[len];
                        Strings.charArrayToByteArray(Mtmsrdata.m_szTrack3DataMasked,
                                len, track3Data);
                    } else
                        track3Data = new byte[0];
                    track4Data = new byte[0];
                    len = Strings.charArrayLen(Track1DiscretionaryData);
                    if (len > 0)

                    {
                        track1DiscretionaryData = new byte[len];
                        Strings.charArrayToByteArray(Track1DiscretionaryData,
                                len, track1DiscretionaryData);
                    } else
                        track1DiscretionaryData = new byte[0];
                    len = Strings.charArrayLen(Track2DiscretionaryData);
                    if (len > 0)

                    {
                        track2DiscretionaryData = new byte[len];
                        Strings.charArrayToByteArray(Track2DiscretionaryData,
                                len, track2DiscretionaryData);
                    } else
                        track2DiscretionaryData = new byte[0];
                    // On this path the encrypted properties take the plain track fields, and their
                    // length values repeat those lengths. Track 4 stays empty.
                    len = Strings.charArrayLen(Mtmsrdata.m_szTrack1Data);
                    if (len > 0)

                    {
                        track1EncryptedData = new byte[len];
                        Strings.charArrayToByteArray(Mtmsrdata.m_szTrack1Data,
                                len, track1EncryptedData);
                    } else
                        track1EncryptedData = new byte[0];
                    len = Strings.charArrayLen(Mtmsrdata.m_szTrack2Data);
                    if (len > 0)

                    {
                        track2EncryptedData = new byte[len];
                        Strings.charArrayToByteArray(Mtmsrdata.m_szTrack2Data,
                                len, track2EncryptedData);
                    } else
                        track2EncryptedData = new byte[0];
                    len = Strings.charArrayLen(Mtmsrdata.m_szTrack3Data);
                    if (len > 0)
                    {
                        track3EncryptedData = new byte[len];
                        Strings.charArrayToByteArray(Mtmsrdata.m_szTrack3Data,
                                len, track3EncryptedData);
                    } else
                        track3EncryptedData = new byte[0];
                    track4EncryptedData = new byte[0];
                    track1EncryptedDataLength = Strings.charArrayLen(Mtmsrdata.m_szTrack1Data);
                    track2EncryptedDataLength = Strings.charArrayLen(Mtmsrdata.m_szTrack2Data);
                    track3EncryptedDataLength = Strings.charArrayLen(Mtmsrdata.m_szTrack3Data);
                    track4EncryptedDataLength = 0;
                }

                // Sentinel handling runs after all track properties are set and before the status
                // is built, so the status uses the final lengths.
                processSentinels();
                // Status packs the three track lengths one byte each, with track 1 lowest. For
                // example, 76, 37 and 0 bytes give (37 << 8) | 76 = 9548.
                status = (track3Data.length << 16) | (track2Data.length << 8) | track1Data.length;
                // The count drops only now that the entry is consumed; the queue was already
                // shifted at the start.
                dataCount--;
                de = new DataEvent(this, status);
                eventHelper.postEvent(de);
                // With autoDisable set, the polling thread is told to stop and the reader is
                // disabled after this DataEvent. When this runs on the polling thread itself
                // through ProcessCardData, the one-second sleep holds that thread, which ends at
                // its next loop check after returning.
                if (autoDisable)
                {
                    stopThread = true;
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Internal delay failure ");
                    }
                    dataEventEnabled = false;
                    deviceEnabled = false;
                    try
                    {
                        // A failure to disable is rethrown as JPOS_E_FAILURE with 'No Hardware',
                        // after both flags have already been cleared.
                        mMSR.setDeviceEnabled(deviceEnabled, 0);
                    }
                    catch (JposException e)
                    {
                        throw new JposException(JposConst.JPOS_E_FAILURE, "No Hardware");
                    }
                }
            }
        }
    }

    /**
     * The polling loop for the reader. Each pass sleeps 1000 ms, updates state from the connection
     * state, sleeps 150 ms more, and then parses a swipe if one is ready. A pass therefore lasts
     * about 1.15 s plus parsing, and a swipe can wait that long before it is read.
     */
    public void run()
    {
        int res=0;
        while(!stopThread)
        {
            try
            {
                // An interrupted sleep is ignored; only stopThread ends the loop.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // do nothing
            }
            // A removed device sets JPOS_S_ERROR and a present one JPOS_S_IDLE. Other values
            // leave the state unchanged.
            res = MTIO.getDeviceState();
            switch (res)
            {
                case MTMSRConst.MTSCRA_STATE_DISCONNECTED: // device removed
                    state = JposConst.JPOS_S_ERROR; // No Hardware
                    break;
                case MTMSRConst.MTSCRA_STATE_CONNECTED: // device still plugged in
                    state = JposConst.JPOS_S_IDLE; // Idle
                    break;
            }
            try{Thread.sleep(150);}catch(InterruptedException ex){}
            // A swipe is waiting to be read.
            res = MTIO.getCardDataState();
            // ProcessCardData takes the object lock, so it waits while an application thread is
            // inside clearInput, setFreezeEvents or fireEnqueuedDataEvents.
            if(res==MTMSRConst.MTSCRA_DATA_READY)
                ProcessCardData();
        }
        // Both flags are reset on exit so that a later enable can start a new thread.
        runningThread=false;
        stopThread =false;
    }

    /**
     * The reader object created at open. Enable, disable, directIO and retrieveStatistics call it,
     * while swipes and device state are read through the static MTIO calls.
     */
    private SyviViaMSR mMSR = null;
    /**
     * Created at open from the callbacks. Every posted event goes through it, and setFreezeEvents
     * suspends or resumes it.
     */
    private JposEventThread eventHelper = null;
    private EventCallbacks ecb;
    /**
     * These hold the most recent DataEvent, DirectIOEvent and ErrorEvent built; each post replaces
     * the matching field.
     */
    private DataEvent de = null;
    private DirectIOEvent dio = null;
    private ErrorEvent ee = null;
    private StatusUpdateEvent sue = null;
    /**
     * The event number for the next DirectIOEvent, starting at 1.
     */
    private int syncCounter = 1;
    /**
     * Declared volatile, so a flag written by an application thread is seen by the polling thread
     * on its next read. stopThread asks the loop to end, and runningThread marks a live poller.
     */
    private volatile boolean stopThread = false;
    private volatile boolean runningThread = false;
    private boolean freezeEvents = false;
    /**
     * The last swipe status read under card-level error reporting.
     */
    private int cardSwipeStatus = 0;
    /**
     * A copy of deviceType taken at enable. A value of 0 selects the plain track fields, and any
     * other value the masked and encrypted ones.
     */
    private int mdeviceType = 0;

    //
    // Global Parsed Properties
    //
    private String accountNumber = "";
    /**
     * The result strings start empty. They are rewritten at each DataEvent and cleared by
     * clearInputProperties.
     */
    private String expirationDate = "";
    private String firstName = "";
    private String middleInitial = "";
    private String serviceCode = "";
    private String suffix = "";
    private String surname = "";
    private String title = "";
    private String capCardAuthentication = "";

    //
    // Reserved Properties
    private String cardPropertyList = "";
    /**
     * Fixed at BANK, and so are the card type list and the write card type below.
     */
    private String cardType = "BANK";

    //
    // Potential Card Types and Property Lists
    //
    private String cardTypeList = "BANK";
    private String writeCardType = "BANK";

    //
    // Track Data Properties
    //
    private static byte[] track1Data = new byte[0];
    /**
     * Static, so every instance reads and writes the same track arrays, and the getters return
     * them directly.
     */
    private static byte[] track2Data = new byte[0];
    private static byte[] track3Data = new byte[0];
    private static byte[] track4Data = new byte[0];
    private static byte[] track1DiscretionaryData = new byte[0];
    private static byte[] track2DiscretionaryData = new byte[0];
    private static byte[] additionalSecurityInformation = new byte[0];
    private static byte[] cardAuthenticationData = new byte[0];

    //
    // Encrypted Fields
    //
    private static byte[] track1EncryptedData = new byte[0];
    private static byte[] track2EncryptedData = new byte[0];
    private static byte[] track3EncryptedData = new byte[0];
    private static byte[] track4EncryptedData = new byte[0];

    /**
     * Replaced at open and by checkHealth, so this initial text is seen only before open.
     */
    protected String checkHealthText = "MSR ChealthHealth INTERNAL: Successful";
    /**
     * Starts idle; open, enable and the polling thread change it.
     */
    protected int state = JposConst.JPOS_S_IDLE;
    protected String deviceName = "";
    /**
     * The number of occupied queue slots, shared by every instance because it is static; it ranges
     * from 0 to MAXDATAEVENTS.
     */
    private static int dataCount = 0;

    /**
     * The entry currently being delivered, filled from slot 0 by updateDataEventQueue. The decoder
     * and processSentinels read it, and the decoder blanks unrequested tracks in it.
     */
    private static MTMSRDATA Mtmsrdata = new MTMSRDATA();
    /**
     * A fixed-size queue of parsed swipes with the oldest in slot 0. The constructor and
     * clearInput put a fresh object in each slot.
     */
    private static MTMSRDATA[] MSRDataEvents = new MTMSRDATA[MTMSRConst.MAXDATAEVENTS];
}
