// Cloud Code for the ride in progress (TrafficCorrida, RideInProgressPresenter) and what its chat,
// cancel and rating keep: the route the map draws, the ride's driver with his vehicle, and each
// client's chat and block list rows.

const { CITY_SPEED, metres, encodePolyline } = require('../geometry');

// Longest step between two points of a route (m), so that positions along it match a point.
const STEP = 20;

// The route from (lat1, lng1) to (lat2, lng2): the straight way in steps of at most STEP metres,
// as overviewPolyline, with its distance (m) and time (s) and their texts.
Parse.Cloud.define('getPolyline', (request) => {
  const { lat1, lng1, lat2, lng2 } = request.params;
  if ([lat1, lng1, lat2, lng2].some((v) => typeof v !== 'number')) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'lat1, lng1, lat2 and lng2 are needed');
  }
  const distance = Math.round(metres(lat1, lng1, lat2, lng2));
  const steps = Math.max(1, Math.ceil(distance / STEP));
  const points = [];
  for (let i = 0; i <= steps; i++) {
    points.push([lat1 + ((lat2 - lat1) * i) / steps, lng1 + ((lng2 - lng1) * i) / steps]);
  }
  const time = Math.round(distance / CITY_SPEED);
  return {
    overviewPolyline: encodePolyline(points),
    distance,
    time,
    distanceText: `${(distance / 1000).toFixed(1)} km`,
    timeText: `${Math.max(1, Math.round(time / 60))} mins`,
  };
});

// The driver of a ride (TrafficCorrida, SingleRaceHistoric): his Taxista row with name (nome),
// phone (telefone), photo (foto), last position (localizacao) and his vehicle (veiculo: modelo,
// placa, cor), whose model and plate are also given as modeloMoto and placa.
// Params: driverID (objectId of the ride's "taxista").
Parse.Cloud.define('getDriver', async (request) => {
  const query = new Parse.Query('Taxista');
  query.include('veiculo');
  const driver = await query.get(request.params.driverID, { useMasterKey: true });
  // As JSON: a changed Parse.Object would go out as a mere pointer.
  const json = { ...driver.toJSON(), __type: 'Object', className: 'Taxista' };
  const vehicle = driver.get('veiculo');
  if (vehicle) {
    json.modeloMoto = vehicle.get('modelo');
    json.placa = vehicle.get('placa');
  }
  return json;
});

// Every client has a chat row (Chat, pointed to by the client's "chat", whose "chat" array holds
// the messages) and a block list row (BlackList, under the client's own objectId, whose
// "blackList" array holds the blocked drivers' ids), both his user's to read and write.
Parse.Cloud.afterSave('Cliente', async (request) => {
  const client = request.object;
  const user = client.get('user');
  const acl = new Parse.ACL();
  if (user) {
    acl.setReadAccess(user.id, true);
    acl.setWriteAccess(user.id, true);
  } else {
    acl.setPublicReadAccess(true);
    acl.setPublicWriteAccess(true);
  }

  // request.object is left as it is: what it holds goes back to the app as the saved row.
  const pointer = Parse.Object.extend('Cliente').createWithoutData(client.id);
  if (!client.get('chat')) {
    const chat = new Parse.Object('Chat');
    chat.set('chat', []);
    chat.set('cliente', pointer);
    chat.setACL(acl);
    await chat.save(null, { useMasterKey: true });
    pointer.set('chat', Parse.Object.extend('Chat').createWithoutData(chat.id));
    await pointer.save(null, { useMasterKey: true });
  }

  const found = await new Parse.Query('BlackList').equalTo('objectId', client.id).first({ useMasterKey: true });
  if (!found) {
    // A new row under a chosen objectId goes through REST: the SDK would update, not create.
    const response = await fetch(`${Parse.serverURL}/classes/BlackList`, {
      method: 'POST',
      headers: {
        'X-Parse-Application-Id': Parse.applicationId,
        'X-Parse-Master-Key': Parse.masterKey,
        'Content-Type': 'application/json',
      },
      body: JSON.stringify({ objectId: client.id, blackList: [], cliente: client.toPointer(), ACL: acl.toJSON() }),
    });
    if (!response.ok) throw new Error(`BlackList ${client.id}: ${await response.text()}`);
  }
});
