// Stands in for the ConnectyCube SDK's server: the chat backend that the app's ConnectyCube stand-in
// (stubs/android/com/connectycube) talks to, mounted by index.js under /cube/.
//
// Data lives in PostgreSQL (the server's own database) in tables cube_*; every
// query takes its values as parameters. Clients sign in (POST /cube/session) and send the token
// they get in the CB-Token header. Live delivery is by polling GET /cube/events.
//
// Routes (JSON unless said otherwise):
//   POST   /cube/session                 {id, password} -> {token, user, lastEventSeq}; 401 on a wrong password
//   DELETE /cube/session                 ends the session of the token
//   GET    /cube/users?ids=1,2&page&per_page
//   GET    /cube/dialogs?type=3&limit&skip&occupants_ids[all]=1,2
//   POST   /cube/dialogs                 {type: 3, occupantsIds: [peer]} -> the dialog (an existing private one is reused)
//   DELETE /cube/dialogs/:id             hides the dialog for the caller (a new message shows it again)
//   GET    /cube/dialogs/:id/messages?skip&limit&sort_desc=date_sent
//   POST   /cube/dialogs/:id/messages    {id?, body, attachments, dateSent, saveToHistory, markable} -> stored message
//   POST   /cube/messages/read           {dialogId, messageId} -> marks read (and delivered)
//   GET    /cube/events?after=SEQ        the caller's events after SEQ; marks messages to the caller delivered
//   POST   /cube/files?name&public=1     raw bytes (Content-Type of the file) -> {id, uid, isPublic}
//   GET    /cube/files/:uid              the bytes (public files without a token)
'use strict';

const crypto = require('crypto');
const express = require('express');
const { Pool } = require('pg');

const DATABASE_URI = 'postgres://parse:parse@localhost:5432/parse';
const PRIVATE = 3;
const TOKEN_HEADER = 'cb-token';

const pool = new Pool({ connectionString: DATABASE_URI });
pool.on('error', err => console.error('cube: idle database client error', err));

const SCHEMA = [
  `CREATE TABLE IF NOT EXISTS cube_users (
     id SERIAL PRIMARY KEY,
     parse_user_id TEXT NOT NULL UNIQUE,
     login TEXT,
     password TEXT NOT NULL,
     created_at TIMESTAMPTZ NOT NULL DEFAULT now())`,
  `CREATE TABLE IF NOT EXISTS cube_sessions (
     token TEXT PRIMARY KEY,
     user_id INTEGER NOT NULL REFERENCES cube_users(id) ON DELETE CASCADE,
     created_at TIMESTAMPTZ NOT NULL DEFAULT now())`,
  `CREATE TABLE IF NOT EXISTS cube_dialogs (
     id TEXT PRIMARY KEY,
     type INTEGER NOT NULL,
     name TEXT,
     user_id INTEGER NOT NULL,
     occupants_ids INTEGER[] NOT NULL,
     hidden_for INTEGER[] NOT NULL DEFAULT '{}',
     last_message TEXT,
     last_message_date_sent BIGINT,
     last_message_user_id INTEGER,
     created_at TIMESTAMPTZ NOT NULL DEFAULT now(),
     updated_at TIMESTAMPTZ NOT NULL DEFAULT now())`,
  `CREATE INDEX IF NOT EXISTS cube_dialogs_occupants ON cube_dialogs USING GIN (occupants_ids)`,
  `CREATE TABLE IF NOT EXISTS cube_messages (
     seq BIGSERIAL UNIQUE,
     id TEXT PRIMARY KEY,
     dialog_id TEXT NOT NULL REFERENCES cube_dialogs(id) ON DELETE CASCADE,
     sender_id INTEGER NOT NULL,
     recipient_id INTEGER,
     body TEXT NOT NULL DEFAULT '',
     attachments JSONB NOT NULL DEFAULT '[]',
     date_sent BIGINT NOT NULL,
     save_to_history BOOLEAN NOT NULL DEFAULT true,
     markable BOOLEAN NOT NULL DEFAULT false,
     delivered_ids INTEGER[] NOT NULL DEFAULT '{}',
     read_ids INTEGER[] NOT NULL DEFAULT '{}',
     created_at TIMESTAMPTZ NOT NULL DEFAULT now())`,
  `CREATE INDEX IF NOT EXISTS cube_messages_dialog ON cube_messages (dialog_id, date_sent, seq)`,
  `CREATE TABLE IF NOT EXISTS cube_events (
     seq BIGSERIAL PRIMARY KEY,
     user_id INTEGER NOT NULL,
     type TEXT NOT NULL,
     dialog_id TEXT NOT NULL,
     payload JSONB NOT NULL,
     created_at TIMESTAMPTZ NOT NULL DEFAULT now())`,
  `CREATE INDEX IF NOT EXISTS cube_events_user ON cube_events (user_id, seq)`,
  `CREATE TABLE IF NOT EXISTS cube_files (
     id SERIAL PRIMARY KEY,
     uid TEXT NOT NULL UNIQUE,
     owner_id INTEGER,
     name TEXT,
     content_type TEXT NOT NULL,
     size INTEGER NOT NULL,
     is_public BOOLEAN NOT NULL,
     data BYTEA NOT NULL,
     created_at TIMESTAMPTZ NOT NULL DEFAULT now())`,
];

let ready = null;

/** Creates the tables once per process (retried after a failure). */
function schema() {
  if (!ready) {
    ready = transaction(async db => {
      await db.query('SELECT pg_advisory_xact_lock(hashtext($1))', ['cube_schema']);
      for (const sql of SCHEMA) await db.query(sql);
    }).catch(err => {
      ready = null;
      throw err;
    });
  }
  return ready;
}

async function transaction(work) {
  const db = await pool.connect();
  try {
    await db.query('BEGIN');
    const result = await work(db);
    await db.query('COMMIT');
    return result;
  } catch (err) {
    await db.query('ROLLBACK').catch(() => {});
    throw err;
  } finally {
    db.release();
  }
}

/** 24 hex digits: seconds, then random, like the ids of the SDK's server. */
function objectId() {
  return Math.floor(Date.now() / 1000).toString(16).padStart(8, '0') + crypto.randomBytes(8).toString('hex');
}

function httpError(status, message) {
  const err = new Error(message);
  err.status = status;
  return err;
}

function toInt(value, fallback) {
  const n = Number.parseInt(value, 10);
  return Number.isFinite(n) ? n : fallback;
}

function intList(value) {
  if (value === undefined || value === null) return [];
  const parts = Array.isArray(value) ? value : String(value).split(',');
  return parts.map(v => Number.parseInt(v, 10)).filter(n => Number.isFinite(n));
}

function ms(date) {
  return date ? new Date(date).getTime() : 0;
}

function messageJson(row) {
  return {
    id: row.id,
    dialogId: row.dialog_id,
    body: row.body || '',
    dateSent: Number(row.date_sent),
    senderId: row.sender_id,
    recipientId: row.recipient_id,
    deliveredIds: (row.delivered_ids || []).map(Number),
    readIds: (row.read_ids || []).map(Number),
    attachments: row.attachments || [],
    saveToHistory: row.save_to_history,
    markable: row.markable,
  };
}

function dialogJson(row, viewerId) {
  const occupants = (row.occupants_ids || []).map(Number);
  const peer = occupants.find(id => id !== viewerId);
  const name = row.type === PRIVATE
    ? (row.peer_login || (peer !== undefined ? `User ${peer}` : ''))
    : (row.name || '');
  return {
    dialogId: row.id,
    type: row.type,
    name,
    occupantsIds: occupants,
    userId: row.user_id,
    recipientId: peer !== undefined ? peer : null,
    lastMessage: row.last_message,
    lastMessageDateSent: row.last_message_date_sent === null ? null : Number(row.last_message_date_sent),
    lastMessageUserId: row.last_message_user_id,
    createdAt: ms(row.created_at),
    updatedAt: ms(row.updated_at),
    unreadMessageCount: Number(row.unread || 0),
  };
}

// Columns of a dialog as seen by user $1: the peer's login (a private dialog's name) and the unread count.
const DIALOG_COLUMNS = `d.*,
  (SELECT u.login FROM cube_users u WHERE u.id = ANY(d.occupants_ids) AND u.id <> $1 ORDER BY u.id LIMIT 1) AS peer_login,
  (SELECT count(*) FROM cube_messages m
     WHERE m.dialog_id = d.id AND m.save_to_history AND m.sender_id <> $1 AND NOT ($1 = ANY(m.read_ids))) AS unread`;

async function loadDialog(db, dialogId, viewerId) {
  const { rows } = await db.query(`SELECT ${DIALOG_COLUMNS} FROM cube_dialogs d WHERE d.id = $2`, [viewerId, dialogId]);
  return rows[0] || null;
}

/** The dialog, if the user is one of its occupants; 404 otherwise. */
async function occupiedDialog(db, dialogId, userId) {
  const { rows } = await db.query(
    'SELECT * FROM cube_dialogs WHERE id = $1 AND $2 = ANY(occupants_ids)', [dialogId, userId]);
  if (!rows[0]) throw httpError(404, 'Dialog not found');
  return rows[0];
}

async function addEvent(db, userId, type, dialogId, payload) {
  await db.query(
    'INSERT INTO cube_events (user_id, type, dialog_id, payload) VALUES ($1, $2, $3, $4)',
    [userId, type, dialogId, JSON.stringify(payload)]);
}

/** Tells the senders of the given messages (rows just marked delivered) that userId got them. */
async function emitDelivered(db, rows, userId) {
  for (const row of rows) {
    await addEvent(db, row.sender_id, 'delivered', row.dialog_id, { messageId: row.id, userId });
  }
}

async function authenticate(req) {
  const token = req.get(TOKEN_HEADER);
  if (!token) throw httpError(401, 'Token is required');
  const { rows } = await pool.query('SELECT user_id FROM cube_sessions WHERE token = $1', [token]);
  if (!rows[0]) throw httpError(401, 'Session does not exist');
  return rows[0].user_id;
}

/** Route handler that needs a signed-in user: handler(req, res, userId). */
function authed(handler) {
  return async (req, res) => {
    const userId = await authenticate(req);
    await handler(req, res, userId);
  };
}

function createRouter() {
  const router = express.Router();

  router.use(async (req, res, next) => {
    try {
      await schema();
      next();
    } catch (err) {
      next(err);
    }
  });

  // Files first: their bodies are raw bytes, not JSON.
  router.post('/files', express.raw({ type: () => true, limit: '25mb' }), authed(async (req, res, userId) => {
    const data = Buffer.isBuffer(req.body) ? req.body : Buffer.alloc(0);
    if (data.length === 0) throw httpError(422, 'File is empty');
    const uid = crypto.randomBytes(16).toString('hex');
    const contentType = req.get('content-type') || 'application/octet-stream';
    const isPublic = ['1', 'true'].includes(String(req.query.public));
    const name = req.query.name ? String(req.query.name) : null;
    const { rows } = await pool.query(
      `INSERT INTO cube_files (uid, owner_id, name, content_type, size, is_public, data)
       VALUES ($1, $2, $3, $4, $5, $6, $7) RETURNING id`,
      [uid, userId, name, contentType, data.length, isPublic, data]);
    res.status(201).json({ id: rows[0].id, uid, isPublic });
  }));

  router.get('/files/:uid', async (req, res) => {
    const { rows } = await pool.query(
      'SELECT name, content_type, is_public, data FROM cube_files WHERE uid = $1', [req.params.uid]);
    const file = rows[0];
    if (!file) throw httpError(404, 'File not found');
    if (!file.is_public) await authenticate(req);
    res.set('Content-Type', file.content_type);
    res.send(file.data);
  });

  router.use(express.json({ limit: '1mb' }));

  router.post('/session', async (req, res) => {
    const body = req.body || {};
    const { rows: [user] } = await pool.query(
      'SELECT id, login, password FROM cube_users WHERE id = $1', [toInt(body.id, 0)]);
    if (!user || String(body.password) !== user.password) {
      throw httpError(401, 'Unauthorized');
    }
    const token = crypto.randomBytes(24).toString('hex');
    await pool.query('INSERT INTO cube_sessions (token, user_id) VALUES ($1, $2)', [token, user.id]);
    const { rows: [last] } = await pool.query(
      'SELECT COALESCE(MAX(seq), 0) AS seq FROM cube_events WHERE user_id = $1', [user.id]);
    res.status(201).json({ token, user: { id: user.id, login: user.login }, lastEventSeq: Number(last.seq) });
  });

  router.delete('/session', async (req, res) => {
    await authenticate(req);
    await pool.query('DELETE FROM cube_sessions WHERE token = $1', [req.get(TOKEN_HEADER)]);
    res.json({});
  });

  router.get('/users', authed(async (req, res) => {
    const ids = intList(req.query.ids);
    const perPage = Math.max(0, Math.min(toInt(req.query.per_page, 10), 100));
    const page = Math.max(1, toInt(req.query.page, 1));
    let items = [];
    let total = 0;
    if (ids.length > 0) {
      const { rows: [count] } = await pool.query(
        'SELECT count(*) AS n FROM cube_users WHERE id = ANY($1::int[])', [ids]);
      total = Number(count.n);
      const { rows } = await pool.query(
        'SELECT id, login FROM cube_users WHERE id = ANY($1::int[]) ORDER BY id LIMIT $2 OFFSET $3',
        [ids, perPage, (page - 1) * perPage]);
      items = rows.map(r => ({ id: r.id, login: r.login }));
    }
    res.json({ current_page: page, per_page: perPage, total_entries: total, items });
  }));

  router.get('/dialogs', authed(async (req, res, userId) => {
    const limit = Math.max(0, Math.min(toInt(req.query.limit, 100), 100));
    const skip = Math.max(0, toInt(req.query.skip, 0));
    const params = [userId];
    let where = 'd.occupants_ids @> ARRAY[$1::int] AND NOT ($1 = ANY(d.hidden_for))';
    if (req.query.type !== undefined) {
      params.push(toInt(req.query.type, 0));
      where += ` AND d.type = $${params.length}`;
    }
    const all = req.query['occupants_ids[all]'];
    if (all !== undefined) {
      params.push(intList(all));
      where += ` AND d.occupants_ids @> $${params.length}::int[]`;
    }
    const { rows: [count] } = await pool.query(`SELECT count(*) AS n FROM cube_dialogs d WHERE ${where}`, params);
    const { rows } = await pool.query(
      `SELECT ${DIALOG_COLUMNS} FROM cube_dialogs d WHERE ${where}
       ORDER BY d.updated_at DESC, d.id LIMIT $${params.length + 1} OFFSET $${params.length + 2}`,
      [...params, limit, skip]);
    res.json({ total_entries: Number(count.n), skip, limit, items: rows.map(r => dialogJson(r, userId)) });
  }));

  router.post('/dialogs', authed(async (req, res, userId) => {
    const body = req.body || {};
    const type = toInt(body.type, 0);
    if (type !== PRIVATE) throw httpError(422, 'Only private dialogs are supported');
    const occupants = [...new Set([...intList(body.occupantsIds), userId])].sort((a, b) => a - b);
    if (occupants.length !== 2) throw httpError(422, 'A private dialog needs exactly one other occupant');
    const row = await transaction(async db => {
      const { rows: known } = await db.query('SELECT id FROM cube_users WHERE id = ANY($1::int[])', [occupants]);
      if (known.length !== 2) throw httpError(422, 'Unknown occupant');
      await db.query('SELECT pg_advisory_xact_lock(hashtext($1))', [`cube_private:${occupants.join(':')}`]);
      const { rows: existing } = await db.query(
        `SELECT id FROM cube_dialogs WHERE type = $1 AND occupants_ids @> $2::int[] AND cardinality(occupants_ids) = 2
         ORDER BY created_at LIMIT 1`, [PRIVATE, occupants]);
      let dialogId;
      if (existing[0]) {
        dialogId = existing[0].id;
        await db.query('UPDATE cube_dialogs SET hidden_for = array_remove(hidden_for, $2) WHERE id = $1', [dialogId, userId]);
      } else {
        dialogId = objectId();
        await db.query(
          'INSERT INTO cube_dialogs (id, type, name, user_id, occupants_ids) VALUES ($1, $2, $3, $4, $5::int[])',
          [dialogId, PRIVATE, body.name ? String(body.name) : null, userId, occupants]);
      }
      return loadDialog(db, dialogId, userId);
    });
    res.status(201).json(dialogJson(row, userId));
  }));

  router.delete('/dialogs/:id', authed(async (req, res, userId) => {
    const dialog = await occupiedDialog(pool, req.params.id, userId);
    await pool.query(
      `UPDATE cube_dialogs SET hidden_for = array_append(hidden_for, $2)
       WHERE id = $1 AND NOT ($2 = ANY(hidden_for))`, [dialog.id, userId]);
    res.json({});
  }));

  router.get('/dialogs/:id/messages', authed(async (req, res, userId) => {
    const dialog = await occupiedDialog(pool, req.params.id, userId);
    const limit = Math.max(0, Math.min(toInt(req.query.limit, 100), 1000));
    const skip = Math.max(0, toInt(req.query.skip, 0));
    // Only date_sent can be sorted on; ascending unless sort_desc names it.
    const order = req.query.sort_desc === 'date_sent' ? 'DESC' : 'ASC';
    const { rows: [count] } = await pool.query(
      'SELECT count(*) AS n FROM cube_messages WHERE dialog_id = $1 AND save_to_history', [dialog.id]);
    const { rows } = await pool.query(
      `SELECT * FROM cube_messages WHERE dialog_id = $1 AND save_to_history
       ORDER BY date_sent ${order}, seq ${order} LIMIT $2 OFFSET $3`, [dialog.id, limit, skip]);
    res.json({ total_entries: Number(count.n), skip, limit, items: rows.map(messageJson) });
  }));

  router.post('/dialogs/:id/messages', authed(async (req, res, userId) => {
    const body = req.body || {};
    const message = await transaction(async db => {
      const dialog = await occupiedDialog(db, req.params.id, userId);
      const id = /^[0-9a-f]{24}$/.test(String(body.id)) ? String(body.id) : objectId();
      const { rows: same } = await db.query('SELECT * FROM cube_messages WHERE id = $1', [id]);
      if (same[0]) {
        if (same[0].sender_id === userId && same[0].dialog_id === dialog.id) return same[0]; // sent again
        throw httpError(409, 'Message id is taken');
      }
      const dateSent = toInt(body.dateSent, 0) > 0 ? toInt(body.dateSent, 0) : Math.floor(Date.now() / 1000);
      const attachments = (Array.isArray(body.attachments) ? body.attachments : []).map(a => ({
        type: a && a.type != null ? String(a.type) : null,
        id: a && a.id != null ? String(a.id) : null,
        url: a && a.url != null ? String(a.url) : null,
      }));
      const others = dialog.occupants_ids.map(Number).filter(o => o !== userId);
      const saveToHistory = body.saveToHistory !== false;
      const { rows: [row] } = await db.query(
        `INSERT INTO cube_messages (id, dialog_id, sender_id, recipient_id, body, attachments, date_sent,
                                    save_to_history, markable, delivered_ids, read_ids)
         VALUES ($1, $2, $3, $4, $5, $6, $7, $8, $9, ARRAY[$3::int], ARRAY[$3::int]) RETURNING *`,
        [id, dialog.id, userId, dialog.type === PRIVATE && others.length === 1 ? others[0] : null,
          body.body == null ? '' : String(body.body), JSON.stringify(attachments), dateSent,
          saveToHistory, body.markable === true]);
      // A new message shows the dialog again to everyone who hid it.
      if (saveToHistory) {
        await db.query(
          `UPDATE cube_dialogs SET last_message = $2, last_message_date_sent = $3, last_message_user_id = $4,
                                   updated_at = now(), hidden_for = '{}' WHERE id = $1`,
          [dialog.id, row.body, dateSent, userId]);
      }
      for (const other of others) {
        await addEvent(db, other, 'message', dialog.id, { message: messageJson(row) });
      }
      return row;
    });
    res.status(201).json(messageJson(message));
  }));

  router.post('/messages/read', authed(async (req, res, userId) => {
    const body = req.body || {};
    const ids = body.messageId == null ? [] : [String(body.messageId)];
    if (ids.length > 0) {
      await transaction(async db => {
        // Read implies delivered.
        const { rows: delivered } = await db.query(
          `UPDATE cube_messages m SET delivered_ids = array_append(m.delivered_ids, $2)
           FROM cube_dialogs d
           WHERE m.id = ANY($1::text[]) AND d.id = m.dialog_id AND $2 = ANY(d.occupants_ids)
             AND m.sender_id <> $2 AND NOT ($2 = ANY(m.delivered_ids))
           RETURNING m.id, m.dialog_id, m.sender_id`, [ids, userId]);
        await emitDelivered(db, delivered, userId);
        const { rows: read } = await db.query(
          `UPDATE cube_messages m SET read_ids = array_append(m.read_ids, $2)
           FROM cube_dialogs d
           WHERE m.id = ANY($1::text[]) AND d.id = m.dialog_id AND $2 = ANY(d.occupants_ids)
             AND m.sender_id <> $2 AND NOT ($2 = ANY(m.read_ids))
           RETURNING m.id, m.dialog_id, m.sender_id`, [ids, userId]);
        for (const row of read) {
          await addEvent(db, row.sender_id, 'read', row.dialog_id, { messageId: row.id, userId });
        }
      });
    }
    res.json({});
  }));

  router.get('/events', authed(async (req, res, userId) => {
    const after = Math.max(0, toInt(req.query.after, 0));
    // Whoever polls is online: what was sent to them counts as delivered now.
    await transaction(async db => {
      const { rows: delivered } = await db.query(
        `UPDATE cube_messages m SET delivered_ids = array_append(m.delivered_ids, $1)
         FROM cube_dialogs d
         WHERE d.id = m.dialog_id AND d.occupants_ids @> ARRAY[$1::int]
           AND m.sender_id <> $1 AND NOT ($1 = ANY(m.delivered_ids))
         RETURNING m.id, m.dialog_id, m.sender_id`, [userId]);
      await emitDelivered(db, delivered, userId);
    });
    const { rows } = await pool.query(
      'SELECT seq, type, dialog_id, payload FROM cube_events WHERE user_id = $1 AND seq > $2 ORDER BY seq LIMIT 200',
      [userId, after]);
    res.json({
      items: rows.map(r => ({ seq: Number(r.seq), type: r.type, dialogId: r.dialog_id, ...r.payload })),
    });
  }));

  router.use((req, res) => {
    res.status(404).json({ error: 'Not found' });
  });

  // eslint-disable-next-line no-unused-vars
  router.use((err, req, res, next) => {
    const status = err.status || err.statusCode || 500;
    if (status >= 500) console.error('cube:', err);
    res.status(status).json({ error: status >= 500 ? 'Internal error' : err.message });
  });

  return router;
}

/** Mounts the chat routes under /cube/ and creates the tables. */
async function mount(app) {
  app.use('/cube', createRouter());
  try {
    await schema();
  } catch (err) {
    console.error('cube: could not create tables yet (retried on the first request):', err.message);
  }
}

/**
 * Registers a Parse user as chat user: resolves {id, password}. A user registered before gets the
 * same id and password again (its login is updated when given).
 */
async function registerUser(parseUserId, login) {
  await schema();
  const password = crypto.randomBytes(12).toString('hex');
  const { rows: [row] } = await pool.query(
    `INSERT INTO cube_users (parse_user_id, login, password) VALUES ($1, $2, $3)
     ON CONFLICT (parse_user_id) DO UPDATE SET login = COALESCE(EXCLUDED.login, cube_users.login)
     RETURNING id, password`,
    [String(parseUserId), login == null ? null : String(login), password]);
  return { id: row.id, password: row.password };
}

module.exports = { mount, registerUser };
