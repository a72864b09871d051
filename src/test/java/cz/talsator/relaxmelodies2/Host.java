package cz.talsator.relaxmelodies2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import cz.talsator.relaxmelodies2.music.RelaxService;
import cz.talsator.relaxmelodies2.ui.RelaxActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part that Robolectric leaves out, and no more: Android would decode the clips,
 * read the tracks' tags and bind the service. Here each clip lasts as long as its file says, each
 * track's title and artist are read from its file's Vorbis comments, and bindService reaches the
 * one RelaxService that the host started, in a fresh process.
 */
public final class Host {
    private static final Map<Integer, Integer> LENGTHS = new HashMap<>();

    private Host() {}

    public static RelaxService startService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Frames come only as the test's clock moves, as on a device, not on every idle.
        ShadowChoreographer.setPaused(true);
        for (Field field : R.raw.class.getFields()) {
            int id = field.getInt(null);
            byte[] data;
            try (InputStream in = app.getResources().openRawResource(id)) {
                data = in.readAllBytes();
            }
            int millis = length(data);
            LENGTHS.put(id, millis);
            DataSource source = DataSource.toDataSource(app, RelaxApplication.getRawResourceUri(id, app));
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tag(data, "TITLE"));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag(data, "ARTIST"));
        }
        // A fresh process: the service's static licence flag starts unset.
        Field unlicensed = RelaxService.class.getDeclaredField("unlicensed");
        unlicensed.setAccessible(true);
        unlicensed.setBoolean(null, false);

        RelaxService service = Robolectric.buildService(RelaxService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RelaxService.class), service.onBind(new Intent()));
        idle();
        return service;
    }

    /** Launches the activity, which binds the started service; its first layout takes a frame. */
    public static ActivityController<RelaxActivity> launch() {
        ActivityController<RelaxActivity> activity = Robolectric.buildActivity(RelaxActivity.class).setup();
        advance(20);
        return activity;
    }

    /** Lets time pass on the main looper, a frame at a time as on a device: players finish, delayed tasks and frames run. */
    public static void advance(long millis) {
        long frame = ShadowChoreographer.getFrameDelay().toMillis();
        for (long left = millis; left > 0; left -= frame) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(frame, left)));
        }
    }

    /** A field that the app keeps to itself; a Class for a static one. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner instanceof Class ? null : owner);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How long a raw clip plays, in milliseconds. */
    public static int millis(int id) {
        return LENGTHS.get(id);
    }

    /** An Ogg Vorbis clip's length: its last page's granule position over its identification header's sample rate. */
    private static int length(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        long samples = buffer.getLong(text.lastIndexOf("OggS") + 6);
        int rate = buffer.getInt(text.indexOf("\u0001vorbis") + 12);
        return (int) (samples * 1000 / rate);
    }

    /** A Vorbis comment: its 4-byte little-endian length, then KEY=value. */
    private static String tag(byte[] data, String key) {
        int start = new String(data, StandardCharsets.ISO_8859_1).indexOf(key + "=");
        if (start < 4) {
            return null;
        }
        int length = ByteBuffer.wrap(data, start - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return new String(data, start + key.length() + 1, length - key.length() - 1, StandardCharsets.UTF_8);
    }
}
