// Serves stubs/parse/public/ at /public on the Parse Server's port: the web pages the app opens
// there (ForgotPasswordActivity's password recovery page, /public/web/send_email_reset.html).
// Loaded by parse-server's --middleware option (stubs/backend.sh).
const express = require('express');

module.exports = express.Router().use('/public', express.static(`${__dirname}/public`));
