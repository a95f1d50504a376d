// Cloud Code for the account screens (LoginActivity with SignInPresenter and SignUpPresenter,
// SmsActivity, ForgotPasswordActivity and its web page, ProfilePresenter).
// No SMS or e-mail leaves this machine: each code the server makes is kept in class
// CodigoVerificacao (destino: the phone or e-mail, acao, codigo, nsu, mensagem: the text that would
// go out, confirmado, usado), whose rows only the master key reads.

const master = { useMasterKey: true };
const CODE_LIFETIME_MS = 180 * 1000; // the 3 minutes SmsActivity counts down
const EMAIL_CODE_LIFETIME_MS = 30 * 60 * 1000; // the time the web page gives to read the e-mail

// Parse on PostgreSQL refuses a query on a field no row has had yet: the client fields these
// functions look up are declared once, before the first lookup.
const CLIENT_FIELDS = { telefone: 'String', email: 'String', cpf: 'String', user: '_User' };
let clientSchema;
function clientFieldsDeclared() {
  clientSchema = clientSchema || (async () => {
    const schema = new Parse.Schema('Cliente');
    const fields = await schema.get().then((found) => found.fields, () => null);
    const missing = Object.keys(CLIENT_FIELDS).filter((name) => !fields || !fields[name]);
    if (!missing.length) return;
    for (const name of missing) {
      if (name === 'user') schema.addPointer(name, CLIENT_FIELDS[name]);
      else schema.addField(name, CLIENT_FIELDS[name]);
    }
    await (fields ? schema.update() : schema.save());
  })().catch((e) => {
    clientSchema = null;
    throw e;
  });
  return clientSchema;
}

async function clientWith(field, value) {
  await clientFieldsDeclared();
  return new Parse.Query('Cliente').equalTo(field, value).include('user').first(master);
}

// The latest code made for this phone or e-mail (for this action, when given).
function latestCode(destino, acao) {
  const query = new Parse.Query('CodigoVerificacao').equalTo('destino', destino).descending('createdAt');
  if (acao) query.equalTo('acao', acao);
  return query.first(master);
}

async function newCode(destino, acao, nsu, mensagem) {
  const codigo = 1000 + Math.floor(Math.random() * 9000); // 4 digits, as the SMS screen has 4 boxes
  const row = new Parse.Object('CodigoVerificacao');
  row.setACL(new Parse.ACL());
  await row.save({ destino, acao, codigo, nsu, mensagem: mensagem(codigo), confirmado: false, usado: false }, master);
  return codigo;
}

const refused = (message) => new Parse.Error(Parse.Error.VALIDATION_ERROR, message);

// Sets the password of the account of this client row and gives its user name (what signs in).
async function resetPassword(client, password, code) {
  const user = client && client.get('user');
  if (!user) throw refused('No account for this code');
  user.setPassword(password);
  await user.save(null, master);
  code.set('usado', true);
  await code.save(null, master);
  return user.get('username');
}

// The phone lookup (SignInPresenter.validatePhone). Params: phone (digits). Result: the account
// that holds it: input (the user name it signs in with), isDriver, account (the user's id). No
// account holds the phone: error 141, which the SMS check of the password recovery reads.
Parse.Cloud.define('validatePhone', async (request) => {
  const phone = String(request.params.phone || '');
  const client = await clientWith('telefone', phone);
  const user = client && client.get('user');
  if (user) return { input: user.get('username'), isDriver: false, account: user.id };
  const driver = await new Parse.Query('Taxista').equalTo('telefone', phone).first(master);
  if (driver) return { input: phone, isDriver: true, account: driver.id };
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'No account has this phone');
});

// The sign-up's checks (SignUpPresenter.checkAvailability). Params: field ("cpf", "email" or
// "referrer"), input, app ("client"). For cpf and email: true when a client has it already. For
// referrer: true when it is a client's id (the code ShareActivity shares).
Parse.Cloud.define('checkAvailability', async (request) => {
  const { field, input, app } = request.params;
  if (app !== 'client') throw new Parse.Error(Parse.Error.INVALID_QUERY, `Unknown app ${app}`);
  if (field === 'referrer') {
    return !!(await new Parse.Query('Cliente').equalTo('objectId', String(input || '')).first(master));
  }
  if (field !== 'cpf' && field !== 'email') throw new Parse.Error(Parse.Error.INVALID_QUERY, `Unknown field ${field}`);
  await clientFieldsDeclared();
  return (await new Parse.Query('Cliente').equalTo(field, input).count(master)) > 0;
});

// A code for the phone (SmsPresenter.requestSms). Params: phoneNumber, action ("register",
// "forgotPassword", "profile"), nsu (the request's own id), hash (the app's SMS Retriever hash,
// which ends the message). Result: true; the code goes out only in the SMS, and confirmSms checks it.
Parse.Cloud.define('sendSMSCode', async (request) => {
  const { phoneNumber, action, nsu, hash } = request.params;
  if (!phoneNumber) throw refused('No phone');
  await newCode(String(phoneNumber), action, nsu, (code) => `<#> Seu código CarVip: ${code}\n${hash || ''}`);
  return true;
});

// The code typed in time (SmsPresenter.validCode). Params: user (the phone), code. The latest code
// of the phone, unexpired, becomes confirmed.
Parse.Cloud.define('confirmSms', async (request) => {
  const code = await latestCode(String(request.params.user || ''));
  if (!code || code.get('codigo') !== request.params.code || code.get('usado')
      || Date.now() - code.createdAt.getTime() > CODE_LIFETIME_MS) {
    throw refused('Wrong or expired code');
  }
  code.set('confirmado', true);
  await code.save(null, master);
  return true;
});

// A new password after the SMS check (ForgotPasswordPresenter.setNewPassword). Params: user (the
// phone), password, code (the confirmed code of the phone's latest "forgotPassword" request).
// Result: the user name to sign in with.
Parse.Cloud.define('resetPasswordBySms', async (request) => {
  const { user, password, code } = request.params;
  const sent = await latestCode(String(user || ''), 'forgotPassword');
  if (!sent || sent.get('codigo') !== code || !sent.get('confirmado') || sent.get('usado')) {
    throw refused('Wrong code');
  }
  return resetPassword(await clientWith('telefone', String(user)), password, sent);
});

// The password recovery web page (stubs/parse/public/web/send_email_reset.html), first part: a
// code for the client's e-mail. Params: email.
Parse.Cloud.define('sendEmailResetCode', async (request) => {
  const email = String(request.params.email || '');
  if (!(await clientWith('email', email))) throw refused('No account has this e-mail');
  await newCode(email, 'emailReset', null, (code) => `Seu código para trocar a senha do CarVip: ${code}`);
  return true;
});

// The page's second part: the e-mail's latest code and the new password. Params: email, code,
// password. Result: the user name to sign in with (the page hands it to the app).
Parse.Cloud.define('resetPasswordByEmail', async (request) => {
  const { email, code, password } = request.params;
  const sent = await latestCode(String(email || ''), 'emailReset');
  if (!sent || String(sent.get('codigo')) !== String(code) || sent.get('usado')
      || Date.now() - sent.createdAt.getTime() > EMAIL_CODE_LIFETIME_MS) {
    throw refused('Wrong or expired code');
  }
  if (!password || String(password).length < 6) throw refused('The password needs 6 characters or more');
  return resetPassword(await clientWith('email', String(email)), String(password), sent);
});
