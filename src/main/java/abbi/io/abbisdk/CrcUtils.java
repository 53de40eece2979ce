package abbi.io.abbisdk;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class CrcUtils {
    /** The CRC-32 of the text's UTF-8 bytes, as a decimal string. */
    public static String compute(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(crc.getValue());
    }
}
