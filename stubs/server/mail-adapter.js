// Stands in for parse-server's e-mail adapter (a mail service): each mail is written as a JSON file to an outbox folder.
const fs = require('fs');
const path = require('path');

class OutboxMailAdapter {
  constructor(dir) {
    this.dir = dir;
  }

  _write(mail) {
    fs.mkdirSync(this.dir, { recursive: true });
    const name = `${new Date().toISOString().replace(/[:.]/g, '-')}-${Math.random().toString(36).slice(2, 8)}.json`;
    fs.writeFileSync(path.join(this.dir, name), JSON.stringify(mail, null, 2));
    return Promise.resolve();
  }

  // parse-server requires sendMail; the app only sends verification mails.
  sendMail({ to, subject, text }) {
    return this._write({ to, subject, text });
  }

  sendVerificationEmail({ link, appName, user }) {
    return this._write({
      to: user.get('email'),
      username: user.get('username'),
      subject: `Please verify your e-mail for ${appName}`,
      text: `Open this link to verify your e-mail address:\n${link}\n`,
      link,
    });
  }
}

module.exports = OutboxMailAdapter;
