// Express middleware in front of the Parse Server, loaded by parse-server's --middleware option
// (stubs/backend.sh):
// - serves stubs/parse/public/ at /public on the Parse Server's port: the web pages the app opens
//   there (ForgotPasswordActivity's password recovery page, /public/web/send_email_reset.html);
// - keeps the client's field that the app names with a blank key (AddCardActivity's CPF), which the
//   real backend keeps and a Parse Server refuses as a field name (error 105) before any trigger
//   runs: a client save stores it under BLANK_FIELD, and a client read hands it back under the blank
//   name.
const express = require('express');

const BLANK_FIELD = 'unnamedField';

function blankField(req, res, next) {
  if (req.body && typeof req.body === 'object' && '' in req.body) {
    req.body[BLANK_FIELD] = req.body[''];
    delete req.body[''];
  }
  const json = res.json.bind(res);
  res.json = (body) => {
    for (const client of body && Array.isArray(body.results) ? body.results : [body]) {
      if (client && typeof client === 'object' && BLANK_FIELD in client) {
        client[''] = client[BLANK_FIELD];
        delete client[BLANK_FIELD];
      }
    }
    return json(body);
  };
  next();
}

module.exports = express.Router()
  .use('/public', express.static(`${__dirname}/public`))
  .use('/parse/classes/Cliente', express.json({ type: () => true, limit: '20mb' }), blankField);
