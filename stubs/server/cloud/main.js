// Stands in for the app backend's Parse Cloud Code: the cloud functions the app calls through ParseCloud.
//
// Counters live on the rows the app reads them from: a post (`Secret`) keeps `likes` and `hates`, a
// `Comment` keeps `likes` and the ids of its likers in `likesUsers`. The per-user `likes`/`hates` arrays on
// `_User` and the `Subscribe` rows are written by the app itself after a function succeeds, so these
// functions leave them alone. Every function answers a string, as the app's FunctionCallback<String> expects.

const OBJECT_NOT_FOUND = 101;
const INVALID_PARAMS = 141;

function requireParam(params, key) {
  const value = params[key];
  if (typeof value !== 'string' || value.length === 0) {
    throw new Parse.Error(INVALID_PARAMS, `Missing parameter: ${key}`);
  }
  return value;
}

async function getObject(className, objectId, what) {
  try {
    return await new Parse.Query(className).get(objectId, { useMasterKey: true });
  } catch (e) {
    if (e && e.code === OBJECT_NOT_FOUND) {
      throw new Parse.Error(OBJECT_NOT_FOUND, `${what} not found: ${objectId}`);
    }
    throw e;
  }
}

/** The user a call acts for: the session's user, else the `userId` the app passes. */
async function actingUser(request, key) {
  const id = request.params[key];
  if (typeof id === 'string' && id.length > 0) {
    if (request.user && request.user.id === id) return request.user;
    return getObject('_User', id, 'User');
  }
  if (request.user) return request.user;
  throw new Parse.Error(INVALID_PARAMS, `Missing parameter: ${key}`);
}

/** Adds delta (+1/-1) to a numeric field, never going below zero; returns the new value. */
async function bump(object, field, delta) {
  const current = object.get(field);
  if (delta < 0 && !(typeof current === 'number' && current > 0)) {
    object.set(field, 0);
  } else {
    object.increment(field, delta);
  }
  await object.save(null, { useMasterKey: true });
  return object.get(field);
}

function postCounter(field, delta) {
  return async request => {
    const secretId = requireParam(request.params, 'secretId');
    await actingUser(request, 'userId');
    const secret = await getObject('Secret', secretId, 'Post');
    const value = await bump(secret, field, delta);
    return String(value);
  };
}

Parse.Cloud.define('SecretLiked', postCounter('likes', 1));
Parse.Cloud.define('SecretDisliked', postCounter('likes', -1));
Parse.Cloud.define('PostHates', postCounter('hates', 1));
Parse.Cloud.define('PostUnhates', postCounter('hates', -1));

/** Installations of a user (MainActivity stores `user` and `userId` on the current installation). */
async function installationsOf(user) {
  const byPointer = new Parse.Query(Parse.Installation).equalTo('user', user);
  const byId = new Parse.Query(Parse.Installation).equalTo('userId', user.id);
  return Parse.Query.or(byPointer, byId).find({ useMasterKey: true });
}

/**
 * Following a post subscribes the user's devices to the post's push channel ("a_" + post id, the channel the
 * app itself subscribes to after commenting); unfollowing removes it. The app keeps the `Subscribe` row.
 */
function followFunction(follow) {
  return async request => {
    const secretId = requireParam(request.params, 'secretId');
    const user = await actingUser(request, 'userId');
    await getObject('Secret', secretId, 'Post');
    const channel = 'a_' + secretId;
    const installations = await installationsOf(user);
    for (const installation of installations) {
      if (follow) installation.addUnique('channels', channel);
      else installation.remove('channels', channel);
    }
    if (installations.length > 0) await Parse.Object.saveAll(installations, { useMasterKey: true });
    return follow ? 'followed' : 'unfollowed';
  };
}

Parse.Cloud.define('FollowPost', followFunction(true));
Parse.Cloud.define('UnfollowPost', followFunction(false));

function pointerId(value) {
  if (!value) return null;
  if (typeof value === 'string') return value;
  return value.id || value.objectId || null;
}

/**
 * A comment was saved on a post: the post's owner and the post's followers (the `Subscribe` row), except the
 * commenter, each get a notification row in `Activity` ({user, userId, secret, secretId, type "comment",
 * fromUser, fromUserId, comment, message}) that NotificationFragment lists. Answers the number of rows.
 */
Parse.Cloud.define('CommentSaved', async request => {
  const secretId = requireParam(request.params, 'secretId');
  const commenter = await actingUser(request, 'userId');
  const secret = await getObject('Secret', secretId, 'Post');

  const comment = await new Parse.Query('Comment')
    .equalTo('secretId', secretId)
    .equalTo('user', commenter)
    .descending('createdAt')
    .first({ useMasterKey: true });
  let message = typeof request.params.message === 'string' ? request.params.message : undefined;
  if (message === undefined && comment) message = comment.get('message');

  const recipients = [];
  const ownerId = pointerId(secret.get('user')) || pointerId(request.params.owner);
  if (ownerId) recipients.push(ownerId);
  const subscribe = await new Parse.Query('Subscribe').equalTo('secretId', secretId).first({ useMasterKey: true });
  for (const id of (subscribe && subscribe.get('subscribers')) || []) {
    if (typeof id === 'string' && !recipients.includes(id)) recipients.push(id);
  }

  const rows = [];
  for (const recipientId of recipients) {
    if (recipientId === commenter.id) continue;
    const recipient = Parse.User.createWithoutData(recipientId);
    const row = new Parse.Object('Activity');
    row.set('user', recipient);
    row.set('userId', recipientId);
    row.set('secret', secret);
    row.set('secretId', secretId);
    row.set('type', 'comment');
    row.set('fromUser', Parse.User.createWithoutData(commenter.id));
    row.set('fromUserId', commenter.id);
    if (comment) row.set('comment', comment);
    if (message !== undefined) row.set('message', message);
    const acl = new Parse.ACL();
    acl.setReadAccess(recipientId, true);
    acl.setWriteAccess(recipientId, true);
    row.setACL(acl);
    rows.push(row);
  }
  if (rows.length > 0) await Parse.Object.saveAll(rows, { useMasterKey: true });
  return String(rows.length);
});

/** Likes/unlikes a comment: `likesUsers` holds the likers' ids, `likes` their count. Answers the count. */
function commentLikeFunction(like) {
  return async request => {
    const commentId = requireParam(request.params, 'commentId');
    const liker = await actingUser(request, 'likeUserId');
    const comment = await getObject('Comment', commentId, 'Comment');
    const likers = (comment.get('likesUsers') || []).filter(id => typeof id === 'string');
    const had = likers.includes(liker.id);
    if (like && !had) {
      comment.addUnique('likesUsers', liker.id);
      comment.set('likes', likers.length + 1);
    } else if (!like && had) {
      comment.remove('likesUsers', liker.id);
      comment.set('likes', likers.length - 1);
    } else {
      if (!comment.has('likesUsers')) comment.set('likesUsers', []);
      comment.set('likes', likers.length);
    }
    await comment.save(null, { useMasterKey: true });
    return String(comment.get('likes'));
  };
}

Parse.Cloud.define('CommentLiked', commentLikeFunction(true));
Parse.Cloud.define('CommentDisliked', commentLikeFunction(false));
