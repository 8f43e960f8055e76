/*
 * Converts names to Unicode NFC, so composed and decomposed spellings compare equal.
 */
package norterex;

import java.text.Normalizer;

final class FileNameNormalizer {

    static String normalize(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFC);
    }
}
