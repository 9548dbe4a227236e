/*
 * Signs token and lottery contract calls for a device, then either broadcasts them to the node or
 * forwards them to a platform HTTP API. Transfer and the approval changes sign through
 * signTransaction and send the raw transaction with SignManager.sendTransaction. They return the
 * hash with a creation time, which isSucceedTransaction later passes to TransactionUtils to learn
 * the outcome. Recharge, buy and exchange each pair a signing method with a posting method: the
 * signed raw transaction and its hash go into a sorted map, which postHttp signs with apiKey and
 * posts to host plus the API path. allowance runs a read-only call and converts the reply from wei
 * to ether.
 */
package com.belrerel.lottery.sdk;

import com.belrerel.lottery.sdk.entity.DataInfo3;
import com.belrerel.lottery.sdk.entity.TransactionConstants;
import com.belrerel.lottery.sdk.entity.TransactionRequestInfo;
import com.belrerel.lottery.sdk.utils.HttpUtil;
import com.belrerel.lottery.sdk.utils.SignalUtils;
import com.belrerel.lottery.sdk.utils.StringUtils;
import com.belrerel.lottery.sdk.utils.TransactionUtils;
import com.belrerel.web3j.sign.SignManager;
import com.belrerel.web3j.sign.SignRes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.exceptions.JsonRpcError;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

/**
 * 以太坊链相关操作合约的对外接口
 */
public class LotteryEngine {
    private static final Logger log = LoggerFactory.getLogger(LotteryEngine.class);

    /**
     * The one shared instance. Only the arguments of the first getInstance call are kept, and
     * later calls return this object unchanged.
     */
    private static LotteryEngine ins;

    /**
     * Base URL of the platform; postHttp appends the API path to it.
     */
    private String host;
    /**
     * Sent as apiId in the recharge, buy and exchange requests.
     */
    private String apiId;
    /**
     * Used only as the key argument to SignalUtils.sign in postHttp. This class never puts it into
     * the request map.
     */
    private String apiKey;
    /**
     * Node URL for nonce, gas price, sending, status checks and the read client.
     */
    private String web3jUrl;
    /**
     * Static, so it is shared class-wide and built from the URL passed to the first getWeb3j call.
     */
    private static Web3j web3jService;
    /**
     * Static chain ID. The value 1 selects the signing overload without a chain ID.
     */
    private static int ChainId = 1;

    private LotteryEngine() {

    }


    private LotteryEngine(String host, String apiId, String apiKey, String web3jUrl) {
        this.host = host;
        this.apiId = apiId;
        this.apiKey = apiKey;
        this.web3jUrl = web3jUrl;
    }

    public static LotteryEngine getInstance(String host, String apiId, String apiKey, String web3jUrl) {
        if (ins == null) {
            ins = new LotteryEngine(host, apiId, apiKey, web3jUrl);
        }
        return ins;
    }

    /**
     * Assigns the static field through this, so the value governs every later signing in this
     * class.
     */
    public void setChainId(int chainId) {
        this.ChainId = chainId;
    }

    /**
     * 转账
     * @param credentials
     * @param contractAddress 合约地址
     * @param to
     * @param amount
     * @return
     * @throws Exception
     */
    public TransactionRequestInfo transfer(Credentials credentials, String contractAddress, String to, double amount) throws Exception {
        // Signs first, then broadcasts the raw transaction. An empty hash means there is nothing
        // to track, so null is returned, and isSucceedTransaction reports null as FAILED.
        SignRes signRes = transferSign(credentials, contractAddress, to, amount);
        String hash = SignManager.sendTransaction(web3jUrl, signRes.getRaw_transaction());
        if (StringUtils.isEmpty(hash)) {
            return null;
        }
        TransactionRequestInfo transactionRequestInfo = new TransactionRequestInfo();
        transactionRequestInfo.setHash(hash);
        // Creation time in milliseconds. isSucceedTransaction later passes it to
        // TransactionUtils.isSucceed along with the hash.
        transactionRequestInfo.setCreateTime(System.currentTimeMillis());

        return transactionRequestInfo;
    }

    /**
     * 签名操作
     *
     * @param credentials
     * @param contractAddress
     * @param to
     * @param amount
     * @return
     * @throws Exception
     */
    public SignRes transferSign(Credentials credentials, String contractAddress, String to, double amount) throws Exception {
        // The double goes through its decimal string and is scaled by 10^18. For example, 2.25
        // gives 2250000000000000000.
        BigDecimal amountDecimal = Convert.toWei(amount + "", Convert.Unit.ETHER);
        Address _to = new Address(to);
        Uint256 _amount = new Uint256(amountDecimal.toBigInteger());

        // Encodes transfer with the recipient and then the amount. The token contract, not the
        // recipient, is the address the transaction is sent to.
        Function function = new Function("transfer", Arrays.asList(_to, _amount),
                Collections.emptyList());

        return signTransaction(credentials, contractAddress, function);
    }

    /**
     * 增加授权额度
     *
     * @param credentials
     * @param contractAddress
     * @param spenderAddress
     * @param amount
     * @return
     * @throws Exception
     */
    public TransactionRequestInfo increaseApproval(Credentials credentials, String contractAddress, String spenderAddress, double amount) throws Exception {
        // Same sign-then-send flow as transfer, using the increaseApproval call.
        SignRes signRes = increaseApprovalSign(credentials, contractAddress, spenderAddress, amount);
        String hash = SignManager.sendTransaction(web3jUrl, signRes.getRaw_transaction());
        if (StringUtils.isEmpty(hash)) {
            return null;
        }
        TransactionRequestInfo transactionRequestInfo = new TransactionRequestInfo();
        transactionRequestInfo.setHash(hash);
        transactionRequestInfo.setCreateTime(System.currentTimeMillis());

        return transactionRequestInfo;
    }

    /**
     * 签名操作
     *
     * @param credentials
     * @param contractAddress
     * @param spenderAddress
     * @param amount
     * @return
     * @throws Exception
     */
    public SignRes increaseApprovalSign(Credentials credentials, String contractAddress, String spenderAddress, double amount) throws Exception {
        BigDecimal amountDecimal = Convert.toWei(amount + "", Convert.Unit.ETHER);
        Uint256 _amount = new Uint256(amountDecimal.toBigInteger());
        Address _address = new Address(spenderAddress);

        // Spender comes first and the amount second; this order sets the ABI encoding.
        Function function = new Function("increaseApproval", Arrays.asList(_address, _amount),
                Collections.emptyList());

        return signTransaction(credentials, contractAddress, function);
    }


    /**
     * 减少授权额度
     *
     * @param credentials
     * @param contractAddress
     * @param spenderAddress
     * @param amount
     * @return
     * @throws Exception
     */
    public TransactionRequestInfo decreaseApprovalApproval(Credentials credentials, String contractAddress, String spenderAddress, double amount) throws Exception {
        // Same sign-then-send flow as transfer, built on decreaseApprovalSign.
        SignRes signRes = decreaseApprovalSign(credentials, contractAddress, spenderAddress, amount);
        String hash = SignManager.sendTransaction(web3jUrl, signRes.getRaw_transaction());
        if (StringUtils.isEmpty(hash)) {
            return null;
        }
        TransactionRequestInfo transactionRequestInfo = new TransactionRequestInfo();
        transactionRequestInfo.setHash(hash);
        transactionRequestInfo.setCreateTime(System.currentTimeMillis());

        return transactionRequestInfo;
    }

    /**
     * 签名操作
     *
     * @param credentials
     * @param contractAddress
     * @param spenderAddress
     * @param amount
     * @return
     * @throws Exception
     */
    public SignRes decreaseApprovalSign(Credentials credentials, String contractAddress, String spenderAddress, double amount) throws Exception {
        BigDecimal amountDecimal = Convert.toWei(amount + "", Convert.Unit.ETHER);
        Uint256 _amount = new Uint256(amountDecimal.toBigInteger());
        Address _address = new Address(spenderAddress);

        // Encoded like increaseApproval, with only the function name changed.
        Function function = new Function("decreaseApproval", Arrays.asList(_address, _amount),
                Collections.emptyList());

        return signTransaction(credentials, contractAddress, function);
    }

    /**
     * 查询授权额度 ETHER单位
     *
     * @param from
     * @param contractAddress
     * @param spenderAddress
     * @return
     * @throws Exception
     */
    public BigDecimal allowance(String from, String contractAddress, String spenderAddress) throws Exception {
        Transaction transaction = allowanceSign(from, contractAddress, spenderAddress);

        // Blocks on get() until the node answers the read at the latest block. An RPC error is
        // rethrown as JsonRpcError.
        EthCall ethCall = getWeb3j(web3jUrl).ethCall(transaction, DefaultBlockParameterName.LATEST).sendAsync().get();

        if (ethCall.hasError()) {
            throw new JsonRpcError(ethCall.getError());
        }
        String value = ethCall.getValue();

        // An empty reply "0x" cannot be parsed, so it is treated as zero.
        if (value.equals("0x")) {
            value = "0x0";
        }

        // Divides the integer by 10^18. For example, 2500000000000000000 becomes 2.5.
        return Convert.fromWei(Numeric.toBigInt(value) + "", Convert.Unit.ETHER);
    }

    /**
     * Builds the client on the first call only. Because the field is static, a different URL
     * passed on a later call has no effect.
     */
    private static Web3j getWeb3j(String web3jUrl) {
        if (web3jService == null) {
            web3jService = Web3j.build(new HttpService(web3jUrl));
        }
        return web3jService;
    }

    /**
     * 获取查询授权额度的调用请求
     *
     * @param from
     * @param contractAddress
     * @param spenderAddress
     * @return
     * @throws Exception
     */
    public Transaction allowanceSign(String from, String contractAddress, String spenderAddress) throws Exception {

        // The owner is the from address and goes first, with the spender second.
        Address _ownerAddress = new Address(from);
        Address _address = new Address(spenderAddress);

        Function function = new Function("allowance", Arrays.asList(_ownerAddress, _address),
                Collections.emptyList());

        // Returns the call request that SignManager.getCallTransaction builds for the encoded
        // function, with from as the sender.
        return SignManager.getCallTransaction(from, contractAddress, function);
    }

    /**
     * 充值，返回平台的响应
     *
     * @param machineId
     * @param machineName
     * @param credentials
     * @param contractAddress
     * @param to
     * @param amount
     * @return
     * @throws Exception
     */
    public String recharge(String machineId, String machineName, String tradeId, Credentials credentials, String contractAddress, String to, double amount,
                           String callbackUrl) throws Exception {
        // The signed transaction is not broadcast here; the platform receives the raw transaction
        // and its hash instead.
        SignRes signRes = rechargeSign(credentials, contractAddress, to, amount);

        return rechargePost(machineId, machineName, tradeId, signRes, callbackUrl);
    }


    /**
     * 充值的签名
     *
     * @param credentials
     * @param contractAddress
     * @param to
     * @param amount
     * @return
     * @throws Exception
     */
    public SignRes rechargeSign(Credentials credentials, String contractAddress, String to, double amount) throws Exception {
        BigDecimal amountDecimal = Convert.toWei(amount + "", Convert.Unit.ETHER);
        Address _to = new Address(to);
        Uint256 _amount = new Uint256(amountDecimal.toBigInteger());

        // Encodes the same transfer call as transferSign; the two differ only in where the result
        // goes.
        Function function = new Function(
                "transfer",
                Arrays.asList(_to, _amount),
                Collections.emptyList());

        return signTransaction(credentials, contractAddress, function);
    }

    /**
     * 充值请求
     *
     * @param machineId
     * @param machineName
     * @param tradeId
     * @param signRes
     * @param callbackUrl
     * @return
     */
    public String rechargePost(String machineId, String machineName, String tradeId, SignRes signRes,
                               String callbackUrl) {
        String api = "/api/lottery/recharge";

        // Raw TreeMap keeps its String keys in sorted order, so SignalUtils.sign in postHttp sees
        // the fields sorted.
        TreeMap treeMap = new TreeMap();
        treeMap.put("apiId", this.apiId);
        treeMap.put("trade_id", tradeId);
        treeMap.put("machine_id", machineId);
        treeMap.put("machine_name", machineName);
        treeMap.put("signature_information", signRes.getRaw_transaction());
        treeMap.put("signature_hash", signRes.getTransaction_hash());
        treeMap.put("callback_url", callbackUrl);
        // Timestamp is a Long of milliseconds, taken when the request is built.
        treeMap.put("timestamp", System.currentTimeMillis());

        // postHttp adds a sign entry to this same map before posting.
        return postHttp(api, treeMap);
    }

    /**
     * 购买彩票，返回平台的响应
     *
     * @param machineId
     * @param machineName
     * @param credentials
     * @param contractAddress
     * @param amount
     * @param fee
     * @param lotteryId
     * @param dataInfo3
     * @return
     * @throws Exception
     */
    public String buyLottery(String machineId, String machineName, Credentials credentials, String contractAddress,
                             double amount, double fee, String lotteryId, DataInfo3 dataInfo3, String callbackUrl) throws Exception {
        // lotteryId is both encoded into the transaction and sent as a field of the platform
        // request.
        SignRes signRes = buyLotterySign(credentials, contractAddress, amount, fee, lotteryId, dataInfo3);

        return buyLotteryPost(machineId, machineName, lotteryId, signRes, callbackUrl);
    }


    /**
     * 购买彩票的签名
     *
     * @param credentials
     * @param contractAddress
     * @param amount
     * @param fee
     * @param lotteryId
     * @param dataInfo3
     * @return
     * @throws Exception
     */
    public SignRes buyLotterySign(Credentials credentials, String contractAddress,
                                  double amount, double fee, String lotteryId, DataInfo3 dataInfo3) throws Exception {
        BigDecimal amountDecimal = Convert.toWei(amount + "", Convert.Unit.ETHER);
        BigDecimal feeDecimal = Convert.toWei(fee + "", Convert.Unit.ETHER);

        Uint256 _amount = new Uint256(amountDecimal.toBigInteger());
        Uint256 _otherFee = new Uint256(feeDecimal.toBigInteger());
        Utf8String _lotteryId = new Utf8String(lotteryId);
        // The bet detail written on chain is the string form of dataInfo3.
        Utf8String _betDetail = new Utf8String(dataInfo3.toString());

        // Same contract function and argument order as ChainEngine.newLottery.
        Function function = new Function(
                "newLottery",
                Arrays.asList(_amount, _otherFee, _lotteryId, _betDetail),
                Collections.emptyList());

        return signTransaction(credentials, contractAddress, function);
    }


    /**
     * 购买彩票请求
     *
     * @param machineId
     * @param machineName
     * @param lotteryId
     * @param signRes
     * @param callbackUrl
     * @return
     */
    public String buyLotteryPost(String machineId, String machineName, String lotteryId, SignRes signRes,
                                 String callbackUrl) {
        // Same fields as rechargePost, except that lottery_id takes the place of trade_id.
        String api = "/api/lottery/buy";

        TreeMap treeMap = new TreeMap();
        treeMap.put("apiId", this.apiId);
        treeMap.put("lottery_id", lotteryId);
        treeMap.put("machine_id", machineId);
        treeMap.put("machine_name", machineName);
        treeMap.put("signature_information", signRes.getRaw_transaction());
        treeMap.put("signature_hash", signRes.getTransaction_hash());
        treeMap.put("callback_url", callbackUrl);
        treeMap.put("timestamp", System.currentTimeMillis());

        return postHttp(api, treeMap);
    }

    /**
     * 中奖后兑换奖品，返回平台的响应
     *
     * @param credentials
     * @param contractAddress
     * @param award
     * @param lotteryId
     * @param dataInfo3
     * @return
     * @throws Exception
     */
    public String exchangeLottery(String machineId, String machineName, Credentials credentials, String contractAddress,
                                  double award, String lotteryId, DataInfo3 dataInfo3, String callbackUrl) throws Exception {
        // Signs the claim, then posts it to the exchange endpoint without broadcasting it.
        SignRes signRes = exchangeLotterySign(credentials, contractAddress, award, lotteryId, dataInfo3);

        return exchangeLotteryPost(machineId, machineName, lotteryId, signRes, callbackUrl);
    }


    /**
     * 兑换奖励的签名
     *
     * @param credentials
     * @param contractAddress
     * @param award
     * @param lotteryId
     * @param dataInfo3
     * @return
     * @throws Exception
     */
    public SignRes exchangeLotterySign(Credentials credentials, String contractAddress,
                                       double award, String lotteryId, DataInfo3 dataInfo3) throws Exception {
        BigDecimal awardDecimal = Convert.toWei(award + "", Convert.Unit.ETHER);

        Uint256 _award = new Uint256(awardDecimal.toBigInteger());
        Utf8String _lotteryId = new Utf8String(lotteryId);
        // The prize detail written on chain is the string form of dataInfo3.
        Utf8String _winDetail = new Utf8String(dataInfo3.toString());

        // Argument order lotteryId, award, detail matches ChainEngine.claimPrize.
        Function function = new Function(
                "claimPrize",
                Arrays.asList(_lotteryId, _award, _winDetail),
                Collections.emptyList());

        return signTransaction(credentials, contractAddress, function);
    }


    /**
     * 兑换奖励请求
     *
     * @param machineId
     * @param machineName
     * @param lotteryId
     * @param signRes
     * @param callbackUrl
     * @return
     */
    public String exchangeLotteryPost(String machineId, String machineName, String lotteryId, SignRes signRes,
                                      String callbackUrl) {
        // Same fields as buyLotteryPost; only the path differs.
        String api = "/api/lottery/exchange";

        TreeMap treeMap = new TreeMap();
        treeMap.put("apiId", this.apiId);
        treeMap.put("lottery_id", lotteryId);
        treeMap.put("machine_id", machineId);
        treeMap.put("machine_name", machineName);
        treeMap.put("signature_information", signRes.getRaw_transaction());
        treeMap.put("signature_hash", signRes.getTransaction_hash());
        treeMap.put("callback_url", callbackUrl);
        treeMap.put("timestamp", System.currentTimeMillis());

        return postHttp(api, treeMap);
    }

    /**
     * 查询彩票的信息
     *
     * @param lotteryId
     * @return
     */
    public String getInfoRequestPost(String lotteryId) {
        // Carries only lottery_id and timestamp before signing; no apiId is added here, unlike in
        // the other requests.
        String api = "/api/chain/getInfo";
        TreeMap treeMap = new TreeMap();
        treeMap.put("lottery_id", lotteryId);
        treeMap.put("timestamp", System.currentTimeMillis());

        return postHttp(api, treeMap);
    }

    /**
     * 提交交易后立即返回的信息，判断是否交易成功
     *
     * @param transactionRequestInfo
     * @return
     */
    public TransactionConstants.RESULT isSucceedTransaction(TransactionRequestInfo transactionRequestInfo) {
        // A null record, which transfer returns when no hash came back, counts as failed without
        // contacting the node.
        if (transactionRequestInfo == null) {
            return TransactionConstants.RESULT.FAILED;
        }

        if (StringUtils.isEmpty(transactionRequestInfo.getHash())) {
            return TransactionConstants.RESULT.FAILED;
        }

        // Passes the node URL, hash and creation time, with the last argument fixed to true.
        return TransactionUtils.isSucceed(web3jUrl, transactionRequestInfo.getHash(),
                transactionRequestInfo.getCreateTime(), true);
    }

    /**
     * 签名对应的交易
     *
     * @param credentials 用户
     * @param to          智能合约地址
     * @param function    操作方法
     * @return
     * @throws Exception
     */
    public SignRes signTransaction(Credentials credentials, String to, Function function) throws Exception {
        // Same signing as ChainEngine.signTransaction, but it uses this instance's web3jUrl and
        // this class's own static ChainId.
        String from = credentials.getAddress();

        // Nonce at the pending block tag, which counts transactions not yet mined.
        BigInteger nonce = SignManager.getNonce(web3jUrl, from, DefaultBlockParameterName.PENDING);
        // Fixed gas limit of 4,700,000 whatever the function.
        BigInteger gas = new BigInteger("4700000");
        BigInteger gasPrice = SignManager.getGasPrice(web3jUrl, false);

        SignRes signRes;
        // Any chain ID other than 1 uses the overload with the flag true and the chain ID. The
        // value is zero in both branches.
        if (ChainId != 1) {
            signRes = SignManager.sign(true, credentials, to,
                    nonce, gasPrice, gas, BigInteger.ZERO, function, ChainId);
        } else {
            signRes = SignManager.sign(credentials, to,
                    nonce, gasPrice, gas, BigInteger.ZERO, function);
        }

        log.info("tx=" + signRes.getRaw_transaction());
        log.info("hash=" + signRes.getTransaction_hash());
        return signRes;
    }


    /**
     * Mutates the caller's map by adding a sign entry. The sign is computed from the API path, the
     * map and apiKey before the entry exists, so it is not part of its own input.
     */
    private String postHttp(String api, TreeMap treeMap) {

        // A null map skips signing and goes to HttpUtil.post as null.
        if (treeMap != null) {
            String signStr = SignalUtils.sign(api, treeMap, this.apiKey);
            treeMap.put("sign", signStr);
        }


        // The full URL is host followed by the path. For example, a host with no trailing slash
        // plus "/api/lottery/buy" gives the buy endpoint.
        return HttpUtil.post(this.host + api, treeMap, null, null);
    }

}
