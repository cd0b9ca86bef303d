package syvivia.jpos113.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Writes the device file that the stand-in reader (stubs/MTJNI.c) plays: the product id, then one
 * line per pending swipe. Surefire names the file in MTJNI_DEVICE.
 */
public class StandInReader
{
    public static final String PAN = "4000123412341234";
    public static final String TRACK1 = "%B" + PAN + "^SMITH/JANE A JR.DR^2712101123456789?";
    public static final String TRACK2 = ";" + PAN + "=2712101987654?";
    public static final String TRACK3 = ";0123456789?";
    public static final String MASKED_TRACK3 = ";0123****89?";
    public static final String KSN = "9011880B0000000001";
    public static final String MAGNEPRINT = "A1B2C3D4";

    /**
     * Read once, when the class loads. If MTJNI_DEVICE is unset, Paths.get throws and every test
     * using this class fails.
     */
    private static final Path DEVICE = Paths.get(System.getenv("MTJNI_DEVICE"));

    /**
     * Attaches a reader with the given product id and pending swipes.
     */
    public static void plug(int productId, String... swipes) throws IOException
    {
        // Replaces the whole file. With no swipes the file is the product id and an empty line,
        // for example "2\n\n", which pending() counts as no swipe.
        Files.write(DEVICE, (productId + "\n" + String.join("\n", swipes) + "\n").getBytes());
    }

    /**
     * Adds one pending swipe behind those already waiting.
     */
    public static void swipe(String line) throws IOException
    {
        // APPEND without CREATE fails if the file is missing, so plug must come first.
        Files.write(DEVICE, (line + "\n").getBytes(), StandardOpenOption.APPEND);
    }

    /**
     * Whether a swipe still waits in the reader; the service clears it once it has read it. An
     * empty file counts as pending: the reader is still writing it back after a clear.
     */
    public static boolean pending() throws IOException
    {
        List<String> lines = Files.readAllLines(DEVICE);
        // The first line is the product id. Any later line that is not empty is a swipe the
        // service has not taken yet.
        return lines.isEmpty() || lines.stream().skip(1).anyMatch(line -> !line.isEmpty());
    }

    public static void unplug() throws IOException
    {
        Files.deleteIfExists(DEVICE);
    }

    /**
     * A swipe of the card with this account number: fields 1 to 31 as the reader reports them,
     * with the card swipe status (field 3) and the track 2 decode status (field 6) given.
     */
    public static String card(String pan, int swipeStatus, int track2Status)
    {
        // Keeps the first and last four digits of a 16-digit number, e.g. "4000123412341234"
        // becomes "4000********1234". A number shorter than 12 characters throws.
        String masked = pan.substring(0, 4) + "********" + pan.substring(12);
        String track1 = TRACK1.replace(PAN, pan);
        String track2 = TRACK2.replace(PAN, pan);
        String masked1 = "%B" + masked + "^SMITH/JANE A JR.DR^2712101*********?";
        String masked2 = ";" + masked + "=2712101******?";
        // Fields 9 to 15 are the lengths of fields 25 to 31. For the default card they are 55, 32
        // and 12 for the clear tracks, sentinels included.
        return String.join("\t", "1", "B0C1D2E3", "" + swipeStatus, "0", "0", "" + track2Status, "0", "0000",
                "" + track1.length(), "" + track2.length(), "" + TRACK3.length(),
                "" + masked1.length(), "" + masked2.length(), "" + MASKED_TRACK3.length(),
                "" + MAGNEPRINT.length(), "", "", "SID01", KSN, "JANE", "SMITH", pan, "12", "27",
                track1, track2, TRACK3, masked1, masked2, MASKED_TRACK3, MAGNEPRINT);
    }
}
