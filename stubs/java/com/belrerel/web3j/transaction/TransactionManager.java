// Stand-in for the maker's web3j wrapper library (not served by any registry): transaction look-ups,
// handed on to org.web3j.
package com.belrerel.web3j.transaction;

import java.io.IOException;

import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.Transaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;

public class TransactionManager {

    /** The node's transaction for hash, or null while it has none. */
    public static Transaction getTransaction(String url, String hash) throws IOException {
        return Web3j.build(new HttpService(url)).ethGetTransactionByHash(hash).send().getTransaction().orElse(null);
    }

    /** The node's receipt for hash, or null while it has none. */
    public static TransactionReceipt getTransactionReceipt(String url, String hash) throws IOException {
        return Web3j.build(new HttpService(url)).ethGetTransactionReceipt(hash).send().getTransactionReceipt().orElse(null);
    }
}
