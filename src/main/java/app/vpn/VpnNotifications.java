/*
 * Collects one-line wrappers around notification-channel, notification-builder, TextView
 * auto-size, receiver-registration and foreground-service calls, each adding a fixed channel id,
 * flag or unit. Each helper only forwards to the platform API, so callers must run on an API level
 * where that API exists.
 */
package app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralvatro.digital_vpn.MainActivity;
import com.ralvatro.digital_vpn.vpn.SecureVpnService;

public abstract class VpnNotifications {
    public static void disableSound(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void deleteStatusChannel(NotificationManager manager) {
        // Deleting a channel that does not exist has no effect, so calling this again changes
        // nothing.
        manager.deleteNotificationChannel("vpn_status");
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static Notification.Builder createSilentBuilder(SecureVpnService vpnService) {
        // The id must match the one created by createSilentChannel, or notifications built here
        // are not shown on API 26 and later.
        return new Notification.Builder(vpnService, "vpn_status_silent_v4");
    }

    public static NotificationChannel createSilentChannel() {
        // The notification shows with no sound and no heads-up.
        return new NotificationChannel("vpn_status_silent_v4", "VPN status", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("VPN background service");
    }

    public static void deleteLegacyChannel(NotificationManager manager) {
        manager.deleteNotificationChannel("vpn_connection_status_v3");
    }

    public static void setAutoSizeUniform(TextView textView, int minSize, int maxSize, int granularity) {
        // Sizes are read as pixels, not scaled pixels, because of COMPLEX_UNIT_PX.
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, granularity, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setFontVariation(TextView textView, String settings) {
        textView.setFontVariationSettings(settings);
    }

    public static void setAutoSizePresets(TextView textView, int[] presetSizes) {
        // Preset sizes are also in pixels.
        textView.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void registerReceiverCompat(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // The receiver gets only broadcasts from this app.
        mainActivity.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startForegroundCompat(MainActivity mainActivity, Intent serviceIntent) {
        // A service started this way must call startForeground soon after it starts, or the system
        // stops it.
        mainActivity.startForegroundService(serviceIntent);
    }

    public static Notification.Builder createAlertsBuilder(SecureVpnService vpnService) {
        // Alerts use a separate channel from status notifications, so each has its own importance
        // and user settings.
        return new Notification.Builder(vpnService, "vpn_alerts");
    }

    public static NotificationChannel createAlertsChannel() {
        // These alerts can show as heads-up notifications.
        return new NotificationChannel("vpn_alerts", "VPN alerts", NotificationManager.IMPORTANCE_HIGH);
    }
}
