// Part of the stand-ins (stubs/start runs it): compiles LotteryToken.sol with solc-js and deploys it
// from the node's first account, then prints the contract's address.
const fs = require('fs');
const path = require('path');
const solc = require('solc');

const nodeUrl = process.argv[2];

async function rpc(method, params) {
  const res = await fetch(nodeUrl, {
    method: 'POST',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({ jsonrpc: '2.0', id: 1, method, params }),
  });
  const body = await res.json();
  if (body.error) throw new Error(method + ': ' + body.error.message);
  return body.result;
}

async function main() {
  const input = {
    language: 'Solidity',
    sources: { 'LotteryToken.sol': { content: fs.readFileSync(path.join(__dirname, 'LotteryToken.sol'), 'utf8') } },
    settings: { outputSelection: { '*': { '*': ['evm.bytecode.object'] } } },
  };
  const output = JSON.parse(solc.compile(JSON.stringify(input)));
  const errors = (output.errors || []).filter((e) => e.severity === 'error');
  if (errors.length) throw new Error(errors.map((e) => e.formattedMessage).join('\n'));
  const bytecode = output.contracts['LotteryToken.sol'].LotteryToken.evm.bytecode.object;
  // constructor(uint256 supply): a billion tokens of 18 decimals
  const supply = (10n ** 27n).toString(16).padStart(64, '0');
  const [from] = await rpc('eth_accounts', []);
  const hash = await rpc('eth_sendTransaction', [{ from, data: '0x' + bytecode + supply, gas: '0x2dc6c0' }]);
  let receipt = null;
  for (let i = 0; i < 100 && !receipt; i++) {
    receipt = await rpc('eth_getTransactionReceipt', [hash]);
    if (!receipt) await new Promise((resolve) => setTimeout(resolve, 100));
  }
  if (!receipt || receipt.status !== '0x1') throw new Error('deployment failed: ' + JSON.stringify(receipt));
  console.log(receipt.contractAddress);
}

main().catch((e) => {
  console.error(e.message);
  process.exit(1);
});
