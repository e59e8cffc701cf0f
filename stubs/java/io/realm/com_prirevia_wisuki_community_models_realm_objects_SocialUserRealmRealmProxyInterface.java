// Stand-in for the Realm-generated proxy interface of SocialUserRealm (Realm Java annotation
// processor output): the accessor pair of each field.
package io.realm;

public interface com_prirevia_wisuki_community_models_realm_objects_SocialUserRealmRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int id);
    String realmGet$name();
    void realmSet$name(String name);
    String realmGet$login();
    void realmSet$login(String login);
    String realmGet$pass();
    void realmSet$pass(String pass);
    int realmGet$followers();
    void realmSet$followers(int followers);
    int realmGet$followees();
    void realmSet$followees(int followees);
    boolean realmGet$blocked();
    void realmSet$blocked(boolean blocked);
    boolean realmGet$following();
    void realmSet$following(boolean following);
    String realmGet$userImageId();
    void realmSet$userImageId(String userImageId);
    String realmGet$userThumbImageId();
    void realmSet$userThumbImageId(String userThumbImageId);
}
