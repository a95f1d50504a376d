// Cloud Code for the ride history and the ride details (RideHistoryActivity, SingleRaceHistoric).
// The driver they show comes from getDriver (ride.js).
const chainTrigger = require('../chain');

// StatusCorrida "Finalizada" (RideStatusRefs.FINISHED).
const STATUS_FINISHED = 'lEHKk0ancS';

// When a ride finishes, the backend writes what the history reads: the charged value "valor"
// (Number), from the price the app sent with the request ("preco", a String), and the destination
// "destino" ([lat, lng]), the first of the ride's "destinos". Values already given are kept.
chainTrigger('beforeSave', 'Corrida', (request) => {
  const ride = request.object;
  const status = ride.get('status');
  if (!ride.dirty('status') || !status || status.id !== STATUS_FINISHED) return;
  if (ride.get('valor') === undefined && ride.get('preco') !== undefined) {
    ride.set('valor', Number(ride.get('preco')));
  }
  const destinations = ride.get('destinos');
  if (ride.get('destino') === undefined && destinations && destinations.length) {
    ride.set('destino', destinations[0]);
  }
});

// A rating saved from the rating screen names its ride by id ("rideId"); the details look it up by
// the ride pointer ("corrida"), so the backend links the two.
chainTrigger('beforeSave', 'Avaliacao', (request) => {
  const rating = request.object;
  if (!rating.get('corrida') && rating.get('rideId')) {
    const ride = new Parse.Object('Corrida');
    ride.id = rating.get('rideId');
    rating.set('corrida', ride);
  }
});
