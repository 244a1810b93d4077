// Stands in for the app backend's REST API (network/APIService, base path /api/v1/).
//
// Every answer is the envelope of network/Response.java: {status, errorCode, errorMessage, data}. Failures
// carry an HTTP error status and errorCode equal to it. Each call acts as the user whose Parse session token
// comes in the X-Parse-Session-Token header; it is checked against parse-server (/users/me).
const express = require('express');

const SESSION_HEADER = 'x-parse-session-token';

class ApiError extends Error {
  constructor(httpStatus, message) {
    super(message);
    this.httpStatus = httpStatus;
  }
}

function ok(res, data) {
  res.json({ status: true, errorCode: 0, errorMessage: null, data });
}

function fail(res, httpStatus, message) {
  res.status(httpStatus).json({ status: false, errorCode: httpStatus, errorMessage: message, data: null });
}

/**
 * options: serverURL, appId, clientKey, cube → the chat stand-in's server part (./cube.js).
 */
function createApi({ serverURL, appId, clientKey, cube }) {
  const router = express.Router();
  router.use(express.urlencoded({ extended: false }));
  router.use(express.json());

  async function parseRest(method, path, { sessionToken, body } = {}) {
    const headers = {
      'X-Parse-Application-Id': appId,
      'X-Parse-Client-Key': clientKey,
      'Content-Type': 'application/json',
    };
    if (sessionToken) headers['X-Parse-Session-Token'] = sessionToken;
    const response = await fetch(serverURL + path, {
      method,
      headers,
      body: body === undefined ? undefined : JSON.stringify(body),
    });
    let json = null;
    try {
      json = await response.json();
    } catch (e) {
      json = null;
    }
    return { httpStatus: response.status, json };
  }

  // The session's user: 401 when the header is missing or parse-server does not know the token.
  router.use(async (req, res, next) => {
    const token = req.get(SESSION_HEADER);
    if (!token) return fail(res, 401, 'Missing session token (X-Parse-Session-Token)');
    const { httpStatus, json } = await parseRest('GET', '/users/me', { sessionToken: token });
    if (httpStatus !== 200 || !json || !json.objectId) return fail(res, 401, 'Invalid session token');
    req.userId = json.objectId;
    req.sessionToken = token;
    next();
  });

  async function getUser(objectId) {
    if (!objectId) throw new ApiError(400, 'Missing user id');
    try {
      return await new Parse.Query(Parse.User).get(objectId, { useMasterKey: true });
    } catch (e) {
      if (e && e.code === Parse.Error.OBJECT_NOT_FOUND) throw new ApiError(404, `User not found: ${objectId}`);
      throw e;
    }
  }

  /** Registers the user with the chat stand-in and stores cubeUserId (number) and cubePassword on _User. */
  async function registerWithChat(user) {
    const account = await cube.registerUser(user.id, user.get('username'));
    const cubeUserId = Number(account && account.id);
    if (!account || !Number.isFinite(cubeUserId) || cubeUserId === 0 || !account.password) {
      throw new ApiError(500, 'Chat server gave no account');
    }
    user.set('cubeUserId', cubeUserId);
    user.set('cubePassword', String(account.password));
    await user.save(null, { useMasterKey: true });
    return user;
  }

  // POST user/email/verify (form: username) — sends the e-mail verification mail of that account.
  router.post('/user/email/verify', async (req, res) => {
    const username = req.body && req.body.username;
    if (!username) throw new ApiError(400, 'Missing username');
    const user = await new Parse.Query(Parse.User).equalTo('username', username).first({ useMasterKey: true });
    if (!user) throw new ApiError(404, `User not found: ${username}`);
    const email = user.get('email');
    if (!email) throw new ApiError(400, 'The account has no e-mail address');
    if (user.get('emailVerified') === true) throw new ApiError(409, 'E-mail is already verified');
    const { httpStatus, json } = await parseRest('POST', '/verificationEmailRequest', { body: { email } });
    if (httpStatus !== 200) throw new ApiError(500, (json && json.error) || 'Could not send the verification mail');
    ok(res, { result: true });
  });

  // GET cube/signup/{userId} — registers that Parse user with the chat server.
  router.get('/cube/signup/:userId', async (req, res) => {
    const user = await getUser(req.params.userId);
    await registerWithChat(user);
    ok(res, { result: true });
  });

  function chatRequestItem(request, requester) {
    const str = v => (v === undefined || v === null ? null : String(v));
    return {
      id: request.id,
      userId: requester.id,
      gender: str(requester.get('gender')),
      age: str(requester.get('age_group')),
      username: str(requester.get('username')),
      profileImage: str(requester.get('picture')),
    };
  }

  // POST member/chat/request (form: target = the user's objectId) — asks that user to chat.
  router.post('/member/chat/request', async (req, res) => {
    const targetId = req.body && req.body.target;
    if (!targetId) throw new ApiError(400, 'Missing target');
    if (targetId === req.userId) throw new ApiError(400, 'Cannot request a chat with yourself');
    const target = await getUser(targetId);
    const existing = await new Parse.Query('ChatRequest')
      .equalTo('fromId', req.userId)
      .equalTo('toId', target.id)
      .equalTo('status', 'pending')
      .first({ useMasterKey: true });
    if (!existing) {
      const request = new Parse.Object('ChatRequest');
      request.set('from', Parse.User.createWithoutData(req.userId));
      request.set('fromId', req.userId);
      request.set('to', target);
      request.set('toId', target.id);
      request.set('status', 'pending');
      const acl = new Parse.ACL();
      acl.setReadAccess(req.userId, true);
      acl.setReadAccess(target.id, true);
      request.setACL(acl);
      await request.save(null, { useMasterKey: true });
    }
    ok(res, { result: true });
  });

  // GET member/chat/request/list — the pending requests sent to me, newest first.
  router.get('/member/chat/request/list', async (req, res) => {
    const requests = await new Parse.Query('ChatRequest')
      .equalTo('toId', req.userId)
      .equalTo('status', 'pending')
      .include('from')
      .descending('createdAt')
      .limit(1000)
      .find({ useMasterKey: true });
    const result = requests
      .filter(r => r.get('from') && r.get('from').get('username') !== undefined)
      .map(r => chatRequestItem(r, r.get('from')));
    ok(res, { result });
  });

  async function pendingRequestToMe(req) {
    let request;
    try {
      request = await new Parse.Query('ChatRequest').get(req.params.chatId, { useMasterKey: true });
    } catch (e) {
      if (e && e.code === Parse.Error.OBJECT_NOT_FOUND) throw new ApiError(404, 'Chat request not found');
      throw e;
    }
    if (request.get('toId') !== req.userId) throw new ApiError(403, 'Not your chat request');
    if (request.get('status') !== 'pending') throw new ApiError(409, `Chat request already ${request.get('status')}`);
    return request;
  }

  // POST member/chat/request/{chatId}/accept — accepts; both users get chat accounts if they lack them.
  router.post('/member/chat/request/:chatId/accept', async (req, res) => {
    const request = await pendingRequestToMe(req);
    request.set('status', 'accepted');
    request.set('answeredAt', new Date());
    await request.save(null, { useMasterKey: true });
    for (const id of [request.get('fromId'), request.get('toId')]) {
      const user = await getUser(id);
      if (!user.get('cubeUserId') || !user.get('cubePassword')) {
        try {
          await registerWithChat(user);
        } catch (e) {
          console.error(`chat registration of ${id} after accepting failed:`, e.message || e);
        }
      }
    }
    ok(res, { result: true });
  });

  // POST member/chat/request/{chatId}/reject
  router.post('/member/chat/request/:chatId/reject', async (req, res) => {
    const request = await pendingRequestToMe(req);
    request.set('status', 'rejected');
    request.set('answeredAt', new Date());
    await request.save(null, { useMasterKey: true });
    ok(res, { result: true });
  });

  // POST / DELETE member/block/{userId} — adds/removes that user's objectId in my `blocklist` (on _User).
  async function setBlocked(req, res, blocked) {
    const targetId = req.params.userId;
    if (targetId === req.userId) throw new ApiError(400, 'Cannot block yourself');
    await getUser(targetId);
    const me = await getUser(req.userId);
    if (blocked) me.addUnique('blocklist', targetId);
    else me.remove('blocklist', targetId);
    await me.save(null, { useMasterKey: true });
    ok(res, { result: { userId: targetId, blocked, blocklist: me.get('blocklist') || [] } });
  }
  router.post('/member/block/:userId', (req, res) => setBlocked(req, res, true));
  router.delete('/member/block/:userId', (req, res) => setBlocked(req, res, false));

  router.use((req, res) => fail(res, 404, `No such API: ${req.method} ${req.path}`));

  // eslint-disable-next-line no-unused-vars
  router.use((err, req, res, next) => {
    if (err instanceof ApiError) return fail(res, err.httpStatus, err.message);
    if (err && err.type === 'entity.parse.failed') return fail(res, 400, 'Malformed request body');
    console.error('API error:', err);
    fail(res, 500, (err && err.message) || 'Internal error');
  });

  return router;
}

module.exports = { createApi };
