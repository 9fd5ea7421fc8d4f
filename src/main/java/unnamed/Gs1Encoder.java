/*
 * Writes GS1 GTIN text from bits read out of a bitmap. appendGtinPrefix writes "(01)" and a
 * leading 9. appendDigits reads four 10-bit groups as zero-padded three-digit numbers, then
 * appendCheckDigit adds a mod-10 check digit over the 13 digits just written.
 */
package unnamed;

abstract class Gs1Encoder extends p0 {

    Gs1Encoder(dj binaryBitmap) {
        super(binaryBitmap);
    }

    /**
     * Appends the mod-10 check digit of the 13 digits starting at offset.
     */
    private static void appendCheckDigit(StringBuilder buf, int offset) {
        int check = 0;
        for (int i = 0; i < 13; i++) {
            int digit = buf.charAt(i + offset) - '0';
            // Weights alternate 3,1,3,… starting with weight 3 on the digit at offset.
            check += (i & 0x01) == 0 ? 3 * digit : digit;
        }
        // For a weighted sum of 47 the check digit is 10-7=3; a sum of 50 gives 10, which becomes
        // 0.
        check = 10 - (check % 10);
        if (check == 10) {
            check = 0;
        }
        buf.append(check);
    }

    protected final void appendGtinPrefix(StringBuilder buf, int initialPosition) {
        buf.append("(01)");
        // The length is taken after "(01)", so the check digit covers the '9' plus the 12 group
        // digits, 13 in all.
        int initialLen = buf.length();
        buf.append('9');
        appendDigits(buf, initialPosition, initialLen);
    }

    protected final void appendDigits(StringBuilder buf, int initialPos, int initialBufferPos) {
        for (int i = 0; i < 4; ++i) {
            int currentGroup = b().f(initialPos + 10 * i, 10);
            // Pads each group to three digits, so a group value of 7 is written as "007".
            if (currentGroup / 100 == 0) {
                buf.append('0');
            }
            if (currentGroup / 10 == 0) {
                buf.append('0');
            }
            buf.append(currentGroup);
        }
        appendCheckDigit(buf, initialBufferPos);
    }
}
