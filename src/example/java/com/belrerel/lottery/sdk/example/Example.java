package com.belrerel.lottery.sdk.example;

import com.belrerel.lottery.sdk.ChainEngine;
import com.belrerel.lottery.sdk.LotteryEngine;
import com.belrerel.lottery.sdk.entity.DataInfo3;
import com.belrerel.lottery.sdk.entity.TransactionRequestInfo;
import com.belrerel.web3j.sign.SignManager;
import com.belrerel.web3j.transaction.TransactionManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.web3j.crypto.Credentials;

/**
 * The SDK as a lottery machine's back end calls it. Settings, as stubs/start exports them:
 * LOTTERY_NODE_URL, LOTTERY_PLATFORM_URL, LOTTERY_API_ID, LOTTERY_API_KEY, LOTTERY_CONTRACT and
 * LOTTERY_KEYS (the contract owner's private key, then the device's).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String nodeUrl = System.getenv("LOTTERY_NODE_URL");
        String contract = System.getenv("LOTTERY_CONTRACT");
        String[] keys = System.getenv("LOTTERY_KEYS").split(",");
        Credentials owner = Credentials.create(keys[0]);
        Credentials device = Credentials.create(keys[1]);

        ChainEngine chain = ChainEngine.getInstance(nodeUrl);
        LotteryEngine lottery = LotteryEngine.getInstance(System.getenv("LOTTERY_PLATFORM_URL"),
                System.getenv("LOTTERY_API_ID"), System.getenv("LOTTERY_API_KEY"), nodeUrl);

        // The owner authorises the device; ChainEngine only signs, so the caller broadcasts.
        String hash = SignManager.sendTransaction(nodeUrl,
                chain.addEquipmentAddress(owner, contract, device.getAddress()).getRaw_transaction());
        System.out.println("addEquipmentAddress: " + hash);

        TransactionRequestInfo transfer = lottery.transfer(owner, contract, device.getAddress(), 10);
        System.out.println("transfer: " + transfer.getHash());
        waitMined(nodeUrl, transfer.getHash());
        System.out.println("isSucceedTransaction: " + lottery.isSucceedTransaction(transfer));

        DataInfo3 bet = new DataInfo3();
        bet.putData("numbers", "7 11 23");
        bet.putData("stake", "2");
        String lotteryId = "example-" + System.currentTimeMillis();
        String answer = lottery.buyLottery("machine-1", "Machine 1", device, contract, 2, 0.1, lotteryId, bet, null);
        System.out.println("buyLottery: " + answer);
        waitMined(nodeUrl, new ObjectMapper().readTree(answer).path("data").path("hash").asText());
        System.out.println("lotteryInfo: " + chain.lotteryInfo(contract, lotteryId));
        // web3j's pool for sendAsync would keep the JVM alive for another minute
        System.exit(0);
    }

    /** isSucceedTransaction says UNKOWN while a sent transaction is not yet mined: wait up to 5 s. */
    private static void waitMined(String nodeUrl, String hash) throws Exception {
        for (int i = 0; i < 50 && TransactionManager.getTransactionReceipt(nodeUrl, hash) == null; i++) {
            Thread.sleep(100);
        }
    }
}
