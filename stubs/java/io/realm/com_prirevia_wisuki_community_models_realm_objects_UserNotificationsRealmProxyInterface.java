// Stand-in for the Realm-generated proxy interface of UserNotifications (Realm Java annotation
// processor output): the accessor pair of each field.
package io.realm;

import com.prirevia.wisuki.community.models.realm_objects.SocialUserRealm;

public interface com_prirevia_wisuki_community_models_realm_objects_UserNotificationsRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int id);
    SocialUserRealm realmGet$sender();
    void realmSet$sender(SocialUserRealm sender);
    String realmGet$message();
    void realmSet$message(String message);
    long realmGet$timeStamp();
    void realmSet$timeStamp(long timeStamp);
    boolean realmGet$read();
    void realmSet$read(boolean read);
    int realmGet$type();
    void realmSet$type(int type);
    int realmGet$scope();
    void realmSet$scope(int scope);
    int realmGet$action();
    void realmSet$action(int action);
    String realmGet$argsRaw();
    void realmSet$argsRaw(String argsRaw);
}
