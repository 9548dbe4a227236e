/*
 * Builds calls to a lottery contract on an Ethereum-style chain, then either signs them as
 * transactions or runs them as read-only calls. Each write method wraps its arguments in ABI types
 * and names a contract function with no outputs. It then hands that function to signTransaction,
 * which gets the nonce and gas price through SignManager and returns the signed result without
 * sending it. Each read method encodes a Function and runs eth_call at the latest block through a
 * Web3j client built on first use, then decodes the reply. The node URL, the client and the chain
 * ID are static fields, so getInstance must run before any signing or reading.
 */
package com.belrerel.lottery.sdk;

import com.belrerel.lottery.sdk.entity.DataInfo3;
import com.belrerel.web3j.sign.SignManager;
import com.belrerel.web3j.sign.SignRes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Uint;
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
public class ChainEngine {
    private static final Logger log = LoggerFactory.getLogger(ChainEngine.class);

    /**
     * The one shared instance, created by getInstance.
     */
    private static ChainEngine ins;
    /**
     * Node URL used for nonce, gas price and the read client. It is static, so the constructor's
     * assignment through this sets it for the whole class.
     */
    private static String web3jUrl;
    /**
     * Read client, left null until getWeb3j first needs it.
     */
    private static Web3j web3jService;
    /**
     * Chain ID used when signing. The default 1 selects the SignManager.sign overload that takes
     * no chain ID argument.
     */
    private static int ChainId = 1;

    private ChainEngine() {

    }

    private ChainEngine(String web3jUrl) {
        this.web3jUrl = web3jUrl;
    }

    /**
     * Only the first call's URL is kept. Later calls return the same object whatever URL they
     * pass.
     */
    public static ChainEngine getInstance(String web3jUrl) {
        if (ins == null) {
            ins = new ChainEngine(web3jUrl);
        }
        return ins;
    }

    /**
     * Writes the static ChainId, so the new value applies to all signing in ChainEngine from then
     * on.
     */
    public void setChainId(int chainId) {
        this.ChainId = chainId;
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
        String from = credentials.getAddress();

        // The nonce is asked for at the pending block tag, the standard tag that also counts
        // transactions that are not yet mined.
        BigInteger nonce = SignManager.getNonce(web3jUrl, from, DefaultBlockParameterName.PENDING);
        // Fixed gas limit of 4,700,000 for every call, whatever contract function is encoded.
        BigInteger gas = new BigInteger("4700000");
        BigInteger gasPrice = SignManager.getGasPrice(web3jUrl, false);

        SignRes signRes;
        // Any chain ID other than 1 goes to the overload that takes the flag true plus the chain
        // ID, and 1 uses the shorter overload. The value argument is zero in both cases, so no
        // ether is attached.
        if (ChainId != 1) {
            signRes = SignManager.sign(true, credentials, to,
                    nonce, gasPrice, gas, BigInteger.ZERO, function, ChainId);
        } else {
            signRes = SignManager.sign(credentials, to,
                    nonce, gasPrice, gas, BigInteger.ZERO, function);
        }

        // Logs the raw transaction and its hash. This method does no sending of its own, so
        // callers must broadcast the result themselves.
        log.info("tx=" + signRes.getRaw_transaction());
        log.info("hash=" + signRes.getTransaction_hash());
        return signRes;
    }

    /***
     * 认证设备：合约创建者对合约进行操作，允许设备地址对应的设备天mint/消耗token
     * @param credentials 合约创建者
     * @param contractAddress 合约地址
     * @param machineAddress 设备地址
     * @return
     * @throws Exception
     */
    public SignRes addEquipmentAddress(Credentials credentials, String contractAddress, String machineAddress) throws Exception {
        // The hex string is parsed into an ABI address. The function declares no outputs because
        // it goes out as a transaction, not a read.
        Address _machineAddress = new Address(machineAddress);

        Function function = new Function("addEquipmentAddress", Arrays.asList(_machineAddress),
                Collections.emptyList());

        return signTransaction(credentials, contractAddress, function);
    }

    /**
     * 删除认证设备：合约创建者对合约进行操作，不允许设备地址对应的设备天mint/消耗token
     * @param credentials 合约创建者
     * @param contractAddress 合约地址
     * @param machineAddress 设备地址
     * @return
     * @throws Exception
     */

    public SignRes deleteEquipmentAddress(Credentials credentials, String contractAddress, String machineAddress) throws Exception {
        // Encoded the same way as addEquipmentAddress; only the contract function name differs.
        Address _machineAddress = new Address(machineAddress);

        Function function = new Function("deleteEquipmentAddress", Arrays.asList(_machineAddress),
                Collections.emptyList());

        return signTransaction(credentials, contractAddress, function);
    }

    /**
     * 设置手续费接收地址：合约创建者对合约进行操作，设置手续费接收地址
     * @param credentials 合约创建者
     * @param contractAddress 合约地址
     * @param otherFeeAddress 手续费接收地址
     * @return
     * @throws Exception
     */

    public SignRes setOtherFeeReceiver(Credentials credentials, String contractAddress, String otherFeeAddress) throws Exception {
        // Encodes setOtherFeeReceiver with one address argument and signs it with the given
        // credentials.
        Address _otherFeeAddress = new Address(otherFeeAddress);

        Function function = new Function("setOtherFeeReceiver", Arrays.asList(_otherFeeAddress),
                Collections.emptyList());

        return signTransaction(credentials, contractAddress, function);
    }

    /**
     * 提走设备余额
     * @param credentials 合约创建者
     * @param contractAddress 合约地址
     * @param balance 数量
     * @return
     * @throws Exception
     */
    public SignRes withdraw(Credentials credentials, String contractAddress, double balance) throws Exception {
        // The double becomes its decimal string before scaling by 10^18. For example, 1.5 gives
        // "1.5" and then 1500000000000000000. A double holds about fifteen significant digits,
        // so longer amounts are rounded already. Any fraction left after scaling is dropped by
        // toBigInteger.
        BigDecimal balanceDecimal = Convert.toWei(balance + "", Convert.Unit.ETHER);
        Uint256 _balance = new Uint256(balanceDecimal.toBigInteger());

        Function function = new Function("withdraw", Arrays.asList(_balance),
                Collections.emptyList());

        return signTransaction(credentials, contractAddress, function);
    }

    /**
     * 购买彩票：购买彩票
     * @param credentials 用户
     * @param contractAddress 合约地址
     * @param amount 数量
     * @param otherFee 手续费
     * @param lotteryId 彩票编号
     * @param betDetail 下注信息，附加信息
     * @return
     * @throws Exception
     */
    public SignRes newLottery(Credentials credentials, String contractAddress, double amount,
                              double otherFee, String lotteryId, String betDetail) throws Exception {

        // The amount and the fee are each scaled by 10^18 from their decimal strings. For example,
        // 0.1 gives 100000000000000000, and any fraction left after scaling is dropped by
        // toBigInteger.
        BigDecimal amountDecimal = Convert.toWei(amount + "", Convert.Unit.ETHER);
        Uint256 _amount = new Uint256(amountDecimal.toBigInteger());

        BigDecimal otherFeeDecimal = Convert.toWei(otherFee + "", Convert.Unit.ETHER);
        Uint256 _otherFee = new Uint256(otherFeeDecimal.toBigInteger());

        Utf8String _lotteryId = new Utf8String(lotteryId);
        Utf8String _betDetail = new Utf8String(betDetail);

        // The order amount, fee, lotteryId, betDetail fixes the ABI encoding and must match the
        // contract's newLottery parameters.
        Function function = new Function("newLottery",
                Arrays.asList(_amount, _otherFee, _lotteryId, _betDetail),
                Collections.emptyList());

        return signTransaction(credentials, contractAddress, function);
    }

    /**
     * 兑换奖品：兑换奖品
     * @param credentials 设备
     * @param contractAddress 合约地址
     * @param lotteryId 彩票编号
     * @param balance 数量
     * @param prizeDetail 打印的奖品编号，附加信息
     * @return
     * @throws Exception
     */
    public SignRes claimPrize(Credentials credentials, String contractAddress, String lotteryId,
                              double balance, String prizeDetail) throws Exception {
        BigDecimal balanceDecimal = Convert.toWei(balance + "", Convert.Unit.ETHER);
        Uint256 _balance = new Uint256(balanceDecimal.toBigInteger());

        Utf8String _lotteryId = new Utf8String(lotteryId);
        Utf8String _prizeDetail = new Utf8String(prizeDetail);

        // Here the order is lotteryId, then the amount, then prizeDetail, unlike newLottery, where
        // the amounts come first.
        Function function = new Function("claimPrize",
                Arrays.asList(_lotteryId, _balance, _prizeDetail),
                Collections.emptyList());

        return signTransaction(credentials, contractAddress, function);
    }

    private static Web3j getWeb3j() {
        // One client is built on the first call from the static URL set by getInstance, then
        // reused.
        if (web3jService == null) {
            web3jService = Web3j.build(new HttpService(web3jUrl));
        }
        return web3jService;
    }

    /**
     * <p>获取调用请求体</p>
     *
     * @param from     发送方地址
     * @param to       智能合约地址
     * @param function 调用的方法
     * @return
     */
    public static Transaction getCallTransaction(String from, String to, Function function) {
        //数据域
        String dataHex = "0x0";
        // With no function the data field stays "0x0". Otherwise FunctionEncoder gives 0x, the
        // four-byte selector and the encoded arguments.
        if (function != null) {
            dataHex = FunctionEncoder.encode(function);
        }

        return getCallTransaction(from, to, dataHex);
    }

    /**
     * Builds an eth_call request from ready hex data. The read methods below pass null as the
     * sender.
     */
    public static Transaction getCallTransaction(String from, String to, String dataHex) {
        return Transaction.createEthCallTransaction(from, to, dataHex);
    }

    /**
     * 获取彩票的详细信息
     *
     * @param contractAddress 智能合约地址
     * @param lotteryId       彩票id
     * @return equiemnetAddress 设备地址, betDetail 下注详情
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public DataInfo3 lotteryInfo(String contractAddress, String lotteryId) throws Exception {

        Utf8String _lotteryId = new Utf8String(lotteryId);

        // Declares two outputs, an address and then a string, and the decoder returns them in that
        // order.
        Function function = new Function("lotteryInfo",
                Arrays.asList(_lotteryId),
                Arrays.asList(new TypeReference<Address>() {
                }, new TypeReference<Utf8String>() {
                })
        );

        Transaction transaction = getCallTransaction(null, contractAddress, function);

        // Blocks on the asynchronous call until the node answers. An RPC error in the reply is
        // rethrown as JsonRpcError.
        EthCall ethCall = getWeb3j().ethCall(transaction, DefaultBlockParameterName.LATEST).sendAsync().get();

        if (ethCall.hasError()) {
            throw new JsonRpcError(ethCall.getError());
        }
        String value = ethCall.getValue();

        List<Type> decode = FunctionReturnDecoder.decode(value, function.getOutputParameters());

        // If decoding yields no values, null is returned, so callers must check for it.
        if (decode != null && decode.size() > 0) {
            String equipmentAddressStr = decode.get(0).getValue().toString();
            String betDetailStr = decode.get(1).getValue().toString();


            DataInfo3 dataInfo3 = new DataInfo3();
            // Stored under the key "equiemnetAddress" exactly as written, so readers of the
            // DataInfo3 must use the same spelling.
            dataInfo3.putData("equiemnetAddress", equipmentAddressStr);
            dataInfo3.putData("betDetail", betDetailStr);

            return dataInfo3;
        }

        return null;
    }

    /**
     * @param contractAddress 彩票的智能合约地址
     * @param lotteryId       彩票id
     * @return prizeDetail 奖品编号，附加信息, 数量
     * @throws InterruptedException
     * @throws ExecutionException
     */

    public DataInfo3 claimPrizeInfo(String contractAddress, String lotteryId) throws Exception {

        Utf8String _lotteryId = new Utf8String(lotteryId);

        // Outputs are a string and an unsized Uint. Index 0 becomes prizeDetail, and index 1
        // becomes balance as the decimal string of the raw integer.
        Function function = new Function("claimPrizeInfo",
                Arrays.asList(_lotteryId),
                Arrays.asList(new TypeReference<Utf8String>() {
                }, new TypeReference<Uint>() {
                })
        );

        Transaction transaction = getCallTransaction(null, contractAddress, function);

        EthCall ethCall = getWeb3j().ethCall(transaction, DefaultBlockParameterName.LATEST).sendAsync().get();

        if (ethCall.hasError()) {
            throw new JsonRpcError(ethCall.getError());
        }
        String value = ethCall.getValue();

        List<Type> decode = FunctionReturnDecoder.decode(value, function.getOutputParameters());

        if (decode != null && decode.size() > 0) {
            String prizeDetailStr = decode.get(0).getValue().toString();
            String balanceStr = decode.get(1).getValue().toString();

            DataInfo3 dataInfo3 = new DataInfo3();
            dataInfo3.putData("prizeDetail", prizeDetailStr);
            dataInfo3.putData("balance", balanceStr);

            return dataInfo3;
        }

        return null;
    }

    /**
     * 获取合约金额
     *
     * @param contractAddress 智能合约地址
     * @return
     * @throws Exception
     */
    public BigInteger balance(String contractAddress) throws Exception {

        // The function has no inputs and no declared outputs; the hex reply is parsed directly
        // below instead of being decoded.
        Function function = new Function("balance",
                Collections.emptyList(),
                Collections.emptyList()
        );

        Transaction transaction = getCallTransaction(null, contractAddress, function);

        EthCall ethCall = getWeb3j().ethCall(transaction, DefaultBlockParameterName.LATEST).sendAsync().get();

        if (ethCall.hasError()) {
            throw new JsonRpcError(ethCall.getError());
        }
        String value = ethCall.getValue();

        // An empty reply "0x" has no digits for Numeric.toBigInt to parse, so it is read as zero.
        // The value is returned as the raw integer, not converted from wei.
        if (value.equals("0x")) {
            value = "0x0";
        }

        return Numeric.toBigInt(value);
    }


}
