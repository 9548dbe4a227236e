/*
 * Exercises LotteryEngine's token calls against the node and its platform posts against the HTTP
 * service, both configured by Stand. Chain results wait for mining through Stand.result, and
 * platform answers go through Stand.posted, which also requires code 0 and waits for the returned
 * hash. The first checks feed isSucceedTransaction hand-made infos: a null info or empty hash
 * fails, and a hash the node never saw stays UNKOWN until its createTime is over thirty hours old.
 */
package com.belrerel.lottery.sdk;

import static com.belrerel.lottery.sdk.Stand.CHAIN;
import static com.belrerel.lottery.sdk.Stand.CONTRACT;
import static com.belrerel.lottery.sdk.Stand.LOTTERY;
import static com.belrerel.lottery.sdk.Stand.OWNER;
import static com.belrerel.lottery.sdk.Stand.account;
import static com.belrerel.lottery.sdk.Stand.device;
import static com.belrerel.lottery.sdk.Stand.posted;
import static com.belrerel.lottery.sdk.Stand.result;
import static com.belrerel.lottery.sdk.Stand.tokens;
import static com.belrerel.lottery.sdk.Stand.wei;
import static com.belrerel.lottery.sdk.entity.TransactionConstants.RESULT.FAILED;
import static com.belrerel.lottery.sdk.entity.TransactionConstants.RESULT.SUCCEED;
import static com.belrerel.lottery.sdk.entity.TransactionConstants.RESULT.UNKOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belrerel.lottery.sdk.entity.DataInfo3;
import com.belrerel.lottery.sdk.entity.TransactionRequestInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.core.Request;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.VoidResponse;
import org.web3j.protocol.http.HttpService;

class LotteryEngineTest {
    /**
     * The callback carries ?, & and a second = so the test can check that form encoding posts it
     * and the platform records it unchanged.
     */
    private static final String CALLBACK = "http://127.0.0.1:9/done?order=7&sig=a=b";
    /**
     * Mixes umlauts, ß and Chinese characters to check that non-ASCII text survives the form post
     * and the platform's record.
     */
    private static final String MACHINE = "Automat Größe 彩票机";

    /**
     * Lets a test hand isSucceedTransaction any hash and age, with no transaction behind it.
     */
    private static TransactionRequestInfo info(String hash, long createTime) {
        TransactionRequestInfo info = new TransactionRequestInfo();
        info.setHash(hash);
        info.setCreateTime(createTime);
        return info;
    }

    @Test
    void allowanceSignBuildsTheAllowanceCall() throws Exception {
        String owner = "0x0000000000000000000000000000000000000002";
        String spender = "0x0000000000000000000000000000000000000003";
        // allowanceSign only builds the eth_call: its data is the ABI encoding of allowance(owner,
        // spender), from is the owner and to is the contract.
        Transaction call = LOTTERY.allowanceSign(owner, CONTRACT, spender);
        assertEquals(FunctionEncoder.encode(new Function("allowance",
                Arrays.asList(new Address(owner), new Address(spender)), Collections.emptyList())), call.getData());
        assertEquals(owner, call.getFrom());
        assertEquals(CONTRACT, call.getTo());
    }

    @Test
    void missingInfoOrHashFailsWithoutTheNode() {
        assertEquals(FAILED, LOTTERY.isSucceedTransaction(null));
        assertEquals(FAILED, LOTTERY.isSucceedTransaction(info("", System.currentTimeMillis())));
    }

    @Test
    void unseenHashIsUnknownUntilThirtyHoursPass() {
        // A well-formed 32-byte hash, 0x plus 64 hex digits, that the node has not seen.
        String hash = "0x" + "ab".repeat(32);
        assertEquals(UNKOWN, LOTTERY.isSucceedTransaction(info(hash, System.currentTimeMillis())));
        // 1000 * 3600 * 31 = 111600000 ms puts createTime 31 hours back, past the thirty-hour
        // limit.
        assertEquals(FAILED, LOTTERY.isSucceedTransaction(info(hash, System.currentTimeMillis() - 1000L * 3600 * 31)));
    }

    /**
     * Sends a raw JSON-RPC call to the development node and ignores the response body.
     */
    private static void node(String method, Object... params) throws Exception {
        new Request<>(method, List.of(params), new HttpService(Stand.NODE_URL), VoidResponse.class).send();
    }

    @Test
    void pendingTransferIsUnknownUntilMined() throws Exception {
        // With automine off the transfer stays pending, so it reads UNKOWN until evm_mine; finally
        // turns automine back on because Stand.mined expects each transaction to be mined as it
        // comes.
        node("evm_setAutomine", false);
        try {
            TransactionRequestInfo sent = LOTTERY.transfer(OWNER, CONTRACT, account(2).getAddress(), 1);
            assertEquals(UNKOWN, LOTTERY.isSucceedTransaction(sent));
            node("evm_mine");
            assertEquals(SUCCEED, result(sent));
        } finally {
            node("evm_setAutomine", true);
        }
    }

    @Test
    void transferDeliversAndAnOverdraftFails() throws Exception {
        Credentials sender = account(9);
        String to = account(8).getAddress();
        BigInteger before = tokens(to);
        // Amounts are whole tokens: the sender gets 10 and sends 4, then 123456789 more checks
        // that a large amount converts exactly, giving before + wei(123456793).
        assertEquals(SUCCEED, result(LOTTERY.transfer(OWNER, CONTRACT, sender.getAddress(), 10)));
        assertEquals(SUCCEED, result(LOTTERY.transfer(sender, CONTRACT, to, 4)));
        assertEquals(before.add(wei(4)), tokens(to));
        assertEquals(SUCCEED, result(LOTTERY.transfer(OWNER, CONTRACT, to, 123456789)));
        assertEquals(before.add(wei(123456793)), tokens(to));
        // The sender holds 6 tokens by now, so sending 1,000,000 is refused and reads FAILED.
        assertEquals(FAILED, result(LOTTERY.transfer(sender, CONTRACT, to, 1_000_000)));
    }

    @Test
    void approvalsChangeTheAllowance() throws Exception {
        String spender = account(7).getAddress();
        String owner = OWNER.getAddress();
        // allowance returns tokens as a BigDecimal, so compareTo ignores scale; starting from 0,
        // an increase of 5.5 and a decrease of 2 leave 3.5.
        BigDecimal start = LOTTERY.allowance(owner, CONTRACT, spender);
        assertEquals(0, start.compareTo(BigDecimal.ZERO));
        assertEquals(SUCCEED, result(LOTTERY.increaseApproval(OWNER, CONTRACT, spender, 5.5f)));
        assertEquals(0, LOTTERY.allowance(owner, CONTRACT, spender).compareTo(new BigDecimal("5.5")));
        assertEquals(SUCCEED, result(LOTTERY.decreaseApprovalApproval(OWNER, CONTRACT, spender, 2)));
        assertEquals(0, LOTTERY.allowance(owner, CONTRACT, spender).compareTo(new BigDecimal("3.5")));
    }

    @Test
    void rechargeReachesTheRecipient() throws Exception {
        String to = account(6).getAddress();
        BigInteger before = tokens(to);
        // recharge goes through the platform; with a null callback the recipient still gains 3
        // tokens once the transaction is mined.
        posted(LOTTERY.recharge("m-1", "machine", "trade-1", OWNER, CONTRACT, to, 3, null));
        assertEquals(before.add(wei(3)), tokens(to));
    }

    @Test
    void buyLotteryIsRecordedOnChain() throws Exception {
        Credentials device = device(5);
        DataInfo3 bet = new DataInfo3();
        bet.putData("numbers", "3 14 15");
        bet.putData("stake", "2");
        // The bet's JSON is stored as the betDetail text, so it is parsed a second time below.
        posted(LOTTERY.buyLottery("m-2", "machine", device, CONTRACT, 2, 0, "p-buy", bet, null));
        JsonNode info = new ObjectMapper().readTree(CHAIN.lotteryInfo(CONTRACT, "p-buy").toString());
        assertEquals(device.getAddress(), info.get("equiemnetAddress").asText());
        JsonNode betDetail = new ObjectMapper().readTree(info.get("betDetail").asText());
        assertEquals("3 14 15", betDetail.get("numbers").asText());
        assertEquals("2", betDetail.get("stake").asText());
    }

    @Test
    void exchangeLotteryPaysThePrize() throws Exception {
        Credentials device = device(4);
        DataInfo3 win = new DataInfo3();
        win.putData("prize", "first");
        posted(LOTTERY.buyLottery("m-3", "machine", device, CONTRACT, 3, 0, "p-win", win, null));
        // Pays a prize on the earlier buy with the same id; prizeDetail then holds the win JSON as
        // a string, and balance holds 1.25 in wei.
        posted(LOTTERY.exchangeLottery("m-3", "machine", device, CONTRACT, 1.25f, "p-win", win, null));
        DataInfo3 expected = new DataInfo3();
        expected.putData("prizeDetail", win.toString());
        expected.putData("balance", wei(1.25).toString());
        assertEquals(expected.toString(), CHAIN.claimPrizeInfo(CONTRACT, "p-win").toString());
    }

    @Test
    void getInfoAnswersWhatThePlatformRecorded() throws Exception {
        Credentials device = device(3);
        DataInfo3 bet = new DataInfo3();
        bet.putData("numbers", "1 2 3");
        JsonNode bought = posted(LOTTERY.buyLottery("m-4", MACHINE, device, CONTRACT, 1, 0, "p-info", bet, CALLBACK));
        // getInfoRequestPost looks up the platform's record by lottery id; data.buy holds the
        // name, callback and hash of the buyLottery post.
        JsonNode buy = new ObjectMapper().readTree(LOTTERY.getInfoRequestPost("p-info")).get("data").get("buy");
        assertEquals(MACHINE, buy.get("machine_name").asText());
        assertEquals(CALLBACK, buy.get("callback_url").asText());
        assertEquals(bought.get("data").get("hash"), buy.get("hash"));
        // An id that was never bought answers with code 404 in the JSON body.
        assertEquals(404, new ObjectMapper().readTree(LOTTERY.getInfoRequestPost("p-never")).get("code").asInt());
    }
}
