/*
 * Groups the fingerprint enums: impression type, hand, and one enum per hand that maps finger
 * position codes to short names. Each fromCode scans values() in declared order and throws
 * IllegalArgumentException when no constant has the code. A right-hand code passed to
 * Left.fromCode therefore fails rather than returning null.
 */
package io.selrotia.dst.commons.config;

import java.util.Arrays;

public class FingerprintConfig {

    /**
     * ANSI/NIST impression types.
     */
    public enum Type {
        PLAIN(0), ROLLED(1);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        /**
         * For example, fromCode(1) returns ROLLED, and fromCode(2) throws.
         */
        public static Type fromCode(int code) {
            return Arrays.stream(values()).filter(t -> t.code == code).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Άγνωστος τύπος αποτυπώματος: " + code));
        }
    }

    public enum Hand {
        /**
         * Hand has no numeric code; Fingerprint stores it by constant name, and shortName is only
         * a label.
         */
        RIGHT("ΔΕΞΙ"), LEFT("ΑΡΙΣΤΕΡΟ");

        private final String shortName;

        Hand(String shortName) {
            this.shortName = shortName;
        }

        public String shortName() {
            return shortName;
        }
    }

    /**
     * Finger positions 1-5 of the right hand.
     */
    public enum Right {
        THUMB(1, "ΑΝΤΙΧΕΙΡΑΣ"), INDEX(2, "ΔΕΙΚΤΗΣ"), MIDDLE(3, "ΜΕΣΟΣ"), RING(4, "ΠΑΡΑΜΕΣΟΣ"), LITTLE(5, "ΜΙΚΡΟΣ");

        private final int code;
        private final String shortName;

        Right(int code, String shortName) {
            this.code = code;
            this.shortName = shortName;
        }

        public String shortName() {
            return shortName;
        }

        /**
         * Accepts 1 to 5 only, so fromCode(7) throws even though 7 is a valid left-hand code.
         */
        public static Right fromCode(int code) {
            return Arrays.stream(values()).filter(f -> f.code == code).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Άγνωστο δάκτυλο: " + code));
        }
    }

    /**
     * Finger positions 6-10 of the left hand.
     */
    public enum Left {
        THUMB(6, "ΑΝΤΙΧΕΙΡΑΣ"), INDEX(7, "ΔΕΙΚΤΗΣ"), MIDDLE(8, "ΜΕΣΟΣ"), RING(9, "ΠΑΡΑΜΕΣΟΣ"), LITTLE(10, "ΜΙΚΡΟΣ");

        private final int code;
        private final String shortName;

        Left(int code, String shortName) {
            this.code = code;
            this.shortName = shortName;
        }

        public String shortName() {
            return shortName;
        }

        /**
         * Accepts 6 to 10; for example, fromCode(8) returns MIDDLE and fromCode(3) throws.
         */
        public static Left fromCode(int code) {
            return Arrays.stream(values()).filter(f -> f.code == code).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Άγνωστο δάκτυλο: " + code));
        }
    }
}
