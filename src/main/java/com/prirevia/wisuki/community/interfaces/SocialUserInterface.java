/*
 * Contract for any social user type that exposes an integer identifier.
 */
package com.prirevia.wisuki.community.interfaces;

public interface SocialUserInterface {
    int getId();
}
