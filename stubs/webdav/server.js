// Stand-in for the cloud save store the app syncs with: a WebDAV server on loopback, for the tests
// and the README's sync run. The npm package webdav-server does the WebDAV work; this file adds
// basic authentication for one user and the strong ETags and If-Match / If-None-Match checks on
// PUT that WebDavClient's conditional writes rely on (webdav-server has neither).
// Usage: node server.js [port (0: any free one)] [user] [password] [folder]
// Prints "listening <port>" once it accepts requests; stops when standard input closes.
'use strict';
const webdav = require('webdav-server').v2;
const crypto = require('crypto');
const fs = require('fs');
const os = require('os');
const path = require('path');

const [port = '0', user = 'player', password = 'secret', folder] = process.argv.slice(2);
const root = path.resolve(folder || fs.mkdtempSync(path.join(os.tmpdir(), 'webdav-')));
fs.mkdirSync(root, { recursive: true });

const users = new webdav.SimpleUserManager();
const account = users.addUser(user, password, false);
const privileges = new webdav.SimplePathPrivilegeManager();
privileges.setRights(account, '/', ['all']);
const server = new webdav.WebDAVServer({
  hostname: '127.0.0.1',
  // Given here, not to start(): start() takes a port of 0 as "none" and falls back to 1900.
  port: Number(port),
  requireAuthentification: true,
  httpAuthentication: new webdav.HTTPBasicAuthentication(users, 'rallezo'),
  privilegeManager: privileges,
  rootFileSystem: new webdav.PhysicalFileSystem(root),
});

// A document's ETag is the hash of its bytes, so it changes with every different write.
function currentTag(requested) {
  const file = path.join(root, decodeURIComponent(requested.toString()));
  if (!file.startsWith(root + path.sep)) return null;
  try {
    return '"' + crypto.createHash('sha256').update(fs.readFileSync(file)).digest('hex') + '"';
  } catch (e) {
    return null;
  }
}

server.beforeRequest((ctx, next) => {
  const tag = currentTag(ctx.requested.path);
  if (ctx.request.method === 'PUT') {
    const ifNone = ctx.headers.find('If-None-Match');
    const ifMatch = ctx.headers.find('If-Match');
    if ((ifNone === '*' && tag) || (ifMatch && ifMatch !== '*' && ifMatch !== tag) || (ifMatch === '*' && !tag)) {
      ctx.setCode(412);
      ctx.exit();
      return;
    }
  } else if ((ctx.request.method === 'GET' || ctx.request.method === 'HEAD') && tag) {
    ctx.response.setHeader('ETag', tag);
  }
  next();
});

server.start((http) => {
  console.log('listening ' + http.address().port);
});
process.stdin.on('end', () => process.exit(0));
process.stdin.resume();
