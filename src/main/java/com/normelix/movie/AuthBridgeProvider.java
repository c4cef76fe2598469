package com.normelix.movie;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import unnamed.AuthBridgeChecker;
import unnamed.BackgroundTaskManager;

/**
 * Serves this build's auth session to a sibling build (its readSiblingAuth) through the call
 * "getAuthToken"; it has no table, so the row methods have nothing to give.
 */
public final class AuthBridgeProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Answers {token, email}, or null for another method, a caller not signed like this app
     * (AuthBridgeChecker, as readSiblingAuth asks of the other side) or when no session is stored.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getAuthToken".equals(method) || !AuthBridgeChecker.isAllowed(getContext(), getCallingPackage())) {
            return null;
        }
        JSONObject session = BackgroundTaskManager.variant1.getAuthSession(getContext());
        if (session == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("token", session.optString("token"));
        bundle.putString("email", session.optString("email"));
        return bundle;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No table");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
