// Stand-in for the maker's web3j wrapper library (not served by any registry): signing and node
// requests, handed on to org.web3j.
package com.belrerel.web3j.sign;

import java.io.IOException;
import java.math.BigInteger;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Function;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Numeric;

public class SignManager {

    /** The node's transaction count for address at block. */
    public static BigInteger getNonce(String url, String address, DefaultBlockParameterName block) throws IOException {
        return web3j(url).ethGetTransactionCount(address, block).send().getTransactionCount();
    }

    /** The node's gas price. The SDK passes false for the flag, which this stand-in does not use. */
    public static BigInteger getGasPrice(String url, boolean flag) throws IOException {
        return web3j(url).ethGasPrice().send().getGasPrice();
    }

    /** eth_sendRawTransaction: the node's transaction hash, or null when the node refuses it. */
    public static String sendTransaction(String url, String rawHex) throws IOException {
        return web3j(url).ethSendRawTransaction(rawHex).send().getTransactionHash();
    }

    public static Transaction getCallTransaction(String from, String to, Function function) {
        return Transaction.createEthCallTransaction(from, to, FunctionEncoder.encode(function));
    }

    /** A legacy transaction signed with no chain id. */
    public static SignRes sign(Credentials credentials, String to, BigInteger nonce, BigInteger gasPrice,
                               BigInteger gasLimit, BigInteger value, Function function) {
        return signRes(TransactionEncoder.signMessage(raw(to, nonce, gasPrice, gasLimit, value, function), credentials));
    }

    /** A legacy transaction signed with EIP-155 for chainId, or with no chain id when eip155 is false. */
    public static SignRes sign(boolean eip155, Credentials credentials, String to, BigInteger nonce, BigInteger gasPrice,
                               BigInteger gasLimit, BigInteger value, Function function, int chainId) {
        RawTransaction raw = raw(to, nonce, gasPrice, gasLimit, value, function);
        return signRes(eip155 ? TransactionEncoder.signMessage(raw, chainId, credentials)
                : TransactionEncoder.signMessage(raw, credentials));
    }

    private static RawTransaction raw(String to, BigInteger nonce, BigInteger gasPrice, BigInteger gasLimit,
                                      BigInteger value, Function function) {
        return RawTransaction.createTransaction(nonce, gasPrice, gasLimit, to, value, FunctionEncoder.encode(function));
    }

    private static SignRes signRes(byte[] signed) {
        return new SignRes(Numeric.toHexString(signed), Hash.sha3(Numeric.toHexString(signed)));
    }

    private static Web3j web3j(String url) {
        return Web3j.build(new HttpService(url));
    }
}
