// Stand-in for the lottery platform's HTTP API (not served by any registry), started by stubs/start.
// It checks each form's sign as SignalUtils makes it, sends signed transactions to the node, keeps
// buys and exchanges in memory under lottery_id, and answers JSON.
const http = require('http');
const crypto = require('crypto');

const port = Number(process.env.LOTTERY_PLATFORM_PORT || 18080);
const apiId = process.env.LOTTERY_API_ID;
const apiKey = process.env.LOTTERY_API_KEY;
const nodeUrl = process.env.LOTTERY_NODE_URL;
const records = {};

function sign(api, fields) {
  const pairs = Object.keys(fields).filter((k) => k !== 'sign').sort().map((k) => k + '=' + fields[k] + '&');
  return crypto.createHash('sha256').update(api + '?' + pairs.join('') + 'key=' + apiKey, 'utf8').digest('hex');
}

async function sendRaw(raw) {
  const res = await fetch(nodeUrl, {
    method: 'POST',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({ jsonrpc: '2.0', id: 1, method: 'eth_sendRawTransaction', params: [raw] }),
  });
  const body = await res.json();
  if (body.error) throw new Error(body.error.message);
  return body.result;
}

async function handle(api, fields) {
  if (fields.sign !== sign(api, fields)) return [401, { code: 401, msg: 'sign error' }];
  if (api === '/api/chain/getInfo') {
    const record = records[fields.lottery_id];
    return record ? [200, { code: 0, msg: 'success', data: record }] : [404, { code: 404, msg: 'lottery not found' }];
  }
  const kind = { '/api/lottery/recharge': 'recharge', '/api/lottery/buy': 'buy', '/api/lottery/exchange': 'exchange' }[api];
  if (!kind) return [404, { code: 404, msg: 'no such api' }];
  if (fields.apiId !== apiId) return [401, { code: 401, msg: 'unknown apiId' }];
  const hash = await sendRaw(fields.signature_information);
  if (kind !== 'recharge') {
    const { machine_id, machine_name, callback_url } = fields;
    records[fields.lottery_id] = { ...records[fields.lottery_id], [kind]: { machine_id, machine_name, callback_url, hash } };
  }
  return [200, { code: 0, msg: 'success', data: { hash } }];
}

http.createServer((req, res) => {
  let body = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => (body += chunk));
  req.on('end', async () => {
    let answer;
    try {
      answer = await handle(req.url, Object.fromEntries(new URLSearchParams(body)));
    } catch (e) {
      answer = [500, { code: 500, msg: e.message }];
    }
    res.writeHead(answer[0], { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(answer[1]));
  });
}).listen(port, '127.0.0.1');
