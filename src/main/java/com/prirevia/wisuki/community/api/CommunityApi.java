/*
 * Sends the community actions of the app to the server and hands results back through callbacks.
 * These actions cover comments, posts, likes, follows, blocks, reports, feeds, recommendations,
 * notifications and profiles. Each static method fills a ContentValues map with a controller, an
 * action and the fields that action needs, usually including the user's id and pass. It then
 * executes an ApiCommunityRequest, or an ApiRequest in getUserFavoriteSpots. The reply arrives in
 * onTaskDone as a JSONObject and goes to a parser or a model constructor, and the outcome reaches
 * the caller through CommunityRequestDone. A transport failure becomes NETWORK_ERROR and an
 * unusable reply becomes PARSER_ERROR. The methods share no fields; the only outside state they
 * touch is the Session user, the Realm write in setNotificationRead and the CacheManager entry
 * that getGeneralFeed reads and rewrites.
 */
package com.prirevia.wisuki.community.api;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import com.prirevia.wisuki.adapter_items.SpotSearchItem;
import com.prirevia.wisuki.community.fragments.Community;
import com.prirevia.wisuki.community.interfaces.SocialUserInterface;
import com.prirevia.wisuki.community.models.Comment;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.community.models.UserRecommendation;
import com.prirevia.wisuki.community.models.realm_objects.UserNotifications;
import com.prirevia.wisuki.community.parsers.CommentsParser;
import com.prirevia.wisuki.community.parsers.PostsParser;
import com.prirevia.wisuki.community.parsers.SearchItemParser;
import com.prirevia.wisuki.community.parsers.SocialActivityParser;
import com.prirevia.wisuki.community.parsers.SocialUsersParser;
import com.prirevia.wisuki.community.parsers.UserRecommendationParser;
import com.prirevia.wisuki.helpers.ApiCommunityRequest;
import com.prirevia.wisuki.helpers.ApiRequest;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.CommunityRequestDone;
import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.interfaces.OnTaskDoneListener;
import com.prirevia.wisuki.objects.Forecast;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.parsers.SuccessParser;
import com.prirevia.wisuki.singletons.RealmUtils;
import com.prirevia.wisuki.util.CacheManager;
import com.google.gson.Gson;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * API for community requests.
 */
public class CommunityApi {

    /**
     * Deletes one comment, identified only by its id; the post the comment belongs to is not sent.
     * A reply that SuccessParser accepts becomes onSuccess(true), a rejected reply becomes
     * PARSER_ERROR, and a failed request becomes NETWORK_ERROR. The request is built with an extra
     * false argument. getUserFeed, blockUser, unBlockUser, both notification count calls,
     * setProfileImageUrl, deletePost and both report calls are built the same way; the other
     * requests use the one-argument form.
     */
    public static void deleteComment(final Context context, User user, Comment comment, final CommunityRequestDone<Boolean> response) {

        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "deletecomment");
        // Ids go through String.valueOf, so the map stores text such as "42" and not a number.
        // Most other id fields here are converted the same way.
        values.put("user_id", String.valueOf(user.getId()));
        values.put("comment_id", String.valueOf(comment.getId()));

        // The pass is placed in the same map as the other fields. The authenticated calls in this
        // class all send the pair user_id and pass.
        values.put("pass", user.getPass());

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                SuccessParser parser = new SuccessParser(context);
                // The cast relies on the request delivering a JSONObject to onTaskDone, and every
                // handler in this class makes the same cast.
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(true);
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                // The finish listener is attached before execute, so it is in place whenever
                // parsing completes.
                parser.execute();
            }

            // This branch receives the CacheRequest of the failed call but ignores it. Only
            // getGeneralFeed uses that argument, to look up a cached reply.
            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }, false).execute();

    }

    /**
     * Posts a new comment on a post. On success the reply JSON itself is turned into the Comment
     * handed back, not the Comment object the caller passed in.
     */
    public static void addComment(final Context context, User user, Comment comment, Post post, final CommunityRequestDone<Comment> response) {

        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "comment");
        values.put("post_id", String.valueOf(post.getId()));
        values.put("user_id", String.valueOf(user.getId()));
        values.put("comment", comment.getMessage());
        // The Joda-style getMillis value is divided by 1000 in long arithmetic, so the server gets
        // whole seconds. For example, 1234567890999 ms becomes 1234567890, and the remainder of
        // 999 ms is dropped.
        values.put("date", comment.getDate().getMillis() / 1000);
        values.put("pass", user.getPass());

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                try {
                    // Any exception while building the Comment, including a failed cast, is caught
                    // below and reported as PARSER_ERROR.
                    Comment c = new Comment((JSONObject) data, context);
                    response.onSuccess(c);
                } catch (Exception e) {
                    response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Marks a notification as read, first on the device and then on the server. It uses the
     * session user instead of a passed-in one and has no callback, so callers learn nothing about
     * the server outcome.
     */
    public static void setNotificationRead(final Context context, UserNotifications notification) {
        // Session.getInstance(context).getUser() is dereferenced right away, so this call expects
        // a signed-in user.
        final User user = Session.getInstance(context).getUser();
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "setnotificationread");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("notification_id", String.valueOf(notification.getId()));

        // The local change is made synchronously, before the request is sent. The read flag is set
        // through a Realm opened by RealmUtils, and the setter sits between begin and commit, as
        // Realm requires for writes to managed objects.
        Realm realm = RealmUtils.buildDatabase(context);
        realm.beginTransaction();
        notification.setRead(true);
        realm.commitTransaction();
        // The Realm is closed as soon as the single write is committed; nothing later in the
        // method uses it.
        realm.close();


        // Both callbacks are empty. A failed request therefore leaves the local flag set to read,
        // and the server reply is never parsed.
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {

            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {

            }
        }).execute();
    }

    /**
     * Fetches up to limit friend recommendations in one request, without paging;
     * getFriendRecommendationList is the paged variant.
     */
    public static void getFriendRecommendations(final Context context, int limit, final CommunityRequestDone<ArrayList<UserRecommendation>> response) {
        User user = Session.getInstance(context).getUser();
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "getFriendRecommendations");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        // The limit is put as an Integer under "recommendations", so a limit of 5 is sent as 5.
        values.put("recommendations", limit);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                UserRecommendationParser parser = new UserRecommendationParser();
                parser.setJsonObject((JSONObject) data);
                // parse() returns an Rx Observable. subscribeOn runs the parsing on the io
                // scheduler and observeOn delivers the callbacks on the Android main thread, so
                // response methods can touch views.
                parser.parse()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ArrayList<UserRecommendation>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any error thrown inside the parser Observable is reported as
                                // PARSER_ERROR, not as a network problem.
                                response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                            }

                            @Override
                            public void onNext(ArrayList<UserRecommendation> userRecommendations) {
                                // A null list counts as a parse failure, while an empty non-null
                                // list is passed on as a success. onCompleted does nothing, so the
                                // caller hears only from onNext or onError.
                                if (userRecommendations != null)
                                    response.onSuccess(userRecommendations);
                                else
                                    response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                            }
                        });
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Loads another user's favourite spots. Unlike the other calls, it uses ApiRequest instead of
     * ApiCommunityRequest and needs no Context.
     */
    public static void getUserFavoriteSpots(SocialUser user, final CommunityRequestDone<ArrayList<SpotSearchItem>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "getLongFavoritesAppList");
        // Only the listed user's id is sent, under "id". No user_id or pass goes with this
        // request.
        values.put("id", String.valueOf(user.getId()));
        new ApiRequest(values, new OnTaskDoneListener() {

            @Override
            public void onTaskDone(Object object) {


                SearchItemParser parser = new SearchItemParser();
                parser.setJsonObject((JSONObject) object);
                // The Rx pipeline here matches getFriendRecommendations: parsing on io and
                // delivery on the main thread. A null list or a thrown error becomes PARSER_ERROR.
                parser.parse().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ArrayList<SpotSearchItem>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                            }

                            @Override
                            public void onNext(ArrayList<SpotSearchItem> spotSearchItems) {
                                if (spotSearchItems != null)
                                    response.onSuccess(spotSearchItems);
                                else
                                    response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                            }
                        });

            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * This is the paged form of the friend recommendations. Page n is requested with 25 items per
     * page, and the reply is handled the same way as in getFriendRecommendations.
     */
    public static void getFriendRecommendationList(final Context context, int page, final CommunityRequestDone<ArrayList<UserRecommendation>> response) {
        final User user = Session.getInstance(context).getUser();
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "getFriendRecommendationsList");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        // Lists of users, recommendations and notifications use 25 items per page, while posts and
        // comments use 10.
        values.put("items_per_page", 25);
        values.put("page", page);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                UserRecommendationParser parser = new UserRecommendationParser();
                parser.setJsonObject((JSONObject) data);
                parser.parse()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ArrayList<UserRecommendation>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                            }

                            @Override
                            public void onNext(ArrayList<UserRecommendation> userRecommendations) {
                                if (userRecommendations != null)
                                    response.onSuccess(userRecommendations);
                                else
                                    response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                            }
                        });
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Loads a page of the news feed for the session user. The device type and the UI language are
     * added so the server can pick matching entries, and the results are tagged with SCOPE_NEWS.
     */
    public static void getNewsFeed(final Context context, int page, final CommunityRequestDone<ArrayList<UserNotifications>> response) {
        final User user = Session.getInstance(context).getUser();
        ContentValues values = new ContentValues();
        // The language comes from the current resource configuration, for example "en" when the
        // app runs in English. getNewsEventsNotificationsCount takes the language from its caller
        // instead.
        String language = context.getResources().getConfiguration().locale.getLanguage();
        values.put("controller", "users");
        values.put("action", "getnewsfeed");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("device_type", "android");
        values.put("lang", language);
        values.put("pass", user.getPass());
        values.put("items_per_page", 25);
        values.put("page", page);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                // The parser gets the reply, the context and the scope in its constructor. It is
                // declared final because the anonymous listener reads getResult from it.
                final SocialActivityParser parser = new SocialActivityParser((JSONObject) data, context, UserNotifications.SCOPE_NEWS);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        // getResult is read only inside onSuccess, after the parser has finished.
                        response.onSuccess(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Loads a page of the user's private notifications. It uses the same SocialActivityParser as
     * getNewsFeed, but with SCOPE_PRIVATE and without language or device fields, and the user is
     * passed in instead of being read from the Session.
     */
    public static void getUserSocialActivityFeed(final Context context, User user, int page, final CommunityRequestDone<ArrayList<UserNotifications>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "getnotificationsfeed");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("items_per_page", 25);
        values.put("page", page);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                final SocialActivityParser parser = new SocialActivityParser((JSONObject) data, context, UserNotifications.SCOPE_PRIVATE);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Loads one page of comments for a post, 10 per page, through the "posts" controller. The user
     * id and pass are sent along with the post id.
     */
    public static void getComments(final Context context, User user, int page, Post post, final CommunityRequestDone<ArrayList<Comment>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "posts");
        values.put("action", "getcomments");
        values.put("post_id", String.valueOf(post.getId()));
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());

        values.put("items_per_page", 10);
        values.put("page", page);


        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                // CommentsParser takes the JSON in its constructor instead of through
                // setJsonObject. The final local lets onSuccess return its result.
                final CommentsParser parser = new CommentsParser((JSONObject) data, context);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Loads one page of the favourites feed. Like the other post feeds, it builds a PostsParser
     * around the Community fragment passed in and returns its list of Post.
     */
    public static void getFavoritesFeed(final Community community, User user, int page, final CommunityRequestDone<ArrayList<Post>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "posts");
        values.put("action", "getfavoritesfeed");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());

        values.put("items_per_page", 10);
        values.put("page", page);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                // A new parser is created for each reply, so calls for different pages do not
                // share parser state.
                final PostsParser parser = new PostsParser(community);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();

    }

    /**
     * Loads nearby posts around a location. The location must be non-null, since its coordinates
     * are read before anything else.
     */
    public static void getNearbyFeed(final Community community, Location location, String radius, User user, int page, final CommunityRequestDone<ArrayList<Post>> response) {
        // String.valueOf on a double keeps full precision, so a latitude of 41.3851 is sent as
        // "41.3851".
        String lat = String.valueOf(location.getLatitude());
        String lon = String.valueOf(location.getLongitude());
        ContentValues values = new ContentValues();
        values.put("controller", "posts");
        values.put("action", "getnearbyfeed");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("items_per_page", 10);
        values.put("page", page);
        values.put("lat", lat);
        values.put("lon", lon);
        // The radius is sent exactly as the caller gives it, under the "km" key, with no parsing
        // or checking here.
        values.put("km", radius);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                final PostsParser parser = new PostsParser(community);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();

    }

    /**
     * Loads a page of the general feed. If the network fails, it falls back to the last saved
     * reply for the same request. It is the only method here that reads or writes CacheManager.
     */
    public static void getGeneralFeed(final Community community, User user, int page, final CommunityRequestDone<ArrayList<Post>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "posts");
        values.put("action", "getgeneralfeed");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());

        values.put("items_per_page", 10);
        values.put("page", page);

        // One parser instance serves both paths, the live reply in onTaskDone and the cached reply
        // in onFailure. Its single listener therefore handles both cases.
        final PostsParser parser = new PostsParser(community);

        // The request is held in a final local so the parser listener, attached after this, can
        // pass it to saveRequest as the cache key.
        final ApiCommunityRequest request = new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                parser.setJsonObject((JSONObject) data);
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest req) {
                // The cache lookup uses the CacheRequest that the failed call reports, so it can
                // only find a reply saved earlier for a matching request.
                JSONObject object = CacheManager.getInstance(community.getContext()).getCachedRequestJsonObject(req);
                // If a cached reply is found, it is parsed and delivered through onSuccess like
                // fresh data, so the caller cannot tell a cached page from a live one. Only a
                // cache miss reaches NETWORK_ERROR.
                if (object != null) {
                    parser.setJsonObject(object);
                    parser.execute();
                } else {
                    response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
                }
            }
        });

        // The listener must be attached before request.execute below. It comes after the request
        // is built because it captures the request variable.
        parser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess(parser.getResult());
                // The cache is written after the caller has the posts, and only when parsing
                // succeeded. A replay from the cache also runs this line and saves the same JSON
                // again under the same request.
                CacheManager.getInstance(community.getContext()).saveRequest(request, parser.getJsonObject());
            }

            @Override
            public void onFailure() {
                response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
            }
        });
        // Executing last ensures the parser and its listener are both ready before any reply can
        // arrive.
        request.execute();

    }

    /**
     * Loads one page of posts written by listedUser, as seen by user. The first id and the pass
     * authenticate the request, and the second id picks whose posts to list.
     */
    public static void getUserFeed(final Community community, User user, SocialUser listedUser, int page, final CommunityRequestDone<ArrayList<Post>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "getuserposts");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());

        values.put("items_per_page", 10);
        values.put("page", page);
        // The listed user's id goes under "list_user_id", which keeps it apart from the requesting
        // "user_id".
        values.put("list_user_id", String.valueOf(listedUser.getId()));
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                final PostsParser parser = new PostsParser(community);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }, false).execute();

    }

    /**
     * Blocks a user. The server reply only counts as accepted or not, so success is reported as
     * the constant true.
     */
    public static void blockUser(Context context, User user, SocialUser toBlock, final CommunityRequestDone<Boolean> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "blockuser");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        // The target id goes under "block_user_id". unBlockUser uses the same key, and only the
        // action name differs.
        values.put("block_user_id", String.valueOf(toBlock.getId()));
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                SuccessParser parser = new SuccessParser(context);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(true);
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }, false).execute();
    }

    /**
     * Reverses blockUser with the same fields and the action "unblockuser". The outcome is mapped
     * the same way: true, PARSER_ERROR or NETWORK_ERROR.
     */
    public static void unBlockUser(Context context, User user, SocialUser toUnBlock, final CommunityRequestDone<Boolean> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "unblockuser");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        // The same key "block_user_id" is used even though this request removes a block.
        values.put("block_user_id", String.valueOf(toUnBlock.getId()));
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                SuccessParser parser = new SuccessParser(context);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(true);
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }, false).execute();
    }

    /**
     * Stops following a user. The target is typed as SocialUserInterface, so any implementing
     * model can be passed as long as it supplies getId.
     */
    public static void unFollowUser(Context context, User user, SocialUserInterface toUnFollow, final CommunityRequestDone<Boolean> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "unfollowuser");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("following_user_id", String.valueOf(toUnFollow.getId()));
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                SuccessParser parser = new SuccessParser(context);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(true);
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Starts following a user. This mirrors unFollowUser with the action "followuser", and a reply
     * accepted by SuccessParser gives onSuccess(true).
     */
    public static void followUser(Context context, User user, SocialUserInterface toFollow, final CommunityRequestDone<Boolean> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "followuser");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        // Both follow calls send the target under "following_user_id", while the acting user stays
        // in "user_id".
        values.put("following_user_id", String.valueOf(toFollow.getId()));
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                SuccessParser parser = new SuccessParser(context);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(true);
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Likes a post for the user. Only the post id and the credentials are sent, and the reply is
     * checked only for success.
     */
    public static void likePost(Context context, User user, Post post, final CommunityRequestDone<Boolean> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "like");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("post_id", String.valueOf(post.getId()));
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                SuccessParser parser = new SuccessParser(context);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(true);
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Removes a like. It is built exactly like likePost except for the action name "unlike".
     */
    public static void unLikePost(Context context, User user, Post post, final CommunityRequestDone<Boolean> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "unlike");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("post_id", String.valueOf(post.getId()));
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                SuccessParser parser = new SuccessParser(context);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(true);
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Lists, 25 per page, the users blocked by requestedUser; the requesting user only
     * authenticates the call.
     */
    public static void getBlockedUsersList(User user, SocialUser requestedUser, int page, final CommunityRequestDone<ArrayList<SocialUser>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "getblockedusers");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        // The owner of the list goes under "list_user_id". The following and follower lists below
        // use the same key.
        values.put("list_user_id", String.valueOf(requestedUser.getId()));

        values.put("items_per_page", 25);
        values.put("page", page);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                // SocialUsersParser takes the reply in its constructor and produces the list
                // returned through onSuccess.
                final SocialUsersParser parser = new SocialUsersParser((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();

            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Lists the users that requestedUser follows. It matches getBlockedUsersList except for the
     * action "getfollowingusers".
     */
    public static void getFollowingList(User user, SocialUser requestedUser, int page, final CommunityRequestDone<ArrayList<SocialUser>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "getfollowingusers");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("list_user_id", String.valueOf(requestedUser.getId()));

        values.put("items_per_page", 25);
        values.put("page", page);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                final SocialUsersParser parser = new SocialUsersParser((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();

            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Lists the followers of requestedUser. It matches getFollowingList except for the action
     * "getfollowerusers".
     */
    public static void getFollowerList(User user, SocialUser requestedUser, int page, final CommunityRequestDone<ArrayList<SocialUser>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "getfollowerusers");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("list_user_id", String.valueOf(requestedUser.getId()));

        values.put("items_per_page", 25);
        values.put("page", page);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                final SocialUsersParser parser = new SocialUsersParser((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();

            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Searches users by text, 25 results per page, and returns them as SocialUser items.
     */
    public static void search(User user, int page, String searchText, final CommunityRequestDone<ArrayList<SocialUser>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "search");
        // The search text is sent unchanged under "q"; trimming or an empty query is left to the
        // caller and the server.
        values.put("q", searchText);
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("items_per_page", 25);
        values.put("page", page);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                final SocialUsersParser parser = new SocialUsersParser((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Fetches a single post by id. The result still arrives as a list, because it goes through the
     * same PostsParser as the feeds.
     */
    public static void getPost(int postId, User user, Community community, final CommunityRequestDone<ArrayList<Post>> response) {
        ContentValues values2 = new ContentValues();
        values2.put("controller", "posts");
        values2.put("action", "getpost");
        values2.put("post_id", String.valueOf(postId));
        values2.put("user_id", String.valueOf(user.getId()));
        values2.put("pass", user.getPass());

        new ApiCommunityRequest(values2, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                // PostsParser is built from the Community passed in, so the parsed Post objects
                // refer to that fragment.
                PostsParser parser = new PostsParser(community);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());
                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Loads a page of posts for several spots in one request, under a feed id chosen by the
     * caller.
     */
    public static void getFeedForGroupOfSpots(Community community, User user, ArrayList<Spot> spots, String feedId, int page, final CommunityRequestDone<ArrayList<Post>> response) {
        // The id list always starts with "0|", so even an empty spot list produces a value.
        String ids = "0|";
        for (Spot spot : spots) {
            ids = ids + spot.getSpotID() + "|";
        }
        // This cuts the trailing "|". For spots 12 and 34, the loop gives "0|12|34|" and this line
        // gives "0|12|34". For an empty list, "0|" becomes "0".
        ids = ids.substring(0, ids.length() - 1);

        ContentValues values = new ContentValues();
        values.put("controller", "posts");
        values.put("action", "getfeedforspotlist");
        // feedId is sent unchanged under "feed"; this method does not interpret it.
        values.put("feed", feedId);
        values.put("spot_ids", ids);
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("items_per_page", 10);
        values.put("page", page);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                final PostsParser parser = new PostsParser(community);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());

                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Tells the server to drop one friend recommendation. There is no callback, so the caller
     * cannot know whether it worked.
     */
    public static void rejectFriendRecommendation(User user, SocialUser recommendationToReject) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "rejectfriendrecommendation");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("rejected_user", String.valueOf(recommendationToReject.getId()));
        // Both handlers are empty, so replies and failures alike are ignored.
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {

            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {

            }
        }).execute();
    }

    /**
     * Loads a page of posts for a country. The country code is sent as given, under
     * "country_code".
     */
    public static void getCountryFeed(Community community, User user, String countryCode, int page, final CommunityRequestDone<ArrayList<Post>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "posts");
        values.put("action", "getcountryfeed");
        values.put("country_code", countryCode);
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("items_per_page", 10);
        values.put("page", page);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                final PostsParser parser = new PostsParser(community);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());

                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Loads a page of posts for a region, 10 per page, with the same PostsParser handling as the
     * other feeds.
     */
    public static void getRegionFeed(Community community, User user, int regionId, int page, final CommunityRequestDone<ArrayList<Post>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "posts");
        values.put("action", "getregionfeed");
        // The region id is put as an Integer, not converted to a String as the user id is.
        values.put("region_id", regionId);
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("items_per_page", 10);
        values.put("page", page);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                final PostsParser parser = new PostsParser(community);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());

                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Loads a page of posts for a sub-region. It matches getRegionFeed except for the action and
     * the "sub_region_id" key.
     */
    public static void getSubRegionFeed(Community community, User user, int subRegionId, int page, final CommunityRequestDone<ArrayList<Post>> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "posts");
        values.put("action", "getsubregionfeed");
        values.put("sub_region_id", subRegionId);
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("items_per_page", 10);
        values.put("page", page);

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                final PostsParser parser = new PostsParser(community);
                parser.setJsonObject((JSONObject) data);
                parser.setOnParserFinishedListener(new OnParserFinished() {
                    @Override
                    public void onSuccess() {
                        response.onSuccess(parser.getResult());

                    }

                    @Override
                    public void onFailure() {
                        response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                    }
                });
                parser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Sends the edited fields of an existing post and returns the post rebuilt from the server
     * reply. The post must have a spot and a session date, since both are read without null
     * checks.
     */
    public static void editPost(Post post, final Community community, User user, final CommunityRequestDone<Post> response) {

        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "editpost");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("post_id", String.valueOf(post.getId()));
        // The spot id is put in whatever type getSpotID returns, and ContentValues has an overload
        // for each supported type.
        values.put("spot_id", post.getSpot().getSpotID());
        // Visibility is sent as the string "1" or "0" here, while publishPost puts the Integer 1
        // or 0.
        values.put("public", post.isPublic() ? "1" : "0");
        // When getActivityIds is null, the "activity" key is left out entirely instead of being
        // sent empty.
        if (post.getActivityIds() != null) {
            values.put("activity", post.getActivityIds());
        }
        // A null message is sent as the empty string, so the "msg" key is always present.
        values.put("msg", post.getMessage() == null ? "" : post.getMessage());
        // The session time is sent in whole seconds, computed the same way as the comment date in
        // addComment.
        values.put("session_date", post.getSessionDateTime().getMillis() / 1000);
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                try {
                    // The edited Post is built from the reply with the Community fragment. Only a
                    // JSONException is caught, so other exceptions from this block are not turned
                    // into PARSER_ERROR.
                    Post p = new Post((JSONObject) data, community);
                    response.onSuccess(p);
                } catch (JSONException e) {
                    response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Creates a new post with its media, spot, visibility, activities, message and session time,
     * and returns the Post the server sends back.
     */
    public static void publishPost(Post post, final Context context, User user, final CommunityRequestDone<Post> response) {

        ContentValues values = new ContentValues();
        Post.PostMedia postMedia = post.getPostMedia();
        // Gson turns the PostMedia object into one JSON string, which is sent as the single
        // "media" field.
        String jsonMedia = new Gson().toJson(postMedia);
        values.put("controller", "users");
        values.put("action", "postasync");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("spot_id", post.getSpot().getSpotID());
        // Visibility is put as an Integer here, unlike the string form used in editPost.
        values.put("public", post.isPublic() ? 1 : 0);
        values.put("media", jsonMedia);
        if (post.getActivityIds() != null) {
            values.put("activity", post.getActivityIds());
        }
        values.put("msg", post.getMessage() == null ? "" : post.getMessage());
        values.put("session_date", post.getSessionDateTime().getMillis() / 1000);
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                try {
                    // This Post constructor takes a Context, while editPost uses the Community
                    // fragment. As in editPost, only a JSONException becomes PARSER_ERROR.
                    Post p = new Post((JSONObject) data, context);
                    response.onSuccess(p);
                } catch (JSONException e) {
                    response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Fetches the weather conditions saved with a post. A reply that cannot be parsed still ends
     * in onSuccess, either with an invalid Forecast or with null.
     */
    public static void requestWeatherConditions(final Post post, final CommunityRequestDone<Forecast> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "posts");
        values.put("action", "getPostWeatherConditions");
        // No user id or pass is sent; the post id is the only parameter besides the controller and
        // action.
        values.put("post_id", String.valueOf(post.getId()));

        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                try {
                    // The Forecast is built from the "conditions" object and the spot's timezone
                    // id. Any failure in reading or building jumps to the fallback below.
                    JSONObject body = ((JSONObject) data).getJSONObject("conditions");
                    Forecast f = new Forecast(body, post.getSpot().getTimezoneId());
                    // Only this path marks the Forecast as valid. The fallback either builds an
                    // invalid one or returns nothing.
                    f.setValid(true);
                    response.onSuccess(f);
                } catch (Exception e) {
                    // The fallback reads "conditions" again and ignores any JSONException, so body
                    // stays null when the key is missing or is not an object.
                    JSONObject body = null;
                    try {
                        body = ((JSONObject) data).getJSONObject("conditions");
                    } catch (JSONException e1) {
                    }

                    Forecast f = null;
                    // Example: if "conditions" has a "tide_station" key but building the Forecast
                    // failed, the caller gets an empty Forecast marked invalid. If there is no
                    // such key, or no conditions object, the caller gets onSuccess(null).
                    if (body != null && body.has("tide_station")) {
                        f = new Forecast();
                        f.setValid(false);
                    }
                    // Parse problems never reach onError on this path, so onError here only ever
                    // carries NETWORK_ERROR.
                    response.onSuccess(f);
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Loads the profile of listUser as seen by user. The whole reply is turned into a SocialUser,
     * and any exception there becomes PARSER_ERROR.
     */
    public static void getUserProfile(User user, SocialUser listUser, final CommunityRequestDone<SocialUser> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "getuserprofile");
        // The profile owner goes under "requested_user_id"; "user_id" and "pass" identify the
        // viewer.
        values.put("requested_user_id", String.valueOf(listUser.getId()));
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                try {
                    SocialUser u = new SocialUser((JSONObject) data);
                    response.onSuccess(u);
                } catch (Exception e) {
                    response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }).execute();
    }

    /**
     * Asks how many private notifications arrived after lastSync and returns the count as an
     * Integer.
     */
    public static void getPrivateNotificationsCount(User user, long lastSync, final CommunityRequestDone<Integer> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "getnewnotificationscount");
        // lastSync is sent as its decimal text, so 1500 becomes "1500", with no unit conversion
        // here.
        values.put("last_update", String.valueOf(lastSync));
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                try {
                    // getInt throws when "new_notifications" is missing or not numeric, and the
                    // catch turns that into PARSER_ERROR.
                    int newCount = ((JSONObject) data).getInt("new_notifications");
                    response.onSuccess(newCount);
                } catch (Exception e) {
                    response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }, false).execute();
    }

    /**
     * Saves a new profile image URL for the user. The URL is sent unchanged, and a reply accepted
     * by SuccessParser gives onSuccess(true).
     */
    public static void setProfileImageUrl(final Context context, User user, String url, final CommunityRequestDone<Boolean> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "setProfileImage");
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("url", url);
        // The parser and its listener are set up once, before the request. The task callback then
        // only has to hand over the JSON and start parsing.
        final SuccessParser successParser = new SuccessParser(context);
        successParser.setOnParserFinishedListener(new OnParserFinished() {
            @Override
            public void onSuccess() {
                response.onSuccess(true);
            }

            @Override
            public void onFailure() {
                response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
            }
        });
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                // setJsonObject must come before execute so the parser works on this reply.
                successParser.setJsonObject((JSONObject) data);
                successParser.execute();
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }, false).execute();
    }

    /**
     * Counts news and events entries newer than lastSync in the given language, reading the same
     * "new_notifications" field as getPrivateNotificationsCount.
     */
    public static void getNewsEventsNotificationsCount(User user, long lastSync, String language, final CommunityRequestDone<Integer> response) {
        ContentValues values = new ContentValues();
        values.put("controller", "users");
        values.put("action", "getNewsCount");
        values.put("last_update", String.valueOf(lastSync));
        values.put("user_id", String.valueOf(user.getId()));
        values.put("pass", user.getPass());
        values.put("device_type", "android");
        // The language is whatever string the caller passes; getNewsFeed derives its own from the
        // configuration instead.
        values.put("lang", language);
        new ApiCommunityRequest(values, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                try {
                    int newCount = ((JSONObject) data).getInt("new_notifications");
                    response.onSuccess(newCount);
                } catch (Exception e) {
                    response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }, false).execute();
    }

    /**
     * Deletes a post the user chose. A reply accepted by SuccessParser gives true.
     */
    public static void deletePost(Context context, User user, Post postToDelete, final CommunityRequestDone<Boolean> response) {
        ContentValues values2 = new ContentValues();
        values2.put("controller", "users");
        values2.put("action", "deletepost");
        values2.put("user_id", String.valueOf(user.getId()));
        values2.put("pass", user.getPass());
        values2.put("post_id", String.valueOf(postToDelete.getId()));

        new ApiCommunityRequest(values2, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                // The parser setup is wrapped in try/catch, so a failed cast or an exception while
                // starting the parser is reported as PARSER_ERROR and does not escape the
                // callback.
                try {
                    SuccessParser parser = new SuccessParser(context);
                    parser.setJsonObject((JSONObject) data);
                    parser.setOnParserFinishedListener(new OnParserFinished() {
                        @Override
                        public void onSuccess() {
                            response.onSuccess(true);
                        }

                        @Override
                        public void onFailure() {
                            response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                        }
                    });
                    parser.execute();
                } catch (Exception e) {
                    response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }, false).execute();
    }

    /**
     * Reports a post to the server, with the same try/catch around parsing as deletePost.
     */
    public static void reportPost(Context context, User user, Post postToReport, final CommunityRequestDone<Boolean> response) {

        ContentValues values2 = new ContentValues();
        values2.put("controller", "users");
        values2.put("action", "reportpost");
        values2.put("user_id", String.valueOf(user.getId()));
        values2.put("pass", user.getPass());
        values2.put("post_id", String.valueOf(postToReport.getId()));
        // The reason is always the fixed text "any"; callers cannot choose one.
        values2.put("reason", "any");

        new ApiCommunityRequest(values2, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                try {
                    SuccessParser parser = new SuccessParser(context);
                    parser.setJsonObject((JSONObject) data);
                    parser.setOnParserFinishedListener(new OnParserFinished() {
                        @Override
                        public void onSuccess() {
                            response.onSuccess(true);
                        }

                        @Override
                        public void onFailure() {
                            response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                        }
                    });
                    parser.execute();
                } catch (Exception e) {
                    response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }, false).execute();


    }

    /**
     * Reports a user, with the fixed reason "any", and maps the reply the same way as reportPost.
     */
    public static void reportUser(Context context, User user, SocialUser userToReport, final CommunityRequestDone<Boolean> response) {
        ContentValues values2 = new ContentValues();
        values2.put("controller", "users");
        values2.put("action", "reportuser");
        values2.put("user_id", String.valueOf(user.getId()));
        values2.put("pass", user.getPass());
        // Unlike the other id fields, the reported user's id is put without String.valueOf, so
        // ContentValues stores it in the type getId returns.
        values2.put("reported_user", userToReport.getId());
        values2.put("reason", "any");
        new ApiCommunityRequest(values2, new OnTaskDoneListener() {
            @Override
            public void onTaskDone(Object data) {
                try {
                    SuccessParser parser = new SuccessParser(context);
                    parser.setJsonObject((JSONObject) data);
                    parser.setOnParserFinishedListener(new OnParserFinished() {
                        @Override
                        public void onSuccess() {
                            response.onSuccess(true);
                        }

                        @Override
                        public void onFailure() {
                            response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                        }
                    });
                    parser.execute();
                } catch (Exception e) {
                    response.onError(CommunityRequestDone.ErrorCode.PARSER_ERROR);
                }
            }

            @Override
            public void onFailure(CacheManager.CacheRequest request) {
                response.onError(CommunityRequestDone.ErrorCode.NETWORK_ERROR);
            }
        }, false).execute();
    }
}
