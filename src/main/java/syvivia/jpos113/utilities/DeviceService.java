/*
 * Base JavaPOS service for the magnetic stripe reader that keeps the common and MSR property
 * values in protected fields and serves them through plain getters and setters. open and
 * setJposEntry fill in the identity strings and versions, and setJposEntry also picks the
 * encryption and masking values from the configured physical device name. close disables, releases
 * and resets the lifecycle and identity values. Two writable properties always reject writes, and
 * claim, release, checkHealth and the statistics and firmware calls have empty bodies here.
 */
package syvivia.jpos113.utilities;

import java.util.Enumeration;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;
import jpos.util.JposEntryUtility;

public abstract class DeviceService implements BaseService, JposServiceInstance {

    public boolean getAutoDisable() throws JposException {
        return autoDisable;
    }

    /**
     * Stored without checking whether the device is claimed or enabled.
     */
    public void setAutoDisable(boolean autoDisable) throws JposException {
        this.autoDisable = autoDisable;
    }

    @Override
    public boolean getClaimed() throws JposException {
        return claimed;
    }

    public String getDeviceControlDescription() throws JposException {
        return deviceControlDescription;
    }

    public int getDeviceControlVersion() throws JposException {
        return deviceControlVersion;
    }

    public boolean getDataEventEnabled() throws JposException {
        return dataEventEnabled;
    }

    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
        this.dataEventEnabled = dataEventEnabled;
    }

    @Override
    public boolean getDeviceEnabled() throws JposException {
        return deviceEnabled;
    }

    /**
     * Only records the flag; no device or event work happens here.
     */
    @Override
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        this.deviceEnabled = deviceEnabled;
    }

    @Override
    public String getDeviceServiceDescription() throws JposException {
        return deviceServiceDescription;
    }

    @Override
    public int getDeviceServiceVersion() throws JposException {
        return deviceServiceVersion;
    }

    @Override
    public boolean getFreezeEvents() throws JposException {
        return freezeEvents;
    }

    @Override
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        // Only records the flag; this class makes no call that holds or releases events.
        this.freezeEvents = freezeEvents;
    }

    @Override
    public String getPhysicalDeviceDescription() throws JposException {
        return physicalDeviceDescription;
    }

    @Override
    public String getPhysicalDeviceName() throws JposException {
        return physicalDeviceName;
    }

    public boolean getDecodeData() throws JposException {
        return decodeData;
    }

    public void setDecodeData(boolean decodeData) throws JposException {
        this.decodeData = decodeData;
    }

    public int getTracksToRead() throws JposException {
        return tracksToRead;
    }

    /**
     * Any int is stored, even one outside the MSR_TR_ constants.
     */
    public void setTracksToRead(int tracksToRead) throws JposException { this.tracksToRead = tracksToRead; }

    public boolean getParseDecodeData() throws JposException {
        return parseDecodeData;
    }

    public void setParseDecodeData(boolean parseDecodeData) throws JposException {
        this.parseDecodeData = parseDecodeData;
    }

    public int getErrorReportingType() throws JposException {
        return errorReportingType;
    }

    public void setErrorReportingType(int errorReportingType) throws JposException {
        this.errorReportingType = errorReportingType;
    }

    public boolean getTransmitSentinels() throws JposException {
        return transmitSentinels;
    }

    public void setTransmitSentinels(boolean transmitSentinels) throws JposException {
        this.transmitSentinels = transmitSentinels;
    }

    public int getEncodingMaxLength() throws JposException {
        return encodingMaxLength;
    }

    public int getTracksToWrite() throws JposException {
        return tracksToWrite;
    }

    public void setTracksToWrite(int tracksToWrite) throws JposException {
        // Always throws JPOS_E_ILLEGAL whatever the argument, so through this class tracksToWrite
        // keeps its initial 0.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapWritableTracks = FALSE");
    }

    public int getCardAuthenticationDataLength() throws JposException {
        return cardAuthenticationDataLength;
    }

    public int getDataEncryptionAlgorithm() throws JposException {
        return dataEncryptionAlgorithm;
    }

    public void setDataEncryptionAlgorithm(int dataEncryptionAlgorithm) throws JposException {
        // Always throws JPOS_E_ILLEGAL, so the algorithm changes only in setJposEntry, which sets
        // 106 or MSR_DE_3DEA_DUKPT by device type.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "DataEncryptionAlgorithm = MSR_DE_3DEA_DUKPT");}

    public boolean getDeviceAuthenticated() throws JposException {
        return deviceAuthenticated;
    }

    public int getDeviceAuthenticationProtocol() throws JposException {
        return deviceAuthenticationProtocol;
    }

    public int getTrack1EncryptedDataLength() throws JposException {
        return track1EncryptedDataLength;
    }

    public int getTrack2EncryptedDataLength() throws JposException {
        return track2EncryptedDataLength;
    }

    public int getTrack3EncryptedDataLength() throws JposException {
        return track3EncryptedDataLength;
    }

    public int getTrack4EncryptedDataLength() throws JposException {
        return track4EncryptedDataLength;
    }

    @Override
    public void claim(int timeout) throws JposException {
    }

    @Override
    public void close() throws JposException {

        // Disabling comes before release, and since setDeviceEnabled is called through this, an
        // overriding version runs here too.
        if (this.deviceEnabled) {
            this.setDeviceEnabled(false);
        }

        // release runs only when the service is claimed and the released flag is still false.
        if (this.claimed && !this.released) {
            this.release();
        }

        // These resets come after the calls above so those calls still see the old state. The MSR
        // properties and the values setJposEntry chose, other than the physical device strings,
        // are left as they were.
        this.claimed = false;
        this.deviceEnabled = false;
        this.deviceControlDescription = "";
        this.deviceControlVersion = 0;
        this.deviceServiceDescription = "";
        this.deviceServiceVersion = 0;
        this.freezeEvents = false;
        this.physicalDeviceDescription = "";
        this.physicalDeviceName = "";
    }

    @Override
    public void checkHealth(int level) throws JposException {
    }

    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
    }

    @Override
    public void directIO(int command, int[] data, Object object) throws JposException {
    }

    @Override
    public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException {
        // open leaves the service description, service version and physical device strings alone;
        // those come from setJposEntry. After a close they stay empty until setJposEntry runs
        // again.
        this.claimed = false;
        this.deviceEnabled = false;
        this.deviceControlDescription = "SyviVia MSR JavaPOS Control, Copyright, SyviVia.";
        // 1013001 follows the UnifiedPOS encoding major*1000000 + minor*1000 + build, so it reads
        // as 1.13.1; the service version set in setJposEntry, 1013000, reads as 1.13.0.
        this.deviceControlVersion = 1013001;
        this.freezeEvents = false;
    }

    public void resetStatistics(String statisticBuffer ) throws JposException {
    }

    public void retrieveStatistics(String[] statisticBuffer) throws JposException {
    }

    public void updateStatistics(String statisticBuffer) throws JposException {
    }

    public void updateFirmware(String firmwareFileName) throws JposException {
    }

    @Override
    public void release() throws JposException {
    }

    @Override
    public void deleteInstance() throws JposException {
    }

    /**
     * Copies the five recognised vendor properties by exact key and ignores every other key; each
     * value is cast to String.
     */
    void setJposEntry(JposEntry entry)
    {
        this.jposEntry = entry;
        // Read the vendor properties, including the physical device name
        String key;
        Object propValue;
        for (Enumeration e = JposEntryUtility.getVendorPropNames(jposEntry); e.hasMoreElements(); ){
            key = (String)e.nextElement();
            propValue = jposEntry.getPropertyValue(key);
            if (key.equals("PhysicalDevice"))
                this.physicalDeviceName = (String)propValue;
            if (key.equals("DeviceType"))
                this.deviceID = (String)propValue;
            if (key.equals("DeviceDesc"))
                this.deviceDesc = (String)propValue;
            if (key.equals("DeviceName"))
                this.deviceName = (String)propValue;
            if (key.equals("Port"))
                this.port = (String)propValue;
        }
        // Any name other than "SyviVia_MSR-2", including the default "" when PhysicalDevice is
        // absent, gives type 0. For example, "SyviVia_MSR-2" gives 1 and "SyviVia_MSR-3" gives 0,
        // and the first if only restates the default.
        deviceType = 0;
        if (this.physicalDeviceName.compareTo("SyviVia_MSR-1") == 0)
            deviceType = 0;
        if (this.physicalDeviceName.compareTo("SyviVia_MSR-2") == 0)
            deviceType = 1;

        // Set each time an entry is applied; close clears the physical device strings again.
        this.deviceServiceDescription = "SyviVia MSR JavaPOS MSR " + "Device Service, Copyright, SyviVia.";
        this.deviceServiceVersion = 1013000;
        this.physicalDeviceDescription = "SyviVia MSR";

        // Type 1 turns on track masking and sets the capability and the algorithm to
        // MSR_DE_3DEA_DUKPT. Type 0 keeps the field defaults of MSR_DE_NONE and 106.
        switch (deviceType) {
            case 0:
                this.capDataEncryption = MSRConst.MSR_DE_NONE;
                this.capTrackDataMasking = false;
                this.dataEncryptionAlgorithm = 106;
                break;
            case 1:
                this.capDataEncryption = MSRConst.MSR_DE_3DEA_DUKPT;
                this.capTrackDataMasking = true;
                this.dataEncryptionAlgorithm = MSRConst.MSR_DE_3DEA_DUKPT;
                break;
            default:
                break;
        }
    }

    JposEntry getJposEntry()
    {
        return jposEntry;
    }

    /**
     * Capability values: none has a setter, and only capDataEncryption and capTrackDataMasking
     * change, in setJposEntry.
     */
    protected boolean capStatisticsReporting = true;
    protected boolean capUpdateStatistics = false;
    protected boolean capCompareFirmwareVersion = false;
    protected boolean capUpdateFirmware = false;
    protected boolean capISO = true;
    protected boolean capJISOne = false;
    protected boolean capJISTwo = false;
    protected boolean capTransmitSentinels = true;
    protected boolean capTrackDataMasking = false;
    /**
     * Defaults applied when the object is built. close does not restore them, so values the
     * application set survive a close and reopen of the same instance.
     */
    protected boolean decodeData = true;
    protected boolean deviceAuthenticated = false;
    protected boolean parseDecodeData = true;
    protected boolean transmitSentinels = false;
    protected int capDataEncryption = MSRConst.MSR_DE_NONE;
    protected int capWritableTracks = 0;
    protected int capDeviceAuthentication = 0;
    protected int tracksToRead = MSRConst.MSR_TR_1_2_3;
    protected int tracksToWrite = 0;
    protected int errorReportingType = MSRConst.MSR_ERT_CARD;
    protected int encodingMaxLength = 0;
    protected int cardAuthenticationDataLength = 0;
    protected int dataEncryptionAlgorithm = 106;
    protected int deviceAuthenticationProtocol = 0;
    protected int track1EncryptedDataLength = 0;
    protected int track2EncryptedDataLength = 0;
    protected int track3EncryptedDataLength = 0;
    protected int track4EncryptedDataLength = 0;
    /**
     * Lifecycle state: open and close reset claimed and deviceEnabled, while released is only
     * read, in close.
     */
    protected boolean claimed = false;
    protected boolean released = false;
    protected boolean deviceEnabled = false;
    protected boolean autoDisable = false;
    protected boolean dataEventEnabled = false;
    protected boolean freezeEvents = false;
    protected String deviceControlDescription = "";
    protected int deviceControlVersion = 0;
    protected String deviceServiceDescription = "";
    protected int deviceServiceVersion = 0;
    protected String physicalDeviceDescription = "";
    protected String physicalDeviceName = "";
    /**
     * deviceType is 0 or 1 from setJposEntry. deviceID holds the DeviceType vendor string, which
     * is separate from this int, and deviceDesc, deviceName and port hold the matching vendor
     * values.
     */
    protected int deviceType = 0;
    protected String deviceID = "";
    protected String deviceDesc = "";
    protected String deviceName = "";
    protected String port = "";
    protected JposEntry jposEntry = null;
}
