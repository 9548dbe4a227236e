package com.belrerel.lottery.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belrerel.lottery.sdk.entity.TransactionConstants;
import com.belrerel.lottery.sdk.entity.TransactionRequestInfo;
import com.belrerel.web3j.sign.SignManager;
import com.belrerel.web3j.sign.SignRes;
import com.belrerel.web3j.transaction.TransactionManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;

import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Numeric;

/** What the tests share: the settings that stubs/start exports, the engines and a few chain reads. */
final class Stand {
    static final String NODE_URL = env("LOTTERY_NODE_URL", "http://127.0.0.1:18545");
    static final String CONTRACT = env("LOTTERY_CONTRACT", "0x0000000000000000000000000000000000000001");
    static final String PLATFORM_URL = env("LOTTERY_PLATFORM_URL", "http://127.0.0.1:18080");
    static final String API_ID = env("LOTTERY_API_ID", "sdk-test");
    static final String API_KEY = env("LOTTERY_API_KEY", "");
    static final String[] KEYS = env("LOTTERY_KEYS", "").split(",");
    static final Credentials OWNER = account(0);

    static final ChainEngine CHAIN = ChainEngine.getInstance(NODE_URL);
    static final LotteryEngine LOTTERY = LotteryEngine.getInstance(PLATFORM_URL, API_ID, API_KEY, NODE_URL);

    private Stand() {
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null ? fallback : value;
    }

    static Credentials account(int i) {
        return i < KEYS.length && !KEYS[i].isEmpty() ? Credentials.create(KEYS[i]) : null;
    }

    /** Waits until the node has mined hash (it mines each transaction as it comes, a moment later). */
    static TransactionRequestInfo mined(String hash) throws Exception {
        for (int i = 0; i < 100 && TransactionManager.getTransactionReceipt(NODE_URL, hash) == null; i++) {
            Thread.sleep(50);
        }
        TransactionRequestInfo info = new TransactionRequestInfo();
        info.setHash(hash);
        info.setCreateTime(System.currentTimeMillis());
        return info;
    }

    /** What isSucceedTransaction says of a sent transaction once it is mined. */
    static TransactionConstants.RESULT result(TransactionRequestInfo info) throws Exception {
        mined(info.getHash());
        return LOTTERY.isSucceedTransaction(info);
    }

    /** Broadcasts what an engine signed and returns what isSucceedTransaction says of it. */
    static TransactionConstants.RESULT send(SignRes signRes) throws Exception {
        String hash = SignManager.sendTransaction(NODE_URL, signRes.getRaw_transaction());
        assertEquals(signRes.getTransaction_hash(), hash);
        return result(mined(hash));
    }

    /** The platform's answer to a post that sent a transaction, once the node has mined it. */
    static JsonNode posted(String answer) throws Exception {
        JsonNode json = new ObjectMapper().readTree(answer);
        assertEquals(0, json.get("code").asInt(), answer);
        mined(json.get("data").get("hash").asText());
        return json;
    }

    /** An authorised device of account i, given 100 tokens. */
    static Credentials device(int i) throws Exception {
        Credentials device = account(i);
        assertEquals(TransactionConstants.RESULT.SUCCEED, send(CHAIN.addEquipmentAddress(OWNER, CONTRACT, device.getAddress())));
        assertEquals(TransactionConstants.RESULT.SUCCEED, result(LOTTERY.transfer(OWNER, CONTRACT, device.getAddress(), 100)));
        return device;
    }

    /** The token balance of address, in wei. */
    static BigInteger tokens(String address) throws Exception {
        Function balanceOf = new Function("balanceOf", Arrays.asList(new Address(address)), Collections.emptyList());
        String value = Web3j.build(new HttpService(NODE_URL))
                .ethCall(ChainEngine.getCallTransaction(null, CONTRACT, balanceOf), DefaultBlockParameterName.LATEST)
                .send().getValue();
        return Numeric.toBigInt(value);
    }

    static BigInteger wei(double ether) {
        return java.math.BigDecimal.valueOf(ether).movePointRight(18).toBigIntegerExact();
    }
}
