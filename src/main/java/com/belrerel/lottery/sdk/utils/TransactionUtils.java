package com.belrerel.lottery.sdk.utils;

import com.belrerel.lottery.sdk.entity.TransactionConstants;
import com.belrerel.web3j.transaction.TransactionManager;

import java.io.IOException;
import java.util.List;

import org.web3j.protocol.core.methods.response.Log;
import org.web3j.protocol.core.methods.response.Transaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

public class TransactionUtils {

    /**
     * 判断交易是否成功,未查到的交易默认>1800分钟为失败的.
     *
     * @param url        节点地址
     * @param txHash     交易hash值
     * @param createTime 交易hash创建时间
     * @param requireLogs 是否要求回执中有日志
     * @return TransactionConstants.RESULT: -1:unkown 不确定状态 0:failed 失败 1:succeed 成功
     */
    public static TransactionConstants.RESULT isSucceed(String url, String txHash, Long createTime,boolean requireLogs) {
        try {
            Transaction transaction = TransactionManager.getTransaction(url, txHash);
            // The limit below is 1000 * 60 * 1800 = 108,000,000 ms, or 30 hours. When the
            // transaction is not found, createTime must be non-null and in epoch milliseconds.
            long curTime = System.currentTimeMillis();
            if (transaction != null) {
                TransactionReceipt transactionReceipt = TransactionManager.getTransactionReceipt(url, txHash);
                if (transactionReceipt != null) {
                    List<Log> logs = transactionReceipt.getLogs();
                    // An empty or missing log list counts as failed only when requireLogs
                    // is set. Otherwise any receipt counts as success.
                    if (requireLogs&&(logs==null||logs.size()<=0)) {
                        return TransactionConstants.RESULT.FAILED;
                    }
                    return TransactionConstants.RESULT.SUCCEED;

                } else {
                    return TransactionConstants.RESULT.UNKOWN;
                }
            } else {
                //交易hash超过一段时间，视为失败的hash
                if (curTime - createTime > 1000L * 60 * 1800) {
                    return TransactionConstants.RESULT.FAILED;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is reached after an IOException, or for a hash that is not found but is still
        // within the time limit.
        return TransactionConstants.RESULT.UNKOWN;
    }
}
