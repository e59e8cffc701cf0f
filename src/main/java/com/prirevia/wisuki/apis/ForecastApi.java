/*
 * Wraps each server action the app uses in a static method that fills a ContentValues map with a
 * controller/action pair plus arguments. The method sends it as an ApiRequest, or as an
 * ApiPostRequest for registration and Facebook login, and hands the returned JSON object, JSON
 * array or bytes to a parser. Most methods attach an OnParserFinished listener that forwards the
 * parser's verdict to the caller's callback, so callers hear the outcome after parsing, not after
 * the download. Registration, account removal, first-login checks, sync, unsync and Facebook login
 * first encrypt their data with WkUtilities and send only the ciphertext. Forecast, favorite-spot,
 * interpolated conditions, detailed-tide and tide-calendar calls replay CacheManager's stored
 * reply when the network fails, and they store the parsed JSON after each successful parse.
 */
package com.prirevia.wisuki.apis;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.CountrySearchItem;
import com.prirevia.wisuki.adapter_items.CustomSpot;
import com.prirevia.wisuki.adapter_items.PurchaseItem;
import com.prirevia.wisuki.adapter_items.RegionSearchItem;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.helpers.ApiPostRequest;
import com.prirevia.wisuki.helpers.ApiRequest;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;
import com.prirevia.wisuki.interfaces.OnEncryptionFinished;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.interfaces.OnTaskDoneListener;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.objects.PaginatedItemsGroup;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.SpotNotificationSettings;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.objects.Webcam;
import com.prirevia.wisuki.objects.WisukiPurchase;
import com.prirevia.wisuki.parsers.ConditionsParser;
import com.prirevia.wisuki.parsers.ConditionsWithOutInterpolationParser;
import com.prirevia.wisuki.parsers.CustomSpotParser;
import com.prirevia.wisuki.parsers.DailyTideGraphParser;
import com.prirevia.wisuki.parsers.FacebookLoginParser;
import com.prirevia.wisuki.parsers.FirstLoginParser;
import com.prirevia.wisuki.parsers.ForecastParser;
import com.prirevia.wisuki.parsers.InitAppParser;
import com.prirevia.wisuki.parsers.LastUpdateParser;
import com.prirevia.wisuki.parsers.LinkedDataParser;
import com.prirevia.wisuki.parsers.ReceiptsParser;
import com.prirevia.wisuki.parsers.SearchParser;
import com.prirevia.wisuki.parsers.SpotInfoParser;
import com.prirevia.wisuki.parsers.SpotListParser;
import com.prirevia.wisuki.parsers.SuccessParser;
import com.prirevia.wisuki.parsers.SyncParser;
import com.prirevia.wisuki.parsers.TideCalendarParser;
import com.prirevia.wisuki.parsers.TideParser;
import com.prirevia.wisuki.parsers.UnSyncParser;
import com.prirevia.wisuki.parsers.WebcamIndexParser;
import com.prirevia.wisuki.parsers.WebcamStaticImageParser;
import com.prirevia.wisuki.shared_prefereces.Filter;
import com.prirevia.wisuki.shared_prefereces.Notifications;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.util.CacheManager;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Has only static members and keeps no state of its own. A call gets what it needs from its
 * arguments or from the AppPreferences, Session and CacheManager singletons. Results, where there
 * is a callback, arrive asynchronously through the callbacks passed in.
 */
public class ForecastApi {

    /**
     * Log tag, used by updateCustomSpost when it logs the raw server reply.
     */
    private static final String TAG = "ForecastApi";

    /**
     * Retrieves detailed spot info.
     *
     * @param spot     {@link Spot} object representing the spot you want to fetch.
     * @param response {@link OnNewApiRequest} callback.
     */
    public static void getSpotInfo(Spot spot, final SpotInfoParser parser, final OnNewApiRequest response) {
        // The request's onTaskDone feeds the reply into the caller's parser and starts it. The
        // caller's OnNewApiRequest fires only from the parser listener, so onSuccess means the
        // reply was parsed. A network failure skips the parser and goes straight to onFailure. The
        // long parameter is always sent as "1" for this action.
        ContentValues params = new ContentValues();
        params.put("controller", "spots");
        params.put("action", "getspotinfo");
        params.put("long", "1");
        params.put("id", Integer.toString(spot.getSpotID()));

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        });

        // The listener is attached before request.execute(), so it is already in place by the time
        // a reply can reach the parser.
        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });

        // Nothing is sent until here. The method returns at once and the outcome arrives later
        // through the callbacks.
        request.execute();
    }

    /**
     * Get last forecast update
     */
    public static void getLastForecastUpdate(final LastUpdateParser parser, final OnNewApiRequest response) {
        // The getlastupdate action takes no arguments beyond the controller and action. The reply
        // path is the same as getSpotInfo: a network failure reports onFailure directly, otherwise
        // the parser decides.
        ContentValues params = new ContentValues();
        params.put("controller", "spots");
        params.put("action", "getlastupdate");

        ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        });

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });

        request.execute();
    }

    /**
     * Pushes the user's UTC offset and unit choices in one savegeneralsetting call. Both callbacks
     * are empty, so neither success nor failure is reported to anyone, and local preferences are
     * not touched here.
     */
    public static void saveGeneralSettings(User user, int utcTimeDiff, String wind, String waves, String temp,
                                           String dist) {
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "savegeneralsetting");
        params.put("id", String.valueOf(user.getId()));
        params.put("pass", user.getPass());
        // The offset is sent as its decimal string; for example, -3 becomes "-3".
        params.put("utczone", String.valueOf(utcTimeDiff));
        params.put("unitwind", wind);
        params.put("unitwave", waves);
        params.put("unittemp", temp);
        params.put("unitradius", dist);

        new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {

            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {

            }
        }, false).execute();
    }

    /**
     * Uses the same savegeneralsetting action as saveGeneralSettings but carries the notification
     * fields instead of units. As there, both reply paths do nothing.
     */
    public static void saveNotifications(User user, int utcTimeDif, Notifications notifications) {
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "savegeneralsetting");
        params.put("id", String.valueOf(user.getId()));
        params.put("pass", user.getPass());
        params.put("utczone", String.valueOf(utcTimeDif));
        params.put("notifications", notifications.getEmailNotifications());
        params.put("push_notifications", notifications.getPushNotification());
        // Days and cycles are sent in whatever string form Notifications.daysToString and
        // cyclesToString produce.
        params.put("notifydays", notifications.daysToString());
        params.put("cicles", notifications.cyclesToString());

        new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {

            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {

            }
        }, false).execute();
    }

    /**
     * Initializes the app for the given terminal id.
     *
     * @param terminalId       Terminal identifier.
     * @param telephonyManager Android {@link TelephonyManager}
     * @param parser
     * @param response         {@link OnNewApiRequest} callback.
     */
    public static void initApp(String terminalId, TelephonyManager telephonyManager,
                               final InitAppParser parser, final OnNewApiRequest response) {
        // getSimCountryIso gives an empty string when no SIM country is known. That case is sent
        // as "none", so countrycode is never empty.
        String countryCode = telephonyManager.getSimCountryIso();

        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "initapp");
        params.put("terminalid", terminalId);
        params.put("os", "android");
        if (countryCode.length() == 0) {
            params.put("countrycode", "none");
        } else {
            params.put("countrycode", countryCode);
        }

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        });

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });

        request.execute();
    }


    /**
     * Asks for spots sorted by distance around the given coordinates within the radius, with
     * nofavorites set to 1. Coordinates, radius and resolution arrive as strings and are sent
     * unchanged. The resolution must still parse as a double: a non-numeric value makes
     * parseDouble throw NumberFormatException out of this method before any request exists.
     */
    public static void getNearbySpots(final SpotListParser parser, String latitude, String longitude,
                                      String radius, String resolution, OnNewApiRequest response) {
        ContentValues params = new ContentValues();
        params.put("controller", "spots");
        params.put("action", "getspotsbyapp");
        params.put("sort", "distance");
        params.put("lat", latitude);
        params.put("lon", longitude);
        params.put("nofavorites", "1");
        params.put("km", radius);

        // Resolution is only sent when greater than 1
        if (Double.parseDouble(resolution) > 1) {
            // For example, "1" or "0.5" leave the parameter out, while "2.5" is sent exactly as
            // the caller wrote it.
            params.put("resolution", resolution);
        }

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        }, false);

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });
        request.execute();
    }

    /**
     * Lists the spots of one country. String.valueOf sends whatever getCountryCode returns in
     * string form as idcountry. A network failure reports onFailure without parsing; otherwise the
     * parser passed in decides the outcome.
     */
    public static void getSpotsInCountry(final SpotListParser parser, CountrySearchItem country,
                                         OnNewApiRequest response) {
        ContentValues params = new ContentValues();
        params.put("controller", "spots");
        params.put("action", "getspotsincountryapp");
        params.put("idcountry", String.valueOf(country.getCountryCode()));

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        });

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });
        request.execute();
    }

    /**
     * Mirrors getSpotsInCountry, keyed by region id (idregion) instead of a country code; the
     * reply handling is identical.
     */
    public static void getSpotsInRegion(final SpotListParser parser, RegionSearchItem region, OnNewApiRequest response) {
        ContentValues params = new ContentValues();
        params.put("controller", "spots");
        params.put("action", "getspotsinregionapp");
        params.put("idregion", String.valueOf(region.getRegionId()));

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        });

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });
        request.execute();
    }

    /**
     * Fetches data linked to one spot id through getlinkeddata. The parser alone decides whether
     * the caller sees onSuccess or onFailure once a reply arrives.
     */
    public static void getLinkedData(final LinkedDataParser parser, Spot spot, OnNewApiRequest response) {
        ContentValues params = new ContentValues();
        params.put("controller", "spots");
        params.put("action", "getlinkeddata");
        params.put("id", Integer.toString(spot.getSpotID()));

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        });

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });

        request.execute();
    }

    /**
     * Retrieves current conditions for the given spots without interpolation.
     *
     * @param spots    Spots to query
     * @param hour     Hour to query
     * @param sort     Sort mode
     * @param response Callback for wind/wave data
     */
    public static void getSpotConditionsWithOutInterpolation(final ArrayList<Spot> spots, int hour,
                                                             ConditionsSort sort,
                                                             final ConditionsWithOutInterpolationParser parser,
                                                             OnNewApiRequest response) {
        // Everything, including building the id list, runs inside the try, so any exception while
        // preparing the request becomes response.onFailure instead of propagating. Exceptions
        // raised later inside the asynchronous callbacks happen after this method has returned and
        // are not covered by this try.
        try {
            String spotsIds = "";
            // Joins the ids with a trailing pipe: ids 12, 7 and 31 give "12|7|31|", which is
            // trimmed below to "12|7|31". An empty spots list leaves the string empty. The
            // substring call then throws StringIndexOutOfBoundsException, and the catch reports
            // onFailure without contacting the server.
            for (Spot s : spots) {
                spotsIds += s.getSpotID() + "|";
            }
            // Removing the trailing |
            spotsIds = spotsIds.substring(0, spotsIds.length() - 1);

            ContentValues params = new ContentValues();
            params.put("controller", "spots");
            params.put("action", "getcurrentconditions");
            // Maps the enum to its wire value: NONE sends "none", while CONDITIONS and any other
            // value send "conditions".
            switch (sort) {
                case NONE:
                    params.put("sort", "none");
                    break;
                case CONDITIONS:
                    params.put("sort", "conditions");
                    break;
                default:
                    params.put("sort", "conditions");

            }
            params.put("hour", String.valueOf(hour));
            params.put("id", spotsIds);
            // format=index is sent only by this non-interpolated call; getSpotConditions omits it
            // and uses getcurrentconditionsint instead.
            params.put("format", "index");

            final ApiRequest rq = new ApiRequest(params, new OnTaskDoneListener() {
                @Override
                public void onTaskDone(Object result) {
                    // The setters return the parser, so the reply and the caller's spots list are
                    // attached in one chained statement before parsing starts.
                    parser.setJsonObject((JSONObject) result).setSpots(spots);
                    parser.execute();
                }

                @Override
                public void onFailure(CacheManager.CacheRequest request) {
                    response.onFailure();
                }
            });

            parser.setOnParserFinishedListener(new OnParserFinished() {
                @Override
                public void onSuccess() {
                    response.onSuccess();
                }

                @Override
                public void onFailure() {
                    response.onFailure();
                }
            });
            rq.execute();
        } catch (Exception e) {
            response.onFailure();
        }
    }

    /**
     * The interpolated counterpart of getSpotConditionsWithOutInterpolation. It also sends the
     * caller's Filter as wind_preferences and, when the paginated group has a reference item, that
     * spot's id as ref_spot. On a network failure it replays the cached reply for the request if
     * one exists. After each successful parse it stores the parsed JSON, so a later failure of the
     * same request can still be served.
     */
    public static void getSpotConditions(final Context context, final ArrayList<Spot> spots,
                                         final PaginatedItemsGroup<Spot> results,
                                         int hour, ConditionsSort sort,
                                         final ConditionsParser parser, Filter filter,
                                         OnNewApiRequest response) {
        // Gson serializes the Filter's fields into a JSON string. This runs before the try block,
        // so an exception here is not turned into onFailure.
        String wind_preferences = (new Gson()).toJson(filter);
        try {
            String spotsIds = "";
            for (Spot s : spots) {
                spotsIds += s.getSpotID() + "|";
            }
            // Removing the trailing |
            spotsIds = spotsIds.substring(0, spotsIds.length() - 1);

            ContentValues params = new ContentValues();
            params.put("controller", "spots");
            params.put("action", "getcurrentconditionsint");
            // CONDITIONS falls through to default, so every value except NONE sends "conditions".
            switch (sort) {
                case NONE:
                    params.put("sort", "none");
                    break;
                case CONDITIONS:
                default:
                    params.put("sort", "conditions");
            }
            params.put("hour", String.valueOf(hour));
            params.put("id", spotsIds);
            params.put("wind_preferences", wind_preferences);
            // results must not be null: a null group throws here, and the catch turns that into
            // onFailure.
            Spot referenceSpot = results.getReferenceItem();
            if (referenceSpot != null) {
                params.put("ref_spot", String.valueOf(referenceSpot.getSpotID()));
            }
            final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
                @Override
                public void onTaskDone(Object result) {
                    // Live and cached replies go through the same parser setup, so the spots and
                    // the paginated group are filled the same way on both paths.
                    parser.setJsonObject((JSONObject) result)
                            .setSpots(spots)
                            .setPaginatedItems(results);
                    parser.execute();
                }

                @Override
                public void onFailure(CacheManager.CacheRequest cacheRequest) {
                    // cacheRequest is the failed request's cache handle supplied by ApiRequest. If
                    // nothing was stored for it, the caller gets onFailure and the parser never
                    // runs.
                    JSONObject cachedJsonObject = CacheManager.getInstance(context)
                            .getCachedRequestJsonObject(cacheRequest);
                    if (cachedJsonObject != null) {
                        parser.setJsonObject(cachedJsonObject)
                                .setSpots(spots)
                                .setPaginatedItems(results);
                        parser.execute();
                    } else {
                        response.onFailure();
                    }
                }
            }, false);

            parser.setOnParserFinishedListener(new OnParserFinished() {
                @Override
                public void onSuccess() {
                    // The caller is notified before the cache write. A parse of a cached reply
                    // also reaches this point, so the cache entry is rewritten with the same data.
                    response.onSuccess();

                    CacheManager.getInstance(context).saveRequest(request, parser.getJsonObject());
                }

                @Override
                public void onFailure() {
                    response.onFailure();
                }
            });

            request.execute();
        } catch (Exception e) {
            response.onFailure();
        }
    }

    /**
     * Loads the user's favorites using their id and password, with the same cache fallback as
     * getForecast. setCached tells the parser whether its JSON is live (false) or replayed from
     * CacheManager (true).
     */
    public static void getFavoriteSpots(final Context context, User user, final SpotListParser parser, final OnNewApiRequest response) {
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "getlongfavoritesapp");
        params.put("id", String.valueOf(user.getId()));
        params.put("pass", user.getPass());

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.setCached(false);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest cacheRequest) {
                JSONObject cachedJsonObject = CacheManager.getInstance(context).getCachedRequestJsonObject(cacheRequest);
                if (cachedJsonObject != null) {
                    parser.setJsonObject(cachedJsonObject);
                    parser.setCached(true);
                    parser.execute();
                } else {
                    response.onFailure();
                }
            }
        });

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();

                // Saving request to cache
                CacheManager.getInstance(context).saveRequest(request, parser.getJsonObject());
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });
        request.execute();
    }

    /**
     * Picks how the spot is identified. A public spot sends id. A private spot with an id other
     * than -1 sends privatespot. A private spot whose id is -1 sends only coordinates; for
     * example, lat 43.3 and lon -2.0 go as "43.3" and "-2.0". forecast_240h is always "true".
     */
    public static void getForecast(final Context context, final Spot spot, final ForecastParser parser, final OnNewApiRequest response) {
        ContentValues params = new ContentValues();
        params.put("controller", "spots");
        params.put("forecast_240h", "true");
        params.put("action", "getforecast");

        if (!spot.isPrivate()) {
            params.put("id", String.valueOf(spot.getSpotID()));
        } else {
            if (spot.getSpotID() != -1) {
                params.put("privatespot", String.valueOf(spot.getSpotID()));
            } else {
                params.put("lat", String.valueOf(spot.getLat()));
                params.put("lon", String.valueOf(spot.getLon()));
            }
        }

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.setCached(false);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest cacheRequest) {
                // Offline path: the cached JSON is marked with setCached(true) before parsing, so
                // the parser can tell a replayed forecast from a fresh one. With no cache entry
                // the caller gets onFailure.
                JSONObject cachedJsonObject = CacheManager.getInstance(context).getCachedRequestJsonObject(cacheRequest);
                if (cachedJsonObject != null) {
                    parser.setCached(true);
                    parser.setJsonObject(cachedJsonObject);
                    parser.execute();
                } else {
                    response.onFailure();
                }
            }
        });

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                // Live and cached parses both end here, so the cache entry is rewritten after
                // every successful parse, replays included.
                response.onSuccess();
                // Saving request to cache
                CacheManager.getInstance(context).saveRequest(request, parser.getJsonObject());
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });

        request.execute();
    }

    /**
     * Searches for items matching a query string
     *
     * @param query    String to search
     * @param context Android context
     * @param parser   SearchParser
     * @param response OnNewApiRequest
     */
    public static void search(String query, Context context, final SearchParser parser, final OnNewApiRequest response) {
        // The query goes as q together with the display language from Utils.getDisplayLanguage, so
        // the server receives the current language with every search. Unlike the other calls, the
        // request and the parser are both started on AsyncTask.THREAD_POOL_EXECUTOR. A search
        // therefore is not queued behind other tasks on AsyncTask's default serial executor.
        String displayLanguage = Utils.getDisplayLanguage(context);
        ContentValues params = new ContentValues();
        params.put("controller", "spots");
        params.put("action", "search");
        params.put("q", query);
        params.put("lang", displayLanguage);

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        });

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Add spot to registered user favorites
     *
     * @param user     Current selected user
     * @param spot     Spot to add to favorites
     * @param parser   Returns response from server
     * @param response Callback
     */
    public static void addToFavorites(final Context context, User user, final Spot spot, final SuccessParser parser, final OnNewApiRequest response) {
        // The server stores the spot with alert set to "on". The local copy in AppPreferences
        // changes only after the parser reports success, so a failed or rejected request leaves
        // local favorites as they were.
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "addfavspot");
        params.put("id", String.valueOf(user.getId()));
        params.put("pass", user.getPass());
        params.put("alert", "on");
        params.put("idspot", String.valueOf(spot.getSpotID()));

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        });

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                // Local favorites are stored as id strings. This appends the spot id (42 becomes
                // "42") without checking whether it is already there, saves the list, then
                // broadcasts the change. Saving and broadcasting happen before response.onSuccess,
                // so the caller's callback already sees the updated list.
                AppPreferences prefs = AppPreferences.getInstance(context);
                ArrayList<String> favorites = prefs.getFavorites();
                favorites.add(String.valueOf(spot.getSpotID()));
                prefs.saveFavorites(favorites);
                Broadcaster.sendFavoritesUpdatedBroadcast(context, spot);
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });

        request.execute();
    }

    /**
     * Remove spot from registered user favorites
     *
     * @param user     Current selected user
     * @param spot     Spot to remove from favorites
     * @param parser   Returns response from server
     * @param response Callback
     */
    public static void removeFromFavorites(final Context context, User user, final Spot spot, final SuccessParser parser, final OnNewApiRequest response) {
        // Counterpart of addToFavorites using delfavspot; the local list is edited only after a
        // successful parse.
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "delfavspot");
        params.put("id", String.valueOf(user.getId()));
        params.put("pass", user.getPass());
        params.put("idspot", String.valueOf(spot.getSpotID()));

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        });

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                AppPreferences prefs = AppPreferences.getInstance(context);
                ArrayList<String> favorites = prefs.getFavorites();
                // ArrayList.remove(Object) compares with equals and drops only the first matching
                // string. An id absent from the list leaves it unchanged, and a repeated id keeps
                // its other copies. As in addToFavorites, the save and the broadcast come before
                // the caller's onSuccess.
                favorites.remove(String.valueOf(spot.getSpotID()));
                prefs.saveFavorites(favorites);
                Broadcaster.sendFavoritesUpdatedBroadcast(context, spot);
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });

        request.execute();
    }

    /**
     * Requests the webcam index for a spot at the given width. ReturnTypes.BYTES goes with the
     * byte[] cast in onTaskDone, which is why the result reaches the parser through setBytes
     * rather than setJsonObject.
     */
    public static void getWebcamsIndex(Spot spot, final WebcamIndexParser parser, int width,
                                       final OnNewApiRequest response) {
        ContentValues params = new ContentValues();
        params.put("controller", "webcams");
        params.put("action", "getwebcamsindex");
        params.put("spotid", Integer.toString(spot.getSpotID()));
        params.put("width", Integer.toString(width));

        ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setBytes((byte[]) result);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        }, ApiRequest.ReturnTypes.BYTES);

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });

        request.execute();

    }

    /**
     * Same byte-based flow as getWebcamsIndex, but for one webcam by its id, sized by height
     * instead of width.
     */
    public static void getWebcamsStaticImage(Webcam webcam, final WebcamStaticImageParser parser,
                                             int height, final OnNewApiRequest response) {
        ContentValues params = new ContentValues();
        params.put("controller", "webcams");
        params.put("action", "getstaticimage");
        params.put("id", Integer.toString(webcam.getId()));
        params.put("height", Integer.toString(height));

        ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setBytes((byte[]) result);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        }, ApiRequest.ReturnTypes.BYTES);

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });

        request.execute();

    }

    /**
     * Here the parser is created inside the callback from the reply, so the caller supplies only
     * an OnApiRequestDone and receives the parsed PurchaseItem list directly. A failed parse and a
     * failed request both produce the same "Network error." exception, so the caller cannot tell
     * them apart.
     */
    public static void getReceipts(User user, final OnApiRequestDone<ArrayList<PurchaseItem>> response) {
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "getreceipts");
        params.put("id", user.getId());
        params.put("pass", user.getPass());

        ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                final ReceiptsParser parser = new ReceiptsParser((JSONObject) result);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        response.onError(new Exception("Network error."));
                    }
                });

                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(new Exception("Network error."));
            }
        });
        request.execute();
    }

    /**
     * Registration is a POST to the server URL with "blog/register" appended, not the
     * controller/action request used elsewhere. The form fields, with the password repeated as
     * pass1 and pass2 and validate set to 1, are flattened into a GET-style parameter string and
     * encrypted. Only that ciphertext (wsk_key) and to_json=1 are posted. Encryption errors reach
     * the caller unchanged; network errors become an exception carrying the localized
     * Network_error text.
     */
    public static void registerAccount(final Context context, final String email, final String userLogin,
                                       final String password, final OnApiRequestDone response) {
        ContentValues requestParams = new ContentValues();
        requestParams.put("user_email", email);
        requestParams.put("user_login", userLogin);
        requestParams.put("pass1", password);
        requestParams.put("pass2", password);
        requestParams.put("validate", "1");
        requestParams.put("action", "register");
        // The parser is built outside the encryption callback, so the listener attached further
        // down belongs to the same instance that the POST reply is fed into.
        final SuccessParser parser = new SuccessParser(context);

        WkUtilities.encrypt(ApiRequest.contentValuesToGetParams(requestParams), new OnEncryptionFinished<String>() {
            @Override
            public void onSuccess(String result) {
                ContentValues requestParams = new ContentValues();
                requestParams.put("wsk_key", result);
                requestParams.put("to_json", "1");

                ApiPostRequest request = new ApiPostRequest(requestParams, ApiRequest.getServerURL() + "blog/register",
                        new OnTaskDoneListener() {
                            @Override
                            public void onTaskDone(Object result) {
                                parser.setJsonObject((JSONObject) result);
                                parser.execute();
                            }

                            @Override
                            public void onFailure(CacheManager.CacheRequest request) {
                                response.onError(new Exception(context.getString(R.string.Network_error)));
                            }
                        });
                request.execute();
            }

            @Override
            public void onError(Exception e) {
                response.onError(e);
            }
        });

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                // Success carries no payload; the caller receives null.
                response.onSuccess(null);
            }

            @Override
            public void onFailure() {
                // Builds one message with a bullet line per error key, each translated by the
                // parser: two errors give "• first\n• second\n". With no error keys the message is
                // an empty string.
                String message = "";
                for (String k : parser.getRegisterAccountErrors()) {
                    message += "\u2022 " + parser.getErrorTranslation(k) + "\n";
                }
                response.onError(new Exception(message));
            }
        });

    }

    /**
     * Remove account from server
     *
     * @param loggedUser user to remove
     * @param parser     Parser
     * @param response   Callback
     */
    public static void removeAccount(LoggedUser loggedUser, final SuccessParser parser, final OnNewApiRequest response) {
        // Deletes the account identified by the logged-in user's id and password, encrypted into
        // wsk_key. An encryption error, a network failure and a failed parse all reach the caller
        // as onFailure.
        final ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "deleteuser");
        params.put("id", loggedUser.getId());
        params.put("pass", loggedUser.getPass());
        params.put("os", "android");

        WkUtilities.encrypt(ApiRequest.contentValuesToGetParams(params), new OnEncryptionFinished<String>() {
            @Override
            public void onSuccess(String result) {
                ContentValues requestParams = new ContentValues();
                requestParams.put("wsk_key", result);

                new ApiRequest(requestParams, new OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(Object result) {
                        parser.setJsonObject((JSONObject) result);
                        // Here the parser listener is attached inside onTaskDone, just before
                        // execute, rather than before the request is sent. It is still in place
                        // before parsing starts.
                        parser.setOnParserFinishedListener(new OnParserFinished() {
                            @Override
                            public void onSuccess() {
                                response.onSuccess();
                            }

                            @Override
                            public void onFailure() {
                                response.onFailure();
                            }
                        });
                        parser.execute();
                    }

                    @Override
                    public void onFailure(CacheManager.CacheRequest request) {
                        response.onFailure();
                    }
                }, false).execute();
            }

            @Override
            public void onError(Exception e) {
                response.onFailure();
            }
        });
    }

    /**
     * Check if current sync user has an account in server.
     *
     * @param terminalUser user to check account info
     * @param registeredUser     registered user
     * @param isFacebook     it's a social login or normal login?
     * @param parser         Parser
     * @param response       Callback
     */
    public static void isFirstLogin(User terminalUser, LoggedUser registeredUser, boolean isFacebook,
                                    final FirstLoginParser parser,
                                    final OnNewApiRequest response) {
        // Sends both identities, encrypted together as wsk_key: the terminal user's id and
        // password, and the registered user's email and password. provider is "Facebook" for a
        // social login and "none" otherwise. The parser's result decides success; encryption or
        // network errors give onFailure.
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "isfirstlogin");
        params.put("terminal_id", terminalUser.getId());
        params.put("terminal_pass", terminalUser.getPass());
        params.put("email", registeredUser.getEmail());
        params.put("pass", registeredUser.getPass());
        params.put("provider", isFacebook ? "Facebook" : "none");

        WkUtilities.encrypt(ApiRequest.contentValuesToGetParams(params), new OnEncryptionFinished<String>() {
            @Override
            public void onSuccess(String result) {
                ContentValues requestParams = new ContentValues();
                requestParams.put("wsk_key", result);

                ApiRequest request = new ApiRequest(requestParams, new OnTaskDoneListener() {

                    @Override
                    public void onTaskDone(Object result) {
                        parser.setJsonObject((JSONObject) result);
                        parser.execute();
                    }

                    @Override
                    public void onFailure(CacheManager.CacheRequest request) {
                        response.onFailure();
                    }
                });

                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        response.onFailure();
                    }
                });

                request.execute();
            }

            @Override
            public void onError(Exception e) {
                response.onFailure();
            }
        });
    }

    /**
     * Try to unsync current user
     *
     * @param registeredUser user to unsync
     * @param parser         UnSyncParser instance
     * @param force          True if we want to force the unsync
     * @param response       Callback
     */
    public static void unSync(LoggedUser registeredUser, final UnSyncParser parser, final boolean force,
                              final OnNewApiRequest response) {
        // force is sent as "1" or "0", and the same flag is given to the parser through setForce
        // along with the reply. Purchases recorded locally as pending travel with the request as
        // the purchase parameter; when there are none, the parameter is left out.
        final ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "unsync");
        params.put("terminalid", registeredUser.getTerminalId());
        params.put("email", registeredUser.getEmail());
        params.put("force", force ? "1" : "0");
        params.put("os", "android");
        String pendingPurchases = WisukiPurchase.getPendingPurchases(parser.getContext());
        if (pendingPurchases != null) {
            params.put("purchase", pendingPurchases);
        }

        WkUtilities.encrypt(ApiRequest.contentValuesToGetParams(params), new OnEncryptionFinished<String>() {
            @Override
            public void onSuccess(String result) {
                ContentValues requestParams = new ContentValues();
                requestParams.put("wsk_key", result);

                // Pending purchases are removed locally as soon as they are inside the encrypted
                // payload, before the request runs. They are removed again after a successful
                // parse.
                WisukiPurchase.deletePendingPurchases(parser.getContext());

                ApiRequest request = new ApiRequest(requestParams, new OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(Object result) {
                        parser.setJsonObject((JSONObject) result);
                        parser.setForce(force);
                        parser.execute();
                    }

                    @Override
                    public void onFailure(CacheManager.CacheRequest request) {
                        response.onFailure();
                    }
                }, false);

                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        WisukiPurchase.deletePendingPurchases(parser.getContext());
                        response.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        response.onFailure();
                    }
                });

                request.execute();
            }

            @Override
            public void onError(Exception e) {
                response.onFailure();
            }
        });
    }

    /**
     * Links the terminal user with an email/password or Facebook account. Besides the credentials
     * it sends the current wind, temperature and wave units, whether membership transfers ("1" or
     * "0"), os=android and a fixed distance of "100". Everything is encrypted into wsk_key, and
     * any failure, encryption included, is reported as onFailure.
     */
    public static void sync(Units units, User terminalUser, String email,
                            String password,
                            boolean isFacebook, String socialId, boolean transferMembership,
                            final SyncParser parser, final OnNewApiRequest response) {
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "sync");
        // This call takes the terminal user's getTerminalId, whereas isFirstLogin sends getId for
        // the terminal user.
        params.put("terminalid", terminalUser.getTerminalId());
        params.put("terminalpass", terminalUser.getPass());
        params.put("email", email);
        params.put("pass", password);
        params.put("provider", isFacebook ? "Facebook" : "none");
        params.put("transfermembership", transferMembership ? "1" : "0");
        params.put("unitwind", units.getWind());
        params.put("unittemp", units.getTemp());
        params.put("unitwave", units.getWaves());
        params.put("os", "android");
        params.put("distance", "100");
        // For social login (we need the social id)
        if (socialId != null) {
            params.put("social_id", socialId);
        }

        WkUtilities.encrypt(ApiRequest.contentValuesToGetParams(params), new OnEncryptionFinished<String>() {
            @Override
            public void onSuccess(String result) {
                ContentValues requestParams = new ContentValues();
                requestParams.put("wsk_key", result);

                ApiRequest request = new ApiRequest(requestParams, new OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(Object result) {
                        parser.setJsonObject((JSONObject) result);
                        parser.execute();
                    }

                    @Override
                    public void onFailure(CacheManager.CacheRequest request) {
                        response.onFailure();
                    }
                });

                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        response.onFailure();
                    }
                });

                request.execute();
            }

            @Override
            public void onError(Exception e) {
                response.onFailure();
            }
        });
    }

    /**
     * @param graphResponse
     * @param profile
     */
    public static void facebookLogin(GraphResponse graphResponse, Profile profile, final FacebookLoginParser parser,
                                     final OnNewApiRequest response) {
        // Builds a profile JSON from the Facebook Profile and the Graph response, encrypts the
        // whole JSON text and posts it as user_profile with action android_social_login. Fields
        // absent from the Graph object are filled with the literal string "null", not JSON null.
        JSONObject fbObject = graphResponse.getJSONObject();
        String fullName;
        // Display-name order: first plus last name, then the first name alone when the last name
        // is empty, then Profile.getName, and finally the string "null". For example, first "Ana"
        // with an empty last name gives "Ana".
        if (profile.getFirstName().length() > 0) {
            if (profile.getLastName().length() > 0) {
                fullName = profile.getFirstName() + " " + profile.getLastName();
            } else {
                fullName = profile.getFirstName();
            }
        } else {
            if (profile.getName().length() > 0) {
                fullName = profile.getName();
            } else {
                fullName = "null";
            }
        }

        // JSON data
        JSONObject userProfile = new JSONObject();
        String birthday = "";
        try {
            if (fbObject.has("birthday")) {
                birthday = fbObject.getString("birthday");
            }

            userProfile.put("identifier", profile.getId());
            userProfile.put("profileURL", profile.getLinkUri());
            userProfile.put("webSiteURL", fbObject.has("website_url") ? fbObject.getString("website_url") : "null");
            userProfile.put("photoURL", fbObject.has("photo_url") ? fbObject.getString("photo_url") : "null");
            userProfile.put("displayName", fullName);
            userProfile.put("description", "null");
            userProfile.put("firstName", profile.getFirstName());
            userProfile.put("lastName", profile.getLastName());
            userProfile.put("gender", fbObject.has("gender") ? fbObject.getString("gender") : "null");
            userProfile.put("language", fbObject.has("locale") ? fbObject.getString("locale") : "null");
            userProfile.put("age", "null");
            // The birthday is cut at fixed positions: characters 0-1 as month, 3-4 as day and 6
            // onward as year, so "07/15/1990" gives "07", "15" and "1990". A part whose end lies
            // beyond a shorter string becomes "null". At exactly six characters the year slice is
            // an empty string. With no birthday field all three parts are "null".
            userProfile.put("birthMonth", birthday.length() >= 2 ? birthday.substring(0, 2) : "null");
            userProfile.put("birthDay", birthday.length() >= 5 ? birthday.substring(3, 5) : "null");
            userProfile.put("birthYear", birthday.length() >= 6 ? birthday.substring(6) : "null");
            userProfile.put("email", fbObject.has("email") ? fbObject.getString("email") : "null");
            userProfile.put("emailVerified", fbObject.has("email") ? fbObject.get("email") : "null");
            userProfile.put("phone", fbObject.has("phone") ? fbObject.getString("phone") : "null");
            userProfile.put("address", fbObject.has("address") ? fbObject.getString("address") : "null");
            userProfile.put("country", fbObject.has("country") ? fbObject.getString("country") : "null");
            userProfile.put("region", fbObject.has("region") ? fbObject.getString("region") : "null");
            userProfile.put("city", fbObject.has("city") ? fbObject.getString("city") : "null");
            userProfile.put("zip", fbObject.has("zip") ? fbObject.getString("zip") : "null");
        } catch (JSONException e) {
            // A JSONException stops filling at the failing field. It is only printed, and the
            // partly filled profile is still encrypted and sent below.
            e.printStackTrace();
        }

        // Unlike the account calls, this encrypts the profile JSON text itself, not a GET-style
        // parameter string.
        WkUtilities.encrypt(userProfile.toString(), new OnEncryptionFinished<String>() {
            @Override
            public void onSuccess(String result) {
                ContentValues params = new ContentValues();
                params.put("action", "android_social_login");
                params.put("provider", "Facebook");
                params.put("user_profile", result);

                // The POST goes to the bare server URL, with the action carried as a form field
                // instead of a path.
                ApiPostRequest request = new ApiPostRequest(params, ApiRequest.getServerURL(), new OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(Object result) {
                        parser.setJsonObject((JSONObject) result);
                        parser.execute();
                    }

                    @Override
                    public void onFailure(CacheManager.CacheRequest request) {
                        response.onFailure();
                    }
                });

                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        response.onFailure();
                    }
                });

                request.execute();
            }

            @Override
            public void onError(Exception e) {
                // String.valueOf turns a null exception message into the text "null", so Log.d
                // always receives a string.
                Log.d("Error", String.valueOf(e.getMessage()));
                response.onFailure();
            }
        });

    }

    /**
     * Sets the email alert for one spot to "on" or "off" from the settings object. Neither
     * callback does anything, so the caller never learns the outcome.
     */
    public static void saveSpotNotificationSetting(User user, final SpotNotificationSettings spotSettings) {
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "setalert");
        params.put("id", String.valueOf(user.getId()));
        params.put("pass", user.getPass());
        params.put("idspot", spotSettings.getSpotId());
        params.put("value", spotSettings.isEmailNotificationsOn() ? "on" : "off");


        new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
            }
        }).execute();
    }

    /**
     * Collects per-spot notification settings from an object whose entries sit under consecutive
     * numeric keys. The caller receives onError only on a network failure. Any reply that arrives,
     * however many entries it holds, ends in onSuccess.
     */
    public static void getSpotNotificationSettings(User user,
                                                   final OnApiRequestDone<ArrayList<SpotNotificationSettings>> response) {
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "getspotsettings");
        params.put("id", String.valueOf(user.getId()));
        params.put("pass", user.getPass());

        final ArrayList<SpotNotificationSettings> notificationSettings = new ArrayList<>();

        new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                JSONObject json = (JSONObject) result;
                // Counting starts at 1: entries "1", "2" and "3" give three settings, and the
                // lookup of "4" throws and ends the loop.
                int index = 1;
                try {
                    // Settings are keyed "1", "2", ... until a key is missing
                    while (true) {
                        JSONObject settingsJson = json.getJSONObject(String.valueOf(index));
                        notificationSettings.add(new SpotNotificationSettings(settingsJson));
                        index++;
                    }
                } catch (JSONException e) {
                    // The catch is the loop's normal exit, so the entries gathered so far are
                    // delivered as a success. A reply without key "1" delivers an empty list. A
                    // JSONException raised while building an entry likewise ends the list at that
                    // point.
                    response.onSuccess(notificationSettings);
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(new Exception("Network error."));
            }
        }).execute();
    }

    /**
     * Fills in local notification and unit preferences from the server, but only those not stored
     * yet. The current values are read once before the request, and a non-null one is never
     * overwritten. If the reply cannot be read as settings, or the request fails, defaults from
     * the no-argument constructors are saved for each missing value.
     */
    public static void getGeneralSettings(User user, final Context context) {
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "getgeneralsetting");
        params.put("id", String.valueOf(user.getId()));
        params.put("pass", user.getPass());

        final Notifications currentNotifications = AppPreferences.getInstance(context)
                .getNotifications();
        final Units currentUnits = AppPreferences.getInstance(context).getUnits();

        new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                try {
                    JSONObject json = (JSONObject) result;
                    if (currentNotifications == null) {
                        Notifications notifications = new Notifications(json);
                        AppPreferences.getInstance(context).saveNotifications(notifications);
                    }

                    if (currentUnits == null) {
                        Units units = new Units(json);
                        AppPreferences.getInstance(context).saveUnits(units);
                    }
                } catch (JSONException e) {
                    if (currentNotifications == null) {
                        AppPreferences.getInstance(context).saveNotifications(
                                new Notifications());
                    }

                    if (currentUnits == null) {
                        AppPreferences.getInstance(context).saveUnits(new Units());
                    }
                }
                // The session-integrity flag is set only when a reply arrived, whether or not it
                // parsed. The network-failure path below saves defaults but leaves the flag
                // unchanged.
                Session.getInstance(context).setEnsuredSessionIntegrity(true);
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                if (currentNotifications == null) {
                    AppPreferences.getInstance(context).saveNotifications(
                            new Notifications());
                }

                if (currentUnits == null) {
                    AppPreferences.getInstance(context).saveUnits(new Units());
                }
            }
        }).execute();
    }

    /**
     * Reads the server's timestamp in seconds and returns it as a Joda DateTime. A missing or
     * non-numeric field passes the JSONException to the caller. A network failure gives an
     * Exception with no message.
     */
    public static void getTimestamp(final OnApiRequestDone<DateTime> response) {
        ContentValues params = new ContentValues();
        params.put("controller", "spots");
        params.put("action", "gettimestamp");

        ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                JSONObject json = (JSONObject) result;
                try {
                    long unixTime = json.getLong("timestamp");
                    // DateTime takes milliseconds, so the seconds are multiplied by 1000; for
                    // example, 60 becomes 60000. The product is computed in long.
                    DateTime currentTimestamp = new DateTime(unixTime * 1000);

                    response.onSuccess(currentTimestamp);
                } catch (JSONException e) {
                    response.onError(e);
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(new Exception());
            }
        });

        request.execute();
    }

    /**
     * Reads the user from Session, so a user must be present there before calling. The reply is a
     * JSON array (ReturnTypes.JSON_ARRAY) handed to CustomSpotParser's observable. Parsing runs on
     * the RxJava io scheduler and results are observed on the Android main thread, so the caller's
     * callbacks run on the UI thread.
     */
    public static void getCustomSpots(Context context, final OnApiRequestDone<ArrayList<CustomSpot>> response) {
        User user = Session.getInstance(context).getUser();
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "getprivateSpots");
        params.put("id", String.valueOf(user.getId()));
        params.put("pass", user.getPass());

        ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                CustomSpotParser parser = new CustomSpotParser();
                parser.setJsonArray((JSONArray) result);

                parser.parse().subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ArrayList<CustomSpot>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                response.onError(new Exception("Parser error."));
                            }

                            @Override
                            public void onNext(ArrayList<CustomSpot> spots) {
                                // A null list from the parser counts as a parse error, while an
                                // empty non-null list still counts as success.
                                if (spots != null) {
                                    response.onSuccess(spots);
                                } else {
                                    response.onError(new Exception("Parser error."));
                                }

                            }
                        });
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(new Exception("Network error."));
            }
        }, ApiRequest.ReturnTypes.JSON_ARRAY);

        request.execute();
    }

    /**
     * Deletes one private spot by its id, using the Session user's credentials. Both callbacks are
     * empty, so the caller gets no result and no local data changes here.
     */
    public static void removeCustomSpot(Context context, CustomSpot spot) {
        User user = Session.getInstance(context).getUser();
        ContentValues params = new ContentValues();
        params.put("controller", "users");
        params.put("action", "delprivatespot");
        params.put("id", String.valueOf(user.getId()));
        params.put("pass", user.getPass());
        params.put("idspot", String.valueOf(spot.getId()));

        ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {

            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {

            }
        });

        request.execute();
    }

    /**
     * Sends the whole list, serialized by CustomSpot.toJson into one JSON string, as privatespot
     * in a single updateprivatespot call. The reply is only written to the log under TAG, and
     * failures produce nothing.
     */
    public static void updateCustomSpost(Context context, List<CustomSpot> spots) {
        User user = Session.getInstance(context).getUser();
        ContentValues params = new ContentValues();
        String json = CustomSpot.toJson(spots);
        params.put("controller", "users");
        params.put("action", "updateprivatespot");
        params.put("id", String.valueOf(user.getId()));
        params.put("pass", user.getPass());
        params.put("privatespot", json);

        ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                Log.d(TAG, "onTaskDone() called with: result = [" + result + "]");
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {

            }
        });

        request.execute();
    }

    /**
     * Sends one spot as JSON and returns the id the server assigns, read from spot_id. A reply
     * without an integer spot_id is reported with its own message, distinct from the network-error
     * one.
     */
    public static void addCustomSpot(Context context, CustomSpot spot, final OnApiRequestDone<Integer> response) {
        User user = Session.getInstance(context).getUser();
        ContentValues params = new ContentValues();
        String json = spot.toJson().toString();
        params.put("controller", "users");
        params.put("action", "addprivateSpot");
        params.put("id", String.valueOf(user.getId()));
        params.put("pass", user.getPass());
        params.put("privatespot", json);

        ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                JSONObject json = (JSONObject) result;
                try {
                    int spotId = json.getInt("spot_id");
                    response.onSuccess(spotId);
                } catch (JSONException e) {
                    response.onError(new Exception("Error adding custom spot."));
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(new Exception("Network error."));
            }
        });

        request.execute();
    }

    /**
     * Public spots query tides with their own id. Private spots first go through getClosestTide,
     * which looks up tide info by coordinates; the Spot it returns then drives the tide request. A
     * failed lookup becomes response.onFailure.
     */
    public static void getTide(Spot spot, final TideParser parser, final OnNewApiRequest response) {
        if (!spot.isPrivate()) {
            getSpotTide(spot, parser, response);
        } else {
            getClosestTide(spot, new OnApiRequestDone<Spot>() {
                @Override
                public void onSuccess(Spot s) {
                    getSpotTide(s, parser, response);
                }

                @Override
                public void onError(Exception e) {
                    response.onFailure();
                }
            });
        }

    }

    /**
     * Same routing as getTide. Public spots go straight to getSpotDetailedTide for the given time;
     * private spots first resolve their tide spot by coordinates.
     */
    public static void getDetailedTide(
            final Context context,
            final DailyTideGraphParser parser, final DateTime time, Spot spot,
            final OnNewApiRequest response) {
        if (!spot.isPrivate()) {
            getSpotDetailedTide(context, parser, time, spot, response);
        } else {
            getClosestTide(spot, new OnApiRequestDone<Spot>() {
                @Override
                public void onSuccess(Spot s) {
                    getSpotDetailedTide(context, parser, time, s, response);
                }

                @Override
                public void onError(Exception e) {
                    response.onFailure();
                }
            });
        }
    }

    /**
     * Does nothing, not even calling response, when the spot is not private; its three callers
     * reach it only for private spots. The reply's id_spot and tide_station fill a new Spot that
     * is returned to the caller. The original spot is also updated in place with the valid flag
     * and the same station id.
     */
    private static void getClosestTide(Spot spot, final OnApiRequestDone<Spot> response) {
        if (spot.isPrivate()) {
            ContentValues requestParams = new ContentValues();
            requestParams.put("controller", "tides");
            requestParams.put("action", "gettideinfo");
            requestParams.put("lat", String.valueOf(spot.getLat()));
            requestParams.put("lon", String.valueOf(spot.getLon()));

            ApiRequest request = new ApiRequest(requestParams, new OnTaskDoneListener() {
                @Override
                public void onTaskDone(Object result) {
                    try {
                        Spot s = new Spot();
                        s.setSpotID(((JSONObject) result).getInt("id_spot"));
                        s.setTideStationId(((JSONObject) result).getString("tide_station"));
                        spot.setTideEnabled(((JSONObject) result).getBoolean("valid"));
                        spot.setTideStationId(((JSONObject) result).getString("tide_station"));
                        response.onSuccess(s);
                    } catch (Exception e) {
                        response.onError(e);
                    }
                }

                @Override
                public void onFailure(CacheManager.CacheRequest request) {
                    response.onError(new Exception("Network error."));
                }
            });
            request.execute();
        }
    }

    /**
     * Asks for one day's tide graph as a JSON array. The day is formatted with Joda's yyyy-MM-dd
     * pattern, so only the date part of the DateTime is sent. A failed request falls back to the
     * cached array for the same request, and setCached marks which source the parser is reading.
     */
    private static void getSpotDetailedTide(final Context context, final DailyTideGraphParser parser,
                                            DateTime day, Spot spot, final OnNewApiRequest response) {
        ContentValues params = new ContentValues();
        params.put("controller", "tides");
        params.put("action", "getdailygraph");
        params.put("idspot", Integer.toString(spot.getSpotID()));
        params.put("day", day.toString("yyyy-MM-dd"));

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonArray((JSONArray) result);
                parser.setCached(false);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest cacheRequest) {
                JSONArray cachedJsonArray = CacheManager.getInstance(context).getCachedRequestJsonArray(cacheRequest);
                if (cachedJsonArray != null) {
                    parser.setJsonArray(cachedJsonArray);
                    parser.setCached(true);
                    parser.execute();
                } else {
                    response.onFailure();
                }
            }
        }, ApiRequest.ReturnTypes.JSON_ARRAY);

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
                // Parser hasn't returned any error, saving cache
                CacheManager.getInstance(context).saveRequest(request, parser.getJsonArray());
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });
        request.execute();
    }

    /**
     * Fetches the tide series for a spot id as a JSON array, with forecast_240h set as in
     * getForecast. There is no cache fallback here: a network failure goes straight to onFailure.
     */
    private static void getSpotTide(Spot spot, final TideParser parser, final OnNewApiRequest response) {
        ContentValues params = new ContentValues();
        params.put("controller", "tides");
        params.put("action", "gettide");
        params.put("forecast_240h", "true");
        params.put("idspot", String.valueOf(spot.getSpotID()));

        ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonArray((JSONArray) result);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onFailure();
            }
        }, ApiRequest.ReturnTypes.JSON_ARRAY);

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });

        request.execute();
    }

    /**
     * Same routing as getTide: private spots are first resolved through getClosestTide, so their
     * calendar is fetched for the returned spot id and station.
     */
    public static void getTideCalendar(final Context context, final TideCalendarParser parser, Spot spot,
                                       final OnNewApiRequest response) {
        if (!spot.isPrivate()) {
            getSpotTideCalendar(context, parser, spot, response);
        } else {
            getClosestTide(spot, new OnApiRequestDone<Spot>() {
                @Override
                public void onSuccess(Spot s) {
                    getSpotTideCalendar(context, parser, s, response);
                }

                @Override
                public void onError(Exception e) {
                    response.onFailure();
                }
            });
        }
    }

    /**
     * Sends both the spot id (idspot) and the tide station id (as id). For private spots both come
     * from the Spot built by getClosestTide; for public spots the station id is whatever the Spot
     * already holds. The cache fallback and refresh follow getForecast.
     */
    private static void getSpotTideCalendar(final Context context, final TideCalendarParser parser,
                                            Spot spot, final OnNewApiRequest response) {
        ContentValues params = new ContentValues();
        params.put("controller", "tides");
        params.put("action", "gettidecalendar");
        params.put("idspot", String.valueOf(spot.getSpotID()));
        params.put("id", spot.getTideStationId());

        final ApiRequest request = new ApiRequest(params, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object result) {
                parser.setJsonObject((JSONObject) result);
                parser.setCached(false);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest cacheRequest) {
                JSONObject cachedJsonObject = CacheManager.getInstance(context).getCachedRequestJsonObject(cacheRequest);
                if (cachedJsonObject != null) {
                    parser.setCached(true);
                    parser.setJsonObject(cachedJsonObject);
                    parser.execute();
                } else {
                    response.onFailure();
                }
            }
        });

        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess();
                CacheManager.getInstance(context).saveRequest(request, parser.getJsonObject());
            }

            @Override
            public void onFailure() {
                response.onFailure();
            }
        });
        request.execute();
    }

    /**
     * Sort modes taken by the two conditions calls: NONE is sent as "none" and CONDITIONS as
     * "conditions".
     */
    public enum ConditionsSort {
        NONE,
        CONDITIONS
    }

}
