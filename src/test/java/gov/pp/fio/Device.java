package gov.pp.fio;

import android.Manifest;

import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

import static gov.pp.fio.Screens.preferences;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in a test: a registered phone, the permissions the user grants, and the
 * media a camera or microphone would write (test resources).
 */
public final class Device {

    public static final String PHONE = "+971500000001";

    private Device() {
    }

    /** A phone past the terms and verification, with its token; the user granted everything. */
    public static void registered() {
        // Each test has its own external storage; FileProvider keeps the roots of the first one.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        preferences().edit().putBoolean("terms", true).putString("language", "en")
                .putString("0000000000", PHONE).putString("FCMToken", "token-of-this-device").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** What ffmpeg can't read: such a file is reported as it is. */
    public static final byte[] NOT_MEDIA = "not media".getBytes(StandardCharsets.UTF_8);

    public static byte[] media(String name) throws IOException {
        try (InputStream in = Device.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    public static void write(OutputStream out, byte[] bytes) throws IOException {
        try (OutputStream o = out) {
            o.write(bytes);
        }
    }

    /** A description no other test types. */
    public static String description() {
        return "incident " + UUID.randomUUID();
    }
}
