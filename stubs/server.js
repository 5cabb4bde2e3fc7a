// Stand-in, not the real services: it plays the Huobi, OKEx, Coinbase and Bitstamp WebSocket feeds
// and the Sina USD/CNY quote on one local port, so that the back end can run on this machine.
// Each feed sends, every second, a frame for each channel subscribed on that connection, with the
// prices of prices.json beside this file (re-read on every frame, so it can be edited while this runs).
const fs = require('fs');
const http = require('http');
const path = require('path');
const zlib = require('zlib');
const { WebSocketServer } = require('ws');

const port = 8765; // the port that stubs/config names
const pricesFile = path.join(__dirname, 'prices.json');
let prices = {};

// "BTC-USDT", "btcusdt", "live_trades_btcusd" and "fx_susdcny" all name their pair in prices.json.
function priceOf(name) {
    try {
        prices = JSON.parse(fs.readFileSync(pricesFile, 'utf8'));
    } catch (e) {
        console.log('prices.json unreadable, keeping the last prices: ' + e.message);
    }
    const key = (s) => s.replace(/^(live_trades_|fx_s)/, '').replace('-', '').toLowerCase();
    const pair = Object.keys(prices).find((p) => key(p) === key(name));
    return pair && prices[pair];
}

// Per feed: the channels a client message subscribes to, and the frame sent for one channel.
const feeds = {
    '/huobi': {
        channels: (m) => (m.sub ? [m.sub.split('.')[1]] : []),
        frame: (pair, p) => zlib.gzipSync(JSON.stringify(
            { ch: `market.${pair}.kline.1min`, ts: Date.now(), tick: { open: p.open, close: p.price } })),
        ping: () => zlib.gzipSync(JSON.stringify({ ping: Date.now() })),
    },
    '/okex': {
        channels: (m) => (m.op === 'subscribe' ? [].concat(m.args).map((a) => a.split(':')[1]) : []),
        frame: (pair, p) => zlib.deflateRawSync(JSON.stringify({ table: 'spot/ticker',
            data: [{ instrument_id: pair, last: String(p.price), open_24h: String(p.open), timestamp: new Date() }] })),
    },
    '/coinbase': {
        channels: (m) => (m.type === 'subscribe' && m.channels.includes('ticker') ? m.product_ids : []),
        frame: (pair, p) => JSON.stringify({ type: 'ticker', product_id: pair, price: String(p.price), time: new Date() }),
    },
    '/bitstamp': {
        channels: (m) => (m.event === 'bts:subscribe' ? [m.data.channel] : []),
        frame: (channel, p) => JSON.stringify({ event: 'trade', channel,
            data: { price: p.price, price_str: String(p.price), timestamp: String(Math.floor(Date.now() / 1000)) } }),
    },
};

const server = http.createServer((req, res) => {
    // Sina: /list=fx_susdcny answers var hq_str_fx_susdcny="..."; with the open at field 5 and the rate at field 8.
    const codes = (req.url.split('list=')[1] || '').split(',').filter(Boolean);
    if (codes.length === 0) {
        res.writeHead(404).end();
        return;
    }
    res.writeHead(200, { 'Content-Type': 'text/plain' });
    res.end(codes.map((code) => {
        const p = priceOf(code);
        const fields = p ? [new Date().toTimeString().slice(0, 8), p.price, p.price, p.open, 0, p.open,
            Math.max(p.open, p.price), Math.min(p.open, p.price), p.price, code, new Date().toISOString().slice(0, 10)] : [];
        return `var hq_str_${code}="${fields.join(',')}";\n`;
    }).join(''));
});

new WebSocketServer({ server }).on('connection', (socket, req) => {
    const feed = feeds[req.url];
    if (!feed) {
        socket.close(1008, 'no feed at ' + req.url);
        return;
    }
    console.log(`${req.url}: open`);
    const channels = new Set();
    let ticks = 0;
    const timer = setInterval(() => {
        channels.forEach((channel) => {
            const p = priceOf(channel);
            if (p) {
                socket.send(feed.frame(channel, p));
            }
        });
        if (feed.ping && ++ticks % 5 === 0) {
            socket.send(feed.ping());
        }
    }, 1000);
    socket.on('message', (data) => {
        console.log(`${req.url}: ${data}`);
        try {
            feed.channels(JSON.parse(data)).forEach((c) => channels.add(c));
        } catch (e) {
            console.log(`${req.url}: not a subscription: ${e.message}`);
        }
    });
    socket.on('close', () => {
        clearInterval(timer);
        console.log(`${req.url}: closed`);
    });
});

server.listen(port, '127.0.0.1', () => console.log(`feed stand-in on 127.0.0.1:${port}`));
