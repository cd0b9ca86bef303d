/*
 * Tests the utilities MSR wrapper directly, built from a logical name and disposed after each test
 * before the reader file is removed. The result of setDeviceEnabled(true, n) depends on the
 * plugged product id and on the second argument. retrieveStatistics replaces the request in its
 * buffer with the XML answer.
 */
package syvivia.jpos113.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static syvivia.jpos113.io.StandInReader.plug;
import static syvivia.jpos113.io.StandInReader.unplug;

import org.junit.After;
import org.junit.Test;

/**
 * The reader wrapper's rules: which reader it accepts, and how it reads a statistics request.
 */
public class MSRTest
{
    private final MSR msr = new MSR("SyviViaMSR");

    @After
    public void unplugTheReader() throws Exception
    {
        msr.dispose();
        unplug();
    }

    @Test
    public void enableAcceptsOnlyAKnownReaderOfTheRequestedTypeOrAnUnknownOne() throws Exception
    {
        plug(0);
        // Product 0 with argument 0 returns 0, product 2 with argument 1 returns 0, and product 5
        // with argument 1 returns 1. In the next test, product 2 with argument 0 returns 1.
        assertEquals(0, msr.setDeviceEnabled(true, 0));
        plug(2);
        assertEquals(0, msr.setDeviceEnabled(true, 1));
        plug(5);
        assertEquals(1, msr.setDeviceEnabled(true, 1));
    }

    private String statistics(String request) throws Exception
    {
        String[] buffer = {request};
        msr.retrieveStatistics(buffer, 0);
        return buffer[0];
    }

    @Test
    public void unknownStatisticNamesAreCutSkippedAndCappedAt16() throws Exception
    {
        plug(2);
        assertEquals(1, msr.setDeviceEnabled(true, 0));

        String longName = "LongName".repeat(7);
        // The name is 56 chars, eight per repetition, and it is reported cut to its first 49.
        assertTrue(statistics(longName).contains("<Name>" + longName.substring(0, 49) + "</Name>"));

        String xml = statistics("A,GoodReadCount");
        // The one-char name A is skipped, leaving only GoodReadCount.
        assertFalse(xml.contains("<Name>A</Name>"));
        assertEquals(1, xml.split("<Parameter>").length - 1);

        StringBuilder names = new StringBuilder("N01");
        for (int i = 2; i <= 20; i++)
            names.append(String.format(",N%02d", i));
        xml = statistics(names.toString());
        // Twenty names give 16 parameters: N01 to N15 stay, N16 to N19 are dropped, and N20
        // follows N15 as the last.
        assertEquals(16, xml.split("<Parameter>").length - 1);
        assertTrue(xml.contains("<Name>N15</Name>\n<Value>0</Value>\n</Parameter>\n<Parameter>\n<Name>N20</Name>"));
    }
}
