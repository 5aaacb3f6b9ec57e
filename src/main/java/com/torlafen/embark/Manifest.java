/*
 * Holds permission name constants as static strings, grouped in a nested permission class.
 */
package com.torlafen.embark;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.torlafen.embark.permission.C2D_MESSAGE";
        public final static java.lang.String MAPS_RECEIVE="com.torlafen.gorequest.permission.MAPS_RECEIVE"; 
    }
}
