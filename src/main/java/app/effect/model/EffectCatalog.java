/*
 * Holds static catalogs of effect names. These are a map from title global ids to TitleEntry name
 * and string-resource pairs, fixed lists of builtin, effect and title asset names, and a set of
 * extra title names filled by addSelected. loadTitles joins database records of type Titles with
 * that map to build VideoEffect items. All state is static and shared by every caller, and
 * selected only grows, since nothing here removes from it.
 */
package app.effect.model;

import com.en.creative.video.editing.R;

import app.database.DatabaseProvider;
import app.database.record.FolderRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EffectCatalog
{

	/**
	 * Filled once by the static block below. Keys are the global ids stored on folder records, and
	 * values give the asset name and caption resource.
	 */
	public  static Map<String, TitleEntry> titles   = new HashMap<>();
	/**
	 * Names recorded through addSelected. Because it is a HashSet, a name added twice is kept once
	 * and iteration order is unspecified.
	 */
	public  static Set<String>             selected = new HashSet<>();

	public static void addSelected(String titleName)
	{
		selected.add(titleName);
	}

	public static Set<String> getTitleKeys()
	{
		// Returns the map's live key view, not a copy, so it reflects later changes to titles.
		return titles.keySet();
	}

	static
	{
		titles.put("e9928046_06fa_42c7_8f4d_1fc928560020", new TitleEntry("DoubleVisionH",   R.string.DoubleVisionH));
		titles.put("045b5079_73b4_4093_b29a_23b0982da367", new TitleEntry("DoubleVisionV",   R.string.DoubleVisionV));
		titles.put("e61ecb83_ac81_49a5_bfdb_e9b7654d8c2a", new TitleEntry("Glitter",         R.string.Glitter));
		titles.put("1707ebfd_39ec_481d_bcf6_b54dccdfe02d", new TitleEntry("HideDown",        R.string.HideDown));
		titles.put("689b8da1_2ee5_4e28_981b_c288f0c734ed", new TitleEntry("HideLeft",        R.string.HideLeft));
		titles.put("d3d5bb63_2937_47a3_a170_9d053fff60ec", new TitleEntry("HideRight",       R.string.HideRight));
		titles.put("1d0572ae_0c7a_41ff_ba89_eb6b5fce5286", new TitleEntry("Magnets1",	      R.string.Magnets1));
		titles.put("e9f07f59_1ea0_4bd3_aacf_7235a86d8a5d", new TitleEntry("Magnets2",	      R.string.Magnets2));
		titles.put("3a7db475_b671_42d3_8d04_65df4b98d92a", new TitleEntry("SlideDown",       R.string.SlideDown));
		titles.put("97fb4cc4_b1f7_4cc8_b4a1_e3a02c76229e", new TitleEntry("SlideUp",	  R.string.SlideUp));
		titles.put("baf4c77c_b35e_4dc5_b57f_e0d3e42035f1", new TitleEntry("SoloFall",        R.string.SoloFall));
		titles.put("7d631c4a_8720_4739_895c_b2d2301048e7", new TitleEntry("SoloJump",        R.string.SoloJump));
		titles.put("bb621d99_76ef_4f97_8d01_e9d4ee3abd05", new TitleEntry("SoloLeft",        R.string.SoloLeft));
		titles.put("6b121ac2_29f7_46c2_a92c_58c87f8936bc", new TitleEntry("SoloRight",       R.string.SoloRight));
		titles.put("295e91de_055a_4951_a689_577743738948", new TitleEntry("TranceDown",      R.string.TranceDown));
		titles.put("705560ed_7191_4cc5_b7dd_ffd3c0f5917b", new TitleEntry("March",           R.string.March));
		titles.put("16e8cacf_1d98_4993_85b1_509ca65de5be", new TitleEntry("Wave",            R.string.Wave));
		titles.put("c8e5471a_f332_4823_8b5a_8dc2942e1cdb", new TitleEntry("Swarm_Left",      R.string.Swarm_Left));
		titles.put("bdb3a287_4e2f_4e03_91b1_235668c8b71f", new TitleEntry("Swarm_Right",     R.string.Swarm_Right));
		titles.put("84110ac4_81bd_427b_b4c1_fded0caf187d", new TitleEntry("Windshield_Left", R.string.Windshield_Left));
	}

	public static List<String> getBuiltinNames()
	{
		// A new list is built on each call, so callers may modify it without affecting later
		// calls.
		List<String> builtins = new ArrayList<>();

		builtins.add("Cream");
		builtins.add("Miss");
		builtins.add("Topic");
		builtins.add("Club");
		builtins.add("Cool");
		builtins.add("Graffiti");
		builtins.add("Heat");
		builtins.add("Jungle");

		return builtins;
	}

	public static List<String> getEffectNames()
	{
		ArrayList<String> assetNames = new ArrayList<>();

		assetNames.add("FireEffect");
		assetNames.add("LightningEffect");
		assetNames.add("TextFire");
		assetNames.add("TextLightning");

		return assetNames;
	}

	public static List<String> getTitleNames()
	{
		// Builds a fresh list: the fixed names in the order shown, then the selected names in set
		// iteration order. A selected name that is also in the fixed list appears twice.
		ArrayList<String> assetNames = new ArrayList<>();

		assetNames.add("Retro Title 02");
		assetNames.add("Retro Title 05");
		assetNames.add("Minimalist Title 02");
		assetNames.add("Minimalist Title 09");
		assetNames.add("Minimalist Title 19");
		assetNames.add("Minimalist Title 20");
		assetNames.add("TV Titles 03");
		assetNames.add("TV Titles 04");
		assetNames.add("TV Titles 05");
		assetNames.add("TV Titles 06");
		assetNames.add("TV Titles 07");
		assetNames.add("TV Titles 08");
		assetNames.add("TV Titles 09");
		assetNames.add("Social Media Title 02");
		assetNames.add("Social Media Title 04");
		assetNames.add("Social Media Title 06");
		assetNames.add("Social Media Title 07");
		assetNames.add("Social Media Title 08");
		assetNames.add("Social Media Title 09");
		assetNames.add("Social Media Title 11");
		assetNames.add("Social Media Title 12");
		assetNames.add("Interactive Title 03");
		assetNames.add("Interactive Title 05");
		assetNames.add("Motion Graphics 04");
		assetNames.add("Motion Graphics 06");

		// plus the names added through addSelected
		Collections.addAll(assetNames, selected.toArray(new String[0]));

		return assetNames;
	}

	public static List<VideoEffect> loadTitles()
	{
		List<VideoEffect> videoEffects = new ArrayList<>();
		// Records come from the clip DAO, filtered by the Titles type, and a null result yields an
		// empty list.
		List<FolderRecord> records        = DatabaseProvider.getClipDao().getSubItemsByType("Titles");
		VideoEffect   ve = null;

		if(records == null)
		{
			return videoEffects;
		}

		for (FolderRecord fr : records)
		{
			// Each record's global id keys into titles, and the entry supplies the asset name and
			// the caption resource id.
			TitleEntry entry = titles.get(fr.getGlobalId());
			String    name  = entry.getName();
			int     resId = entry.getValue();

			// Every item uses the Title folder, the fixed order 123456789, the record's global id
			// as key and the record's new flag. As a result, setNew on the item updates the flag
			// stored under that id.
			ve = VideoEffect.create("Title", name, resId, 123456789, fr.getGlobalId(), fr.isNew());

			videoEffects.add(ve);
		}

		return videoEffects;
	}

}
