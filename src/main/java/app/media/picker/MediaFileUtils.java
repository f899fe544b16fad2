/*
 * Maps music genre names to localized string and thumbnail resources, lists media files in three
 * numbered storage folders, and scrambles or restores those files in place. xorAllMediaFolders
 * treats folder index 0 as video, 1 as images and 2 as audio, where audio files sit one level down
 * in subfolders. findMediaPaths and listMediaFiles produce the paths that the xor methods work on.
 * xorImageFile and xorFileByStoredFlag each decide whether a file is currently readable, and
 * applyXorState combines that with the requested direction to call xorFile only when a change is
 * needed. xorFile creates an empty sibling marker named with an extra .xor suffix when it
 * scrambles a file, and deletes it when it restores one.
 */
package app.media.picker;

import android.graphics.BitmapFactory;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.res.drawable.StorageDirs;
import app.capability.MediaInfo;
import app.capability.MediaProbe;
import app.image.BitmapProcessor;
import app.audio.recorder.IoUtils;
import app.cache2.MiscUtil;
import app.timeline.ClipListener;
import app.timeline.Clip;
import app.timeline.Project;
import app.timeline.Track;
import app.timeline.Track2;
import d.e.a.logging.Logs;
import d.e.a.logging.Logger2;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilities for scanning, validating and obfuscating shutterstock media files.
 * Handles localized genre mapping for audio resources and one-level directory scanning.
 */
public class MediaFileUtils {
    // [BEGIN] Data Members
    public final static ReadTabSettings sharedState = new ReadTabSettings();
    /**
     * Each override forwards to the matching static Logs method and passes this logger as the
     * first argument; xorFile reports its failures through this instance.
     */
    public final static Logger2 logger = new Logger2() {
        @Override
        public String formatTime(String format, long time) {
            return Logs.formatTime(this, format, time);
        }

        @Override
        public void logInfo(String msg) {
            Logs.logInfo(this, msg);
        }

        @Override
        public void logErrorFormatted(String format, Object... args) {
            Logs.logErrorFormatted(this, format, args);
        }

        @Override
        public void logError(String msg) {
            Logs.logError(this, msg);
        }

        @Override
        public String getTag() {
            return Logs.getTag(this);
        }

        @Override
        public void logDebug(String msg) {
            Logs.logDebug(this, msg);
        }

        @Override
        public void logWarnException(String msg, Throwable error) {
            Logs.logWarnException(this, msg, error);
        }

        @Override
        public void logInfoFormatted(String format, Object... args) {
            Logs.logInfoFormatted(this, format, args);
        }

        @Override
        public String formatMessage(String format, Object... args) {
            return Logs.formatMessage(this, format, args);
        }

        @Override
        public void logDebugFormatted(String format, Object... args) {
            Logs.logDebugFormatted(this, format, args);
        }

        @Override
        public void logWarn(String msg) {
            Logs.logWarn(this, msg);
        }

        @Override
        public void logWarnFormatted(String format, Object... args) {
            Logs.logWarnFormatted(this, format, args);
        }

        @Override
        public void logErrorException(String msg, Throwable error) {
            Logs.logErrorException(this, msg, error);
        }

        @Override
        public String formatDate(String format, Date date) {
            return Logs.formatDate(this, format, date);
        }
    };
    /**
     * Decodes only image bounds; xorImageFile uses the resulting width to judge whether an image
     * is still readable.
     */
    public final static BitmapProcessor bitmapDecoder = new BitmapProcessor();
    /**
     * Accepts directories only; listMediaFiles uses it to find the genre subfolders of the audio
     * folder.
     */
    public static FileFilter directoryFilter = File::isDirectory;
    /**
     * Maps an English genre name to a string resource ID; the static block fills it and
     * localizeGenre reads it.
     */
    public final static Map<String, Integer> genreNames = new HashMap<>();
    /**
     * Uses the same genre keys as genreNames but maps them to thumbnail drawable IDs, which
     * genreThumbnail reads.
     */
    public final static Map<String, Integer> genreThumbs = new HashMap<>();
    // [END] Data Members

    /**
     * <b>Description:</b> Initializes the lookup dictionaries for genre name and thumbnail resource IDs.
     */
    static {
        // The isEmpty guards keep each table from being filled twice, and each table is built in a
        // local map and then copied in with putAll. Both spellings of the piano genre, with and
        // without spaces around the slash, point to the same resource.
        if (genreNames.isEmpty()) {
            Map<String, Integer> map = new HashMap<>();
            map.put("All Vocals", R.string.shutterstock_music_genre_AllVocals);
            map.put("Audio Logos", R.string.shutterstock_music_genre_Audio);
            map.put("Bluegrass", R.string.shutterstock_music_genre_Bluegrass);
            map.put("Blues", R.string.shutterstock_music_genre_Blues);
            map.put("Children", R.string.shutterstock_music_genre_Children);
            map.put("Chill Out", R.string.shutterstock_music_genre_ChillOut);
            map.put("Choir / Group", R.string.shutterstock_music_genre_ChoirGroup);
            map.put("Classical", R.string.shutterstock_music_genre_Classical);
            map.put("Corporate", R.string.shutterstock_music_genre_Corporate);
            map.put("Country", R.string.shutterstock_music_genre_Country);
            map.put("Dance/Electronic", R.string.shutterstock_music_genre_DanceElectronic);
            map.put("Dance / Techno", R.string.shutterstock_music_genre_Dance);
            map.put("Dubstep", R.string.shutterstock_music_genre_Dubstep);
            map.put("Easy Listening", R.string.shutterstock_music_genre_EasyListening);
            map.put("Electro Pop", R.string.shutterstock_music_genre_ElectroPop);
            map.put("Electronic", R.string.shutterstock_music_genre_Electronic);
            map.put("Folk", R.string.shutterstock_music_genre_Folk);
            map.put("Games", R.string.shutterstock_music_genre_Games);
            map.put("Hip Hop", R.string.shutterstock_music_genre_Hip);
            map.put("Holiday", R.string.shutterstock_music_genre_Holiday);
            map.put("Independent", R.string.shutterstock_music_genre_Independent);
            map.put("Indie Pop", R.string.shutterstock_music_genre_IndiePop);
            map.put("Jazz", R.string.shutterstock_music_genre_Jazz);
            map.put("Kids / Children", R.string.shutterstock_music_genre_Kids);
            map.put("Latin", R.string.shutterstock_music_genre_Latin);
            map.put("Lead Vocals", R.string.shutterstock_music_genre_LeadVocals);
            map.put("Masterworks", R.string.shutterstock_music_genre_Masterworks);
            map.put("New Age", R.string.shutterstock_music_genre_New);
            map.put("News", R.string.shutterstock_music_genre_News);
            map.put("Oohs & Aahs", R.string.shutterstock_music_genre_OohsAahs);
            map.put("Piano / Solo Instrumental", R.string.shutterstock_music_genre_Piano);
            map.put("Piano/Solo Instrumental", R.string.shutterstock_music_genre_Piano);
            map.put("Pop", R.string.shutterstock_music_genre_Pop);
            map.put("Pop/Rock", R.string.shutterstock_music_genre_PopRock);
            map.put("Production", R.string.shutterstock_music_genre_Production);
            map.put("Production / Film Scores", R.string.shutterstock_music_genre_ProductionFilmScores);
            map.put("Punk/Metal", R.string.shutterstock_music_genre_PunkMetal);
            map.put("R&B", R.string.shutterstock_music_genre_RB);
            map.put("R&B/Soul", R.string.shutterstock_music_genre_RBSoul);
            map.put("Reggae", R.string.shutterstock_music_genre_Reggae);
            map.put("Reggae/Ska", R.string.shutterstock_music_genre_ReggaeSka);
            map.put("Rock", R.string.shutterstock_music_genre_Rock);
            map.put("Samples / Effects", R.string.shutterstock_music_genre_SamplesEffects);
            map.put("Trailer", R.string.shutterstock_music_genre_Trailer);
            map.put("Vocals", R.string.shutterstock_music_genre_Vocals);
            map.put("World", R.string.shutterstock_music_genre_World);
            map.put("World/International", R.string.shutterstock_music_genre_WorldInternational);
            map.put("Electronic / Ambient", R.string.shutterstock_music_genre_Electronic_Ambient);
            map.put("Electronic / Dance", R.string.shutterstock_music_genre_Electronic_Dance);
            genreNames.putAll(map);
        }

        // Keys must match the genreNames spellings exactly, because both lookups are exact,
        // case-sensitive string matches.
        if (genreThumbs.isEmpty()) {
            Map<String, Integer> map = new HashMap<>();
            map.put("All Vocals", R.drawable.shutterstock_music_genre_thumb_allvocals);
            map.put("Audio Logos", R.drawable.shutterstock_music_genre_thumb_audio);
            map.put("Bluegrass", R.drawable.shutterstock_music_genre_thumb_bluegrass);
            map.put("Blues", R.drawable.shutterstock_music_genre_thumb_blues);
            map.put("Children", R.drawable.shutterstock_music_genre_thumb_children);
            map.put("Chill Out", R.drawable.shutterstock_music_genre_thumb_chillout);
            map.put("Choir / Group", R.drawable.shutterstock_music_genre_thumb_choirgroup);
            map.put("Classical", R.drawable.shutterstock_music_genre_thumb_classical);
            map.put("Corporate", R.drawable.shutterstock_music_genre_thumb_corporate);
            map.put("Country", R.drawable.shutterstock_music_genre_thumb_country);
            map.put("Dance/Electronic", R.drawable.shutterstock_music_genre_thumb_danceelectronic);
            map.put("Dance / Techno", R.drawable.shutterstock_music_genre_thumb_dance);
            map.put("Dubstep", R.drawable.shutterstock_music_genre_thumb_dubstep);
            map.put("Easy Listening", R.drawable.shutterstock_music_genre_thumb_easylistening);
            map.put("Electro Pop", R.drawable.shutterstock_music_genre_thumb_electropop);
            map.put("Electronic", R.drawable.shutterstock_music_genre_thumb_electronic);
            map.put("Folk", R.drawable.shutterstock_music_genre_thumb_folk);
            map.put("Games", R.drawable.shutterstock_music_genre_thumb_games);
            map.put("Hip Hop", R.drawable.shutterstock_music_genre_thumb_hip_hop);
            map.put("Holiday", R.drawable.shutterstock_music_genre_thumb_holiday);
            map.put("Independent", R.drawable.shutterstock_music_genre_thumb_independent);
            map.put("Indie Pop", R.drawable.shutterstock_music_genre_thumb_indiepop);
            map.put("Jazz", R.drawable.shutterstock_music_genre_thumb_jazz);
            map.put("Kids / Children", R.drawable.shutterstock_music_genre_thumb_kids);
            map.put("Latin", R.drawable.shutterstock_music_genre_thumb_latin);
            map.put("Lead Vocals", R.drawable.shutterstock_music_genre_thumb_leadvocals);
            map.put("Masterworks", R.drawable.shutterstock_music_genre_thumb_masterworks);
            map.put("New Age", R.drawable.shutterstock_music_genre_thumb_new_age);
            map.put("News", R.drawable.shutterstock_music_genre_thumb_news);
            map.put("Oohs & Aahs", R.drawable.shutterstock_music_genre_thumb_oohsaahs);
            map.put("Piano / Solo Instrumental", R.drawable.shutterstock_music_genre_thumb_piano);
            map.put("Piano/Solo Instrumental", R.drawable.shutterstock_music_genre_thumb_piano);
            map.put("Pop", R.drawable.shutterstock_music_genre_thumb_pop);
            map.put("Pop/Rock", R.drawable.shutterstock_music_genre_thumb_poprock);
            map.put("Production", R.drawable.shutterstock_music_genre_thumb_production);
            map.put("Production / Film Scores", R.drawable.shutterstock_music_genre_thumb_productionfilmscores);
            map.put("Punk/Metal", R.drawable.shutterstock_music_genre_thumb_punkmetal);
            map.put("R&B", R.drawable.shutterstock_music_genre_thumb_rb);
            map.put("R&B/Soul", R.drawable.shutterstock_music_genre_thumb_rbsoul);
            map.put("Reggae", R.drawable.shutterstock_music_genre_thumb_reggae);
            map.put("Reggae/Ska", R.drawable.shutterstock_music_genre_thumb_reggaeska);
            map.put("Rock", R.drawable.shutterstock_music_genre_thumb_rock);
            map.put("Samples / Effects", R.drawable.shutterstock_music_genre_thumb_sampleseffects);
            map.put("Trailer", R.drawable.shutterstock_music_genre_thumb_trailer);
            map.put("Vocals", R.drawable.shutterstock_music_genre_thumb_vocals);
            map.put("World", R.drawable.shutterstock_music_genre_thumb_world);
            map.put("World/International", R.drawable.shutterstock_music_genre_thumb_worldinternational);
            map.put("Electronic / Ambient", R.drawable.shutterstock_music_genre_thumb_electronic_ambient);
            map.put("Electronic / Dance", R.drawable.shutterstock_music_genre_thumb_electronic_dance);
            genreThumbs.putAll(map);
        }
    }

    // [BEGIN] Helper Functions
    /**
     * <b>Description:</b> Maps an English genre name string to its localized translation via the resource map.
     */
    public static String localizeGenre(String genre) {
        // Null or unmapped genres fall through and are returned unchanged. For example, "Jazz"
        // becomes the localized string, while "Ambient" comes back as "Ambient".
        if (genre != null && genreNames.containsKey(genre)) {
            //translate if possible
            genre = App.getStringRes(genreNames.get(genre));
        }

        return genre;
    }

    /**
     * <b>Description:</b> Looks up the thumbnail drawable resource ID for the given genre string.
     */
    public static int genreThumbnail(String genre) {
        // containsKey guards the unboxing of get. Any null or unmapped genre, such as "Ambient",
        // gets the pop/rock thumbnail instead.
        if (genre != null && genreThumbs.containsKey(genre)) {
            return genreThumbs.get(genre);
        } else {
            return R.drawable.shutterstock_music_genre_thumb_poprock;//default
        }
    }

    /**
     * <b>Description:</b> Scans the clips of a Project timeline for media files inside the shutterstock folders.
     * @param proj Project/Timeline object to scan.
     * @return Map of those file paths to the index of the shutterstock folder they are in.
     */
    public static Map<String, Integer> findMediaPaths(Project proj) {
        // The map is created before the null check, so a null project yields an empty map rather
        // than null.
        final Map<String, Integer> paths = new HashMap<>();
        if (proj == null) {
            return paths;
        }

        proj.forEachClip(new ClipListener() {
            @Override
            public void onChange(Track track, Clip item) {
                // Only Track2 clips are examined, and their title is used as the file path; every
                // other clip type is skipped.
                if (item instanceof Track2) {
                    Track2 m = (Track2) item;
                    String p = m.getTitle();
                    if (p != null) {
                        // All three folder indexes are tested. Because put overwrites, a path that
                        // starts with more than one folder prefix keeps the highest matching
                        // index. xorProjectFiles uses that index to choose between the image check
                        // and the stored-flag check.
                        for (int k = 0; k < 3; k++) {
                            if (p.startsWith(StorageDirs.getShutterstockPath(k))) {
                                paths.put(p, k);
                            }
                        }
                    }
                }
            }
        });

        return paths;
    }
    // [END] Helper Functions

    /**
     * <b>Description:</b> Checks if an absolute file path is contained in any of the app's local shutterstock storage directories.
     * @param path Absolute file path string.
     * @return True if located inside the app shutterstock folder directories.
     */
    public static boolean isInMediaFolder(String path) {
        // path must not be null, because startsWith is called on it directly. The loop stops at
        // the first folder whose prefix matches. The test is a plain string prefix check, so any
        // path whose text begins with a folder path counts as inside it.
        boolean contained = false;
        for (int i = 0; i < 3; i++) {
            String p = StorageDirs.getShutterstockPath(i);
            if (path.startsWith(p)) {
                contained = true;
                break;
            }
        }

        return contained;
    }

    /**
     * <b>Description:</b> Filters and lists valid media files within a directory path for a specific MediaType.
     * Supports automatic flat listing of subdirectories for audio genre folders.
     * @param directoy Target directory path string.
     * @param type Target MediaType (AUDIO, VIDEO, IMAGE).
     * @return Array of matching files, or null if the path is not a directory.
     */
    public static File[] listMediaFiles(String directoy, final MediaProbe.MediaType type) {
        // Returns null rather than an empty array when the path is missing or is a file, so
        // callers check for null.
        File f = new File(directoy);
        if (!f.isDirectory()) {
            return null;
        }

        FileFilter fileFilter = new FileFilter() {
            // This is a case-sensitive suffix test. Callers lower-case the path first, so
            // "Clip.MP4" still matches ".mp4".
            public final boolean endsWithAny(String path, String[] suffixes) {
                for (String s : suffixes) {
                    if (path.endsWith(s)) {
                        return true;
                    }
                }
                return false;
            }

            /* MOV or MP4, judged by the file extension */
            public final boolean isVideoFile(File f) {
                String path = f.getAbsolutePath();
                String lower = path.toLowerCase();
                return endsWithAny(lower, new String[]{".mov", ".mp4"});
            }

            public final boolean isWav(File f) {
                String lower = f.getAbsolutePath().toLowerCase();
                return endsWithAny(lower, new String[]{".wav"});
            }

            public final boolean isIgnored(File f) {
                String lower = f.getName().toLowerCase();
                // Names ending in .xor are the markers written by xorFile, and .nomedia files are
                // Android folder flags. Both are rejected before any probing.
                return endsWithAny(lower, new String[]{".nomedia", ".xor"});
            }

            @Override
            public boolean accept(File file) {
                if (isIgnored(file)) {
                    return false;
                }

                String path = file.getAbsolutePath();
                // For IMAGE the probe result alone decides. For VIDEO and AUDIO the result is
                // replaced by the extension check, so a .mov, .mp4 or .wav file is accepted
                // whatever the probe returned.
                MediaInfo info = MediaProbe.probe(path, type);
                boolean accpeted = info != null && info.valid;
                if (type == MediaProbe.MediaType.VIDEO) {
                    accpeted = isVideoFile(file);
                } else if (type == MediaProbe.MediaType.AUDIO) {
                    accpeted = isWav(file);
                }

                return accpeted;
            }
        };

        // Audio is laid out as genre subfolders. Only files one level down are collected into a
        // single flat list, and files lying directly in the audio folder are not returned. A
        // folder with no subfolders yields an empty array rather than null.
        if (type == MediaProbe.MediaType.AUDIO) {
            File[] List = f.listFiles(directoryFilter);
            List<File> L = new ArrayList<>();
            if (List != null) {
                for (File file : List) {
                    File[] l = file.listFiles(fileFilter);
                    if (l != null) {
                        for (File ff : l) {
                            L.add(ff);//flat list
                        }
                    }
                }
            }

            return L.toArray(new File[]{});
        } else {
            // For video and images, only the folder's direct entries are filtered.
            return f.listFiles(fileFilter);
        }
    }

    // [BEGIN] XOR Operations
    /**
     * <b>Description:</b> Toggles XOR scrambling state for all media files currently used in a given Project timeline.
     * @param proj Target Project object.
     * @param xor False to scramble the readable files, true to restore the scrambled ones.
     */
    public static void xorProjectFiles(Project proj, boolean xor) {
        // Index 1 is the image folder, whose files are judged by decoding; video and audio paths
        // use the stored-flag check. get always finds a value here, because s comes from the key
        // set.
        Map<String, Integer> paths = findMediaPaths(proj);
        for (String s : paths.keySet()) {
            if (paths.get(s) == 1) { //image file?
                File f = new File(s);
                xorImageFile(f, xor);
            } else {
                File f = new File(s);
                xorFileByStoredFlag(f, xor);
            }
        }
    }

    /**
     * <b>Description:</b> Scans and toggles XOR scrambling state for all media folders (Video, Image, Audio).
     * @param xor False to scramble the readable files, true to restore the scrambled ones.
     */
    public static void xorAllMediaFolders(boolean xor) {
        // Each list may be null when its folder is missing, which is why every loop below has a
        // null check.
        File[] videos = listMediaFiles(StorageDirs.getShutterstockPath(0), MediaProbe.MediaType.VIDEO);
        // Restoring images does not use listMediaFiles, because its filter drops names ending in
        // .xor. Instead it picks every entry that has a marker beside it; for example, photo.jpg
        // is chosen when photo.jpg.xor exists.
        File[] pictures = xor
                ? new File(StorageDirs.getShutterstockPath(1)).listFiles((File file) -> new File(file.getAbsolutePath() + ".xor").exists())
                : listMediaFiles(StorageDirs.getShutterstockPath(1), MediaProbe.MediaType.IMAGE);
        File[] audios = listMediaFiles(StorageDirs.getShutterstockPath(2), MediaProbe.MediaType.AUDIO);
        if (videos != null) {
            for (File f : videos) {
                xorFileByStoredFlag(f, xor);
            }
        }

        if (pictures != null) {
            for (File f : pictures) {
                xorImageFile(f, xor);
            }
        }

        if (audios != null) {
            for (File f : audios) {
                xorFileByStoredFlag(f, xor);
            }
        }
    }

    /**
     * <b>Description:</b> Decodes the bounds of the image; an image whose width can't be read is taken as scrambled.
     * @param f Image file handle.
     * @param xor False to scramble a readable file, true to restore a scrambled one.
     */
    public static void xorImageFile(File f, boolean xor) {
        // A width of zero or less, which includes a file BitmapFactory cannot decode, counts as
        // scrambled; any positive width counts as readable.
        String p = f.getAbsolutePath();
        BitmapFactory.Options opt = bitmapDecoder.decodeFileBounds(p);
        boolean valid = true;
        if (opt.outWidth <= 0) {
            valid = false;
        }

        applyXorState(f, valid, xor);
    }

    /**
     * <b>Description:</b> Reads property 9 of the file; a value above zero marks it as readable, anything else as
     * scrambled. Then executes the matching scramble/unscramble operation.
     * @param f Media file.
     * @param xor False to scramble a readable file, true to restore a scrambled one.
     */
    public static void xorFileByStoredFlag(File f, boolean xor) {
        String path = f.getAbsolutePath();
        // Passes "0" as the default. A null or literal "null" result is also forced to "0" before
        // parsing.
        String val = MiscUtil.getCachedValue(path, 9, "0");
        if (val == null || "null".equalsIgnoreCase(val)) {
            val = "0";
        }

        boolean valid = false;
        int n = 0;
        try {
            // A non-numeric value is printed and leaves n at 0. For example, "1280" gives valid
            // true, while "0", "-1", "abc" and "null" all give false.
            n = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (n <= 0) {
            valid = false;
        } else {
            valid = true;
        }

        applyXorState(f, valid, xor);
    }

    /**
     * XORs the first bytes of the file with the key; creates the marker file when xor is true, else deletes it.
     */
    public static void xorFile(File f, boolean xor, File markerFile){
        // Does nothing when the file is missing or the marker is null. XOR is its own inverse, so
        // the same byte operation both scrambles and restores, and only the xor flag decides
        // whether the marker is created or removed.
        if (f != null && f.exists()&&markerFile!=null){
            char[] xorPasswordChars = "XOR_KEY_PLACEHOLDER".toCharArray();
            RandomAccessFile r = null;
            try{
                r = new RandomAccessFile(f, "rw");
                r.seek(0);
                // Only the first len bytes change, one per key character, and each character is
                // narrowed to a byte before the XOR.
                int len = xorPasswordChars.length;
                byte[] buf= new byte[len];
                r.read(buf);
                for (int i = 0; i < len; i++) {
                    buf[i] = (byte)(buf[i] ^ (byte)xorPasswordChars[i]);
                }
                // Seeking back to 0 makes the changed bytes overwrite the ones just read instead
                // of following them.
                r.seek(0);
                r.write(buf);
                // The marker is written empty, because only its existence is checked, by the image
                // restore in xorAllMediaFolders.
                if (xor) {
                    FileWriter fw = new java.io.FileWriter(markerFile);
                    fw.flush();
                    fw.close();
                } else {
                    markerFile.delete();
                }
            }catch (Exception e){
                // Errors are printed and logged rather than thrown, so callers never see a
                // failure; the finally block closes the file in every case.
                e.printStackTrace();
                logger.logErrorFormatted("xorFile failed on %s", f);
            }finally {
                IoUtils.close(r);
            }

        }
    }

    /**
     * Only two of the four cases act. A readable file with xor false is scrambled and gets a
     * marker, and a scrambled file with xor true is restored and loses its marker. A readable file
     * with xor true and a scrambled file with xor false are both left alone.
     */
    public static void applyXorState(File file, boolean valid, boolean xor) {//marker file rule: .xor file means obfuscated by XOR
        String path = file.getAbsolutePath();
        File marker = new File(path + ".xor");
        if (valid) {
            if (!xor) {
                xorFile(file, true, marker);
            }
        } else {
            if (xor) {
                xorFile(file, false, marker);
            }
        }
    }
    // [END] XOR Operations
}
