package syvivia.jpos113.utilities;

import jpos.JposException;
import jpos.services.EventCallbacks;

/**
 * MSR operations exposed to applications. Some signatures differ from DeviceService, such as
 * compareFirmwareVersion taking an int result and retrieveStatistics taking an extra int.
 */
public interface SyviViaMSR {
    /**
     * Enable device for completion of a requested input/output operation
     */
    public int setDeviceEnabled(boolean deviceEnabled, int data) throws JposException;

    /**
     * Set freeze events for a device
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException;

    /**
     * Get the power notify status of a device
     *
     * @return Power notify status of a device
     */
    public int getPowerNotify() throws JposException;

    /**
     * Set the power notify status of a device
     */
    public void setPowerNotify(int powerNotify) throws JposException;

    /**
     * Get the power state of a device
     *
     * @return Power state of a device
     */
    public int getPowerState() throws JposException;

    /**
     * Returns the text produced by the last checkHealth call.
     */
    public String getCheckHealthText() throws JposException;

    /**
     * Claims the MSR device
     */
    public void claim(int timeout) throws JposException;

    /**
     * Release allocated resources for a device and closes it for further operations
     */
    public void close() throws JposException;

    /**
     * Run diagnostic test on a device
     */
    public void checkHealth(int level) throws JposException;

    /**
     * Compares the firmware version of control object with version of firmware file
     */
    public void compareFirmwareVersion(String firmwareFileName ,int result) throws JposException;

    /**
     * Performs a device-specific command
     */
    public void directIO(int command, int[] data, Object obj) throws JposException;

    /**
     * Prepares device for data exchange
     */
    public void open(String deviceName, EventCallbacks callbacks) throws JposException;

    /**
     * Releases the claimed MSR device
     */
    public void release() throws JposException;

    /**
     * Clears an internal Statistics
     */
    public void resetStatistics(String statisticsBuffer) throws JposException;

    /**
     * Returns one or more current statistic values
     */
    public void retrieveStatistics(String[] statisticsBuffer, int retval) throws JposException;

    /**
     * Updates internal Statistics with the information contained in the input argument
     */
    public void updateStatistics(String statisticsBuffer) throws JposException;

    /**
     * Updates a device firmware version with file
     */
    public void updateFirmware(String firmwareFileName) throws JposException;
}
