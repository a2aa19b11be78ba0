/*
 * Static helpers used across the app: a message dialog, image resize math, time, size and count
 * formatting with Russian plural forms, regex extraction, flattening post models into list rows,
 * storage directory lookup, an ad-trigger counter, certificate fingerprints and a bitrate
 * estimate. Several helpers catch exceptions and return a fallback value. The storage helpers rely
 * on Application.context, and showAds keeps a static counter shared by all callers.
 */
package kidl.player.is;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kidl.player.is.api.models.PostCountItem;
import kidl.player.is.api.models.VKAudio;
import kidl.player.is.api.models.VKPost;

public class Helper {
    /**
     * Callback receiving the text the user confirmed in getMsg.
     */
    public interface OnTextSend {
        void onSendText(String msg);
    }

    /**
     * Shows a dialog whose text field is pre-filled with a store link built from this app's
     * package name; the listener gets the field's text as it is when the positive button is
     * pressed.
     */
    public static void getMsg(Context context, final OnTextSend onMsgListener) {
        LayoutInflater li = LayoutInflater.from(context);
        View layout = li.inflate(R.layout.msg_layout, null, false);
        final EditText text = (EditText) layout.findViewById(R.id.msg);
        text.setText("Отправлено через https://play.google.com/store/apps/details?id=" + context.getPackageName());
        text.setHint("Ваше сообщение");

        UI.setCursorDrawableColor(text, Color.BLACK);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Сообщение");
        alert.setView(layout);
        alert.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onMsgListener.onSendText(String.valueOf(text.getText()));
            }
        }).show();
        UI.showKeyboard(text);
    }

    /**
     * Scales height to keep the aspect ratio when width becomes toWidth, rounding up. Example:
     * 1000×500 to 500 gives koe 2 and height 250. A zero width makes koe 0, reset to 1 so height
     * comes back unchanged.
     */
    public static int resize(int width, int height, int toWidth) {
        double koe = (double) width / (double) toWidth;
        if ((int) Math.ceil(koe) == 0) koe = 1;
        return (int) Math.ceil(height / koe);
    }

    /**
     * Formats seconds as minutes:seconds with two-digit seconds, e.g. 125 gives "2:05" and 3600
     * gives "60:00"; minutes are not split into hours.
     */
    public static String duration(int duration) {
        String str = "00:00";
        try {
            str = String.format("%d:%02d", duration / 60, duration % 60);
        } catch (ArithmeticException ignored) {
        }
        return str;
    }

    /**
     * Returns capture group 1 of the first match, or null if nothing matches; the pattern must
     * define at least one group, or group(1) throws.
     */
    public static String extractPattern(String content, String pattern) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(content);
        return !m.find() ? null : m.toMatchResult().group(1);
    }

    /**
     * Flattens posts into a mixed row list: for each post, rows from its repost chain come first
     * (recursively), then the post, its audio items and, when audioSize is 0, a PostCountItem
     * carrying like and repost data. Posts without audio add no row of their own.
     */
    public static ArrayList audiosPosts(ArrayList<VKPost> list) {
        ArrayList<Object> items = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            VKPost post = list.get(i);

            ArrayList<VKAudio> audios;
            if (post.attachments == null || post.attachments.music == null || post.attachments.music.size() == 0) {
                audios = new ArrayList<>();
            } else {
                audios = post.attachments.music;
                // Moves the audio list out of the post, so the caller's post objects are changed
                // and a second pass over them finds no audio.
                post.attachments.music = null;
            }
            if (post.copy_history != null && post.copy_history.size() != 0) {
                items.addAll(audiosPosts(post.copy_history));
            }
            if (audios.size() != 0) {
                items.add(post);
                items.addAll(audios);
                if(post.audioSize == 0) {
                    PostCountItem countItem = new PostCountItem();
                    countItem.ownerId = post.ownerId;
                    countItem.postId = post.id;
                    countItem.likeCount = post.like_count;
                    countItem.repostCount = post.repost_count;
                    countItem.isLike = post.user_likes;
                    countItem.isRepost = post.user_reposted;
                    items.add(countItem);
                }
            }
        }
        return items;
    }

    /**
     * Turns a Unix time in seconds into Russian relative text: under a minute (future times
     * included), minutes, hours under 24, or else a full formatted date in the default locale.
     */
    public static String dateForFeed(Long date) {
        String result;
        if (date == null) {
            result = "5";
        } else {
            int minutesBeforeNow = (int) ((System.currentTimeMillis() - (date * 1000L)) / 60000);
            if (minutesBeforeNow < 1) {
                result = "только что";
            } else if (minutesBeforeNow >= 1 && minutesBeforeNow < 60) {
                int lastDigit = minutesBeforeNow % 10;
                // Chooses the Russian plural form: 5–20 or endings 0 and 5–9 take one form, ending
                // 1 another, 2–4 a third. Example: 21 ends in 1, 23 ends in 3, 12 falls inside
                // 5–20.
                result = (minutesBeforeNow >= 5 && minutesBeforeNow <= 20) || lastDigit == 0 || (lastDigit >= 5 && lastDigit <= 9) ? minutesBeforeNow + " минут назад" : lastDigit == 1 ? minutesBeforeNow + " минуту назад" : lastDigit >= 2 && lastDigit <= 4 ? minutesBeforeNow + " минуты назад" : minutesBeforeNow + " минут назад";
            } else {
                int hoursBeforeNow = minutesBeforeNow / 60;
                // minutesBeforeNow is at least 60 here, so only the 24-hour limit sends a time to
                // the absolute date format.
                if (hoursBeforeNow < 1 || hoursBeforeNow >= 24) {
                    result = new SimpleDateFormat("EEE, dd MMM yyyy в HH:mm").format(new Date(date * 1000L));
                } else {
                    int lastDigit = hoursBeforeNow % 10;
                    result = (hoursBeforeNow >= 5 && hoursBeforeNow <= 20) || lastDigit == 0 || (lastDigit >= 5 && lastDigit <= 9) ? hoursBeforeNow + " часов назад" : lastDigit == 1 ? hoursBeforeNow + " час назад" : lastDigit >= 2 && lastDigit <= 4 ? hoursBeforeNow + " часа назад" : hoursBeforeNow + " часа назад";
                }
            }
        }
        return result;
    }

    public static long getUnix() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Prefixes number to one of three forms: titles[0] for endings in 1, titles[1] for 2–4,
     * titles[2] for 0, 5–9 and 11–19. Example: 21 gives cases[1] = 0; 14 gives 2 via the teen
     * check; 102 gives cases[2] = 1.
     */
    public static String declOfNum(int number, String[] titles) {
        int[] cases = new int[]{2, 0, 1, 1, 1, 2};
        return number + " " + titles[(number % 100 > 4 && number % 100 < 20) ? 2 : cases[(number % 10 < 5) ? number % 10 : 5]];
    }

    /**
     * Picks the largest unit the size strictly exceeds: exactly 1024 stays "1024 byte", 1536 gives
     * "1 kb" by integer division, and 1572864 gives "1.5 mb" with the default locale's decimal
     * separator.
     */
    public static String size(long size) {
        String out = "0";
        try {
            out = size > 1024 * 1024 * 1024
                    ? String.format("%.1f", (double) size / (1024 * 1024 * 1024)) + " gb"
                    : size > 1024 * 1024
                    ? String.format("%.1f", (double) size / (1024 * 1024)) + " mb"
                    : size > 1024
                    ? size / 1024 + " kb"
                    : size == 410 ? "0 byte" : size + " byte";
        } catch (ArithmeticException e) {
        }

        return out;
    }

    /**
     * Inclusive at both ends, so rand(5, 10) returns 5 through 10; a fresh Random is created per
     * call.
     */
    public static int rand(int n, int m) {
        return new Random().nextInt((m - n) + 1) + n;
    }

    /**
     * Returns 1 through 534 inclusive.
     */
    public static int rand() {
        int min = 1;
        int max = 534;

        Random random = new Random();

        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Cuts at lastIndex, backs off to the last space when the cut lands mid-word, and appends
     * "...". Example: "hello world foo" at 8 becomes "hello wo", then "hello...". With no space
     * before the cut, or null content, the exception is swallowed and the input is returned
     * unchanged.
     */
    public static String truncate(String content, int lastIndex) {
        try {
            if (content.length() > lastIndex) {
                String result = content.substring(0, lastIndex);
                if (content.charAt(lastIndex) != ' ') {
                    result = result.substring(0, result.lastIndexOf(" "));
                }
                if (content.length() > lastIndex) {
                    result += "...";
                }
                content = result;
            }
        } catch (Throwable ignored) {
        }
        return content;
    }

    /**
     * Returns the directory from getCacheDir when there is one; otherwise retries getFilesDir up
     * to ten times, then falls back to a "music" folder under the app's data directory.
     */
    public static File getFilesDirFixed() {
        File donePath = getCacheDir();
        if (donePath == null) {
            int i = 0;
            while (i < 10) {
                File path = Application.context.getFilesDir();
                if (path != null) {
                    donePath = path;
                    break;
                }
                i++;
            }
            if (donePath == null) {
                try {
                    ApplicationInfo info = Application.context.getApplicationInfo();
                    donePath = new File(info.dataDir, "music");
                    donePath.mkdirs();
                } catch (Exception e) {
                    // Path built by hand from the package name when application info cannot be
                    // read.
                    donePath = new File("/data/data/" + Application.context.getPackageName() + "/music");
                }
            }
        }
        return donePath;
    }

    /**
     * External cache is tried when the storage state is unknown or starts with "mounted", which
     * also matches the read-only state; then internal cache; null if both fail.
     */
    public static File getCacheDir() {
        String state = null;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
        }
        File file;
        if (state == null || state.startsWith(Environment.MEDIA_MOUNTED)) {
            try {
                file = Application.context.getExternalCacheDir();
                if (file != null) {
                    return file;
                }
            } catch (Exception ignored) {
            }
        }
        try {
            file = Application.context.getCacheDir();
            if (file != null) {
                return file;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Calls to showAds since the last trigger; static, so shared by every caller.
     */
    private static int countClick = 0;

    /**
     * Each call draws a new threshold from 5 to 10, so the event fires once the counter passes it,
     * somewhere between the 6th and the 11th call. The counter is reset here and again when the
     * posted runnable runs, with Helper.rand(100, 1000) passed along.
     */
    public static void showAds() {
        countClick++;
        if(countClick > rand(5, 10)) {
            Log.e("AppAds", "show ads!");
            countClick = 0;
            UI.post(new Runnable() {
                @Override
                public void run() {
                    countClick = 0;
                    AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS, 0);
                }
            }, Helper.rand(100, 1000));
        }
    }

    /**
     * Returns the first writable removable-storage path found, or null without write permission,
     * when primary storage is not mounted, or on any error. Candidates come from a fixed name
     * list, then SECONDARY_STORAGE, then the sdCard and externalSdCard entries from
     * ExternalStorage.
     */
    public static String getSDFolder() {
        if (ContextCompat.checkSelfPermission(Application.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return null;

        try {
            boolean isSdCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (!isSdCard) return null;

            String[] paths = new String[]{"extSdCard", "extSdCard0", "extSdCard1", "sdcard", "sdcard0", "sdcard1", "usbcard", "usbcard0", "usbcard1",
                    "ex_sd", "ex_sd0", "ex_sd1","ext_card", "ext_card0", "ext_card1","external_sd", "external_sd0", "external_sd1"};

            // each name is tried under /storage, /mnt and the root before moving on
            for (String name : paths) {
                File path = new File("/storage/" + name);
                if (path.exists() && path.canWrite()) return path.getAbsolutePath();

                path = new File("/mnt/" + name);
                if (path.exists() && path.canWrite()) return path.getAbsolutePath();

                path = new File("/" + name);
                if (path.exists() && path.canWrite()) return path.getAbsolutePath();
            }

            String secondaryStorage = System.getenv("SECONDARY_STORAGE");
            if (secondaryStorage != null) {
                File path = new File(secondaryStorage);
                if (path.exists() && path.canWrite()) {
                    return secondaryStorage;
                }
            }

            Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();
            File path;
            path = externalLocations.get("sdCard");
            if (path != null && path.exists() && path.canWrite()) return path.getAbsolutePath();

            path = externalLocations.get("externalSdCard");
            if (path != null && path.exists() && path.canWrite()) return path.getAbsolutePath();
        } catch (Throwable e) {
            return null;
        }
        return null;
    }

    /**
     * Returns one uppercase hex SHA-1 digest (the "SHA" alias) per signing certificate of
     * packageName; null when the context or its package manager is missing, and an empty array on
     * any exception, such as an unknown package.
     */
    public static String[] getCertificateFingerprint(Context ctx, String packageName) {
        try {
            if (ctx == null || ctx.getPackageManager() == null)
                return null;

            PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            assert info.signatures != null;
            String[] fingerprints = new String[info.signatures.length];

            int i = 0;
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                fingerprints[i++] = toHex(md.digest());
            }

            return fingerprints;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Unsigned hex, zero-padded to twice the byte count so leading zero bytes are kept: {0x0A,
     * 0xFF} gives "0AFF", and 20 SHA-1 bytes give 40 characters.
     */
    private static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * Estimates kbit/s from bytes per second (1 kbit = 125 bytes), rounded down to a multiple of
     * 32 by integer division. Example: 4,000,000 bytes over 250 s gives 16000, then 128, then 4,
     * then 128. A zero duration throws ArithmeticException and leaves the default 128.
     */
    public static int bitrate(int duration, long size) {
        int bitrate = 128;
        try {
            bitrate = Math.round(((size / duration) / 125) / 32) * 32;
        } catch (ArithmeticException ignored) {
        }

        return bitrate;
    }

    /**
     * Same estimate for a long duration.
     */
    public static int bitrate(long duration, long size) {
        int bitrate = 128;
        try {
            bitrate = Math.round(((size / duration) / 125) / 32) * 32;
        } catch (ArithmeticException ignored) {
        }

        return bitrate;
    }
}
