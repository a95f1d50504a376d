// For the Cloud Code files: distances and routes on the map, in the forms the app reads.

// Average speed in town (m/s) that a route's time is reckoned with.
const CITY_SPEED = 25 / 3.6;

// Great-circle distance in metres.
function metres(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180;
  const a = Math.sin(((lat2 - lat1) * rad) / 2) ** 2
    + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin(((lng2 - lng1) * rad) / 2) ** 2;
  return 12742000 * Math.asin(Math.sqrt(a));
}

// Google's encoded polyline format (what PolyUtil.decode reads).
function encodePolyline(points) {
  let lastLat = 0;
  let lastLng = 0;
  let out = '';
  const encodeValue = (value) => {
    let v = value < 0 ? ~(value << 1) : value << 1;
    let chunk = '';
    while (v >= 0x20) {
      chunk += String.fromCharCode((0x20 | (v & 0x1f)) + 63);
      v >>= 5;
    }
    return chunk + String.fromCharCode(v + 63);
  };
  for (const [lat, lng] of points) {
    const e5Lat = Math.round(lat * 1e5);
    const e5Lng = Math.round(lng * 1e5);
    out += encodeValue(e5Lat - lastLat) + encodeValue(e5Lng - lastLng);
    lastLat = e5Lat;
    lastLng = e5Lng;
  }
  return out;
}

module.exports = { CITY_SPEED, metres, encodePolyline };
