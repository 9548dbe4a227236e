// Stand-in for the maker's web3j wrapper library (not served by any registry): a signed transaction.
package com.belrerel.web3j.sign;

public class SignRes {

    private final String raw_transaction;
    private final String transaction_hash;

    public SignRes(String raw_transaction, String transaction_hash) {
        this.raw_transaction = raw_transaction;
        this.transaction_hash = transaction_hash;
    }

    /** The signed transaction as 0x hex, ready for eth_sendRawTransaction. */
    public String getRaw_transaction() {
        return raw_transaction;
    }

    /** keccak-256 of the signed transaction: the hash the node reports for it. */
    public String getTransaction_hash() {
        return transaction_hash;
    }
}
