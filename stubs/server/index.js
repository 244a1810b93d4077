// Stands in for the app backend: parse-server (Parse API at /parse) on PostgreSQL with the cloud code in
// ./cloud/main.js, the app's REST API (network/APIService) at /api/v1/, and the chat stand-in's server part
// (./cube.js) at /cube/. Start it with `bash start.sh`, which also sets up PostgreSQL.
const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const OutboxMailAdapter = require('./mail-adapter');
const { ArrayContainsPostgresStorageAdapter } = require('./postgres-adapter');
const { createApi } = require('./api');
const cube = require('./cube');

// The files adapter stores under ./files relative to the working directory. That folder, and the mail
// outbox, live beside the database, outside the checkout, so the file rows in the database stay valid for
// every checkout.
const DATA_DIR = '/var/lib/parse-stub';
fs.mkdirSync(DATA_DIR, { recursive: true });
process.chdir(DATA_DIR);

const PORT = Number(process.env.PORT || 1337);
const APP_ID = 'myapplication';
const CLIENT_KEY = 'clientKey';
const SERVER_URL = `http://localhost:${PORT}/parse`;
const DATABASE_URI = 'postgres://parse:parse@localhost:5432/parse';

async function main() {
  const app = express();

  const parseServer = new ParseServer({
    appId: APP_ID,
    appName: 'myapplication',
    clientKey: CLIENT_KEY,
    masterKey: 'masterKey',
    serverURL: SERVER_URL,
    // appName and publicServerURL: parse-server needs both for the verification mails
    publicServerURL: SERVER_URL,
    databaseAdapter: new ArrayContainsPostgresStorageAdapter({ uri: DATABASE_URI }),
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    allowClientClassCreation: true,
    // The app reads other users' rows (post authors, chat partners' blocklist, requesters' profiles).
    enforcePrivateUsers: false,
    // Only the owner reads the chat password; others need just cubeUserId.
    protectedFields: { _User: { '*': ['email', 'cubePassword'] } },
    filesAdapter: new FSFilesAdapter(),
    // Profile pictures may be uploaded before the account exists.
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    verifyUserEmails: true,
    preventLoginWithUnverifiedEmail: false,
    emailAdapter: new OutboxMailAdapter(path.join(DATA_DIR, 'mail')),
    logsFolder: path.join(__dirname, 'logs'),
  });
  await parseServer.start();
  app.use('/parse', parseServer.app);

  await cube.mount(app);

  app.use('/api/v1', createApi({ serverURL: SERVER_URL, appId: APP_ID, clientKey: CLIENT_KEY, cube }));

  app.listen(PORT, () => {
    console.log(`stub server on port ${PORT}: Parse ${SERVER_URL}, REST /api/v1/, chat /cube/`);
  });
}

main().catch(err => {
  console.error('stub server failed to start:', err);
  process.exit(1);
});
