// Cloud Code for the app's server config (ConfigManager).

// The integrations of an app package (ConfigManager.fetchIntegrations): whether codes go out by
// SMS, and the payment player. Params: pacote (package name), hashkey (the app's signature hash,
// checked when the row names one).
Parse.Cloud.define('getIntegrationsConfig', async (request) => {
  const query = new Parse.Query('Integracao');
  query.equalTo('pacote', request.params.pacote);
  const row = await query.first({ useMasterKey: true });
  const hashkey = row && row.get('hashkey');
  if (!row || (hashkey && hashkey !== request.params.hashkey)) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No integrations for this app');
  }
  return { smsAPI: row.get('smsAPI') || {}, payment: row.get('payment') || {} };
});
