/*
 * Collects thin static wrappers around Android notification, picture-in-picture, broadcast and
 * java.time calls, plus three lifecycle hooks, so callers can reach these APIs from one place.
 * Each method forwards its arguments to one platform constructor or call and adds no state of its
 * own.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Icon;

import com.normelix.movie.MainActivity;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

public abstract class PlatformHelpers {
    /**
     * Throws IllegalArgumentException for a range that is not valid language-range syntax;
     * createLanguageRange below behaves the same.
     */
    public static Locale.LanguageRange parseLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }

    /**
     * The three hooks are empty, so calling them has no effect.
     */
    public static void onCreateHook() {
    }

    public static void onResumeHook() {
    }

    public static void onDestroyHook() {
    }

    /**
     * IMPORTANCE_HIGH lets messages on this channel appear as heads-up notifications. The id
     * "party_messages" must match the one used when posting.
     */
    public static NotificationChannel createPartyMessagesChannel() {
        return new NotificationChannel(
            "party_messages",
            "پیام\u200cهای پارتی",
            NotificationManager.IMPORTANCE_HIGH
        );
    }

    /**
     * IMPORTANCE_LOW keeps download progress silent. Only the display name varies; the id is
     * fixed.
     */
    public static NotificationChannel createBackgroundDownloaderChannel(String name) {
        return new NotificationChannel(
            "background_downloader",
            name,
            NotificationManager.IMPORTANCE_LOW
        );
    }

    public static PictureInPictureParams.Builder createPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static RemoteAction createRemoteAction(
        Icon icon,
        String title,
        String description,
        PendingIntent pendingIntent
    ) {
        return new RemoteAction(icon, title, description, pendingIntent);
    }

    /**
     * ISO_LOCAL_DATE keeps only the date, as year-month-day, and drops the time of day.
     */
    public static String formatIsoLocalDate(LocalDateTime from) {
        return from.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /**
     * Keeps the same instant and attaches offset zero, so the result's fields read in UTC.
     */
    public static OffsetDateTime toUtcOffsetDateTime(Instant from) {
        return from.atOffset(ZoneOffset.UTC);
    }

    public static Locale.LanguageRange createLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }

    public static void clearPictureInPictureActions(
        PictureInPictureParams.Builder builder
    ) {
        // Replaces any earlier actions with the list held in PipActionHolder.emptyActions.
        builder.setActions(PipActionHolder.emptyActions);
    }

    public static void setSourceRectHint(
        PictureInPictureParams.Builder builder,
        Rect value
    ) {
        builder.setSourceRectHint(value);
    }

    public static void setPictureInPictureActions(
        PictureInPictureParams.Builder builder,
        List<RemoteAction> value
    ) {
        builder.setActions(value);
    }

    public static void deletePartyConnectionChannel(
        NotificationManager notificationManager
    ) {
        notificationManager.deleteNotificationChannel("party_connection");
    }

    public static void registerPlaybackReceiver(
        MainActivity activity,
        PlaybackReceiver receiver,
        IntentFilter intentFilter
    ) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching the playback
        // receiver.
        activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
}
