/*
 * Opens an MSR by the logical name in the first argument, claims it within 1000 ms, and enables
 * the device and its data events. It then sleeps for the number of seconds in the second argument
 * and closes the device. The data listener prints the parsed card fields and the three tracks, and
 * the error listener prints the codes and locus. Both listeners set DataEventEnabled again,
 * because JavaPOS turns it off when it delivers an event. Without that step only the first swipe
 * would ever be reported.
 */
import jpos.JposException;
import jpos.MSR;

/**
 * Example POS application: opens the MSR by logical name, prints every card swiped and every
 * error reported, and closes after the given number of seconds.
 * Usage: java ReadCard.java LOGICAL_NAME SECONDS
 */
public class ReadCard {

    public static void main(String[] args) throws Exception {
        MSR msr = new MSR();
        msr.addDataListener(e -> {
            try {
                System.out.println("Card: status " + e.getStatus());
                System.out.println("  AccountNumber  " + msr.getAccountNumber());
                System.out.println("  ExpirationDate " + msr.getExpirationDate());
                System.out.println("  Name           " + msr.getTitle() + " " + msr.getFirstName() + " "
                        + msr.getMiddleInitial() + " " + msr.getSurname() + " " + msr.getSuffix());
                // new String(byte[]) decodes the track bytes with the platform's default charset.
                System.out.println("  Track1Data     " + new String(msr.getTrack1Data()));
                System.out.println("  Track2Data     " + new String(msr.getTrack2Data()));
                System.out.println("  Track3Data     " + new String(msr.getTrack3Data()));
                msr.setDataEventEnabled(true);
            } catch (JposException ex) {
                System.out.println("Error: " + ex.getMessage());
            }
        });
        msr.addErrorListener(e -> {
            System.out.println("ErrorEvent: code " + e.getErrorCode() + ", extended " + e.getErrorCodeExtended()
                    + ", locus " + e.getErrorLocus());
            try {
                msr.setDataEventEnabled(true);
            } catch (JposException ex) {
                System.out.println("Error: " + ex.getMessage());
            }
        });
        try {
            msr.open(args[0]);
            msr.claim(1000);
            msr.setDeviceEnabled(true);
            msr.setDataEventEnabled(true);
            System.out.println("Reading cards on " + args[0] + " (" + msr.getPhysicalDeviceName() + ") for "
                    + args[1] + " s");
            // The argument is in seconds, so 30 becomes 30000 ms. A missing argument or a
            // non-numeric second one throws an unchecked exception out of main instead of reaching
            // the handler below.
            Thread.sleep(Long.parseLong(args[1]) * 1000);
            msr.close();
        } catch (JposException e) {
            System.out.println("Error: " + e.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }
}
