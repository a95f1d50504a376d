// Cloud Code for the Parse Server that stands in for the app's backend: one function per call the
// app makes (ParseCloud.callFunction*), written from its callers, working on the stored rows.
// Each area of the app has its own file beside this one; all are loaded here.
const fs = require('fs');

for (const file of fs.readdirSync(__dirname).sort()) {
  if (file !== 'main.js' && file.endsWith('.js')) require(`./${file}`);
}
