// Cloud Code for the start, the home map, the address searches, the confirm screen, payment and
// the wallet (MainActivity, SimpleSearchActivity, ConfirmarActivity, PagamentoActivity,
// AddCardActivity), working on the stored rows: places (Lugar), drivers (Taxista), services
// (Servico), promotions and vouchers (Promocao), rides (Corrida), debts (Pendencia), the ride
// requests sent to drivers (ChamadaCorrida) and the card tokens (TokenCartao, CartaoGateway).
const crypto = require('crypto');
const chainTrigger = require('../chain');
const { CITY_SPEED, metres, encodePolyline } = require('../geometry');

const master = { useMasterKey: true };

// StatusCorrida ids (RideStatusRefs): searching, accepted, canceled by the client, driver on site,
// in progress, finished, canceled by the driver, expired, pending.
const STATUS = {
  searching: 'M2YecU8abR', accepted: '49HuGlt2rr', canceledByClient: 'EpPJexDAQe', driverOnSite: 'CCS09FHyJe',
  inProgress: 'sp1JBbkfjX', finished: 'lEHKk0ancS', canceledByDriver: 'aapmkArN20', expired: 'izYkuxbKPb',
  pending: 'vuPNvd4AHz',
};
const OPEN_STATUSES = [STATUS.pending, STATUS.searching];

// How far drivers are looked for (km).
const DRIVER_RADIUS_KM = 5;

const pointer = (className, id) => Parse.Object.extend(className).createWithoutData(id);

function fail(code, message) {
  throw new Parse.Error(code, message);
}

function number(value, name) {
  const n = Number(value);
  if (value === undefined || value === null || value === '' || Number.isNaN(n)) {
    fail(Parse.Error.INVALID_QUERY, `${name} is required`);
  }
  return n;
}

const round2 = (value) => Math.round(value * 100) / 100;
const fold = (text) => String(text || '').normalize('NFD').replace(/[\u0300-\u036f]/g, '').toLowerCase();

// A way along the streets between two points: first along the origin's meridian to the
// destination's latitude, then along that parallel, as a grid of streets would take it.
function route(lat1, lng1, lat2, lng2) {
  const steps = 10;
  const points = [];
  for (let i = 0; i <= steps; i++) points.push([lat1 + ((lat2 - lat1) * i) / steps, lng1]);
  for (let i = 1; i <= steps; i++) points.push([lat2, lng1 + ((lng2 - lng1) * i) / steps]);
  const distance = Math.round(metres(lat1, lng1, lat2, lng1) + metres(lat2, lng1, lat2, lng2));
  return { points, distance, time: Math.round(distance / CITY_SPEED) };
}

// ---------------------------------------------------------------------------------------------
// Home map
// ---------------------------------------------------------------------------------------------

// Free drivers online near a point, nearest first.
async function freeDriversNear(point, limit) {
  const query = new Parse.Query('Taxista');
  query.equalTo('online', true);
  query.notEqualTo('ocupado', true);
  query.withinKilometers('localizacao', point, DRIVER_RADIUS_KM, true);
  query.include('servico');
  query.limit(limit);
  return query.find(master);
}

// The drivers near the pin (MainPresenter.loadNearbyDrivers). Params: lat, lng. Result: drivers
// [{latitude, longitude, icon}] (icon: the Base64 map icon of the driver's service, null for the
// app's own) and expectedTime, the minutes the nearest one needs to reach the pin (null when there
// is none).
Parse.Cloud.define('nearbyDrivers', async (request) => {
  const lat = number(request.params.lat, 'lat');
  const lng = number(request.params.lng, 'lng');
  const drivers = await freeDriversNear(new Parse.GeoPoint(lat, lng), 20);
  const result = drivers.map((driver) => {
    const at = driver.get('localizacao');
    const service = driver.get('servico');
    return { latitude: at.latitude, longitude: at.longitude, icon: (service && service.get('mapIcon')) || null };
  });
  let expectedTime = null;
  if (result.length) {
    // the way along the streets is about 1.3 times the straight line
    const nearest = metres(lat, lng, result[0].latitude, result[0].longitude) * 1.3;
    expectedTime = String(Math.max(1, Math.ceil(nearest / CITY_SPEED / 60)));
  }
  return { drivers: result, expectedTime };
});

// ---------------------------------------------------------------------------------------------
// Promotions and vouchers (class Promocao: nome, mensagem, descricao, desconto in %, ativo,
// validade, codigo for vouchers, usosPorCliente, central)
// ---------------------------------------------------------------------------------------------

// Whether the client may still use the promotion: active, not past its date, and used by the
// client on fewer rides than it allows.
async function usable(promotion, clientId) {
  if (!promotion.get('ativo')) return false;
  const until = promotion.get('validade');
  if (until && until.getTime() < Date.now()) return false;
  const limit = promotion.get('usosPorCliente');
  if (limit && clientId) {
    const used = new Parse.Query('Corrida');
    used.equalTo('cliente', pointer('Cliente', clientId));
    used.equalTo('promocao', promotion);
    used.notContainedIn('status', [STATUS.canceledByClient, STATUS.canceledByDriver, STATUS.expired]
      .map((id) => pointer('StatusCorrida', id)));
    // (before any ride names a promotion, the rides have no such column: none used it)
    const count = await used.count(master).catch((e) => {
      if (/does not exist/.test(e.message)) return 0;
      throw e;
    });
    if (count >= limit) return false;
  }
  return true;
}

// The promotions the client can use now (MainActivity's popup, PagamentoActivity's list): the
// active ones without a code. Params: lat, lng, cliente_id. Result: the Promocao rows.
Parse.Cloud.define('queryPromotions', async (request) => {
  number(request.params.lat, 'lat');
  number(request.params.lng, 'lng');
  const query = new Parse.Query('Promocao');
  query.equalTo('ativo', true);
  query.doesNotExist('codigo');
  query.ascending('createdAt');
  const found = [];
  for (const promotion of await query.find(master)) {
    if (await usable(promotion, request.params.cliente_id)) found.push(promotion);
  }
  return found;
});

// A voucher code typed on the payment screen (PagamentoActivity.validateVoucher). Params: code,
// centralID, lat, lng, cliente_id. Result: the voucher's Promocao row; an unknown, expired or used
// up code fails with a message for the user.
Parse.Cloud.define('validCode', async (request) => {
  const code = String(request.params.code || '').trim();
  if (!code) fail(Parse.Error.VALIDATION_ERROR, 'Informe o código.');
  const query = new Parse.Query('Promocao');
  query.matches('codigo', `^${code.replace(/[^A-Za-z0-9]/g, '')}$`, 'i');
  if (request.params.centralID) {
    query.equalTo('central', pointer('Central', request.params.centralID));
  }
  const voucher = await query.first(master);
  if (!voucher) fail(Parse.Error.OBJECT_NOT_FOUND, 'Código inválido.');
  if (!(await usable(voucher, request.params.cliente_id))) fail(Parse.Error.VALIDATION_ERROR, 'Código expirado ou já utilizado.');
  return voucher;
});

// ---------------------------------------------------------------------------------------------
// Searches
// ---------------------------------------------------------------------------------------------

// The point of a place a search chose (SimpleSearchActivity): the stored place (Lugar) whose name
// and address hold every word of the description. Params: descricao. Result: [lat, lng].
Parse.Cloud.define('geocodeSimpleSearch', async (request) => {
  const words = fold(request.params.descricao).split(/[^a-z0-9]+/).filter(Boolean);
  if (!words.length) fail(Parse.Error.INVALID_QUERY, 'descricao is required');
  const places = await new Parse.Query('Lugar').limit(1000).find(master);
  const place = places.find((p) => {
    const text = fold(`${p.get('nome')} ${p.get('endereco')}`);
    return words.every((w) => text.includes(w));
  });
  if (!place) fail(Parse.Error.OBJECT_NOT_FOUND, 'Lugar não encontrado');
  const at = place.get('localizacao');
  return [at.latitude, at.longitude];
});

// ---------------------------------------------------------------------------------------------
// Confirm screen: fares
// ---------------------------------------------------------------------------------------------

// The fare of each active service for a ride (ConfirmarActivity.requestFareEstimate). Params:
// lat1, lng1, [lat2, lng2], [cupomId], clienteId, methodPaymentID, [time (s), distance (m) of an
// earlier estimate]. Each service's fare is its base, per km and per minute prices over the
// route, at least its minimum, less the promotion's discount. Without a destination there is no
// route and the price is agreed with the driver ("manual"). Result: price (the lowest fare),
// services [{service, price, finalPrice[, manual]}], distance, time, overviewPolyline.
Parse.Cloud.define('fareEstimateNew', async (request) => {
  const p = request.params;
  const lat1 = number(p.lat1, 'lat1');
  const lng1 = number(p.lng1, 'lng1');
  const hasDestination = p.lat2 !== undefined && p.lng2 !== undefined;
  const result = {};
  let distance = null;
  let time = null;
  if (hasDestination) {
    const way = route(lat1, lng1, number(p.lat2, 'lat2'), number(p.lng2, 'lng2'));
    distance = p.distance !== undefined && p.time !== undefined ? Number(p.distance) : way.distance;
    time = p.distance !== undefined && p.time !== undefined ? Number(p.time) : way.time;
    result.overviewPolyline = encodePolyline(way.points);
    result.distance = distance;
    result.time = time;
  }
  let discount = 0;
  if (p.cupomId) {
    const promotion = await new Parse.Query('Promocao').get(p.cupomId, master)
      .catch(() => fail(Parse.Error.OBJECT_NOT_FOUND, 'Promoção não encontrada'));
    if (await usable(promotion, p.clienteId)) discount = Number(promotion.get('desconto') || 0);
  }
  const query = new Parse.Query('Servico');
  query.equalTo('ativo', true);
  query.ascending('ordem');
  const services = [];
  let lowest = null;
  for (const service of await query.find(master)) {
    if (!hasDestination) {
      services.push({ service, manual: true });
      continue;
    }
    const fare = Math.max(Number(service.get('tarifaMinima') || 0),
      Number(service.get('tarifaBase') || 0) + (distance / 1000) * Number(service.get('valorKm') || 0)
        + (time / 60) * Number(service.get('valorMinuto') || 0));
    const finalPrice = round2(fare * (1 - discount / 100));
    services.push({ service, price: round2(fare).toFixed(2), finalPrice });
    if (lowest === null || finalPrice < lowest) lowest = finalPrice;
  }
  result.services = services;
  result.price = lowest === null ? '0' : lowest.toFixed(2);
  return result;
});

// ---------------------------------------------------------------------------------------------
// Ride requests
// ---------------------------------------------------------------------------------------------

// Sends an open ride to the free drivers near its origin: one ChamadaCorrida row (corrida,
// taxista, enviadaEm) per driver, the ride request the drivers' side takes; the ride is then
// searching for a driver. Returns the number of drivers it went to.
async function sendToDrivers(ride) {
  const status = ride.get('status');
  if (ride.get('taxista') || (status && !OPEN_STATUSES.includes(status.id))) return 0;
  const origin = ride.get('localizacao');
  if (!origin) return 0;
  const drivers = await freeDriversNear(origin, 10);
  const sentBefore = new Parse.Query('ChamadaCorrida');
  sentBefore.equalTo('corrida', ride);
  const earlier = new Map((await sentBefore.find(master)).map((row) => [row.get('taxista').id, row]));
  const rows = drivers.map((driver) => {
    const row = earlier.get(driver.id) || new Parse.Object('ChamadaCorrida');
    row.set({ corrida: ride, taxista: driver, enviadaEm: new Date() });
    return row;
  });
  await Parse.Object.saveAll(rows, master);
  if (!status || status.id !== STATUS.searching) {
    ride.set('status', pointer('StatusCorrida', STATUS.searching));
    await ride.save(null, master);
  }
  return rows.length;
}

// Sends a ride request to the drivers again (ConfirmarActivity, every 2 minutes of searching).
// Params: corridaId. Result: {drivers: the number of drivers it went to}.
Parse.Cloud.define('sendRacePush', async (request) => {
  const ride = await new Parse.Query('Corrida').get(String(request.params.corridaId || ''), master)
    .catch(() => fail(Parse.Error.OBJECT_NOT_FOUND, 'Corrida não encontrada'));
  return { drivers: await sendToDrivers(ride) };
});

// The client's unpaid debts (Pendencia: cliente, valor, paga).
async function debtsOf(clientId) {
  const query = new Parse.Query('Pendencia');
  query.equalTo('cliente', pointer('Cliente', clientId));
  const debts = await query.find(master);
  return debts.filter((debt) => debt.get('paga') !== true);
}

// A new ride is refused while its client owes a debt (code 666, the amount as the message) or
// when its promotion can no longer be used (code 255). The app names the ride's detail row by an
// empty id (ConfirmarActivity): a link to no row, which is dropped (Parse can't write a pointer
// without an id back from a trigger, and would stop).
chainTrigger('beforeSave', 'Corrida', async (request) => {
  const ride = request.object;
  const detail = ride.get('detalhe');
  if (detail && !detail.id) ride.unset('detalhe');
  if (!ride.isNew() || request.master) return;
  const client = ride.get('cliente');
  if (client) {
    const owed = (await debtsOf(client.id)).reduce((sum, debt) => sum + Number(debt.get('valor') || 0), 0);
    if (owed > 0) fail(666, round2(owed).toFixed(2));
  }
  const promotion = ride.get('promocao');
  if (promotion) {
    const stored = await new Parse.Query('Promocao').get(promotion.id, master).catch(() => null);
    if (!stored || !(await usable(stored, client && client.id))) fail(255, 'Promoção inválida');
  }
});

// A new ride goes to the drivers at once.
chainTrigger('afterSave', 'Corrida', async (request) => {
  if (request.original) return;
  await sendToDrivers(request.object);
});

// Pays the client's debts with the card the payment gateway keeps for the client (CartaoGateway,
// from validCard), the last one added (ConfirmarActivity, before a new ride). Params: clientId.
// Without a card it fails with code 667 and a message for the user. Result: {paid: the amount}.
Parse.Cloud.define('capturePaymentPendent', async (request) => {
  const clientId = String(request.params.clientId || '');
  const client = await new Parse.Query('Cliente').get(clientId, master)
    .catch(() => fail(Parse.Error.OBJECT_NOT_FOUND, 'Cliente não encontrado'));
  const debts = await debtsOf(clientId);
  if (!debts.length) return { paid: 0 };
  const cards = new Parse.Query('CartaoGateway');
  cards.equalTo('cliente', client);
  cards.descending('createdAt');
  const card = await cards.first(master);
  if (!card) fail(667, 'Cadastre um cartão na carteira para pagar o valor pendente.');
  const paid = debts.reduce((sum, debt) => sum + Number(debt.get('valor') || 0), 0);
  for (const debt of debts) {
    debt.set({ paga: true, pagaEm: new Date(), cartao: card });
  }
  await Parse.Object.saveAll(debts, master);
  return { paid: round2(paid) };
});

// ---------------------------------------------------------------------------------------------
// Cards
// ---------------------------------------------------------------------------------------------

// A one-time token for adding a card (AddCardActivity.requestToken), kept 15 minutes. Params:
// userId (the signed-in user's). Result: the token.
Parse.Cloud.define('requestToken', async (request) => {
  const userId = String(request.params.userId || '');
  if (!request.user || request.user.id !== userId) fail(Parse.Error.INVALID_SESSION_TOKEN, 'Sessão inválida');
  const row = new Parse.Object('TokenCartao');
  row.set({ usuario: request.user, token: crypto.randomBytes(24).toString('hex'), usado: false });
  row.setACL(new Parse.ACL());
  await row.save(null, master);
  return row.get('token');
});

// The card data the app encrypted (CardCipher): Base64 of a 16-byte IV and the AES-256-CBC text,
// under the SHA-256 of the app's key, which is its package name (an Integracao row's "pacote").
async function decryptCard(cardHash) {
  const data = Buffer.from(String(cardHash || ''), 'base64');
  if (data.length < 32) return null;
  for (const app of await new Parse.Query('Integracao').find(master)) {
    try {
      const key = crypto.createHash('sha256').update(String(app.get('pacote'))).digest();
      const decipher = crypto.createDecipheriv('aes-256-cbc', key, data.subarray(0, 16));
      const text = Buffer.concat([decipher.update(data.subarray(16)), decipher.final()]).toString('utf8');
      return JSON.parse(text);
    } catch (e) {
      // not this app's key
    }
  }
  return null;
}

function luhn(number) {
  let sum = 0;
  for (let i = 0; i < number.length; i++) {
    let digit = Number(number[number.length - 1 - i]);
    if (i % 2 === 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
    sum += digit;
  }
  return sum % 10 === 0;
}

function brand(number) {
  const prefix = Number(number.slice(0, 4));
  if (number.startsWith('4')) return 'visa';
  if ((prefix >= 5100 && prefix <= 5599) || (prefix >= 2221 && prefix <= 2720)) return 'mastercard';
  return 'other';
}

// Validates a card the client adds (AddCardActivity.submitCardValidation) and keeps it with the
// payment gateway (CartaoGateway). Params: clientId, cardHash (CardCipher's), token (from
// requestToken, used once, by the client's user). Result: {brand, paggiCardID: the gateway's id
// of the card}.
Parse.Cloud.define('validCard', async (request) => {
  const p = request.params;
  const client = await new Parse.Query('Cliente').get(String(p.clientId || ''), master)
    .catch(() => fail(Parse.Error.OBJECT_NOT_FOUND, 'Cliente não encontrado'));
  const tokens = new Parse.Query('TokenCartao');
  tokens.equalTo('token', String(p.token || ''));
  tokens.equalTo('usado', false);
  tokens.greaterThan('createdAt', new Date(Date.now() - 15 * 60 * 1000));
  const token = await tokens.first(master);
  const user = client.get('user');
  if (!token || !user || token.get('usuario').id !== user.id) fail(Parse.Error.INVALID_SESSION_TOKEN, 'Token inválido');
  token.set('usado', true);
  await token.save(null, master);

  const card = await decryptCard(p.cardHash);
  if (!card) fail(Parse.Error.VALIDATION_ERROR, 'Dados do cartão ilegíveis');
  const number = String(card.number || '');
  const month = Number(card.month);
  const year = Number(String(card.year).length === 2 ? `20${card.year}` : card.year);
  const now = new Date();
  if (!/^\d{13,19}$/.test(number) || !luhn(number)) fail(Parse.Error.VALIDATION_ERROR, 'Número de cartão inválido');
  if (!(month >= 1 && month <= 12) || year < now.getFullYear() || (year === now.getFullYear() && month < now.getMonth() + 1)) {
    fail(Parse.Error.VALIDATION_ERROR, 'Cartão vencido');
  }
  if (!String(card.name || '').trim()) fail(Parse.Error.VALIDATION_ERROR, 'Nome do titular ausente');

  const kept = new Parse.Object('CartaoGateway');
  kept.set({ cliente: client, bandeira: brand(number), final: number.slice(-4), hash: p.cardHash });
  kept.setACL(new Parse.ACL());
  await kept.save(null, master);
  return { brand: kept.get('bandeira'), paggiCardID: kept.id };
});
