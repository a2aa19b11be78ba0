// Stand-in for the social network's API (its methods and VKScript `execute`), its sign-in
// (/authorize), the chat service (/v1/, /vk_login) and the audio and photo hosts, for tests.
// Run: node stubs/server.js PORT SEED  (PORT 0 picks a free port). Listens on 127.0.0.1 only and
// prints "listening <port>" when ready. All state is in memory, seeded from the JSON file; writes
// (audio.add/delete, wall.post, messages.send, chat setLogin/sendMessage) show in later reads.
'use strict';
const http = require('http');
const fs = require('fs');
const zlib = require('zlib');
const crypto = require('crypto');

const seed = JSON.parse(fs.readFileSync(process.argv[3] || __dirname + '/seed.json', 'utf8'));
const me = seed.me;
const tokens = new Map(seed.tokens.map(t => [t, me]));
const chatTokens = new Map(Object.entries(seed.chat.tokens));
const codes = new Map();
const photos = [];
let base = '';

const now = () => Math.floor(Date.now() / 1000);
const newToken = prefix => prefix + crypto.randomBytes(8).toString('hex');
const abs = u => (u && u.startsWith('/') ? base + u : u);
const num = (v, d) => (v === undefined || v === null || v === '' ? d : Number(v));
const ids = v => (v === undefined || v === null ? [] : String(v).split(',').filter(s => s !== '').map(Number));
const page = (list, p, d) => list.slice(num(p.offset, 0), num(p.offset, 0) + num(p.count, d));
const nextId = list => 1 + Math.max(0, ...list.map(x => x.id));
const key = a => (a.artist + '|' + a.title).toLowerCase();
const uniq = list => list.filter((a, i) => list.findIndex(b => key(b) === key(a)) === i);

class ApiError extends Error {
    constructor(code, msg, extra) { super(msg); this.code = code; this.extra = extra; }
}
const fail = (code, msg, extra) => { throw new ApiError(code, msg, extra); };

// ---- objects as the API shows them ----
function userObj(id) {
    const u = seed.users.find(x => x.id === id);
    return u && {id, first_name: u.first_name, last_name: u.last_name, sex: u.sex || 0, verified: u.verified || 0,
        has_photo: 1, photo_50: `${base}/img/u${id}_50.png`, photo_100: `${base}/img/u${id}_100.png`, online: 0,
        can_write_private_message: u.can_write_private_message === 0 ? 0 : 1, last_seen: u.last_seen};
}
function groupObj(id) {
    const g = seed.groups.find(x => x.id === Math.abs(id));
    return g && {id: g.id, name: g.name, screen_name: g.screen_name, type: 'page', is_closed: 0, has_photo: 1,
        photo_50: `${base}/img/g${g.id}_50.png`, photo_100: `${base}/img/g${g.id}_100.png`};
}
// An expired audio shows a dead address in lists; audio.getById (fresh) gives the working one.
function audioObj(a, fresh) {
    const o = {id: a.id, owner_id: a.owner_id, artist: a.artist, title: a.title, duration: a.duration, date: a.date,
        url: a.expired && !fresh ? `${base}/err404.php?audio=${a.owner_id}_${a.id}` : abs(a.url), genre_id: a.genre_id};
    if (a.lyrics_id) o.lyrics_id = a.lyrics_id;
    if (a.album_id) o.album_id = a.album_id;
    return o;
}
const audioList = (list, p, d) => ({count: list.length, items: page(list, p, d).map(a => audioObj(a))});
function findAudio(ref) {
    const [o, i] = String(ref).split('_').map(Number);
    return seed.audios.find(a => a.owner_id === o && a.id === i);
}
function dialogMsg(m, u) {
    const chat = m.peer_id > 2000000000 ? seed.chats.find(c => c.id === m.peer_id - 2000000000) : null;
    // chat_id is 0 for a user dialog, so the dialogs script's parseInt(chat_id) reads 0.
    return {id: m.id, date: m.date, out: m.from_id === u ? 1 : 0, user_id: chat ? m.from_id : m.peer_id, read_state: 1,
        title: chat ? chat.title : ' ... ', body: m.body, chat_id: chat ? chat.id : 0};
}

// ---- API methods: (params, user id) -> response value ----
const M = {
    'users.get': (p, u) => (p.user_ids !== undefined ? ids(p.user_ids) : [u]).map(userObj).filter(Boolean),
    'friends.get': (p, u) => {
        const list = u === me ? seed.friends : [];
        return {count: list.length, items: page(p.fields ? list.map(userObj).filter(Boolean) : list, p, 5000)};
    },
    'groups.get': (p, u) => {
        const list = u === me ? seed.my_groups : [];
        return {count: list.length, items: page(p.extended == 1 ? list.map(groupObj).filter(Boolean) : list, p, 1000)};
    },
    'groups.getById': p => ids(p.group_ids !== undefined ? p.group_ids : p.group_id).map(groupObj).filter(Boolean),
    'audio.get': (p, u) => {
        const owner = num(p.owner_id, u), album = num(p.album_id, 0);
        const list = seed.audios.filter(a => a.owner_id === owner && (!album || a.album_id === album));
        return audioList(list.sort((a, b) => b.date - a.date), p, 100);
    },
    'audio.getAlbums': (p, u) => {
        const list = seed.albums.filter(a => a.owner_id === num(p.owner_id, u));
        return {count: list.length, items: page(list, p, 50)};
    },
    'audio.getById': p => String(p.audios || '').split(',').map(findAudio).filter(Boolean).map(a => audioObj(a, true)),
    'audio.search': p => {
        const q = String(p.q || '').toLowerCase();
        return audioList(seed.audios.filter(a => (a.artist + ' ' + a.title).toLowerCase().includes(q)), p, 30);
    },
    // Popular: every distinct track, the ones most owners have first, then the newest.
    'audio.getPopular': p => {
        const copies = a => seed.audios.filter(b => key(b) === key(a)).length;
        return page(uniq(seed.audios).sort((a, b) => copies(b) - copies(a) || b.date - a.date), p, 100).map(a => audioObj(a));
    },
    // Recommendations: other owners' tracks the user lacks; with target_audio, its genre first.
    'audio.getRecommendations': (p, u) => {
        const mine = seed.audios.filter(a => a.owner_id === u).map(key);
        const t = p.target_audio ? findAudio(p.target_audio) : null;
        const list = uniq(seed.audios.filter(a => a.owner_id !== u && !mine.includes(key(a)) && (!t || key(a) !== key(t))));
        if (t) list.sort((a, b) => (b.genre_id === t.genre_id) - (a.genre_id === t.genre_id));
        return audioList(list, p, 100);
    },
    'audio.getLyrics': p => {
        const text = seed.lyrics[String(p.lyrics_id)];
        return text === undefined ? fail(100, 'One of the parameters specified was missing or invalid: lyrics_id')
            : {lyrics_id: num(p.lyrics_id), text};
    },
    'audio.add': (p, u) => {
        const a = findAudio(p.owner_id + '_' + p.audio_id) || fail(15, 'Access denied: audio not found');
        const copy = Object.assign({}, a, {id: nextId(seed.audios.filter(x => x.owner_id === u)), owner_id: u, date: now()});
        delete copy.album_id;
        seed.audios.push(copy);
        return copy.id;
    },
    'audio.delete': (p, u) => {
        const a = findAudio(p.owner_id + '_' + p.audio_id);
        if (!a || a.owner_id !== u) fail(15, 'Access denied');
        seed.audios.splice(seed.audios.indexOf(a), 1);
        return 1;
    },
    // Audio feed: posts with audios by the user, friends and groups (or by source_ids), newest first.
    'newsfeed.get': (p, u) => {
        const from = p.source_ids !== undefined ? ids(p.source_ids) : [u].concat(seed.friends, seed.my_groups.map(g => -g));
        const posts = seed.posts.filter(x => from.includes(x.owner_id)).map(x => ({x, audios: x.audios.map(findAudio).filter(Boolean)}))
            .filter(e => e.audios.length).sort((a, b) => b.x.date - a.x.date);
        const items = page(posts, p, 50).map(({x, audios}) => ({type: 'audio', source_id: x.owner_id, post_id: x.id, date: x.date,
            audio: {count: audios.length, items: audios.map(a => audioObj(a))}}));
        const owners = [...new Set(items.map(i => i.source_id))];
        return {items, profiles: owners.filter(o => o > 0).map(userObj).filter(Boolean),
            groups: owners.filter(o => o < 0).map(groupObj).filter(Boolean)};
    },
    'wall.post': (p, u) => {
        const owner = num(p.owner_id, u);
        const post = {id: nextId(seed.posts.filter(x => x.owner_id === owner)), owner_id: owner, date: now(), text: p.message || '',
            audios: [...String(p.attachments || '').matchAll(/audio(-?\d+_\d+)/g)].map(m => m[1])};
        seed.posts.push(post);
        return {post_id: post.id};
    },
    // Read back by the tests: the owner's posts, newest first, with their audios attached.
    'wall.get': (p, u) => {
        const list = seed.posts.filter(x => x.owner_id === num(p.owner_id, u)).sort((a, b) => b.date - a.date || b.id - a.id);
        return {count: list.length, items: page(list, p, 20).map(x => ({id: x.id, owner_id: x.owner_id, from_id: x.owner_id, date: x.date,
            text: x.text, attachments: x.audios.map(findAudio).filter(Boolean).map(a => ({type: 'audio', audio: audioObj(a)}))}))};
    },
    'messages.send': (p, u) => {
        const peer = num(p.peer_id, 0) || fail(100, 'One of the parameters specified was missing or invalid: peer_id');
        const m = {id: nextId(seed.messages), peer_id: peer, from_id: u, date: now(), body: p.message || '', attachment: p.attachment || ''};
        seed.messages.push(m);
        return m.id;
    },
    // One dialog per peer, shown by its latest message, newest first.
    'messages.getDialogs': (p, u) => {
        const last = new Map();
        for (const m of seed.messages) last.set(m.peer_id, m);
        const list = [...last.values()].sort((a, b) => b.id - a.id);
        return {count: list.length, items: page(list, p, 20).map(m => ({message: dialogMsg(m, u)}))};
    },
    'messages.getChat': p => ids(p.chat_ids !== undefined ? p.chat_ids : p.chat_id).map(id => seed.chats.find(c => c.id === id))
        .filter(Boolean).map(c => ({id: c.id, type: 'chat', title: c.title, admin_id: c.users[0],
            users: p.fields ? c.users.map(userObj).filter(Boolean) : c.users})),
    'execute.start': () => ({new_app: seed.new_app || ''}),
    // VKScript is run as JavaScript: API.<section>.<method>(params) gives that method's response
    // (false on an error), Args holds the posted parameters.
    'execute': (p, u) => {
        const API = {};
        for (const name of Object.keys(M).filter(n => n.includes('.'))) {
            const [s, m] = name.split('.');
            (API[s] = API[s] || {})[m] = q => {
                try { return call(name, q || {}, u); } catch (e) { return false; }
            };
        }
        try {
            const r = new Function('API', 'Args', String(p.code || ''))(API, p);
            return r === undefined ? null : r;
        } catch (e) {
            return fail(13, 'Runtime error occurred during code invocation: ' + e.message);
        }
    },
};

function call(name, p, u) {
    const f = M[name] || fail(3, 'Unknown method passed');
    const c = seed.captcha;
    if (c && c.methods.includes(name) && !(String(p.captcha_sid) === c.sid && String(p.captcha_key) === c.key)) {
        fail(14, 'Captcha needed', {captcha_sid: c.sid, captcha_img: `${base}/img/captcha.png?sid=${c.sid}`});
    }
    return f(p, u);
}

function vk(res, name, p) {
    let out;
    try {
        const u = tokens.get(p.access_token) || fail(5, 'User authorization failed: invalid access_token.');
        out = {response: call(name, p, u)};
    } catch (e) {
        if (!(e instanceof ApiError)) throw e;
        const params = [{key: 'method', value: name}].concat(Object.entries(p).filter(([k]) => k !== 'access_token' && k !== 'code')
            .map(([k, v]) => ({key: k, value: v})));
        out = {error: Object.assign({error_code: e.code, error_msg: e.message, request_params: params}, e.extra)};
    }
    json(res, out);
}

// ---- chat service ----
// An anonymous message hides its sender (from_id 2, out 0), from the sender as well.
function chatMsg(m, u) {
    const gone = m.delete_at && m.delete_at <= now();
    const o = {id: m.id, chat_id: m.chat_id, from_id: m.anon ? 2 : m.from_id, message: gone ? '' : m.message,
        out: m.from_id === u && !m.anon ? 1 : 0, text_size: m.text_size || 0, snap: gone ? 2 : m.delete_at ? 1 : 0, views: m.views || 0, date: m.date};
    const who = m.anon ? {id: 2, name: 'Аноним', photo: '/img/anon.png'} : seed.chat.users.find(x => x.id === m.from_id);
    if (who) o.from = {id: who.id, name: who.name, photo: abs(who.photo)};
    if (m.photo && !gone) {
        Object.assign(o, {photo_url: `${base}/photos/${m.photo}.jpg`, photo_thumb: `${base}/photos/${m.photo}.jpg`,
            photo_width: m.width, photo_height: m.height});
    }
    return o;
}
const chatMessages = id => seed.chat.messages.filter(m => m.chat_id === id);

const C = {
    setLogin: (p, u) => {
        const user = seed.chat.users.find(x => x.id === u) || seed.chat.users[seed.chat.users.push({id: u}) - 1];
        Object.assign(user, {name: p.name || 'vk.com/' + u, photo: p.photo || ''});
        return {saved: 1};
    },
    // Dialogs that have messages, the latest activity first, 20 a page.
    getDialogs: (p, u) => ({items: seed.chat.dialogs.map(d => ({d, m: chatMessages(d.id).pop()})).filter(e => e.m)
        .sort((a, b) => b.m.id - a.m.id).slice(num(p.offset, 0), num(p.offset, 0) + 20)
        .map(({d, m}) => ({id: d.id, type: d.type || 1, title: d.title, photo: abs(d.photo), message: chatMsg(m, u)}))}),
    // last_id > 0: only newer messages, oldest first; last_id 0: the full load, newest first.
    getMessages: (p, u) => {
        const last = num(p.last_id, 0), all = chatMessages(num(p.id, 0));
        const list = last > 0 ? all.filter(m => m.id > last) : all.reverse().slice(num(p.offset, 0), num(p.offset, 0) + 100);
        const r = {items: list.map(m => chatMsg(m, u))};
        const waits = all.filter(m => m.delete_at > now()).map(m => m.delete_at - now());
        if (waits.length) r.next_update = Math.min(...waits) + 1;
        return r;
    },
    sendMessage: (p, u, file) => {
        const chatId = num(p.id, 0);
        if (!seed.chat.dialogs.some(d => d.id === chatId)) return {error: 'unknown chat'};
        const m = {id: nextId(seed.chat.messages), chat_id: chatId, from_id: u, anon: p.anon == 1, message: p.text || '', date: now()};
        if (p.size) m.text_size = num(p.size, 0);
        if (p.delete) m.delete_at = now() + num(p.delete, 0);
        if (file) {
            photos.push(file);
            Object.assign(m, {photo: photos.length}, imageSize(file));
        }
        seed.chat.messages.push(m);
        return {item: chatMsg(m, u)};
    },
};

function chat(req, res, q, body) {
    const type = req.headers['content-type'] || '';
    const p = Object.assign({}, q, type.startsWith('multipart/') ? {} : form(body));
    const file = type.startsWith('multipart/') ? multipartFile(body, type) : null;
    if (!chatTokens.has(p.access_token)) return json(res, {done: false, error_code: 2, error: 'invalid access_token'});
    const f = C[p.method];
    if (!f) return json(res, {done: false, error_code: 3, error: 'unknown method'});
    json(res, Object.assign({done: true}, f(p, Number(chatTokens.get(p.access_token)), file)));
}

// The body of the part with a file name (else the first part), whatever the field is called.
function multipartFile(body, type) {
    const mark = Buffer.from('--' + /boundary="?([^";]+)/.exec(type)[1]);
    const parts = [];
    for (let i = body.indexOf(mark), j; i >= 0 && (j = body.indexOf(mark, i + mark.length)) >= 0; i = j) {
        parts.push(body.subarray(i + mark.length + 2, j - 2));
    }
    const head = x => x.subarray(0, x.indexOf('\r\n\r\n')).toString();
    const part = parts.find(x => /filename=/.test(head(x))) || parts[0];
    return part ? part.subarray(part.indexOf('\r\n\r\n') + 4) : null;
}

// Width and height of a PNG or JPEG; 200x200 when unknown.
function imageSize(b) {
    try {
        if (b.readUInt32BE(0) === 0x89504e47) return {width: b.readUInt32BE(16), height: b.readUInt32BE(20)};
        for (let i = 2; b[i] === 0xff; i += 2 + b.readUInt16BE(i + 2)) {
            const t = b[i + 1];
            if (t >= 0xc0 && t <= 0xcf && t !== 0xc4 && t !== 0xc8 && t !== 0xcc) {
                return {width: b.readUInt16BE(i + 7), height: b.readUInt16BE(i + 5)};
            }
        }
    } catch (e) { /* unknown format */ }
    return {width: 200, height: 200};
}

// ---- files: silent MP3, plain PNG ----
const mp3Cache = new Map();
// MPEG-1 Layer III, 128 kbps, 44.1 kHz frames of 417 bytes: a header and zeros (silence).
function mp3(total) {
    if (!mp3Cache.has(total)) {
        const b = Buffer.alloc(total);
        for (let i = 0; i + 417 <= total; i += 417) b.writeUInt32BE(0xfffb9064, i);
        mp3Cache.set(total, b);
    }
    return mp3Cache.get(total);
}

function audioFile(req, res, path) {
    const a = seed.audios.find(x => x.url === path);
    if (!a) return send(res, 404, 'text/plain', 'not found');
    const total = a.duration * 16000, h = {'Accept-Ranges': 'bytes'};
    let start = 0, end = total - 1, code = 200;
    const r = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
    if (r) {
        if (r[1]) {
            start = Number(r[1]);
            if (r[2]) end = Math.min(Number(r[2]), total - 1);
        } else start = Math.max(0, total - Number(r[2]));
        if (start > end) return send(res, 416, 'text/plain', '', {'Content-Range': `bytes */${total}`});
        code = 206;
        h['Content-Range'] = `bytes ${start}-${end}/${total}`;
    }
    send(res, code, 'audio/mpeg', mp3(total).subarray(start, end + 1), h);
}

const COLOURS = [[0x4a, 0x76, 0xa8], [0xd9, 0x5b, 0x4a], [0x4c, 0xaf, 0x7a], [0xe8, 0xa1, 0x3a], [0x8e, 0x6a, 0xc8], [0x3f, 0xa7, 0xb5]];
// A 64x64 PNG of one colour: light grey for the captcha, else picked from the name.
function png(name) {
    const rgb = name.includes('captcha') ? [0xdd, 0xdd, 0xdd] : COLOURS[crypto.createHash('md5').update(name).digest()[0] % COLOURS.length];
    const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(64).fill(rgb).flat())]);
    const chunk = (type, data) => {
        const td = Buffer.concat([Buffer.from(type), data]), out = Buffer.alloc(td.length + 8);
        out.writeUInt32BE(data.length, 0);
        td.copy(out, 4);
        out.writeUInt32BE(zlib.crc32(td), td.length + 4);
        return out;
    };
    const ihdr = Buffer.from([0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0]);
    return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(64).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

// ---- HTTP ----
const form = body => Object.fromEntries(new URLSearchParams(body.toString('utf8')));
function send(res, code, type, data, headers) {
    res.writeHead(code, Object.assign({'Content-Type': type, 'Content-Length': Buffer.byteLength(data)}, headers));
    res.end(res.req.method === 'HEAD' ? undefined : data);
}
const json = (res, obj) => send(res, 200, 'application/json; charset=utf-8', JSON.stringify(obj));
const redirect = (res, location) => send(res, 302, 'text/plain', '', {Location: location});

function route(req, res, body) {
    const url = new URL(req.url, base), path = url.pathname, q = Object.fromEntries(url.searchParams);
    if (path.startsWith('/method/')) return vk(res, path.replace(/^\/method\/+/, ''), Object.assign(q, form(body)));
    if (path === '/authorize') {
        // Signs in the seed's user at once: a token in the fragment, or a code for the chat service.
        const to = q.redirect_uri || '';
        if (q.response_type === 'code') {
            const c = newToken('c');
            codes.set(c, me);
            return redirect(res, to + (to.includes('?') ? '&' : '?') + 'code=' + c);
        }
        const t = newToken('vk');
        tokens.set(t, me);
        return redirect(res, `${to}#access_token=${t}&expires_in=0&user_id=${me}`);
    }
    if (path === '/vk_login') {
        const u = codes.get(q.code);
        if (!u) return send(res, 400, 'text/plain', 'invalid code');
        codes.delete(q.code);
        const t = newToken('ch');
        chatTokens.set(t, u);
        return redirect(res, `http://chats.example/blank.html#access_token=${t}&user_id=${u}&expires_in=0`);
    }
    if (path === '/v1/' || path === '/v1') return chat(req, res, q, body);
    if (path.startsWith('/audio/')) return audioFile(req, res, path);
    if (path.startsWith('/img/') && path.endsWith('.png')) return send(res, 200, 'image/png', png(path));
    const photo = /^\/photos\/(\d+)\.jpg$/.exec(path);
    if (photo && photos[photo[1] - 1]) {
        const b = photos[photo[1] - 1];
        return send(res, 200, b[0] === 0x89 ? 'image/png' : 'image/jpeg', b);
    }
    send(res, 404, 'text/plain', 'not found');
}

const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => {
        try {
            route(req, res, Buffer.concat(chunks));
        } catch (e) {
            send(res, 500, 'text/plain', String(e.stack));
        }
    });
});
server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
    base = 'http://127.0.0.1:' + server.address().port;
    console.log('listening ' + server.address().port);
});
