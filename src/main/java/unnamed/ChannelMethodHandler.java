/*
 * Routes method calls (a method name plus arguments) to native Android work and answers them
 * through a result callback. One handler class serves four command sets, and the kind value given
 * at construction picks one: 0 for background sync work, 1 for party notification settings and
 * session state, 2 for saving an image to shared storage, and any other value for
 * picture-in-picture control. Every branch reads or changes state on the MainActivity it was built
 * with, such as secureStorage, pendingSave and the pip flags. Most paths answer the result before
 * returning, but some hand it on or keep it to be answered later.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkManager;

import com.normelix.movie.MainActivity;

import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Implements TaskRunner so one instance can stand for one channel; onMethodCall first switches on
 * kind, then on the method name within that branch.
 */
public final class ChannelMethodHandler implements TaskRunner {
    /**
     * Selects the command set. 0, 1 and 2 have their own branches; any other number falls through
     * to the picture-in-picture default.
     */
    public final int kind;
    /**
     * Holds the state shared across calls: secure storage, the pending save request and the
     * picture-in-picture flags all live on this activity.
     */
    public final MainActivity activity;

    public ChannelMethodHandler(MainActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    /**
     * Unknown method names in branches 1, 2 and the default get notImplemented. Branch 0 instead
     * hands every name except "foreground" to a background runnable.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        int kind = this.kind;
        int variant = 0;
        switch (kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                String method = call.method;
                WorkManagerBridge workManagerBridge = WorkManagerBridge.instance;
                Context applicationContext = mainActivity.getApplicationContext();
                // Sets the static cancelRequested flag first, then cancels the unique work by
                // name, and replies null at once without waiting for the cancellation.
                if (ObjectUtils.areEqual(method, "foreground")) {
                    WorkManagerBridge.cancelRequested = true;
                    WorkManager workManager = WorkManager.getInstance(applicationContext);
                    workManager.cancelUniqueWork("mbn_final_sync");
                    result.success(null);
                    return;
                }
                // Any other method runs off the calling thread on WorkManagerBridge's executor.
                // The result goes with the runnable, so the reply comes from there and not from
                // this branch.
                WorkManagerBridge.executor.execute(new MethodCallRunnable(call, applicationContext, result, 2));
                return;
            case 1:
                MainActivity partyActivity = this.activity;
                // All party commands need secureStorage. Its first element is cast to Activity
                // throughout and serves as the context for preferences, encrypted storage and
                // notifications.
                if (partyActivity.secureStorage == null) {
                    result.error("party_notifications", "Secure storage is not ready.", null);
                    return;
                }
                PartyPushManager partyPushManager = PartyPushManager.getInstance();
                BackgroundTaskManager backgroundTaskManager = BackgroundTaskManager.manager;
                // Any exception thrown by a party command is caught below and answered with one
                // generic party_notifications error. Examples are a missing "base" or "token" key,
                // a malformed URL, the https check, or a non-numeric cursor argument.
                try {
                    String partyMethod = call.method;
                    if (partyMethod != null) {
                        switch (partyMethod) {
                            case "enabled":
                                Activity prefsActivity = (Activity) partyActivity.secureStorage.first;
                                // Reads the stored opt-in flag. It defaults to false when it was
                                // never written.
                                boolean storedEnabled = prefsActivity.getSharedPreferences("party_notifications_v1", Context.MODE_PRIVATE).getBoolean("enabled", false);
                                Activity permissionActivity = (Activity) partyActivity.secureStorage.first;
                                // All three must hold: the stored flag, notifications enabled in
                                // system settings, and on API 33+ the POST_NOTIFICATIONS grant.
                                result.success(Boolean.valueOf(storedEnabled && new NotificationHelper(permissionActivity).manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 || IntentLauncher.checkSelfPermission(permissionActivity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)));
                                return;
                            case "enable":
                                // Below API 33 there is no runtime notification permission to ask
                                // for, so the preference is synced straight away.
                                if (Build.VERSION.SDK_INT < 33) {
                                    partyActivity.secureStorage.syncNotificationPreference(result);
                                    return;
                                }
                                Activity checkActivity = (Activity) partyActivity.secureStorage.first;
                                // The permission is already in place, so no request is needed and
                                // the preference is synced now.
                                if (new NotificationHelper(checkActivity).manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 || IntentLauncher.checkSelfPermission(checkActivity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)) {
                                    partyActivity.secureStorage.syncNotificationPreference(result);
                                    return;
                                } else if (partyActivity.secureStorage.third != null) {
                                    result.success(Boolean.FALSE);
                                    return;
                                } else {
                                    // This result is not answered here. It is kept in third, which
                                    // also blocks further requests until it is cleared.
                                    partyActivity.secureStorage.third = result;
                                    Activity requestActivity = (Activity) partyActivity.secureStorage.first;
                                    IntentLauncher.requestPermissions(requestActivity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 8216);
                                    return;
                                }
                            case "disable":
                                Activity disableActivity = (Activity) partyActivity.secureStorage.first;
                                // commit writes synchronously, so the flag is already off before
                                // the push token is retired and registration is scheduled again.
                                disableActivity.getSharedPreferences("party_notifications_v1", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
                                partyPushManager.retireToken((Activity) partyActivity.secureStorage.first, backgroundTaskManager.getSession((Activity) partyActivity.secureStorage.first));
                                PartyPushManager.schedulePushRegistration((Activity) partyActivity.secureStorage.first);
                                result.success(null);
                                return;
                            case "configure":
                                // Arguments that are not a Map, null included, are treated as
                                // sign-out.
                                Object arguments = call.arguments;
                                Map map = null;
                                if (arguments instanceof Map) {
                                    map = (Map) arguments;
                                }
                                if (map == null) {
                                    // The session is read for retireToken before it is overwritten
                                    // with null on the next line. In the reverse order there would
                                    // be no session left to retire.
                                    partyPushManager.retireToken((Activity) partyActivity.secureStorage.first, backgroundTaskManager.getSession((Activity) partyActivity.secureStorage.first));
                                    backgroundTaskManager.writeEncrypted((Activity) partyActivity.secureStorage.first, "session", null);
                                    PartyPushManager.schedulePushRegistration((Activity) partyActivity.secureStorage.first);
                                    backgroundTaskManager.writeEncrypted((Activity) partyActivity.secureStorage.first, "replies", null);
                                    NotificationManager notificationManager = ((Activity) partyActivity.secureStorage.first).getSystemService(NotificationManager.class);
                                    StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                                    // Party notifications are those tagged mbn_party. They are
                                    // gathered into a list first and then cancelled one by one by
                                    // tag and id.
                                    ArrayList partyNotifications = new ArrayList();
                                    for (StatusBarNotification notification : activeNotifications) {
                                        if (ObjectUtils.areEqual(notification.getTag(), "mbn_party")) {
                                            partyNotifications.add(notification);
                                        }
                                    }
                                    Iterator iterator = partyNotifications.iterator();
                                    while (iterator.hasNext()) {
                                        StatusBarNotification partyNotification = (StatusBarNotification) iterator.next();
                                        new NotificationHelper((Activity) partyActivity.secureStorage.first).cancel("mbn_party", partyNotification.getId());
                                    }
                                } else {
                                    // getString throws JSONException when "base" or "token" is
                                    // absent, and that ends in the generic error reply.
                                    JSONObject config = new JSONObject(map);
                                    URL url = new URL(config.getString("base"));
                                    // Debuggable builds may also use plain HTTP towards local hosts.
                                    int debuggable = (((Activity) partyActivity.secureStorage.first).getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;
                                    if (!ObjectUtils.areEqual(url.getProtocol(), "https") && (debuggable == 0 || !IntentListUtils.asList(new String[]{"127.0.0.1", "localhost", "10.0.2.2"}).contains(url.getHost()))) {
                                        throw new IllegalArgumentException("Failed requirement.");
                                    }
                                    JSONObject session = backgroundTaskManager.getSession((Activity) partyActivity.secureStorage.first);
                                    // With no stored session oldToken is null. getString never
                                    // returns null, so this case always counts as a changed token.
                                    String oldToken = session != null ? session.optString("token") : null;
                                    // On a token change the old token is retired and stored
                                    // replies and visible party notifications are dropped, so
                                    // nothing from the previous session stays on screen.
                                    if (!ObjectUtils.areEqual(oldToken, config.getString("token"))) {
                                        partyPushManager.retireToken((Activity) partyActivity.secureStorage.first, session);
                                        backgroundTaskManager.writeEncrypted((Activity) partyActivity.secureStorage.first, "replies", null);
                                        NotificationManager notificationManager = ((Activity) partyActivity.secureStorage.first).getSystemService(NotificationManager.class);
                                        StatusBarNotification[] currentNotifications = notificationManager.getActiveNotifications();
                                        ArrayList staleNotifications = new ArrayList();
                                        for (StatusBarNotification notification : currentNotifications) {
                                            if (ObjectUtils.areEqual(notification.getTag(), "mbn_party")) {
                                                staleNotifications.add(notification);
                                            }
                                        }
                                        Iterator staleIterator = staleNotifications.iterator();
                                        while (staleIterator.hasNext()) {
                                            StatusBarNotification staleNotification = (StatusBarNotification) staleIterator.next();
                                            new NotificationHelper((Activity) partyActivity.secureStorage.first).cancel("mbn_party", staleNotification.getId());
                                        }
                                    }
                                    // The new session is stored whether or not the token changed,
                                    // so other configuration fields are refreshed each time.
                                    backgroundTaskManager.writeEncrypted((Activity) partyActivity.secureStorage.first, "session", config.toString());
                                    // optLong yields 0 when "cursor" is absent; saveCursor keeps
                                    // the larger value, so the cursor never goes back.
                                    backgroundTaskManager.saveCursor((Activity) partyActivity.secureStorage.first, config, config.optLong("cursor"));
                                    PartyPushManager.schedulePushRegistration((Activity) partyActivity.secureStorage.first);
                                }
                                result.success(null);
                                return;
                            case "cursor":
                                // Without a session the cursor argument is ignored but the call
                                // still succeeds. With one, the argument must be a Number, or the
                                // cast throws and the generic error is sent.
                                JSONObject cursorSession = backgroundTaskManager.getSession((Activity) partyActivity.secureStorage.first);
                                if (cursorSession != null) {
                                    Object cursorArgument = call.arguments;
                                    backgroundTaskManager.saveCursor((Activity) partyActivity.secureStorage.first, cursorSession, ((Number) cursorArgument).longValue());
                                }
                                result.success(null);
                                return;
                            case "cursorValue":
                                JSONObject valueSession = backgroundTaskManager.getSession((Activity) partyActivity.secureStorage.first);
                                // Replies null when there is no session, otherwise the stored
                                // cursor as a Long.
                                result.success(valueSession != null ? Long.valueOf(BackgroundTaskManager.getCursor((Activity) partyActivity.secureStorage.first, valueSession)) : null);
                                return;
                            case "foreground":
                                // Only an exact Boolean.TRUE sets the flag. null or any other
                                // value clears it.
                                BackgroundTaskManager.flag = ObjectUtils.areEqual(call.arguments, Boolean.TRUE);
                                result.success(null);
                                return;
                            case "takeOpen":
                                // Reads and then clears fourth, so a pending open is handed over
                                // at most once and later calls get null.
                                result.success(partyActivity.secureStorage.fourth);
                                partyActivity.secureStorage.fourth = null;
                                return;
                        }
                    }
                    // Reached for a null method name or one not listed above.
                    result.notImplemented();
                    return;
                } catch (Exception ignored) {
                    result.error("party_notifications", "\u0627\u0639\u0644\u0627\u0646 \u0641\u0639\u0627\u0644 \u0646\u0634\u062f\u061b \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0633\u06cc\u0633\u062a\u0645 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646.", null);
                    return;
                }
            case 2:
                MainActivity saveActivity = this.activity;
                String saveMethod = call.method;
                if (!ObjectUtils.areEqual(saveMethod, "saveImage")) {
                    result.notImplemented();
                    return;
                }
                byte[] bytes = (byte[]) call.argument("bytes");
                String fileName = (String) call.argument("fileName");
                String mimeArgument = (String) call.argument("mimeType");
                // The mime type falls back to image/jpeg when the caller omits it.
                String mimeType = mimeArgument == null ? "image/jpeg" : mimeArgument;
                // Needs bytes and a non-blank file name. Otherwise the call skips to the invalid
                // error at the end.
                if (bytes != null && fileName != null && !StringUtils.isBlank(fileName)) {
                    // On API 28 and below the system document picker is used. pendingSave keeps
                    // the bytes and the result while the picker is open, so only one save can be
                    // pending at a time.
                    if (Build.VERSION.SDK_INT <= 28) {
                        if (saveActivity.pendingSave != null) {
                            result.error("save_busy", "Another save dialog is open.", null);
                            return;
                        }
                        saveActivity.pendingSave = new PendingSaveRequest(bytes, fileName, mimeType, result);
                        try {
                            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                            intent.addCategory("android.intent.category.OPENABLE");
                            intent.setType(mimeType);
                            intent.putExtra("android.intent.extra.TITLE", fileName);
                            // Returns without replying. The result stays inside pendingSave until
                            // the picker returns.
                            saveActivity.startActivityForResult(intent, saveActivity.saveRequestCode);
                            return;
                        } catch (Exception e) {
                            // Launch failed, so pendingSave is cleared; otherwise every later save
                            // would be refused as busy.
                            saveActivity.pendingSave = null;
                            result.error("save_failed", e.getMessage(), null);
                            return;
                        }
                    } else if (Build.VERSION.SDK_INT >= 29) {
                        try {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("_display_name", fileName);
                            contentValues.put("mime_type", mimeType);
                            contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/MBNMovie");
                            // Keeps the entry pending until the bytes are written.
                            contentValues.put("is_pending", 1);
                            Uri uri = saveActivity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                            if (uri == null) {
                                throw new IllegalStateException("Android could not create the download file.");
                            }
                            // openOutputStream can return null, and requireNonNull then throws,
                            // which is reported as save_failed.
                            OutputStream outputStream = saveActivity.getContentResolver().openOutputStream(uri, "w");
                            Objects.requireNonNull(outputStream);
                            try {
                                outputStream.write(bytes);
                            } catch (Throwable writeError) {
                                CloseHelper.closeFinally(outputStream, writeError);
                                throw writeError;
                            }
                            outputStream.close();
                            // Clearing first means the update only sets is_pending to 0, which
                            // publishes the entry without rewriting its other columns. The reply
                            // is the content URI as a string.
                            contentValues.clear();
                            contentValues.put("is_pending", 0);
                            saveActivity.getContentResolver().update(uri, contentValues, null, null);
                            result.success(uri.toString());
                            return;
                        } catch (Throwable t) {
                            result.error("save_failed", t.getMessage(), null);
                            return;
                        }
                    } else {
                        return;
                    }
                }
                result.error("invalid", "Image data or file name is missing.", null);
                return;
            // Picture-in-picture commands act only on the activity's own fields and methods.
            default:
                MainActivity pipActivity = this.activity;
                String pipMethod = call.method;
                if (pipMethod != null) {
                    switch (pipMethod) {
                        case "isSupported":
                            result.success(Boolean.valueOf(pipActivity.isPipSupported()));
                            return;
                        case "isInPipMode":
                            result.success(Boolean.valueOf(pipActivity.isInPictureInPictureMode()));
                            return;
                        // The call's settings are applied to the activity first. The params are
                        // then pushed to the system only when picture-in-picture is supported, yet
                        // the call succeeds either way.
                        case "configure":
                            pipActivity.applyPipConfig(call);
                            if (pipActivity.isPipSupported()) {
                                pipActivity.setPictureInPictureParams(pipActivity.buildPipParams());
                            }
                            result.success(null);
                            return;
                        case "deactivate":
                            // Both flags are cleared before the params are rebuilt, and the
                            // rebuilt params are pushed only on supported devices.
                            pipActivity.pipEnabled = false;
                            pipActivity.pipActive = false;
                            if (pipActivity.isPipSupported()) {
                                pipActivity.setPictureInPictureParams(pipActivity.buildPipParams());
                            }
                            result.success(null);
                            return;
                        case "enter":
                            // The call's settings are applied before entering, and the reply is
                            // enterPip's boolean outcome.
                            pipActivity.applyPipConfig(call);
                            result.success(Boolean.valueOf(pipActivity.enterPip()));
                            return;
                    }
                }
                result.notImplemented();
                return;
        }
    }
}
