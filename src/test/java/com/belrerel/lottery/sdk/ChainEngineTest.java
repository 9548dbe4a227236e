/*
 * Runs ChainEngine against the node and contract that Stand configures. Each test has the engine
 * sign a call, broadcasts it through Stand.send, which waits for mining and returns
 * isSucceedTransaction's verdict, and then checks balances or the records read back.
 * Stand.device(i) first authorises account i and gives it 100 tokens, and every test uses its own
 * account and lottery id. Reads against an address holding no contract are expected to come back
 * null or zero.
 */
package com.belrerel.lottery.sdk;

import static com.belrerel.lottery.sdk.Stand.CHAIN;
import static com.belrerel.lottery.sdk.Stand.CONTRACT;
import static com.belrerel.lottery.sdk.Stand.OWNER;
import static com.belrerel.lottery.sdk.Stand.account;
import static com.belrerel.lottery.sdk.Stand.device;
import static com.belrerel.lottery.sdk.Stand.send;
import static com.belrerel.lottery.sdk.Stand.tokens;
import static com.belrerel.lottery.sdk.Stand.wei;
import static com.belrerel.lottery.sdk.entity.TransactionConstants.RESULT.FAILED;
import static com.belrerel.lottery.sdk.entity.TransactionConstants.RESULT.SUCCEED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belrerel.lottery.sdk.entity.DataInfo3;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.protocol.core.methods.request.Transaction;

class ChainEngineTest {

    /**
     * Builds a DataInfo3 from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static DataInfo3 data(String... pairs) {
        DataInfo3 dataInfo3 = new DataInfo3();
        for (int i = 0; i < pairs.length; i += 2) {
            dataInfo3.putData(pairs[i], pairs[i + 1]);
        }
        return dataInfo3;
    }

    @Test
    void callTransactionCarriesTheEncodedFunction() {
        Function function = new Function("lotteryInfo", Arrays.asList(new Utf8String("L1")), Collections.emptyList());
        Transaction call = ChainEngine.getCallTransaction("0x0000000000000000000000000000000000000002", CONTRACT, function);
        assertEquals(FunctionEncoder.encode(function), call.getData());
        assertEquals(CONTRACT, call.getTo());
        // A null function gives call data "0x0" rather than an exception, and from may be null.
        assertEquals("0x0", ChainEngine.getCallTransaction(null, CONTRACT, (Function) null).getData());
    }

    @Test
    void onlyAnAuthorisedDeviceBuys() throws Exception {
        Credentials device = device(1);
        // The device buys once while authorised; after the owner deletes its address, the next buy
        // comes back FAILED.
        assertEquals(SUCCEED, send(CHAIN.newLottery(device, CONTRACT, 1, 0, "auth-1", "bet")));
        assertEquals(SUCCEED, send(CHAIN.deleteEquipmentAddress(OWNER, CONTRACT, device.getAddress())));
        assertEquals(FAILED, send(CHAIN.newLottery(device, CONTRACT, 1, 0, "auth-2", "bet")));
    }

    @Test
    void feeGoesToTheReceiverThatTheOwnerSets() throws Exception {
        Credentials device = device(2);
        String receiver = account(3).getAddress();
        assertEquals(SUCCEED, send(CHAIN.setOtherFeeReceiver(OWNER, CONTRACT, receiver)));
        BigInteger before = tokens(receiver);
        // The 0.25 fee reaches the receiver as wei(0.25) = 250000000000000000 token units.
        assertEquals(SUCCEED, send(CHAIN.newLottery(device, CONTRACT, 2, 0.25f, "fee-1", "bet")));
        assertEquals(before.add(wei(0.25)), tokens(receiver));
    }

    @Test
    void newLotteryIsReadBackAndFillsThePool() throws Exception {
        Credentials device = device(4);
        BigInteger pool = CHAIN.balance(CONTRACT);
        // The bet text holds a comma and quotes to check that it survives the round trip; the
        // read-back must match DataInfo3's JSON, with equiemnetAddress before betDetail.
        assertEquals(SUCCEED, send(CHAIN.newLottery(device, CONTRACT, 1.5f, 0, "buy-1", "red 7, \"blue\" 3")));
        assertEquals(data("equiemnetAddress", device.getAddress(), "betDetail", "red 7, \"blue\" 3").toString(),
                CHAIN.lotteryInfo(CONTRACT, "buy-1").toString());
        // The pool is the contract's balance; a 1.5 buy adds 1500000000000000000.
        assertEquals(pool.add(wei(1.5)), CHAIN.balance(CONTRACT));
    }

    @Test
    void claimPrizeIsReadBackAndDrainsThePool() throws Exception {
        Credentials device = device(5);
        // The 3-token buy fills the pool before the 2.5 payout is taken from it.
        assertEquals(SUCCEED, send(CHAIN.newLottery(device, CONTRACT, 3, 0, "prize-1", "bet")));
        BigInteger pool = CHAIN.balance(CONTRACT);
        assertEquals(SUCCEED, send(CHAIN.claimPrize(device, CONTRACT, "prize-1", 2.5f, "prize no. 9")));
        // claimPrizeInfo reports the paid amount as a decimal wei string under balance.
        assertEquals(data("prizeDetail", "prize no. 9", "balance", wei(2.5).toString()).toString(),
                CHAIN.claimPrizeInfo(CONTRACT, "prize-1").toString());
        assertEquals(pool.subtract(wei(2.5)), CHAIN.balance(CONTRACT));
    }

    @Test
    void withdrawMovesThePoolToTheOwner() throws Exception {
        Credentials device = device(6);
        assertEquals(SUCCEED, send(CHAIN.newLottery(device, CONTRACT, 1, 0, "withdraw-1", "bet")));
        BigInteger pool = CHAIN.balance(CONTRACT);
        BigInteger owner = tokens(OWNER.getAddress());
        assertEquals(SUCCEED, send(CHAIN.withdraw(OWNER, CONTRACT, 0.5f)));
        assertEquals(pool.subtract(wei(0.5)), CHAIN.balance(CONTRACT));
        // tokens reads balanceOf for OWNER, so a rise of exactly wei(0.5) shows that the withdrawn
        // amount arrives as tokens.
        assertEquals(owner.add(wei(0.5)), tokens(OWNER.getAddress()));
    }

    @Test
    void chainIdOtherThanOneSignsWithEip155() throws Exception {
        String device = account(7).getAddress();
        try {
            // The chain id is shared engine state, so finally restores it to 1; otherwise later
            // tests would sign for 31337.
            CHAIN.setChainId(31337);
            var signRes = CHAIN.addEquipmentAddress(OWNER, CONTRACT, device);
            // Decoding the raw transaction exposes the EIP-155 chain id; with chain id 1 the
            // engine signs without one, so the later decode gives null.
            assertEquals(31337L, ((SignedRawTransaction) TransactionDecoder.decode(signRes.getRaw_transaction())).getChainId());
            assertEquals(SUCCEED, send(signRes));
        } finally {
            CHAIN.setChainId(1);
        }
        var signRes = CHAIN.deleteEquipmentAddress(OWNER, CONTRACT, device);
        assertNull(((SignedRawTransaction) TransactionDecoder.decode(signRes.getRaw_transaction())).getChainId());
        assertEquals(SUCCEED, send(signRes));
    }

    @Test
    void readsOfAnAddressWithoutContractAreEmpty() throws Exception {
        String none = account(8).getAddress();
        // An address with no contract code answers calls with empty data, which the engine reports
        // as null for the info reads and zero for the balance.
        assertNull(CHAIN.lotteryInfo(none, "buy-1"));
        assertNull(CHAIN.claimPrizeInfo(none, "prize-1"));
        assertEquals(BigInteger.ZERO, CHAIN.balance(none));
    }
}
