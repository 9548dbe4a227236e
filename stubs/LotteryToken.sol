// SPDX-License-Identifier: MIT
// Stand-in for the lottery token contract (not served by any registry): the token and the lottery
// in one contract, with only the members that the SDK calls, plus the token's balanceOf.
pragma solidity ^0.8.0;

contract LotteryToken {
    address owner;
    address otherFeeReceiver;
    mapping(address => uint256) public balanceOf;
    mapping(address => mapping(address => uint256)) public allowance;
    mapping(address => bool) equipment;
    mapping(string => address) lotteryEquipment;
    mapping(string => string) betDetails;
    mapping(string => string) prizeDetails;
    mapping(string => uint256) prizes;

    event Transfer(address indexed from, address indexed to, uint256 value);
    event Approval(address indexed owner, address indexed spender, uint256 value);
    event EquipmentChanged(address indexed equipment, bool authorised);
    event OtherFeeReceiverChanged(address indexed receiver);
    event NewLottery(string lotteryId, address indexed equipment, uint256 amount, uint256 otherFee);
    event ClaimPrize(string lotteryId, address indexed equipment, uint256 balance);

    modifier onlyOwner() {
        require(msg.sender == owner, "owner only");
        _;
    }

    modifier onlyEquipment() {
        require(equipment[msg.sender], "device not authorised");
        _;
    }

    constructor(uint256 supply) {
        owner = msg.sender;
        otherFeeReceiver = msg.sender;
        balanceOf[msg.sender] = supply;
        emit Transfer(address(0), msg.sender, supply);
    }

    function move(address from, address to, uint256 value) internal {
        require(balanceOf[from] >= value, "balance too low");
        balanceOf[from] -= value;
        balanceOf[to] += value;
        emit Transfer(from, to, value);
    }

    function setAllowance(address spender, uint256 value) internal returns (bool) {
        allowance[msg.sender][spender] = value;
        emit Approval(msg.sender, spender, value);
        return true;
    }

    function transfer(address to, uint256 value) external returns (bool) {
        move(msg.sender, to, value);
        return true;
    }

    function increaseApproval(address spender, uint256 value) external returns (bool) {
        return setAllowance(spender, allowance[msg.sender][spender] + value);
    }

    function decreaseApproval(address spender, uint256 value) external returns (bool) {
        return setAllowance(spender, allowance[msg.sender][spender] - value);
    }

    function balance() external view returns (uint256) {
        return balanceOf[address(this)];
    }

    function addEquipmentAddress(address device) external onlyOwner {
        equipment[device] = true;
        emit EquipmentChanged(device, true);
    }

    function deleteEquipmentAddress(address device) external onlyOwner {
        equipment[device] = false;
        emit EquipmentChanged(device, false);
    }

    function setOtherFeeReceiver(address receiver) external onlyOwner {
        otherFeeReceiver = receiver;
        emit OtherFeeReceiverChanged(receiver);
    }

    function withdraw(uint256 value) external onlyOwner {
        move(address(this), owner, value);
    }

    function newLottery(uint256 amount, uint256 otherFee, string calldata lotteryId, string calldata betDetail)
        external onlyEquipment
    {
        move(msg.sender, address(this), amount);
        move(msg.sender, otherFeeReceiver, otherFee);
        lotteryEquipment[lotteryId] = msg.sender;
        betDetails[lotteryId] = betDetail;
        emit NewLottery(lotteryId, msg.sender, amount, otherFee);
    }

    function claimPrize(string calldata lotteryId, uint256 value, string calldata prizeDetail) external onlyEquipment {
        move(address(this), msg.sender, value);
        prizeDetails[lotteryId] = prizeDetail;
        prizes[lotteryId] = value;
        emit ClaimPrize(lotteryId, msg.sender, value);
    }

    function lotteryInfo(string calldata lotteryId) external view returns (address, string memory) {
        return (lotteryEquipment[lotteryId], betDetails[lotteryId]);
    }

    function claimPrizeInfo(string calldata lotteryId) external view returns (string memory, uint256) {
        return (prizeDetails[lotteryId], prizes[lotteryId]);
    }
}
