// For the Cloud Code files: registers a trigger that runs after the one an earlier file registered
// for the same class (Parse keeps one trigger per class and kind).
const triggers = require('parse-server/lib/triggers');

module.exports = function chainTrigger(kind, className, handler) {
  const previous = triggers.getTrigger(className, kind, Parse.applicationId);
  Parse.Cloud[kind](className, async (request) => {
    if (previous) await previous(request);
    return handler(request);
  });
};
