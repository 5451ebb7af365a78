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

/**
 * Each method wraps a single platform call. NotificationChannel and the builder taking a channel
 * id need API 26, so callers must check the SDK level first.
 */
public abstract class VpnNotifications {
    public static void disableSound(NotificationChannel channel) {
        NotificationChannel ch = channel;
        ch.setSound(null, null);
    }

    public static void deleteStatusChannel(NotificationManager manager) {
        manager.deleteNotificationChannel("vpn_status");
    }

    public static void disableVibration(NotificationChannel channel) {
        NotificationChannel ch = channel;
        boolean enabled = false;
        ch.enableVibration(enabled);
    }

    public static void hideBadge(NotificationChannel channel) {
        NotificationChannel ch = channel;
        ch.setShowBadge(false);
    }

    public static Notification.Builder createSilentBuilder(SecureVpnService vpnService) {
        SecureVpnService service = vpnService;
        // This channel id must match the one in createSilentChannel, or the notification is posted
        // to a channel that does not exist.
        return new Notification.Builder(service, "vpn_status_silent_v4");
    }

    public static NotificationChannel createSilentChannel() {
        // The notification shows with no sound and no heads-up.
        return new NotificationChannel("vpn_status_silent_v4", "VPN status", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        NotificationChannel ch = channel;
        String description = "VPN background service";
        ch.setDescription(description);
    }

    /**
     * Removes a channel left under an older id, so users do not see two status channels.
     */
    public static void deleteLegacyChannel(NotificationManager manager) {
        manager.deleteNotificationChannel("vpn_connection_status_v3");
    }

    public static void setAutoSizeUniform(TextView textView, int minSize, int maxSize, int granularity) {
        TextView view = textView;
        view.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, granularity, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setFontVariation(TextView textView, String settings) {
        TextView view = textView;
        String variationSettings = settings;
        view.setFontVariationSettings(variationSettings);
    }

    public static void setAutoSizePresets(TextView textView, int[] presetSizes) {
        TextView view = textView;
        int[] sizes = presetSizes;
        view.setAutoSizeTextTypeUniformWithPresetSizes(sizes, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void registerReceiverCompat(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        MainActivity activity = mainActivity;
        BroadcastReceiver receiver = broadcastReceiver;
        IntentFilter filter = intentFilter;
        // The receiver gets only broadcasts from this app.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startForegroundCompat(MainActivity mainActivity, Intent serviceIntent) {
        MainActivity activity = mainActivity;
        Intent intent = serviceIntent;
        // A service started this way must call startForeground() within the system time limit, or
        // the system stops it.
        activity.startForegroundService(intent);
    }

    public static Notification.Builder createAlertsBuilder(SecureVpnService vpnService) {
        SecureVpnService service = vpnService;
        return new Notification.Builder(service, "vpn_alerts");
    }

    public static NotificationChannel createAlertsChannel() {
        // These alerts can show as heads-up notifications.
        return new NotificationChannel("vpn_alerts", "VPN alerts", NotificationManager.IMPORTANCE_HIGH);
    }
}
