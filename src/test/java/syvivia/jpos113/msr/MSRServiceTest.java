/*
 * Exercises the MSR service end to end through the jpos.MSR control, using the reader file that
 * StandInReader writes. plug sets the product id and queued swipes, swipe appends one, pending
 * tells whether the service has consumed them, and unplug removes the reader. Data, error and
 * directIO events all land in one blocking queue, and next() drains it with a 5 s limit, so a test
 * can check the order of mixed events. Each test ends by closing, waiting for every polling thread
 * to stop, and unplugging. The first logical name takes product id 2 and clear tracks, the second
 * takes 17 and masked tracks.
 */
package syvivia.jpos113.msr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static syvivia.jpos113.io.StandInReader.KSN;
import static syvivia.jpos113.io.StandInReader.MAGNEPRINT;
import static syvivia.jpos113.io.StandInReader.PAN;
import static syvivia.jpos113.io.StandInReader.TRACK1;
import static syvivia.jpos113.io.StandInReader.TRACK2;
import static syvivia.jpos113.io.StandInReader.TRACK3;
import static syvivia.jpos113.io.StandInReader.card;
import static syvivia.jpos113.io.StandInReader.pending;
import static syvivia.jpos113.io.StandInReader.plug;
import static syvivia.jpos113.io.StandInReader.swipe;
import static syvivia.jpos113.io.StandInReader.unplug;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the service, each through the JavaPOS control jpos.MSR opened by a logical name of
 * jpos.xml, on the stand-in reader.
 */
public class MSRServiceTest
{
    /**
     * A second account number, so that two queued swipes can be told apart by AccountNumber.
     */
    private static final String OTHER_PAN = "5100987698769876";

    private final MSR msr = new MSR();
    /**
     * The listeners fill this queue as events are delivered and the test thread drains it; because
     * the queue blocks, next() can wait for an event that has not come yet.
     */
    private final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();

    /**
     * Works like Runnable and BooleanSupplier but may throw checked exceptions, so control calls
     * can be passed as lambdas.
     */
    interface Call { void run() throws Exception; }

    interface Condition { boolean holds() throws Exception; }

    @Before
    public void listen()
    {
        msr.addDataListener(events::add);
        msr.addErrorListener(events::add);
        msr.addDirectIOListener(events::add);
    }

    @After
    public void close() throws Exception
    {
        // JavaPOS treats closing an already closed control as an error, so the state is checked
        // first.
        if (msr.getState() != JposConst.JPOS_S_CLOSED)
            msr.close();
        // Closing waits a fixed time for the polling thread; a slow poll outlives it and would
        // take the next test's swipe.
        await(() -> pollers() == 0);
        unplug();
    }

    /** The threads running MSRService.run. */
    private static long pollers()
    {
        // Counts the live threads whose stack holds any frame of a method named run in MSRService.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(MSRService.class.getName())
                        && frame.getMethodName().equals("run"))).count();
    }

    private void enable(String logicalName) throws JposException
    {
        msr.open(logicalName);
        msr.claim(1000);
        msr.setDeviceEnabled(true);
    }

    private JposEvent next() throws InterruptedException
    {
        // poll returns null after 5 s with nothing queued, and the assertion turns that into a
        // failure with a message.
        JposEvent event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event within 5 s", event);
        return event;
    }

    private static void await(Condition condition) throws Exception
    {
        // Checks the condition before each 50 ms sleep and fails once 5 s have passed while it is
        // still false. An exception from the condition ends the wait at once.
        for (long end = System.currentTimeMillis() + 5000; !condition.holds(); Thread.sleep(50))
            assertTrue("not within 5 s", System.currentTimeMillis() < end);
    }

    private static void assertFails(int errorCode, Call call) throws Exception
    {
        try
        {
            call.run();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // returns normally still fails the test. A JposException with another code fails on
            // the code check.
            fail("no JposException");
        }
        catch (JposException e)
        {
            assertEquals(errorCode, e.getErrorCode());
        }
    }

    private static String text(byte[] data)
    {
        // Decodes with the platform's default charset; all track text used here is ASCII.
        return new String(data);
    }

    @Test
    public void openReportsTheEntrysDeviceAndCapabilities() throws Exception
    {
        msr.open("SyviViaMSR");
        // In the JavaPOS encoding of major × 1000000 + minor × 1000 + build, 1013000 reads as
        // 1.13.0.
        assertEquals(1013000, msr.getDeviceServiceVersion());
        assertTrue(msr.getDeviceServiceDescription().startsWith("SyviVia MSR"));
        assertEquals("SyviVia_MSR-1", msr.getPhysicalDeviceName());
        // These capability values differ between the two logical names, as the second half of the
        // test shows.
        assertEquals(1, msr.getCapDataEncryption());
        assertFalse(msr.getCapTrackDataMasking());
        assertEquals(106, msr.getDataEncryptionAlgorithm());
        // No reader is plugged in this test, so open, claim and release work without one;
        // assertNoHardware shows that the hardware is looked for on enable.
        msr.claim(1000);
        assertTrue(msr.getClaimed());
        msr.release();
        assertFalse(msr.getClaimed());
        msr.close();

        msr.open("SyviViaMSR2");
        assertEquals("SyviVia_MSR-2", msr.getPhysicalDeviceName());
        assertEquals(2, msr.getCapDataEncryption());
        assertTrue(msr.getCapTrackDataMasking());
        assertEquals(2, msr.getDataEncryptionAlgorithm());
    }

    /**
     * A failed enable must leave the device disabled with state ERROR, and it must set
     * CheckHealthText by itself without any checkHealth call.
     */
    private void assertNoHardware() throws Exception
    {
        try
        {
            msr.setDeviceEnabled(true);
            fail("enabled without a matching reader");
        }
        catch (JposException e)
        {
            assertEquals("No Hardware", e.getMessage());
        }
        assertFalse(msr.getDeviceEnabled());
        assertEquals(JposConst.JPOS_S_ERROR, msr.getState());
        assertEquals("MSR CheckHealth INTERNAL: No Hardware", msr.getCheckHealthText());
    }

    @Test
    public void enableNeedsAReaderWithTheMatchingProductId() throws Exception
    {
        plug(2);
        enable("SyviViaMSR");
        assertTrue(msr.getDeviceEnabled());
        // Enabling an already enabled device must not start a second polling thread, so exactly
        // one is counted.
        msr.setDeviceEnabled(true);
        // A thread just started may not show its frames yet.
        Thread.sleep(200);
        assertEquals(1, pollers());
        msr.setDeviceEnabled(false);
        assertFalse(msr.getDeviceEnabled());
        // The polling thread may still be ending after the disable returns, hence the wait.
        await(() -> pollers() == 0);

        // This logical name refuses a reader with product id 17, and it refuses having no reader
        // at all.
        plug(17);
        assertNoHardware();
        unplug();
        assertNoHardware();
    }

    @Test
    public void swipeOnMsr1ReportsTheClearTracksAndTheParsedCard() throws Exception
    {
        plug(2, card(PAN, 0, 0));
        enable("SyviViaMSR");
        msr.setDataEventEnabled(true);

        // The status packs one reported track length per byte. Track 1 without its % and ? is 53
        // chars, track 2 without ; and ? is 30, and track 3 is 10. So 10 << 16 | 30 << 8 | 53 =
        // 663093.
        assertEquals((10 << 16) | (30 << 8) | 53, ((DataEvent) next()).getStatus());
        assertEquals(PAN, msr.getAccountNumber());
        // Track 2 after the = gives expiration 2712, service code 101 and discretionary data
        // 987654. The track 1 name field splits into surname before the slash, first name, middle
        // initial, suffix, and the title after the dot.
        assertEquals("2712", msr.getExpirationDate());
        assertEquals("101", msr.getServiceCode());
        assertEquals("SMITH", msr.getSurname());
        assertEquals("JANE", msr.getFirstName());
        assertEquals("A", msr.getMiddleInitial());
        assertEquals("JR", msr.getSuffix());
        assertEquals("DR", msr.getTitle());
        // substring(1, 54) drops only the start and end sentinels; the B format code stays in the
        // reported track.
        assertEquals(TRACK1.substring(1, 54), text(msr.getTrack1Data()));
        assertEquals(TRACK2.substring(1, 31), text(msr.getTrack2Data()));
        assertEquals("0123456789", text(msr.getTrack3Data()));
        assertEquals("123456789", text(msr.getTrack1DiscretionaryData()));
        assertEquals("987654", text(msr.getTrack2DiscretionaryData()));
    }

    @Test
    public void swipeOnMsr2ReportsTheMaskedTracksAndTheClearOnesEncrypted() throws Exception
    {
        // With this name, the account number and the three tracks come from the masked fields of
        // the swipe with their sentinels removed. The encrypted-data properties hold the clear
        // tracks with sentinels, and the two security properties hold the swipe's KSN and
        // MagnePrint fields as sent.
        plug(17, card(PAN, 0, 0));
        enable("SyviViaMSR2");
        msr.setDataEventEnabled(true);

        assertTrue(next() instanceof DataEvent);
        assertEquals("4000********1234", msr.getAccountNumber());
        assertEquals("B4000********1234^SMITH/JANE A JR.DR^2712101*********", text(msr.getTrack1Data()));
        assertEquals("4000********1234=2712101******", text(msr.getTrack2Data()));
        assertEquals("0123****89", text(msr.getTrack3Data()));
        assertEquals(TRACK1, text(msr.getTrack1EncryptedData()));
        assertEquals(TRACK1.length(), msr.getTrack1EncryptedDataLength());
        assertEquals(TRACK2, text(msr.getTrack2EncryptedData()));
        assertEquals(TRACK3, text(msr.getTrack3EncryptedData()));
        assertEquals(KSN, text(msr.getAdditionalSecurityInformation()));
        assertEquals(MAGNEPRINT, text(msr.getCardAuthenticationData()));
        assertEquals("MAGNEPRINT \u2013 VER 01", msr.getCapCardAuthentication());
    }

    @Test
    public void cardAndTrackErrorsComeAsErrorEventsAndClearTheInput() throws Exception
    {
        plug(2, card(PAN, 0, 0));
        enable("SyviViaMSR");
        msr.setDataEventEnabled(true);
        assertTrue(next() instanceof DataEvent);
        assertEquals(PAN, msr.getAccountNumber());

        // Delivering the first event turned DataEventEnabled off, so it is set again before the
        // next swipe can be reported.
        msr.setDataEventEnabled(true);
        swipe(card(PAN, 1, 0));
        // With the default error reporting, a bad card swipe status gives a plain JPOS_E_FAILURE.
        // The queued data is cleared after that, possibly just after the event arrives, hence the
        // wait.
        assertEquals(JposConst.JPOS_E_FAILURE, ((ErrorEvent) next()).getErrorCode());
        await(() -> msr.getAccountNumber().isEmpty());
        assertEquals(0, msr.getTrack2Data().length);
        assertEquals(0, msr.getDataCount());

        // With track error reporting and tracks 1 and 2 requested, a failed track 2 gives
        // JPOS_E_EXTENDED. JPOS_E_FAILURE then sits in the second byte of the extended code.
        msr.setErrorReportingType(MSRConst.MSR_ERT_TRACK);
        msr.setTracksToRead(MSRConst.MSR_TR_1_2);
        swipe(card(PAN, 0, 1));
        ErrorEvent error = (ErrorEvent) next();
        assertEquals(JposConst.JPOS_E_EXTENDED, error.getErrorCode());
        assertEquals(JposConst.JPOS_E_FAILURE << 8, error.getErrorCodeExtended());

        // With data events off, an error waits behind the swipe before it, and both come in turn.
        msr.setDataEventEnabled(false);
        swipe(card(OTHER_PAN, 0, 0));
        swipe(card(PAN, 0, 1));
        // Both swipes must be queued and the reader file fully read before events are turned on;
        // otherwise the second swipe could still be arriving.
        await(() -> msr.getDataCount() == 2 && !pending());
        // Each enable releases one queued item in arrival order: first the data of the other card,
        // then the error.
        msr.setDataEventEnabled(true);
        assertTrue(next() instanceof DataEvent);
        assertEquals(OTHER_PAN, msr.getAccountNumber());
        msr.setDataEventEnabled(true);
        assertEquals(JposConst.JPOS_E_EXTENDED, ((ErrorEvent) next()).getErrorCode());
    }

    @Test
    public void aFailedTrackThatWasNotRequestedIsNoError() throws Exception
    {
        // The failed track 2 is not among the tracks to read, so the swipe comes as data and the
        // parsed fields come from track 1.
        plug(2, card(PAN, 0, 1));
        enable("SyviViaMSR");
        msr.setErrorReportingType(MSRConst.MSR_ERT_TRACK);
        msr.setTracksToRead(MSRConst.MSR_TR_1);
        msr.setDataEventEnabled(true);

        assertTrue(next() instanceof DataEvent);
        assertEquals(PAN, msr.getAccountNumber());
        assertEquals("SMITH", msr.getSurname());
    }

    @Test
    public void swipesWaitInTheQueueWhileEventsAreOffOrFrozen() throws Exception
    {
        // DataEventEnabled is still off after enable, so both swipes are queued and counted while
        // nothing is delivered.
        plug(2, card(PAN, 0, 0), card(OTHER_PAN, 0, 0));
        enable("SyviViaMSR");
        await(() -> msr.getDataCount() == 2 && !pending());
        assertTrue(events.isEmpty());

        msr.setDataEventEnabled(true);
        assertTrue(next() instanceof DataEvent);
        assertEquals(PAN, msr.getAccountNumber());
        // Each delivery takes one item off the queue, so DataCount falls from 2 to 1 and then to
        // 0.
        assertEquals(1, msr.getDataCount());
        msr.setDataEventEnabled(true);
        assertTrue(next() instanceof DataEvent);
        assertEquals(OTHER_PAN, msr.getAccountNumber());
        assertEquals(0, msr.getDataCount());

        // Data events enabled again and again while the swipe is read: it comes once and whole.
        swipe(card(PAN, 0, 0));
        // event stays null until something arrives; if 5 s pass without one, the instanceof check
        // below fails.
        JposEvent event = null;
        for (long end = System.currentTimeMillis() + 5000; event == null && System.currentTimeMillis() < end; )
        {
            msr.setDataEventEnabled(true);
            event = events.poll();
        }
        assertTrue(event instanceof DataEvent);
        assertEquals(PAN, msr.getAccountNumber());
        assertEquals(0, msr.getDataCount());

        // With FreezeEvents on, the service still takes the swipe and turns DataEventEnabled off,
        // but the listeners get nothing until the freeze ends. The 200 ms sleep gives a wrongly
        // delivered event time to show up.
        msr.setFreezeEvents(true);
        msr.setDataEventEnabled(true);
        swipe(card(PAN, 0, 0));
        await(() -> !msr.getDataEventEnabled());
        Thread.sleep(200);
        assertTrue(events.isEmpty());
        msr.setFreezeEvents(false);
        assertTrue(next() instanceof DataEvent);
        assertEquals(PAN, msr.getAccountNumber());

        // With AutoDisable set, the device turns itself off once the data is delivered; this can
        // lag behind the event, hence the wait.
        msr.setAutoDisable(true);
        msr.setDataEventEnabled(true);
        swipe(card(OTHER_PAN, 0, 0));
        assertTrue(next() instanceof DataEvent);
        await(() -> !msr.getDeviceEnabled());

        // FreezeEvents set before the first enable holds the events from then on.
        msr.close();
        msr.open("SyviViaMSR");
        msr.claim(1000);
        msr.setFreezeEvents(true);
        msr.setDeviceEnabled(true);
        msr.setDataEventEnabled(true);
        swipe(card(PAN, 0, 0));
        await(() -> !msr.getDataEventEnabled());
        assertTrue(events.isEmpty());
        msr.setFreezeEvents(false);
        assertTrue(next() instanceof DataEvent);
    }

    @Test
    public void tracksToReadAndTransmitSentinelsShapeTheReportedTracks() throws Exception
    {
        plug(2, card(PAN, 0, 0));
        enable("SyviViaMSR");
        msr.setTracksToRead(MSRConst.MSR_TR_2);
        msr.setDataEventEnabled(true);

        // Only track 2 is read, so the status holds just its length: 30 << 8 = 7680. Tracks 1 and
        // 3 come back empty, and the account number is still parsed, but the name, which lives on
        // track 1, is empty.
        assertEquals(30 << 8, ((DataEvent) next()).getStatus());
        assertEquals(0, msr.getTrack1Data().length);
        assertEquals(TRACK2.substring(1, 31), text(msr.getTrack2Data()));
        assertEquals(0, msr.getTrack3Data().length);
        assertEquals(PAN, msr.getAccountNumber());
        assertEquals("", msr.getSurname());
        // Turning on TransmitSentinels changes Track2Data of the card already read, so the setting
        // applies to data the service already holds.
        msr.setTransmitSentinels(true);
        assertEquals(TRACK2, text(msr.getTrack2Data()));

        // Without parsing, the account number stays empty while the raw track is still reported,
        // here with sentinels because that setting is still on.
        msr.setParseDecodeData(false);
        msr.setDataEventEnabled(true);
        swipe(card(PAN, 0, 0));
        assertTrue(next() instanceof DataEvent);
        assertEquals("", msr.getAccountNumber());
        assertEquals(TRACK2, text(msr.getTrack2Data()));
    }

    @Test
    public void clearInputAndCardPropertiesNeedTheClaim() throws Exception
    {
        plug(2, card(PAN, 0, 0));
        enable("SyviViaMSR");
        // clearInput drops the queued swipe, so turning data events on afterwards delivers
        // nothing.
        await(() -> msr.getDataCount() == 1 && !pending());
        msr.clearInput();
        assertEquals(0, msr.getDataCount());
        msr.setDataEventEnabled(true);
        assertTrue(events.isEmpty());

        swipe(card(PAN, 0, 0));
        assertTrue(next() instanceof DataEvent);
        String[] value = new String[1];
        // retrieveCardProperty looks a property up by its name and writes the value into the first
        // element of the array.
        msr.retrieveCardProperty("Surname", value);
        assertEquals("SMITH", value[0]);
        msr.retrieveCardProperty("ExpirationDate", value);
        assertEquals("2712", value[0]);
        // clearInputProperties empties the card properties of the swipe delivered last.
        msr.clearInputProperties();
        assertEquals("", msr.getAccountNumber());
        assertEquals(0, msr.getTrack1Data().length);

        // Once the device is released, clearing input and reading card properties fail with
        // JPOS_E_NOTCLAIMED.
        msr.release();
        assertFails(JposConst.JPOS_E_NOTCLAIMED, msr::clearInput);
        assertFails(JposConst.JPOS_E_NOTCLAIMED, msr::clearInputProperties);
        assertFails(JposConst.JPOS_E_NOTCLAIMED, () -> msr.retrieveCardProperty("Surname", value));
    }

    @Test
    public void directIOSendsTheCommandToTheReader() throws Exception
    {
        plug(2);
        enable("SyviViaMSR");
        // Command 7 with O and K in the first two ints leaves them unchanged and fires a
        // DirectIOEvent whose data is the first int. A buffer without them fails with
        // JPOS_E_FAILURE, and a disabled device fails with JPOS_E_DISABLED.
        int[] data = new int[256];
        data[0] = 'O';
        data[1] = 'K';
        msr.directIO(7, data, null);
        assertEquals('O', data[0]);
        assertEquals('K', data[1]);
        assertEquals('O', ((DirectIOEvent) next()).getData());

        assertFails(JposConst.JPOS_E_FAILURE, () -> msr.directIO(7, new int[256], null));
        msr.setDeviceEnabled(false);
        assertFails(JposConst.JPOS_E_DISABLED, () -> msr.directIO(7, data, null));
    }

    @Test
    public void retrieveStatisticsAnswersInUnifiedPosXml() throws Exception
    {
        plug(2);
        enable("SyviViaMSR");
        String[] buffer = {""};
        // An empty request returns all 15 parameters, and so does U_. Parameters are counted as
        // the pieces split on <Parameter> less one, so two parameters give three pieces.
        msr.retrieveStatistics(buffer);
        assertTrue(buffer[0].contains("<UPOSStat version=\"1.13.0\""));
        assertEquals(15, buffer[0].split("<Parameter>").length - 1);
        buffer[0] = "U_";
        msr.retrieveStatistics(buffer);
        assertEquals(15, buffer[0].split("<Parameter>").length - 1);
        buffer[0] = "M_GoodReadCount";
        msr.retrieveStatistics(buffer);
        assertFalse(buffer[0].contains("<Event>"));
        // A list of names returns exactly those parameters; a name the service does not track is
        // still listed, with value 0.
        buffer[0] = "GoodReadCount,NoSuchCount";
        msr.retrieveStatistics(buffer);
        assertTrue(buffer[0].contains("<Name>GoodReadCount</Name>\n<Value>0</Value>"));
        assertTrue(buffer[0].contains("<Name>NoSuchCount</Name>\n<Value>0</Value>"));
        assertEquals(2, buffer[0].split("<Parameter>").length - 1);

        msr.setDeviceEnabled(false);
        assertFails(JposConst.JPOS_E_DISABLED, () -> msr.retrieveStatistics(buffer));
    }

    @Test
    public void checkHealthRunsOnlyTheInternalTest() throws Exception
    {
        plug(2);
        enable("SyviViaMSR");
        // Only the internal test is supported. Interactive and external fail with JPOS_E_ILLEGAL,
        // and a disabled device fails with JPOS_E_DISABLED.
        msr.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("MSR CheckHealth INTERNAL: Successful", msr.getCheckHealthText());
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.checkHealth(JposConst.JPOS_CH_INTERACTIVE));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.checkHealth(JposConst.JPOS_CH_EXTERNAL));
        msr.setDeviceEnabled(false);
        assertFails(JposConst.JPOS_E_DISABLED, () -> msr.checkHealth(JposConst.JPOS_CH_INTERNAL));
    }

    @Test
    public void anUnpluggedReaderTurnsTheStateToError() throws Exception
    {
        plug(2);
        enable("SyviViaMSR");
        // The polling thread notices the unplug and sets state ERROR. checkHealth then completes
        // but reports No Hardware, and plugging the reader back in returns the state to IDLE
        // without another enable.
        unplug();
        await(() -> msr.getState() == JposConst.JPOS_S_ERROR);
        msr.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("MSR CheckHealth INTERNAL: No Hardware", msr.getCheckHealthText());
        plug(2);
        await(() -> msr.getState() == JposConst.JPOS_S_IDLE);
    }

    @Test
    public void writingAuthenticationKeysStatisticsAndFirmwareAreNotSupported() throws Exception
    {
        // The device is only opened and claimed, with no reader. Each of these writing,
        // authentication, key, statistics and firmware calls fails with JPOS_E_ILLEGAL.
        msr.open("SyviViaMSR");
        msr.claim(1000);
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.writeTracks(new byte[4][0], 0));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.setTracksToWrite(MSRConst.MSR_TR_1));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.setWriteCardType("BANK"));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.setDataEncryptionAlgorithm(MSRConst.MSR_DE_NONE));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.authenticateDevice(new byte[0]));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.deauthenticateDevice(new byte[0]));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.retrieveDeviceAuthenticationData(new byte[0]));
        // Both overloads of retrieveDeviceAuthenticationData are checked.
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.retrieveDeviceAuthenticationData(new byte[1][]));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.updateKey("key", "name"));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.resetStatistics(""));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.updateStatistics(""));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.compareFirmwareVersion("firmware", new int[1]));
        assertFails(JposConst.JPOS_E_ILLEGAL, () -> msr.updateFirmware("firmware"));
    }
}
