/*
 * Holds the hash and creation time in milliseconds of a sent transaction; isSucceedTransaction
 * reads both, failing an empty hash and using the time to age hashes the node never saw.
 */
package com.belrerel.lottery.sdk.entity;

/**
 * 提交交易后立即返回的信息：交易hash与创建时间(毫秒)
 */
public class TransactionRequestInfo {

    private String hash;
    private Long createTime;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
