/*
 * Defines the three outcomes a transaction status check can report, each constant supplying its
 * own numeric code and lowercase label by overriding two abstract methods;
 * TransactionUtils.isSucceed returns these.
 */
package com.belrerel.lottery.sdk.entity;

public class TransactionConstants {

    public enum RESULT {

        /**
         * Used when the outcome can't be settled yet, such as a missing receipt or a failed node
         * lookup.
         */
        UNKOWN {
            @Override
            public int getValue() {
                return -1;
            }

            @Override
            public String getLable() {
                return "unkown";
            }
        },
        FAILED{
            @Override
            public int getValue() {
                return 0;
            }

            @Override
            public String getLable() {
                return "failed";
            }
        },
        SUCCEED{
            @Override
            public int getValue() {
                return 1;
            }

            @Override
            public String getLable() {
                return "succeed";
            }
        };

        /**
         * Codes run -1, 0, 1 in declaration order, whereas ordinal() gives 0, 1, 2, so the two
         * must not be mixed.
         */
        public abstract int getValue();
        public abstract String getLable();
    }
}
