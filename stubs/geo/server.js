// Stands in for the geocoding web APIs the app calls (Mapbox forward search, LocationIQ reverse) and
// for the Google Places web service behind the Places stand-in (stubs/java/.../libraries/places):
// answers from the place list in places.json, by matching words and by nearest point.
// Usage: node server.js PORT (loopback only).
const http = require('http');
const places = require('./places.json');

const fold = (s) => s.normalize('NFD').replace(/[\u0300-\u036f]/g, '').toLowerCase();
const address = (p) => `${p.street}, ${p.number} - ${p.suburb}, ${p.city} - ${p.state}, ${p.postcode}`;

function km(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180, dLat = (lat2 - lat1) * rad, dLng = (lng2 - lng1) * rad;
  const a = Math.sin(dLat / 2) ** 2 + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin(dLng / 2) ** 2;
  return 12742 * Math.asin(Math.sqrt(a));
}

// places whose name or address hold every word of the query, nearest to the point first
function search(query, lat, lng, limit) {
  const words = fold(query).split(/[^a-z0-9]+/).filter(Boolean);
  const found = places.filter((p) => words.length && words.every((w) => fold(`${p.name} ${address(p)}`).includes(w)));
  if (!isNaN(lat) && !isNaN(lng)) found.sort((a, b) => km(lat, lng, a.lat, a.lng) - km(lat, lng, b.lat, b.lng));
  return found.slice(0, limit || 10);
}

function nearest(lat, lng) {
  return places.reduce((best, p) => (km(lat, lng, p.lat, p.lng) < km(lat, lng, best.lat, best.lng) ? p : best));
}

const routes = [
  // Mapbox forward geocoding: /geocoding/v5/mapbox.places/{query}.json?proximity=lng,lat&limit=n
  [/^\/geocoding\/v5\/mapbox\.places\/(.+)\.json$/, (m, q) => {
    const [lng, lat] = (q.get('proximity') || '').split(',').map(Number);
    const features = search(decodeURIComponent(m[1]), lat, lng, Number(q.get('limit'))).map((p) => ({
      id: `place.${p.id}`, type: 'Feature', text: p.name, place_name: `${p.name}, ${address(p)}`,
      center: [p.lng, p.lat], geometry: { type: 'Point', coordinates: [p.lng, p.lat] },
      properties: { address: `${p.street}, ${p.number}` },
    }));
    return { type: 'FeatureCollection', features };
  }],
  // LocationIQ reverse geocoding: /v1/reverse.php?lat=..&lon=..&format=json
  [/^\/v1\/reverse(\.php)?$/, (m, q) => {
    const p = nearest(Number(q.get('lat')), Number(q.get('lon')));
    return {
      place_id: p.id, lat: String(p.lat), lon: String(p.lng),
      display_name: `${p.street}, ${p.number}, ${p.suburb}, ${p.city}, ${p.state}, ${p.postcode}, Brasil`,
      address: { house_number: p.number, road: p.street, suburb: p.suburb, city: p.city, state: p.state,
        postcode: p.postcode, country: 'Brasil', country_code: 'br' },
    };
  }],
  // Places autocomplete: /places/autocomplete?input=..[&lat=..&lng=..]
  [/^\/places\/autocomplete$/, (m, q) => ({
    predictions: search(q.get('input') || '', Number(q.get('lat') ?? NaN), Number(q.get('lng') ?? NaN), 5).map((p) => ({
      placeId: p.id, primaryText: p.name, secondaryText: address(p), fullText: `${p.name}, ${address(p)}`,
    })),
  })],
  // Places details: /places/details?placeId=..
  [/^\/places\/details$/, (m, q) => {
    const p = places.find((x) => x.id === q.get('placeId'));
    return p && { placeId: p.id, name: p.name, address: address(p), lat: p.lat, lng: p.lng };
  }],
];

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  for (const [pattern, answer] of routes) {
    const m = url.pathname.match(pattern);
    if (!m) continue;
    const body = answer(m, url.searchParams);
    res.writeHead(body ? 200 : 404, { 'Content-Type': 'application/json' });
    return res.end(JSON.stringify(body || { error: 'not found' }));
  }
  res.writeHead(404, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify({ error: 'no such endpoint' }));
}).listen(Number(process.argv[2] || 8090), '127.0.0.1');
