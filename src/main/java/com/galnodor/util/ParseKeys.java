/*
 * Gathers every key text the app's parts share as compile-time String constants. These include
 * local store keys, push topic suffixes, Parse class and field names, Intent extra and result
 * keys, and broadcast actions. Many constants are aliases that take another constant's value, so
 * screens using different names still read and write the same key. Nothing here holds state; each
 * value is a contract, and changing one moves every reader and writer at once but leaves behind
 * data or messages already stored under the old text.
 */
package com.galnodor.util;

/**
 * The one holder of string keys for the app. It serves every caller that used the names
 * {@code com.galnodor.util.ParseKeys}, {@code com.galnodor.utils.ParseKeys},
 * {@code com.galnodor.constants.ParseKeys} and {@code com.galnodor.common.ParseKeys}.
 */
public final class ParseKeys {

    // ---------------------------------------------------------------------------------------
    // Local store keys (PreferenceManager: the object store and "passageiroSharedPreferences")
    // ---------------------------------------------------------------------------------------
    public static final String CLIENT_ID = "clientId";
    /**
     * Local store keys are written and read by value, so renaming a value stops the app from
     * finding what earlier runs saved.
     */
    public static final String STORED_FLAG_B = "flagB";
    public static final String STORED_FLAG_C = "flagC";
    public static final String STORED_VALUE_BB = "valueBB";
    /**
     * Its value "rideStatus" is a local key, distinct from the Parse ride field RIDE_STATUS, whose
     * value is "status".
     */
    public static final String RACE_STATUS_ID = "rideStatus";
    public static final String STORED_VALUE_AQ = "valueAQ";
    public static final String STORED_VALUE_AR = "valueAR";
    public static final String STORED_FLAG_F = "flagF";
    /**
     * Stored alongside the config so its age can be checked against this key's value.
     */
    public static final String CONFIG_FETCH_TIME = "configFetchTime";
    public static final String STORED_LONG_CT = "longCT";
    public static final String STORED_FLAG_CU = "flagCU";
    public static final String CITY_ID = "cityId";
    public static final String FLAG_CW = "flagCW";
    public static final String RIDE_HISTORY = "rideHistory";
    public static final String FAVORITE_ENTRIES = "favoriteEntries";
    public static final String STORED_VALUE_CG = "valueCG";
    /**
     * The name ends in CH but the stored key is "storedUrl"; readers and writers must both use
     * this constant.
     */
    public static final String STORED_VALUE_CH = "storedUrl";
    public static final String STORED_VALUE_D = "valueD";
    public static final String STORED_VALUE_J = "valueJ";
    public static final String STORED_VALUE_K = "valueK";
    public static final String FLAG_L = "flagL";
    /**
     * The stored key text is "token" even though the name does not say so.
     */
    public static final String STORED_VALUE_H = "token";
    public static final String STORED_FLAG_M = "flagM";

    // Push topic suffixes (appended to the application id)
    public static final String topicGeneral = "_geral";
    /**
     * Each suffix is added to the application id, so a topic reads as that id followed by
     * "_cliente".
     */
    public static final String topicClient = "_cliente";
    /**
     * Subscribing and unsubscribing must build the same id plus suffix, or the app stays on a
     * topic it meant to leave.
     */
    public static final String topicCity = "_cidade";

    // ---------------------------------------------------------------------------------------
    // Parse classes
    // ---------------------------------------------------------------------------------------
    public static final String RIDE_CLASS = "Corrida";
    // same Parse class as RIDE_CLASS
    public static final String CLASS_RACE = RIDE_CLASS;
    /**
     * Parse class names match the server's names exactly, including the capital letter, so
     * "Cliente" and "cliente" are different things.
     */
    public static final String CLIENT_CLASS = "Cliente";
    // same Parse class as CLIENT_CLASS
    public static final String CLASS_CLIENT = CLIENT_CLASS;
    // the passenger row is the client row
    public static final String PASSENGER_CLASS = CLIENT_CLASS;
    /**
     * Shared by both names, so a query under either alias hits the same class.
     */
    public static final String PAYMENT_METHOD_CLASS = "FormaPagamento";
    // same Parse class as PAYMENT_METHOD_CLASS
    public static final String CLASS_PAYMENT_METHOD = PAYMENT_METHOD_CLASS;
    /**
     * The server class names below are used as given; none is translated in code.
     */
    public static final String CLASS_SERVICE = "Servico";
    public static final String CLASS_RACE_DETAIL = "DetalheCorrida";
    public static final String PROMOTION = "Promocao";
    public static final String RATING_CLASS = "Avaliacao";
    public static final String BLACK_LIST_CLASS = "BlackList";
    public static final String CHAT_CLASS = "Chat";
    public static final String PLACE_CLASS = "Lugar";
    public static final String DRIVER_ADS_CLASS = "Anuncio";
    public static final String CONFIG_CLASS = "Config";
    /**
     * Its value "Central" differs in case from the CENTRAL field "central" on the client.
     */
    public static final String APP_CLASS = "Central";

    // ---------------------------------------------------------------------------------------
    // Parse fields
    // ---------------------------------------------------------------------------------------

    // Client
    public static final String NAME = "nome";
    /**
     * Client fields are the column names on the Cliente class; reading a name not written there
     * gives null.
     */
    public static final String EMAIL = "email";
    public static final String PHONE = "telefone";
    public static final String PHOTO = "foto";
    public static final String CPF = "cpf";
    // same client field as CPF
    public static final String CLIENT_CPF = CPF;
    /**
     * Also known as CLIENT_CARDS, so both names point at one list column.
     */
    public static final String CARDS = "cartoes";
    // same client field as CARDS
    public static final String CLIENT_CARDS = CARDS;
    /**
     * Its value is "planta"; the name is used as it stands.
     */
    public static final String CLIENT_PLANT = "planta";
    public static final String CENTRAL = "central";
    public static final String SELECTED_ADDRESS = "enderecoSelecionado";
    /**
     * The same text as the CHAT_CLASS class name but in lower case, so it names a field, not the
     * class.
     */
    public static final String CHAT_KEY = "chat";

    // Driver
    // "nome" is the name field in every class of this code
    public static final String DRIVER_NAME = NAME;
    /**
     * Driver fields are read from the driver object that a ride points to under RIDE_DRIVER.
     */
    public static final String DRIVER_MOTO = "modeloMoto";
    public static final String DRIVER_PLATE = "placa";

    // Ride
    public static final String RIDE_STATUS = "status";
    // same ride field as RIDE_STATUS
    public static final String RACE_STATUS = RIDE_STATUS;
    /**
     * Stores the driver, as does its alias RACE_DRIVER, in the same column.
     */
    public static final String RIDE_DRIVER = "taxista";
    // same ride field as RIDE_DRIVER
    public static final String RACE_DRIVER = RIDE_DRIVER;
    /**
     * "destino" is one destination, while RACE_DESTINATIONS "destinos" and RACE_DESTINATION_NAME
     * "nomeDestino" are separate columns.
     */
    public static final String RIDE_DESTINATION = "destino";
    /**
     * "valor" is a different column from RACE_PRICE "preco", although both names speak of price.
     */
    public static final String RIDE_PRICE = "valor";
    /**
     * A lower-case field on the ride that links to a row of the "Cliente" class.
     */
    public static final String RACE_CLIENT = "cliente";
    public static final String RACE_PROMOTION = "promocao";
    public static final String RACE_NEIGHBORHOOD = "bairro";
    public static final String RACE_CITY = "cidade";
    public static final String RACE_STATE = "estado";
    public static final String RACE_WHAT_TO_GET = "oQueBuscar";
    public static final String RACE_WHAT_TO_LEAVE = "oQueDeixar";
    public static final String RACE_DELIVERY_NUMBER = "numeroEntrega";
    public static final String RACE_COMPLEMENT = "complemento";
    public static final String RACE_SERVICE = "servico";
    public static final String RACE_NUMBER = "numero";
    public static final String RACE_ORIGIN_ADDRESS = "enderecoOrigem";
    /**
     * Separate from RIDE_PRICE; writing one never fills the other.
     */
    public static final String RACE_PRICE = "preco";
    public static final String RACE_ESTIMATE = "estimativa";
    public static final String RACE_DESTINATION_NAME = "nomeDestino";
    public static final String RACE_DESTINATIONS = "destinos";
    public static final String RACE_DETAIL = "detalhe";
    /**
     * Its value is "idRequisicao", which is kept apart from the ride's own object id.
     */
    public static final String RACE_REQUEST_ID = "idRequisicao";
    public static final String DISTANCE = "distancia";
    public static final String PAYMENT_METHOD = "formaPagamento";
    /**
     * The same selected services also travel between screens under EXTRA_SELECTED_SERVICES, whose
     * value is a different text.
     */
    public static final String SELECTED_SERVICES = "servicosSelecionados";
    // Place geo field; also the location extra PagamentoActivity reads
    public static final String LOCATION = "localizacao";
    // ride origin point; also sent to PagamentoActivity, which reads it as LOCATION
    public static final String ORIGIN_LOCATION = LOCATION;
    // same ride field as ORIGIN_LOCATION
    public static final String RIDE_ORIGIN = ORIGIN_LOCATION;

    // Rating
    public static final String COMMENTS_KEY = "comentario";
    /**
     * The ride details read the driver's stars through the RATING_VALUE alias of this key.
     */
    public static final String RATING_DRIVER_KEY = "notaMotorista";
    public static final String RATING_MOTORCYCLE_KEY = "notaMoto";
    /**
     * Each part of a rating has its own column; only the driver score has an alias.
     */
    public static final String RATING_HELMET_KEY = "notaCapacete";
    // the driver's stars, as the rating screen saves them and the ride details read them
    public static final String RATING_VALUE = RATING_DRIVER_KEY;
    /**
     * Lower-case "corrida" is the rating's link to a ride, not the "Corrida" class.
     */
    public static final String RATING_RIDE = "corrida";

    // Place and driver ads
    public static final String ACTIVE = "ativo";
    /**
     * "lugares" is a separate column from the "Lugar" class name.
     */
    public static final String PLACES = "lugares";
    public static final String LINK = "link";
    public static final String IMAGE = "imagem";

    // Promotion
    public static final String PROMOTION_MESSAGE = "mensagem";
    /**
     * Promotions carry both a message and a description column.
     */
    public static final String DESCRIPTION = "descricao";
    /**
     * Its value "cidades" is distinct from RACE_CITY "cidade" on the ride.
     */
    public static final String CITIES = "cidades";

    // Config
    public static final String KEY_CONFIG_APP = "app";
    /**
     * Config keys match the camelCase names that the config data uses, unlike the Portuguese Parse
     * fields above.
     */
    public static final String KEY_WELCOME_TEXT = "welcomeText";
    public static final String KEY_ENABLE_NOTIFICATION = "enableNotification";
    public static final String KEY_ENABLE_CALL = "enableCall";
    public static final String KEY_ENABLE_TRIP = "enableTrip";
    /**
     * Each enable key below is a separate switch; none of them implies another.
     */
    public static final String KEY_ENABLE_CASH = "enableCash";
    public static final String KEY_ENABLE_CARD = "enableCard";
    public static final String KEY_ENABLE_WALLET = "enableWallet";
    public static final String KEY_ENABLE_ROUTE = "enableRoute";
    public static final String KEY_ENABLE_MAP = "enableMap";
    public static final String KEY_ENABLE_CANCEL = "enableCancel";
    public static final String KEY_ENABLE_WHATSAPP = "enableWhatsapp";
    public static final String KEY_ENABLE_CHARGE = "enableCharge";
    public static final String KEY_ENABLE_RATE = "enableRate";
    public static final String KEY_ENABLE_VOUCHER = "enableVoucher";
    public static final String KEY_ENABLE_SCHEDULE = "enableSchedule";
    public static final String KEY_ENABLE_CITIES = "enableCities";
    public static final String KEY_ENABLE_PRIORITY = "enablePriority";
    public static final String KEY_ENABLE_SURGE = "enableSurge";
    public static final String KEY_ENABLE_TOLL = "enableToll";
    public static final String KEY_ENABLE_PROMO = "enablePromo";
    public static final String KEY_ENABLE_PIX = "enablePix";
    /**
     * Categories are compared with FIRST_SERVICE_CATEGORY and SECOND_SERVICE_CATEGORY below.
     */
    public static final String KEY_CATEGORIES = "categories";
    public static final String KEY_SUPPORT_EMAIL = "supportEmail";
    public static final String KEY_CONFIGS = "configs";
    public static final String KEY_TERMS_TEXT = "termsText";
    /**
     * Holds the name under which the config supplies a maps key; the key itself is not here.
     */
    public static final String KEY_MAPS_KEY = "mapsKey";

    // Service values (compared with upper-cased service type / category)
    public static final String SERVICE_TYPE_DELIVERY = "DELIVERY";
    /**
     * Compared after upper-casing, so a category "ride" matches, for example, while "rides" does
     * not.
     */
    public static final String FIRST_SERVICE_CATEGORY = "RIDE";
    // the delivery category uses the same word as the delivery type
    public static final String SECOND_SERVICE_CATEGORY = SERVICE_TYPE_DELIVERY;

    // ---------------------------------------------------------------------------------------
    // Intent extras and saved-state keys
    // ---------------------------------------------------------------------------------------
    public static final String EXTRA_CONFIRM_RIDE = "resumeSearch";
    // ConfirmarActivity reads the resume flag under this name
    public static final String EXTRA_RESUME_SEARCH = EXTRA_CONFIRM_RIDE;
    // MainActivity writes the resume flag under this name
    public static final String EXTRA_RESUME_REQUEST = EXTRA_CONFIRM_RIDE;

    /**
     * One flag under two names, so TrafficCorrida and its sender agree without sharing a name.
     */
    public static final String EXTRA_RIDE_IN_PROGRESS = "rideInProgress";
    // same "open the ride in progress" flag for TrafficCorrida
    public static final String EXTRA_OPEN_RIDE = EXTRA_RIDE_IN_PROGRESS;
    /**
     * A plain extra key, with no alias.
     */
    public static final String EXTRA_DRIVER_ARRIVED = "driverArrived";

    /**
     * Its value "idCorrida" matches neither the ride id extra RACE_ID nor any Parse field.
     */
    public static final String RIDE_OBJECT_ID = "idCorrida";
    // SingleRaceHistoric reads the ride id RideHistoryActivity writes
    public static final String RIDE_ID_EXTRA = RIDE_OBJECT_ID;

    // Search result (search screens write, MainActivity reads)
    public static final String EXTRA_RESULT_BUNDLE = "result";
    // result bundle written by SearchAddress/LocationIq/MapDestino
    public static final String KEY_RESULT = EXTRA_RESULT_BUNDLE;
    // result bundle written by SimpleSearch
    public static final String EXTRA_RESULT = EXTRA_RESULT_BUNDLE;
    /**
     * Every search screen writes the point under "latLng", whichever of the three names it uses.
     */
    public static final String RESULT_LAT_LNG = "latLng";
    // result LatLng, other search screens
    public static final String KEY_LOCATION = RESULT_LAT_LNG;
    // result LatLng, SimpleSearch
    public static final String EXTRA_LATLNG = RESULT_LAT_LNG;
    /**
     * The place name travels under "placeName" for every search screen.
     */
    public static final String RESULT_TEXT = "placeName";
    // result place name, other search screens
    public static final String KEY_PLACE_NAME = RESULT_TEXT;
    // result place name, SimpleSearch
    public static final String EXTRA_LABEL = RESULT_TEXT;
    /**
     * Its value is "address", so DESTINATION_NUMBER, KEY_ADDRESS, EXTRA_ADDRESS and
     * DESTINATION_NAME are all one key.
     */
    public static final String DESTINATION_NUMBER = "address";
    // result address line, other search screens
    public static final String KEY_ADDRESS = DESTINATION_NUMBER;
    // result address line, SimpleSearch
    public static final String EXTRA_ADDRESS = DESTINATION_NUMBER;
    // ConfirmarActivity reads the label MainActivity sends as DESTINATION_NUMBER
    public static final String DESTINATION_NAME = DESTINATION_NUMBER;

    // ConfirmarActivity / PagamentoActivity
    public static final String PROMOTION_ID = "promotionId";
    // PagamentoActivity reads/returns under VOUCHER what ConfirmarActivity passes/reads as PROMOTION_ID
    public static final String VOUCHER = PROMOTION_ID;
    /**
     * Shared with VOUCHER_VALID, so one boolean moves between the two screens.
     */
    public static final String HAS_PROMOTION = "hasPromotion";
    // PagamentoActivity returns as VOUCHER_VALID the flag ConfirmarActivity reads as HAS_PROMOTION
    public static final String VOUCHER_VALID = HAS_PROMOTION;
    // ConfirmarActivity reads as PROMOTION_CODE the promotion id PagamentoActivity returns as PROMOTION
    public static final String PROMOTION_CODE = PROMOTION;
    /**
     * Its value "adaptadoCadeirantes" carries the selected services list under
     * EXTRA_SELECTED_SERVICES as well.
     */
    public static final String WHEELCHAIR_ADAPTED = "adaptadoCadeirantes";
    // ConfirmarActivity reads as EXTRA_SELECTED_SERVICES the list PagamentoActivity returns as WHEELCHAIR_ADAPTED
    public static final String EXTRA_SELECTED_SERVICES = WHEELCHAIR_ADAPTED;
    /**
     * The extra keys from here down have no aliases, so the sender and reader must use the same
     * constant.
     */
    public static final String VOUCHER_CODE = "voucherCode";
    public static final String VEHICLE_ID = "vehicleId";
    public static final String EXTRA_DESTINATION = "destination";
    public static final String DESTINATION_LOCATION = "destinationLocation";
    public static final String DESTINATION_TEXT = "destinationText";
    public static final String DESTINATION_LAT = "destinationLat";
    public static final String DESTINATION_LNG = "destinationLng";
    public static final String ORIGIN_TEXT = "originText";
    public static final String ORIGIN_ADDRESS = "originAddress";
    public static final String ORIGIN_LAT = "originLat";
    public static final String ORIGIN_LNG = "originLng";
    /**
     * "raceInProgress" is a separate key from EXTRA_RIDE_IN_PROGRESS "rideInProgress".
     */
    public static final String RACE_IN_PROGRESS = "raceInProgress";
    /**
     * "raceId" is a separate key from RIDE_OBJECT_ID "idCorrida".
     */
    public static final String RACE_ID = "raceId";
    public static final String HAS_ACTIVE_RACE = "hasActiveRace";
    public static final String TIME = "time";

    // ---------------------------------------------------------------------------------------
    // Broadcast actions
    // ---------------------------------------------------------------------------------------
    public static final String ACTION_STARTED = "com.mobapps.client.carvip.ACTION_STARTED";
    /**
     * SplashActivity waits for this action, and ConfigManager sends it under the
     * ACTION_CONFIG_UPDATED alias.
     */
    public static final String ACTION_LOADED = "com.mobapps.client.carvip.ACTION_LOADED";
    // ConfigManager announces the loaded config; SplashActivity waits for ACTION_LOADED
    public static final String ACTION_CONFIG_UPDATED = ACTION_LOADED;
    /**
     * Each action text is unique apart from the aliases, so one receiver cannot catch another
     * action by mistake.
     */
    public static final String ACTION_SYNCED = "com.mobapps.client.carvip.ACTION_SYNCED";
    public static final String ACTION_USER_UPDATED = "com.mobapps.client.carvip.ACTION_USER_UPDATED";
    public static final String ACTION_RIDE_STARTED = "com.mobapps.client.carvip.ACTION_RIDE_STARTED";
    /**
     * One action under two names, so a sender and a listener that use different names still meet.
     */
    public static final String ACTION_CHECK_UPDATE = "com.mobapps.client.carvip.ACTION_CHECK_UPDATE";
    // AppNotificationManager sends it; MainActivity listens as ACTION_CHECK_UPDATE
    public static final String ACTION_FORCE_UPDATE = ACTION_CHECK_UPDATE;
    public static final String ACTION_MEETING_REQUEST = "com.mobapps.client.carvip.ACTION_MEETING_REQUEST";
    public static final String ACTION_RACE_UPDATE = "com.mobapps.client.carvip.ACTION_RACE_UPDATE";
    /**
     * The ride-state actions below differ only in their suffix after the package prefix.
     */
    public static final String ACTION_DRIVER_ON_SITE = "com.mobapps.client.carvip.ACTION_DRIVER_ON_SITE";
    public static final String ACTION_PASSENGER_EMBARKED = "com.mobapps.client.carvip.ACTION_PASSENGER_EMBARKED";
    public static final String ACTION_RIDE_CANCELED_BY_DRIVER = "com.mobapps.client.carvip.ACTION_RIDE_CANCELED_BY_DRIVER";
    public static final String ACTION_RIDE_FINISHED = "com.mobapps.client.carvip.ACTION_RIDE_FINISHED";
    /**
     * Unlike the others, the word ACTION comes first in this name, but the value keeps the same
     * package prefix.
     */
    public static final String CHAT_ACTION = "com.mobapps.client.carvip.CHAT_ACTION";

    /**
     * Private so the class is only a holder of constants.
     */
    private ParseKeys() {
    }
}
