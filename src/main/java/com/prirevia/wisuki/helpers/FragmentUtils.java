package com.prirevia.wisuki.helpers;

/**
 * Fragments that honour this flag replace their transition with an instant one while it is set.
 */
public class FragmentUtils {

    public static boolean sDisableFragmentAnimations = false;
}
