package app.editor.actioneffect;

import app.audio.recorder.AppPreferences;

/**
 * Permet de systématiser l'apparition des nouvelles fonctionnalités sur l'écran.
 */
public class NewFeatureTracker extends AppPreferences {
    
    /**
     * The arguments are pinned, version, seen key and version key. Stored preference values are
     * read back under these key strings, so changing a key makes that feature count as unseen
     * again.
     */
    public enum NewFeatureId implements NewFeatureInfo {
        TRIM(false, 1, "SEEN_NEW_IN_TRIM", "KEY_SEEN_TRIM_VERSION"),
        INSTA_FILL(false, 1, "SEEN_NEW_IN_INSTA_FILL", "KEY_SEEN_INSTA_FILL_VERSION"),
        KEN_BURNS(false, 0, "SEEN_NEW_IN_KEN_BURNS", "KEY_SEEN_KEN_BURNS_VERSION"),
        ACTION(false, 0, "SEEN_NEW_IN_ACTION", "KEY_SEEN_ACTION_VERSION"),
        STABILIZER(false, 0, "SEEN_NEW_IN_STABILIZER", "KEY_SEEN_STABILIZER_VERSION"),
        COLOR(false, 3, "SEEN_NEW_IN_COLOR", "KEY_SEEN_COLOR_VERSION"),
        VIDEO_FX(false, 0, "SEEN_NEW_IN_VIDEO_FX", "KEY_SEEN_VIDEO_FX_VERSION"),
        SKIN_SMOOTH(false, 0, "SEEN_NEW_IN_SKIN_SMOOTH", "KEY_SEEN_SKIN_SMOOTH_VERSION"),
        SHARPNESS(false, 0, "SEEN_NEW_IN_SHARPNESS", "KEY_SEEN_SHARPNESS_VERSION"),
        TITLE(false, 10, "SEEN_NEW_IN_TITLE", "KEY_SEEN_TITLE_VERSION"),
        STICKER(false, 0,  "SEEN_NEW_IN_STICKER", "KEY_SEEN_STICKER_VERSION"),
        AUDIO(false, 0,  "SEEN_NEW_IN_AUDIO", "KEY_SEEN_AUDIO_VERSION"),
        AUDIO_TRACK(false, 0,  "SEEN_NEW_IN_AUDIO_TRACK", "KEY_SEEN_AUDIO_TRACK_VERSION"),
        SOUND(false, 0,  "SEEN_NEW_IN_SOUND", "KEY_SEEN_SOUND_VERSION"),
        RECORD(false, 0,  "SEEN_NEW_IN_RECORD", "KEY_SEEN_RECORD_VERSION"),
        DUPLICATE(false, 0,  "SEEN_NEW_IN_DUPLICATE", "KEY_SEEN_DUPLICATE_VERSION"),
        TRANSITION_STORE(true, 0,  "SEEN_NEW_IN_TRANSITION_STORE", "KEY_SEEN_TRANSITION_STORE_VERSION"),
        PANEL_SCROLL_TO_NEW(true, 9, "SEEN_PANEL_SCROLL_TO_NEW", "KEY_SCROLL_NEW_VERSION"),
        NOTHING(false, -1,  "", "")
        ;
        /** Repére à appliquer pour connaitre le paramètre avec lequel on vaérifie la version la valeur récupérée
         * doit être inférieure à la version du NewFeatureId pour considéré alors comme nouveauté. **/
        private String versionKey;

        /** Indique si la fonctionnalité est épinglée. **/
        private final boolean pinned;
        
        /** La version pour laquelle la feature a été ajoutée. **/
        private int versionNumber;
        
        /**
         * Le repére savant si le nouveauFeatureId a déjà été vu par l'utilisateur.
         * Pour chaque FeatureId correspond un repére unique.
         **/
        private String seenKey;
    
        NewFeatureId( final boolean pinned, final int versionNumber, final String seenKey, final String versionKey) {
            this.seenKey = seenKey;
            this.versionKey = versionKey;
            this.pinned = pinned;
            this.versionNumber = versionNumber;
        }
    
        @Override
        public String getVersionKey() {
            return versionKey;
        }
    
        @Override
        public String getSeenKey() {
            return seenKey;
        }
    
        @Override
        public Boolean isPinned() {
            return pinned;
        }
    
        @Override
        public int getVersion() {
            return versionNumber;
        }
    }
    
    public interface NewFeatureInfo {
    
        /**
         * La clé à utiliser à utiliser avec les préférences pour récupérer la version actuelle par rapport
         * à laquelle on compare la nouveauté.
         */
        String getVersionKey();
        
        /** La clé à utiliser avec les préférences pour enregistrer le nouveautéFeatureId déjà vu . **/
        String getSeenKey();
    
        /** Indique si la fonctionnalité est épinglée. **/
        Boolean isPinned();
        
        /** Le numero de version actuel pour lequel l'événement est ajouté. **/
        int getVersion();
    }
    
    /**
     * Vérifie si le nouveauté doit être vu par l'utilisateur.
     */
    public boolean isUnseen(final NewFeatureInfo newFeatureInfo) {
        // A missing key defaults to version - 1, so a feature never marked counts as unseen.
        // Example: COLOR has version 3. With no stored value, the default 2 is below 3, so it is
        // unseen. After markSeen stores 3, it is seen. Raising its version to 4 makes it unseen
        // again.
        final int versionNumber = getInt(newFeatureInfo.getSeenKey(), newFeatureInfo.getVersion() - 1);
        return versionNumber < newFeatureInfo.getVersion();
    }

    /**
     * Une feature épinglée est considérée comme unseen lorsque la version stockée
     * dans les préférences est inférieure à la sienne.
     */
    public boolean isUnseenOnVersionBump(final NewFeatureInfo newFeatureInfo) {
        // Non-pinned features always return false here. Pinned ones are compared against the value
        // under the version key, which only markVersionSeen writes.
        if (newFeatureInfo.isPinned()) {
            final int versionNumber = getInt(newFeatureInfo.getVersionKey(), newFeatureInfo.getVersion() - 1);
            return versionNumber < newFeatureInfo.getVersion();
        } else {
            return false;
        }
    }
    
    /**
     * Enregistre la version de la fonctionnalité sous sa clé de version.
     */
    public void markVersionSeen(final NewFeatureInfo newFeatureInfo) {
        // This stores the current version, so isUnseenOnVersionBump returns false until the
        // feature's version is raised.
        putInt2(newFeatureInfo.getVersionKey(), newFeatureInfo.getVersion());
    }
    
    /**
     * This stores the current version under the seen key, so isUnseen returns false until the
     * version is raised.
     */
    public void markSeen(final NewFeatureInfo newFeatureInfo) {
        putInt2(newFeatureInfo.getSeenKey(), newFeatureInfo.getVersion());
    }
}
