package syvivia.jpos113.utilities;

/**
 * Builds MSR objects for a logical device name.
 */
public class SyviViaMSRFactory {
    /**
     * Create a MSR object.
     * @param logicalName logical name of a device
     * @return a SyviViaMSR object
     */
    public SyviViaMSR createMSR(String logicalName) {
        return new MSR(logicalName);
    }

    /**
     * Create a MSR object.
     * @param logicalName logical name of a device
     * @return a SyviViaMSR object, or null if creation fails
     */
    public SyviViaMSR createMSRs( String logicalName) {
        SyviViaMSR mMSR = null;
        try {
            mMSR = createMSR(logicalName);
        }catch(Exception e) {
            mMSR = null;
        }
        return mMSR;
    }
};
