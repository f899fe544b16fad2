/*
 * Describes one selectable text font and holds the static font tables: a display-name alias map, a
 * list of fallback font names and a fixed list of preset fonts, all filled by static initializers
 * when the class loads. An instance records a font's name, file, download url, hash, display name,
 * icon, premium flag, TTF or OTF type and optional fallbacks. The constructors chain, so the
 * longer ones reuse the shorter ones and then set their extra fields.
 */
package app.core;

import com.en.creative.video.editing.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FontInfo {
    public String name = "";
    public String file = "";
    public String url = "";
    public String hash = "";
    public String displayName = "";
    /**
     * Only the no-argument and FontType constructors keep this default; the others overwrite it
     * with the iconId they are given, which is 0 for every preset.
     */
    public int iconRes = R.drawable.font_default;
    public boolean premium = false;
    public FontType type = FontType.TTF;
    /**
     * Null unless the nine-argument constructor supplies a list.
     */
    public List<String> fallbacks;

    /**
     * CopyOnWriteArrayList lets readers iterate while another thread adds fonts, each write
     * copying the backing array; nothing in this class adds to it.
     */
    public static final CopyOnWriteArrayList<FontInfo> allFonts = new CopyOnWriteArrayList<>();
    /**
     * Maps a font's file-style or family name to the name shown to users; several keys can share
     * one value, e.g. both FrederickatheGreat-Regular and Fredericka the Great give Fredericka the
     * Great. Lookups are exact and case-sensitive.
     */
    public static final Map<String,String> nameAliases = new HashMap<>();

    /**
     * Names checked by isFallback; the field is public and mutable, so a change made through
     * getFallbackNames or direct access affects every caller.
     */
    public static ArrayList<String> fallbackNames = new ArrayList<>();
    static {
        nameAliases.put("Walter Turncoat", "Walter Turncoat");
        nameAliases.put("Sacramento", "Sacramento");
        nameAliases.put("Special Elite", "Special Elite");
        nameAliases.put("Marck Script", "Marck Script");
        nameAliases.put("Fredericka the Great", "Fredericka the Great");
        nameAliases.put("Frijole", "Frijole");
        nameAliases.put("Love Ya Like A Sister", "Love Ya Like A Sister");
        nameAliases.put("FrederickatheGreat-Regular", "Fredericka the Great");
        nameAliases.put("Heffer", "Heffer");
        nameAliases.put("Mesquito", "Mesquito");
        nameAliases.put("Playbill", "Playbill");
        nameAliases.put("Rufscript","Rufscript");
        nameAliases.put("verdana_regular","Verdana");
        nameAliases.put("AlphaMacAOE","AlphaMack AOE");
        nameAliases.put("Frijole-Regular","Frijole");
        nameAliases.put("georgia","Georgia");
        nameAliases.put("impact","Impact");
        nameAliases.put("Montmartre","Montmartre");
        nameAliases.put("papercute","PaperCute");
        nameAliases.put("ParisBlack","Paris");
        nameAliases.put("Sacramento-Regular","Sacramento");
        nameAliases.put("Slackey","Slackey");
        nameAliases.put("SpecialElite","Special Elite");
        nameAliases.put("WalterTurncoat", "Walter Turncoat");
        nameAliases.put("AerojonesNF", "AerojonesNF");
        nameAliases.put("Amsterdrum_Grotesk", "Amsterdrum Grotesk");
        nameAliases.put("barbaro", "Barbaro");
        nameAliases.put("Children", "Children");
        nameAliases.put("Clip", "Clip");
        nameAliases.put("CREAMPUF4", "Creampuff");
        nameAliases.put("Grasshopper", "Grasshopper");
        nameAliases.put("hetilica", "hetilica");
        nameAliases.put("Kenney_Space", "Kenney Space");
        nameAliases.put("BeautySchoolDropout", "BeautySchoolDropout");
        nameAliases.put("blowbrush", "BlowBrush");
        nameAliases.put("ChainsawGeometric", "Chainsaw Geometric");
        nameAliases.put("Chava-Regular", "Chava");
        nameAliases.put("Curely-FreeTypeface", "Curely");
        nameAliases.put("DymaxionScript", "DymaxionScript");
        nameAliases.put("EdselFont", "EdselFont");
        nameAliases.put("GrandPrixSpectacular", "Grand Prix");
        nameAliases.put("LaffRiotNF", "LaffRiotNF");
        nameAliases.put("Mom-Outline", "Mom");

        fallbackNames.add("TCBURASP_H");
        fallbackNames.add("TCG2SABP_H");
        fallbackNames.add("TTCKOINP_H");
        fallbackNames.add("TT-CinemaLetterStd-Light");
        fallbackNames.add("TT-SuzumushiStd-Medium");
        fallbackNames.add("TT-HigemojiStd-Ultra");
        fallbackNames.add("TT-FolkPro-Medium");
        fallbackNames.add("TT-LalapopStd-Bold");
        fallbackNames.add("TT-ShinGoPro-Ultra");
        fallbackNames.add("TT-KaiminSoStd-Medium");
    }

    public static ArrayList<String> getFallbackNames() {
        // Returns the shared list itself, not a copy.
        return fallbackNames;
    }

    /**
     * Linear, case-sensitive scan; a null name matches nothing and gives false, since equals on
     * each stored name returns false for null.
     */
    public static boolean isFallback(String name) {
        boolean result = false;
        for (String n: fallbackNames) {
            if (n.equals(name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public FontType getType() {
        return type;
    }

    public enum FontType {
        TTF,
        OTF
    }

    public FontInfo() {
        premium = false;
    }

    /**
     * Sets premium to false explicitly; type stays TTF and fallbacks stay null.
     */
    public FontInfo(String name, String file, String url, String hash, String displayName, int iconId) {
        this.name = name;
        this.file = file;
        this.url = url;
        this.hash = hash;
        this.displayName = displayName;
        this.iconRes = iconId;
        premium = false;
    }

    public FontInfo(String name, String file, String url, String hash, String displayName, int iconId, boolean premium) {
        this.name = name;
        this.file = file;
        this.url = url;
        this.hash = hash;
        this.displayName = displayName;
        this.iconRes = iconId;
        this.premium = premium;
    }

    /**
     * Leaves every other field at its declared default: empty strings, the default icon, not
     * premium, no fallbacks.
     */
    public FontInfo(FontType type) {
        this.type = type;
    }

    public FontInfo(String name, String file, String url, String hash, String displayName, int iconId, FontType type) {
        // Delegates to the six-argument constructor, so premium is false until the nine-argument
        // form sets it.
        this(name, file, url, hash, displayName, iconId);
        this.type = type;
    }

    public FontInfo(String name, String file, String url, String hash, String displayName, int iconId, FontType type, boolean premium, List<String> fallbacks) {
        this(name, file, url, hash, displayName, iconId, type);
        this.premium = premium;
        this.fallbacks = fallbacks;
    }
	
    /**
     * Filled after nameAliases and fallbackNames because static initializers run in source order.
     * Every preset uses the same value for name and file, passes null url and hash in place of the
     * empty-string defaults, and uses icon 0. blowbrush, Kenney_Space and the six Noto entries are
     * premium.
     */
    public static final ArrayList<FontInfo> presets = new ArrayList<>();

    static {
        presets.add(new FontInfo ("AlphaMacAOE", "AlphaMacAOE", null, null, "AlphaMack AOE", 0));
        presets.add(new FontInfo ("blowbrush", "blowbrush", null, null, "BlowBrush", 0, true));
        presets.add(new FontInfo ("georgia", "georgia", null, null, "Georgia", 0));
        presets.add(new FontInfo ("Heffer", "Heffer", null, null, "Heffer", 0));
        presets.add(new FontInfo ("impact", "impact", null, null, "Impact", 0));
        presets.add(new FontInfo ("Mesquito", "Mesquito", null, null, "Mesquito", 0));
        presets.add(new FontInfo ("Montmartre", "Montmartre", null, null, "Montmartre", 0));
        // TTF is passed explicitly for both the Noto Sans Mono and Noto Serif entries.
        FontType googleNotoSansMono = FontType.TTF;
        presets.add(new FontInfo("NotoSansMono-Regular", "NotoSansMono-Regular", null, null, "Noto Sans Mono", 0, googleNotoSansMono, true, null));
        presets.add(new FontInfo("NotoSansMono-Black", "NotoSansMono-Black", null, null, "Noto Sans Mono (Black)", 0, googleNotoSansMono, true, null));
        presets.add(new FontInfo("NotoSansMono-ExtraLight", "NotoSansMono-ExtraLight", null, null, "Noto Sans Mono (Extra Light)", 0, googleNotoSansMono, true, null));
        presets.add(new FontInfo("NotoSerif-Regular", "NotoSerif-Regular", null, null, "Noto Serif", 0, googleNotoSansMono, true, null));
        presets.add(new FontInfo("NotoSerif-Black", "NotoSerif-Black", null, null, "Noto Serif (Black)", 0, googleNotoSansMono, true, null));
        presets.add(new FontInfo("NotoSerif-ExtraLight", "NotoSerif-ExtraLight", null, null, "Noto Serif (Extra Light)", 0, googleNotoSansMono, true, null));
        presets.add(new FontInfo ("papercute", "papercute", null, null, "PaperCute", 0));
        presets.add(new FontInfo ("ParisBlack", "ParisBlack", null, null, "Paris", 0));
        presets.add(new FontInfo ("Playbill", "Playbill", null, null, "Playbill", 0));
        presets.add(new FontInfo ("Rufscript", "Rufscript", null, null, "Rufscript", 0));
        presets.add(new FontInfo ("Slackey", "Slackey", null, null, "Slackey", 0));
        presets.add(new FontInfo ("Special Elite", "Special Elite", null, null, "Special Elite", 0));
        presets.add(new FontInfo ("verdana_regular", "verdana_regular", null, null, "Verdana", 0));
        presets.add(new FontInfo ("Walter Turncoat", "Walter Turncoat", null, null, "Walter Turncoat", 0));
        presets.add(new FontInfo ("Kenney_Space", "Kenney_Space", null, null, "Kenney Space", 0, true));
    }
}
