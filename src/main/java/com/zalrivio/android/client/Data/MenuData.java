/*
 * Loads images, animation byte tables, message strings, tips and two lists of name/url page
 * entries from a single exdatas/menu_*.xmf resource into one shared MenuData instance, and gives
 * each index into those arrays a named integer constant. load() builds the instance once and
 * records that loading happened; deactivate() drops the instance but keeps that record so
 * activate() can rebuild it later, while destroy() drops both so activate() stays a no-op until
 * load() is called again. Both release paths force a collection and finalization pass and then
 * call ImageFinalyzer.submit(). The constructor reads the file's sections in one fixed order, and
 * the nested page classes read their own fields from the same buffer through callbacks.
 */
package com.zalrivio.android.client.Data;

import android.test.AssertionFailedError;

import com.zalrivio.android.client.RTS.Utilities;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.image.ImageFinalyzer;

import java.io.IOException;

/**
 * Holds one decoded copy of the menu resource file. The constructor is private, so instances come
 * only from load() or activate(), and callers reach the data through sharedData.
 */
public class MenuData {
	
	/**
	 * The current instance, or null before load(), after deactivate() or destroy(), or when
	 * construction failed. Callers reading it directly must expect null after either release
	 * method.
	 */
	public static MenuData sharedData = null;
	/**
	 * Records that load() has succeeded at least once since the last destroy(). deactivate()
	 * leaves it set, which is what lets activate() rebuild sharedData; destroy() clears it, so
	 * activate() then does nothing.
	 */
	private static boolean loaded = false;
	
	/**
	 * Images derived from the file's root image, addressed by the IMAGE_ constants, which run from
	 * 0 to 276. An index at or past the array length throws ArrayIndexOutOfBoundsException, so the
	 * file must hold at least 277 entries for every constant to be usable.
	 */
	public Image[] images;
	/**
	 * Three-level byte tables read as one block; the ANIMATION_ constants (0 to 12) select the
	 * outermost level. Only that level's indexing is defined in this class.
	 */
	public byte[][][] animations;
	/**
	 * Message strings addressed by the MESSAGE_ constants, 0 to 287. After construction this holds
	 * the output of Utilities.stringsFromIPhoneResource, not the raw strings read from the file.
	 */
	public String[] messages;
	/**
	 * Read straight from the file with no conversion, unlike messages; no constants in this class
	 * index it.
	 */
	public String[] tips;
	/**
	 * Entries read by HelpPage.readHelpPage, each a name and a url string in that order.
	 */
	public HelpPage[] helpPages;
	/**
	 * Entries read by AboutPage.readAboutPage; same two-string layout as the help entries.
	 */
	public AboutPage[] aboutPages;
	
	/**
	 * Opens the resource for the current language and reads every section in sequence. Any
	 * IOException from opening the file becomes an unchecked AssertionFailedError, so load()
	 * declares no checked exception; when it propagates, sharedData keeps its previous null value
	 * and loaded is not set.
	 */
	private MenuData() {
		
		// Starts as null only so the try block can assign it; each path either assigns it or
		// throws, so it is never null when the reads begin.
		Buffer buf = null;
		
		try {
			// Needs Option.sharedOption to be non-null, otherwise this throws
			// NullPointerException. Only a language equal to "de", ignoring case, gets a
			// language-specific file; every other value, including an unsupported one, falls
			// through to the English file.
			if (Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de")) {
				// The file name embeds the value exactly as getSupportLanguage() returns it, so
				// "de" opens exdatas/menu_de.xmf, while "DE", which also passes the
				// case-insensitive test, opens exdatas/menu_DE.xmf.
				buf = new Buffer(
						FileSupport.existingResourcePath(String
								.format("exdatas/menu_"
										+ Option.sharedOption
												.getSupportLanguage() + ".xmf")));
		}
		else {
			// Fallback path for every language other than "de"; a missing English file is
			// therefore fatal for all those languages.
			buf = new Buffer(FileSupport.existingResourcePath(String
					.format("exdatas/menu_en.xmf")));
		}
		} catch (IOException e) {
			// Converts the checked exception into an Error so construction cannot return a partly
			// filled instance; the IOException itself is not kept as the cause.
			throw new AssertionFailedError();
		}
		
		// The read calls below run in a fixed order that has to match the section order in the
		// file; moving one would make every later section read the wrong data. The root image
		// comes first because the next call derives its images from it.
		Image rootImg = buf.readRootImage();
		// Builds the indexed image array from the root image just read, so the root must be read
		// before this call and not replaced between the two.
		images = buf.readDerivedImage1D(rootImg);
		// The animation block sits between the images and the first string list in the file.
		animations = buf.readByte3D();
		// Messages and tips are two consecutive string lists; swapping these two lines would swap
		// their contents without any error.
		messages = buf.readString1D();
		tips = buf.readString1D();
		// The null is the userData passed through to the entry callback, which ignores it; the
		// callback builds each HelpPage directly from the buffer.
		helpPages = buf.readObject1D(HelpPage.readHelpPage, null);
		// Last section read; the about entries use the same name-then-url layout as the help
		// entries.
		aboutPages = buf.readObject1D(AboutPage.readAboutPage, null);
		
		// Runs after all reads so the buffer sequence is not disturbed; only messages are
		// converted, and the converted array replaces the one read from the file.
		messages = Utilities.stringsFromIPhoneResource(messages);
	}

	/**
	 * Creates the shared instance only when none exists, so repeated calls keep the current
	 * instance and do not reread the file.
	 */
	public static void load() {
		// A non-null sharedData means the data is already present, whether it came from an earlier
		// load() or from activate().
		if (sharedData == null) {
			sharedData = new MenuData();
			// Set only after the constructor returns, so a failed load leaves loaded unchanged and
			// a later activate() will not retry unless loaded was already true.
			loaded = true;
		}
	}

	/**
	 * Full release: after this both activate() and sharedData readers see nothing until load() is
	 * called again.
	 */
	public static void destroy() {
		sharedData = null;
		// Clearing the flag is what separates destroy() from deactivate(); without it a later
		// activate() would rebuild the data.
		loaded = false;
		// Collection runs after the reference is dropped so the old instance's arrays can become
		// unreachable; runFinalization then runs any pending finalizers before
		// ImageFinalyzer.submit() is called.
		System.gc();
		System.runFinalization();
		ImageFinalyzer.submit();
	}

	/**
	 * Rebuilds the data only if load() succeeded earlier and destroy() has not run since. When
	 * sharedData is still present, load() leaves it unchanged, so calling this twice rereads
	 * nothing.
	 */
	public static void activate() {
		// Guards on the flag, not on sharedData, so an instance dropped by deactivate() is rebuilt
		// from the file here while a destroyed one is not.
		if (loaded) {
			load();
		}
	}

	/**
	 * Temporary release: drops the instance but keeps loaded set, so a later activate() rereads
	 * the file. Until then sharedData is null for every reader.
	 */
	public static void deactivate() {
		sharedData = null;
		// Same collection, finalization and submit sequence as destroy(), in the same order,
		// because the old instance becomes unreachable the same way.
		System.gc();
		System.runFinalization();
		ImageFinalyzer.submit();
	}

	/**
	 * IMAGE_ constants are indices into images and take consecutive values from 0 to 276. Groups
	 * with numeric suffixes are contiguous, so base + n reaches the n-th member:
	 * IMAGE_MAIN_BUTTON_0 + 5 = 5 = IMAGE_MAIN_BUTTON_5, over 24 entries (0 to 23).
	 */
	public static final int IMAGE_MAIN_BUTTON_0 = 0;
	public static final int IMAGE_MAIN_BUTTON_1 = 1;
	public static final int IMAGE_MAIN_BUTTON_2 = 2;
	public static final int IMAGE_MAIN_BUTTON_3 = 3;
	public static final int IMAGE_MAIN_BUTTON_4 = 4;
	public static final int IMAGE_MAIN_BUTTON_5 = 5;
	public static final int IMAGE_MAIN_BUTTON_6 = 6;
	public static final int IMAGE_MAIN_BUTTON_7 = 7;
	public static final int IMAGE_MAIN_BUTTON_8 = 8;
	public static final int IMAGE_MAIN_BUTTON_9 = 9;
	public static final int IMAGE_MAIN_BUTTON_10 = 10;
	public static final int IMAGE_MAIN_BUTTON_11 = 11;
	public static final int IMAGE_MAIN_BUTTON_12 = 12;
	public static final int IMAGE_MAIN_BUTTON_13 = 13;
	public static final int IMAGE_MAIN_BUTTON_14 = 14;
	public static final int IMAGE_MAIN_BUTTON_15 = 15;
	public static final int IMAGE_MAIN_BUTTON_16 = 16;
	public static final int IMAGE_MAIN_BUTTON_17 = 17;
	public static final int IMAGE_MAIN_BUTTON_18 = 18;
	public static final int IMAGE_MAIN_BUTTON_19 = 19;
	public static final int IMAGE_MAIN_BUTTON_20 = 20;
	public static final int IMAGE_MAIN_BUTTON_21 = 21;
	public static final int IMAGE_MAIN_BUTTON_22 = 22;
	public static final int IMAGE_MAIN_BUTTON_23 = 23;
	
	/**
	 * Name suffixes here skip 3 and 5, but the values stay consecutive, so IMAGE_BUTTON_4_0 is 30,
	 * directly after IMAGE_BUTTON_2_1 at 29; computing an index from the first suffix number does
	 * not work across that gap.
	 */
	public static final int IMAGE_BUTTON_0_0 = 24;
	public static final int IMAGE_BUTTON_0_1 = 25;
	public static final int IMAGE_BUTTON_1_0 = 26;
	public static final int IMAGE_BUTTON_1_1 = 27;
	public static final int IMAGE_BUTTON_2_0 = 28;
	public static final int IMAGE_BUTTON_2_1 = 29;
	public static final int IMAGE_BUTTON_4_0 = 30;
	public static final int IMAGE_BUTTON_4_1 = 31;
	public static final int IMAGE_BUTTON_6_0 = 32;
	public static final int IMAGE_BUTTON_6_1 = 33;
	public static final int IMAGE_SUB_BUTTON_0 = 34;
	public static final int IMAGE_SUB_BUTTON_1 = 35;
	public static final int IMAGE_CHECK_BUTTON_0 = 36;
	public static final int IMAGE_CHECK_BUTTON_1 = 37;
	public static final int IMAGE_CHECK_BUTTON_2 = 38;

	/**
	 * One border image followed by two tab groups of three each: IMAGE_TAB_1_k = IMAGE_TAB_0_k +
	 * 3, so IMAGE_TAB_1_2 = 42 + 3 = 45.
	 */
	public static final int IMAGE_SIMPLE_BORDER = 39;
	public static final int IMAGE_TAB_0_0 = 40;
	public static final int IMAGE_TAB_0_1 = 41;
	public static final int IMAGE_TAB_0_2 = 42;
	public static final int IMAGE_TAB_1_0 = 43;
	public static final int IMAGE_TAB_1_1 = 44;
	public static final int IMAGE_TAB_1_2 = 45;

	/**
	 * Two border images, then ten text images from 48 to 57: IMAGE_NAVIGATION_TEXT_0 + 9 = 57 =
	 * IMAGE_NAVIGATION_TEXT_9.
	 */
	public static final int IMAGE_NAVIGATION_BORDER = 46;
	public static final int IMAGE_NAVIGATION_BORDER_SELECT = 47;
	public static final int IMAGE_NAVIGATION_TEXT_0 = 48;
	public static final int IMAGE_NAVIGATION_TEXT_1 = 49;
	public static final int IMAGE_NAVIGATION_TEXT_2 = 50;
	public static final int IMAGE_NAVIGATION_TEXT_3 = 51;
	public static final int IMAGE_NAVIGATION_TEXT_4 = 52;
	public static final int IMAGE_NAVIGATION_TEXT_5 = 53;
	public static final int IMAGE_NAVIGATION_TEXT_6 = 54;
	public static final int IMAGE_NAVIGATION_TEXT_7 = 55;
	public static final int IMAGE_NAVIGATION_TEXT_8 = 56;
	public static final int IMAGE_NAVIGATION_TEXT_9 = 57;

	public static final int IMAGE_THUMBNAIL_BORDER = 58;

	public static final int IMAGE_ICON_0 = 59;

	/**
	 * The random entry comes first, so the numbered race images start one past it:
	 * IMAGE_RACE_RANDOM + 1 + r gives race r, for example 60 + 1 + 2 = 63 = IMAGE_RACE_2.
	 */
	public static final int IMAGE_RACE_RANDOM = 60;
	public static final int IMAGE_RACE_0 = 61;
	public static final int IMAGE_RACE_1 = 62;
	public static final int IMAGE_RACE_2 = 63;

	public static final int IMAGE_LADDER_MODE_0 = 64;
	public static final int IMAGE_LADDER_MODE_1 = 65;
	public static final int IMAGE_LADDER_MODE_2 = 66;

	/**
	 * The off and on pairs each hold two images: IMAGE_ROTATE_ON_k = IMAGE_ROTATE_OFF_k + 2.
	 */
	public static final int IMAGE_ROTATE_OFF_0 = 67;
	public static final int IMAGE_ROTATE_OFF_1 = 68;
	public static final int IMAGE_ROTATE_ON_0 = 69;
	public static final int IMAGE_ROTATE_ON_1 = 70;

	public static final int IMAGE_USER_ONLINE_STATE_0 = 71;
	public static final int IMAGE_USER_ONLINE_STATE_1 = 72;

	public static final int IMAGE_PROGRESSBAR_0 = 73;
	public static final int IMAGE_PROGRESSBAR_1 = 74;

	public static final int IMAGE_SHOP_ITEM_BORDER_0 = 75;
	public static final int IMAGE_SHOP_ITEM_BORDER_1 = 76;

	public static final int IMAGE_RANK_FIELD_BORDER_0 = 77;
	public static final int IMAGE_RANK_FIELD_BORDER_1 = 78;
	public static final int IMAGE_RANK_FIELD_BORDER_2 = 79;

	/**
	 * The dot image comes before the digits, so digit d is IMAGE_LARGE_NUMBER_0 + d, for example
	 * 81 + 7 = 88 = IMAGE_LARGE_NUMBER_7; IMAGE_LARGE_NUMBER_0 - 1 is the dot.
	 */
	public static final int IMAGE_LARGE_NUMBER_DOT = 80;
	public static final int IMAGE_LARGE_NUMBER_0 = 81;
	public static final int IMAGE_LARGE_NUMBER_1 = 82;
	public static final int IMAGE_LARGE_NUMBER_2 = 83;
	public static final int IMAGE_LARGE_NUMBER_3 = 84;
	public static final int IMAGE_LARGE_NUMBER_4 = 85;
	public static final int IMAGE_LARGE_NUMBER_5 = 86;
	public static final int IMAGE_LARGE_NUMBER_6 = 87;
	public static final int IMAGE_LARGE_NUMBER_7 = 88;
	public static final int IMAGE_LARGE_NUMBER_8 = 89;
	public static final int IMAGE_LARGE_NUMBER_9 = 90;

	/**
	 * Five numbered currency images from 92 to 96 and then the FREE image at 97, directly after
	 * IMAGE_LARGE_CURRENCY_4.
	 */
	public static final int IMAGE_LARGE_POINT = 91;
	public static final int IMAGE_LARGE_CURRENCY_0 = 92;
	public static final int IMAGE_LARGE_CURRENCY_1 = 93;
	public static final int IMAGE_LARGE_CURRENCY_2 = 94;
	public static final int IMAGE_LARGE_CURRENCY_3 = 95;
	public static final int IMAGE_LARGE_CURRENCY_4 = 96;
	public static final int IMAGE_LARGE_CURRENCY_FREE = 97;

	/**
	 * Two border images, then five text images from 100 to 104.
	 */
	public static final int IMAGE_MENU_BORDER_0 = 98;
	public static final int IMAGE_MENU_BORDER_1 = 99;
	public static final int IMAGE_MENU_TEXT_0 = 100;
	public static final int IMAGE_MENU_TEXT_1 = 101;
	public static final int IMAGE_MENU_TEXT_2 = 102;
	public static final int IMAGE_MENU_TEXT_3 = 103;
	public static final int IMAGE_MENU_TEXT_4 = 104;

	public static final int IMAGE_BUTTON_HELP_0 = 105;
	public static final int IMAGE_BUTTON_HELP_1 = 106;
	public static final int IMAGE_BUTTON_OPTIONS_0 = 107;
	/**
	 * Spelled IMAGE_BUTTON_OPTINOS_1 while its partner is IMAGE_BUTTON_OPTIONS_0; references must
	 * use the name as declared.
	 */
	public static final int IMAGE_BUTTON_OPTINOS_1 = 108;

	/**
	 * Unsuffixed team image at 109, observer image at 110, then numbered teams from 1:
	 * IMAGE_TEAM_n = 110 + n, so IMAGE_TEAM_1 - 1 is IMAGE_OBSERVER, not IMAGE_TEAM.
	 */
	public static final int IMAGE_TEAM = 109;
	public static final int IMAGE_OBSERVER = 110;
	public static final int IMAGE_TEAM_1 = 111;
	public static final int IMAGE_TEAM_2 = 112;
	public static final int IMAGE_TEAM_3 = 113;
	public static final int IMAGE_TEAM_4 = 114;
	public static final int IMAGE_TEAM_5 = 115;
	public static final int IMAGE_TEAM_6 = 116;

	public static final int IMAGE_UNKNOWN_PICTURE = 117;
	public static final int IMAGE_ICON_ACHIEVE = 118;

	public static final int IMAGE_ICON_ENABLE = 119;
	public static final int IMAGE_ICON_DISABLE = 120;

	/**
	 * Numbering starts at 1, so n maps to IMAGE_ATTACH_NUMBER_1 + n - 1, for example n = 5 gives
	 * 121 + 4 = 125; the value just before the group, 120, is IMAGE_ICON_DISABLE.
	 */
	public static final int IMAGE_ATTACH_NUMBER_1 = 121;
	public static final int IMAGE_ATTACH_NUMBER_2 = 122;
	public static final int IMAGE_ATTACH_NUMBER_3 = 123;
	public static final int IMAGE_ATTACH_NUMBER_4 = 124;
	public static final int IMAGE_ATTACH_NUMBER_5 = 125;

	public static final int IMAGE_MORE_INFO = 126;
	public static final int IMAGE_ACHIEVE_ON = 127;
	
	/**
	 * Two border images, then four text images from 130 to 133.
	 */
	public static final int IMAGE_GAME_SELECT_BORDER_0 = 128;
	public static final int IMAGE_GAME_SELECT_BORDER_1 = 129;
	public static final int IMAGE_GAME_SELECT_TEXT_0 = 130;
	public static final int IMAGE_GAME_SELECT_TEXT_1 = 131;
	public static final int IMAGE_GAME_SELECT_TEXT_2 = 132;
	public static final int IMAGE_GAME_SELECT_TEXT_3 = 133;
	
	/**
	 * Five attachment icons, 134 to 138, directly followed by five article menu button images, 139
	 * to 143.
	 */
	public static final int IMAGE_ATTACHMENT_ICON_0 = 134;
	public static final int IMAGE_ATTACHMENT_ICON_1 = 135;
	public static final int IMAGE_ATTACHMENT_ICON_2 = 136;
	public static final int IMAGE_ATTACHMENT_ICON_3 = 137;
	public static final int IMAGE_ATTACHMENT_ICON_4 = 138;
	
	public static final int IMAGE_ARTICLE_MENU_BUTTON_0 = 139;
	public static final int IMAGE_ARTICLE_MENU_BUTTON_1 = 140;
	public static final int IMAGE_ARTICLE_MENU_BUTTON_2 = 141;
	public static final int IMAGE_ARTICLE_MENU_BUTTON_3 = 142;
	public static final int IMAGE_ARTICLE_MENU_BUTTON_4 = 143;
	public static final int IMAGE_ICON_NEW = 144;
	
	public static final int IMAGE_TEXT_VIEW_0 = 145;
	public static final int IMAGE_TEXT_VIEW_1 = 146;
	public static final int IMAGE_TEXT_VIEW_2 = 147;
	public static final int IMAGE_STAGE_CLEAR = 148;
	
	/**
	 * 56 consecutive entries: IMAGE_ANIMATIONS_nn = 149 + nn, so IMAGE_ANIMATIONS_55 = 204. These
	 * index images, not animations.
	 */
	public static final int IMAGE_ANIMATIONS_00 = 149;
	public static final int IMAGE_ANIMATIONS_01 = 150;
	public static final int IMAGE_ANIMATIONS_02 = 151;
	public static final int IMAGE_ANIMATIONS_03 = 152;
	public static final int IMAGE_ANIMATIONS_04 = 153;
	public static final int IMAGE_ANIMATIONS_05 = 154;
	public static final int IMAGE_ANIMATIONS_06 = 155;
	public static final int IMAGE_ANIMATIONS_07 = 156;
	public static final int IMAGE_ANIMATIONS_08 = 157;
	public static final int IMAGE_ANIMATIONS_09 = 158;
	public static final int IMAGE_ANIMATIONS_10 = 159;
	public static final int IMAGE_ANIMATIONS_11 = 160;
	public static final int IMAGE_ANIMATIONS_12 = 161;
	public static final int IMAGE_ANIMATIONS_13 = 162;
	public static final int IMAGE_ANIMATIONS_14 = 163;
	public static final int IMAGE_ANIMATIONS_15 = 164;
	public static final int IMAGE_ANIMATIONS_16 = 165;
	public static final int IMAGE_ANIMATIONS_17 = 166;
	public static final int IMAGE_ANIMATIONS_18 = 167;
	public static final int IMAGE_ANIMATIONS_19 = 168;
	public static final int IMAGE_ANIMATIONS_20 = 169;
	public static final int IMAGE_ANIMATIONS_21 = 170;
	public static final int IMAGE_ANIMATIONS_22 = 171;
	public static final int IMAGE_ANIMATIONS_23 = 172;
	public static final int IMAGE_ANIMATIONS_24 = 173;
	public static final int IMAGE_ANIMATIONS_25 = 174;
	public static final int IMAGE_ANIMATIONS_26 = 175;
	public static final int IMAGE_ANIMATIONS_27 = 176;
	public static final int IMAGE_ANIMATIONS_28 = 177;
	public static final int IMAGE_ANIMATIONS_29 = 178;
	public static final int IMAGE_ANIMATIONS_30 = 179;
	public static final int IMAGE_ANIMATIONS_31 = 180;
	public static final int IMAGE_ANIMATIONS_32 = 181;
	public static final int IMAGE_ANIMATIONS_33 = 182;
	public static final int IMAGE_ANIMATIONS_34 = 183;
	public static final int IMAGE_ANIMATIONS_35 = 184;
	public static final int IMAGE_ANIMATIONS_36 = 185;
	public static final int IMAGE_ANIMATIONS_37 = 186;
	public static final int IMAGE_ANIMATIONS_38 = 187;
	public static final int IMAGE_ANIMATIONS_39 = 188;
	public static final int IMAGE_ANIMATIONS_40 = 189;
	public static final int IMAGE_ANIMATIONS_41 = 190;
	public static final int IMAGE_ANIMATIONS_42 = 191;
	public static final int IMAGE_ANIMATIONS_43 = 192;
	public static final int IMAGE_ANIMATIONS_44 = 193;
	public static final int IMAGE_ANIMATIONS_45 = 194;
	public static final int IMAGE_ANIMATIONS_46 = 195;
	public static final int IMAGE_ANIMATIONS_47 = 196;
	public static final int IMAGE_ANIMATIONS_48 = 197;
	public static final int IMAGE_ANIMATIONS_49 = 198;
	public static final int IMAGE_ANIMATIONS_50 = 199;
	public static final int IMAGE_ANIMATIONS_51 = 200;
	public static final int IMAGE_ANIMATIONS_52 = 201;
	public static final int IMAGE_ANIMATIONS_53 = 202;
	public static final int IMAGE_ANIMATIONS_54 = 203;
	public static final int IMAGE_ANIMATIONS_55 = 204;
	
	/**
	 * Sits between IMAGE_ANIMATIONS_55 (204) and the race icons; inserting an image anywhere in
	 * the list shifts every later value.
	 */
	public static final int IMAGE_SLOT_READY = 205;
	public static final int IMAGE_SLOT_EXIT_0 = 206;
	public static final int IMAGE_SLOT_EXIT_1 = 207;

	/**
	 * Same random-first layout as the IMAGE_RACE_ group: race r is IMAGE_RACE_ICON_RANDOM + 1 + r.
	 */
	public static final int IMAGE_RACE_ICON_RANDOM = 208;
	public static final int IMAGE_RACE_ICON_0 = 209;
	public static final int IMAGE_RACE_ICON_1 = 210;
	public static final int IMAGE_RACE_ICON_2 = 211;
	
	/**
	 * Fifteen level images from 212 to 226, followed at once by fifteen small ones:
	 * IMAGE_SMALL_LEVEL_k = IMAGE_LEVEL_k + 15, for example IMAGE_LEVEL_3 (215) + 15 = 230 =
	 * IMAGE_SMALL_LEVEL_3.
	 */
	public static final int IMAGE_LEVEL_0 = 212;
	public static final int IMAGE_LEVEL_1 = 213;
	public static final int IMAGE_LEVEL_2 = 214;
	public static final int IMAGE_LEVEL_3 = 215;
	public static final int IMAGE_LEVEL_4 = 216;
	public static final int IMAGE_LEVEL_5 = 217;
	public static final int IMAGE_LEVEL_6 = 218;
	public static final int IMAGE_LEVEL_7 = 219;
	public static final int IMAGE_LEVEL_8 = 220;
	public static final int IMAGE_LEVEL_9 = 221;
	public static final int IMAGE_LEVEL_10 = 222;
	public static final int IMAGE_LEVEL_11 = 223;
	public static final int IMAGE_LEVEL_12 = 224;
	public static final int IMAGE_LEVEL_13 = 225;
	public static final int IMAGE_LEVEL_14 = 226;

	public static final int IMAGE_SMALL_LEVEL_0 = 227;
	public static final int IMAGE_SMALL_LEVEL_1 = 228;
	public static final int IMAGE_SMALL_LEVEL_2 = 229;
	public static final int IMAGE_SMALL_LEVEL_3 = 230;
	public static final int IMAGE_SMALL_LEVEL_4 = 231;
	public static final int IMAGE_SMALL_LEVEL_5 = 232;
	public static final int IMAGE_SMALL_LEVEL_6 = 233;
	public static final int IMAGE_SMALL_LEVEL_7 = 234;
	public static final int IMAGE_SMALL_LEVEL_8 = 235;
	public static final int IMAGE_SMALL_LEVEL_9 = 236;
	public static final int IMAGE_SMALL_LEVEL_10 = 237;
	public static final int IMAGE_SMALL_LEVEL_11 = 238;
	public static final int IMAGE_SMALL_LEVEL_12 = 239;
	public static final int IMAGE_SMALL_LEVEL_13 = 240;
	public static final int IMAGE_SMALL_LEVEL_14 = 241;
	
	public static final int IMAGE_SLOT_RACE_BUTTON_0 = 242;
	public static final int IMAGE_SLOT_RACE_BUTTON_1 = 243;
	
	public static final int IMAGE_SLOT_INVITE = 244;
	public static final int IMAGE_SLOT_SWITCH = 245;
	
	public static final int IMAGE_TITLE_LOGO = 246;
	
	/**
	 * Icons 0 to 4 are contiguous (247 to 251), but IMAGE_SNS_ICON_5 is 276, so base + 5 from
	 * IMAGE_SNS_ICON_0 gives 252, IMAGE_USFRUCT_ICON, not icon 5.
	 */
	public static final int IMAGE_SNS_ICON_0 = 247;
	public static final int IMAGE_SNS_ICON_1 = 248;
	public static final int IMAGE_SNS_ICON_2 = 249;
	public static final int IMAGE_SNS_ICON_3 = 250;
	public static final int IMAGE_SNS_ICON_4 = 251;
	
	public static final int IMAGE_USFRUCT_ICON = 252;
	public static final int IMAGE_POINT_ICON = 253;

	public static final int IMAGE_MISSION_CLEAR = 254;
	/**
	 * Race result images start directly at race 0 with no random entry before them, unlike
	 * IMAGE_RACE_ and IMAGE_RACE_ICON_.
	 */
	public static final int IMAGE_GAME_RESULT_RACE_0 = 255;
	public static final int IMAGE_GAME_RESULT_RACE_1 = 256;
	public static final int IMAGE_GAME_RESULT_RACE_2 = 257;
	
	public static final int IMAGE_LADDER_RESULT_TITLE = 258;
	public static final int IMAGE_LADDER_POINT_VARIATION_0 = 259;
	public static final int IMAGE_LADDER_POINT_VARIATION_1 = 260;
	public static final int IMAGE_LADDER_POINT_VARIATION_2 = 261;
	public static final int IMAGE_OBTAIN_ACHIEVEMENTS_TITLE = 262;
	
	/**
	 * Eight dialog images, 263 to 270: IMAGE_DIALOG_0 + 7 = 270 = IMAGE_DIALOG_7.
	 */
	public static final int IMAGE_DIALOG_0 = 263;
	public static final int IMAGE_DIALOG_1 = 264;
	public static final int IMAGE_DIALOG_2 = 265;
	public static final int IMAGE_DIALOG_3 = 266;
	public static final int IMAGE_DIALOG_4 = 267;
	public static final int IMAGE_DIALOG_5 = 268;
	public static final int IMAGE_DIALOG_6 = 269;
	public static final int IMAGE_DIALOG_7 = 270;
	
	public static final int IMAGE_DEFAULT_EMBLEM_0 = 271;
	public static final int IMAGE_DEFAULT_EMBLEM_1 = 272;
	public static final int IMAGE_GAMECENTER_BOARD_0 = 273;
	public static final int IMAGE_GAMECENTER_BOARD_1 = 274;
	public static final int IMAGE_GAMECENTER_BOARD_2 = 275;
	/**
	 * Highest image index; images must hold at least 277 entries for this constant to resolve.
	 */
	public static final int IMAGE_SNS_ICON_5 = 276;
	
	/**
	 * ANIMATION_ constants index the outermost level of animations, from 0 to 12. The start button
	 * group is contiguous: ANIMATION_START_BUTTON_0 + 8 = 10 = ANIMATION_START_BUTTON_8.
	 */
	public static final int ANIMATION_FLICKER_BUTTON_0 = 0;
	public static final int ANIMATION_FLICKER_BUTTON_1 = 1;
	public static final int ANIMATION_START_BUTTON_0 = 2;
	public static final int ANIMATION_START_BUTTON_1 = 3;
	public static final int ANIMATION_START_BUTTON_2 = 4;
	public static final int ANIMATION_START_BUTTON_3 = 5;
	public static final int ANIMATION_START_BUTTON_4 = 6;
	public static final int ANIMATION_START_BUTTON_5 = 7;
	public static final int ANIMATION_START_BUTTON_6 = 8;
	public static final int ANIMATION_START_BUTTON_7 = 9;
	public static final int ANIMATION_START_BUTTON_8 = 10;
	public static final int ANIMATION_PLAYING = 11;
	public static final int ANIMATION_ALERT = 12;
	
	/**
	 * MESSAGE_ constants index messages after conversion, from 0 to 287. They apply only to that
	 * array; tips has its own order.
	 */
	public static final int MESSAGE_BUTTON_CONFIRM = 0;
	public static final int MESSAGE_BUTTON_OPEN = 1;
	public static final int MESSAGE_BUTTON_SUBMIT = 2;
	public static final int MESSAGE_BUTTON_SELECT = 3;
	public static final int MESSAGE_BUTTON_DETAIL = 4;
	public static final int MESSAGE_RECORD = 5;
	public static final int MESSAGE_RANK = 6;
	public static final int MESSAGE_COLOR_ACHIEVE = 7;
	public static final int MESSAGE_COLOR_RANK = 8;
	/**
	 * Fifteen level messages from 9 to 23, the same count as the IMAGE_LEVEL_ and
	 * IMAGE_SMALL_LEVEL_ groups, so level k uses MESSAGE_LEVEL_0 + k = 9 + k, for example k = 14
	 * gives 23.
	 */
	public static final int MESSAGE_LEVEL_0 = 9;
	public static final int MESSAGE_LEVEL_1 = 10;
	public static final int MESSAGE_LEVEL_2 = 11;
	public static final int MESSAGE_LEVEL_3 = 12;
	public static final int MESSAGE_LEVEL_4 = 13;
	public static final int MESSAGE_LEVEL_5 = 14;
	public static final int MESSAGE_LEVEL_6 = 15;
	public static final int MESSAGE_LEVEL_7 = 16;
	public static final int MESSAGE_LEVEL_8 = 17;
	public static final int MESSAGE_LEVEL_9 = 18;
	public static final int MESSAGE_LEVEL_10 = 19;
	public static final int MESSAGE_LEVEL_11 = 20;
	public static final int MESSAGE_LEVEL_12 = 21;
	public static final int MESSAGE_LEVEL_13 = 22;
	public static final int MESSAGE_LEVEL_14 = 23;
	public static final int MESSAGE_USER_LIST_0 = 24;
	public static final int MESSAGE_USER_LIST_1 = 25;
	public static final int MESSAGE_PROFILE_TAB_0 = 26;
	public static final int MESSAGE_PROFILE_TAB_1 = 27;
	public static final int MESSAGE_PROFILE_TAB_2 = 28;
	public static final int MESSAGE_PROFILE_TAB_3 = 29;
	public static final int MESSAGE_FRIEND_MENU_0 = 30;
	public static final int MESSAGE_FRIEND_MENU_1 = 31;
	public static final int MESSAGE_FRIEND_MENU_2 = 32;
	public static final int MESSAGE_RANKING_TAB_0 = 33;
	public static final int MESSAGE_RANKING_TAB_1 = 34;
	public static final int MESSAGE_RANKING_TAB_2 = 35;
	/**
	 * Columns 0 to 5 run from 36 to 41, while MESSAGE_RANKING_COLUMN_6 is 279, so the seventh
	 * column cannot be reached as MESSAGE_RANKING_COLUMN_0 + 6 (that gives 42, MESSAGE_REPLY).
	 */
	public static final int MESSAGE_RANKING_COLUMN_0 = 36;
	public static final int MESSAGE_RANKING_COLUMN_1 = 37;
	public static final int MESSAGE_RANKING_COLUMN_2 = 38;
	public static final int MESSAGE_RANKING_COLUMN_3 = 39;
	public static final int MESSAGE_RANKING_COLUMN_4 = 40;
	public static final int MESSAGE_RANKING_COLUMN_5 = 41;
	
	public static final int MESSAGE_REPLY = 42;
	public static final int MESSAGE_SELECT = 43;
	public static final int MESSAGE_GAME_SELECT_0 = 44;
	public static final int MESSAGE_GAME_SELECT_1 = 45;
	public static final int MESSAGE_LADDER_FAIL = 46;
	public static final int MESSAGE_ROOM_CREATE = 47;
	public static final int MESSAGE_ROOM_ENTER = 48;
	public static final int MESSAGE_INVITE = 49;
	public static final int MESSAGE_BUTTON_PURCHASE = 50;
	public static final int MESSAGE_BUTTON_DOWNLOAD = 51;
	public static final int MESSAGE_BUTTON_PLAY = 52;
	public static final int MESSAGE_CONFIRM_PLAY_REPLAY = 53;
	public static final int MESSAGE_URL_LINK = 54;
	public static final int MESSAGE_BOARD_MY_ARTICLE = 55;
	public static final int MESSAGE_BOARD_OUR_ARTICLE = 56;
	public static final int MESSAGE_BOARD_ALL_ARTICLE = 57;
	public static final int MESSAGE_SHOP_RECENT_CATEGORY = 58;
	public static final int MESSAGE_SHOP_POPULAR_CATEGORY = 59;
	public static final int MESSAGE_SHOP_POINT_CATEGORY = 60;
	/**
	 * Purchase and present entries alternate, so MESSAGE_SHOP_PURCHASE_0 + 1 is
	 * MESSAGE_SHOP_PRESENT_0, not MESSAGE_SHOP_PURCHASE_1.
	 */
	public static final int MESSAGE_SHOP_PURCHASE_0 = 61;
	public static final int MESSAGE_SHOP_PRESENT_0 = 62;
	public static final int MESSAGE_SHOP_PURCHASE_1 = 63;
	public static final int MESSAGE_SHOP_PRESENT_1 = 64;
	public static final int MESSAGE_SHOP_CHARGE_CASH = 65;
	public static final int MESSAGE_NOT_SELECTED_ITEM = 66;
	public static final int MESSAGE_BUTTON_DELETE = 67;
	public static final int MESSAGE_INPUT_ACCOUNT_NAME = 68;
	public static final int MESSAGE_CONFIRM_SCRAP = 69;
	public static final int MESSAGE_SCRAP_DONE = 70;
	public static final int MESSAGE_CONFIRM_DELETE = 71;
	public static final int MESSAGE_DELETE_DONE = 72;
	public static final int MESSAGE_INPUT_PASSWORD = 73;
	public static final int MESSAGE_SELECT_CHANNEL = 74;
	public static final int MESSAGE_CREATE_CHANNEL = 75;
	public static final int MESSAGE_CHANNEL_TITLE = 76;
	public static final int MESSAGE_CURRENT_CHANNEL = 77;
	public static final int MESSAGE_INVALID_PASSWORD = 78;
	public static final int MESSAGE_YES = 79;
	public static final int MESSAGE_NO = 80;
	public static final int MESSAGE_ACCOUNT_CREATE_0 = 81;
	public static final int MESSAGE_ACCOUNT_CREATE_1 = 82;
	public static final int MESSAGE_ACCOUNT_FAIL_0 = 83;
	public static final int MESSAGE_ACCOUNT_FAIL_1 = 84;
	public static final int MESSAGE_ACCOUNT_FAIL_2 = 85;
	public static final int MESSAGE_ACCOUNT_MENU_PASSWORD = 86;
	public static final int MESSAGE_ACCOUNT_MENU_CHANGE = 87;
	public static final int MESSAGE_DELETE_ACCOUNT = 88;
	public static final int MESSAGE_ARTICLE_INVALID = 89;
	public static final int MESSAGE_AUTO_LOGIN = 90;
	public static final int MESSAGE_BLOCK_CHANNEL_0 = 91;
	public static final int MESSAGE_BLOCK_CHANNEL_1 = 92;
	public static final int MESSAGE_BLOCK_CHANNEL_2 = 93;
	public static final int MESSAGE_BLOCK_CHANNEL_3 = 94;
	public static final int MESSAGE_BLOCK_CHANNEL_4 = 95;
	public static final int MESSAGE_BLOCK_CHANNEL_5 = 96;
	public static final int MESSAGE_CHANNEL_INVITED = 97;
	public static final int MESSAGE_CHANNEL_BLOCKED = 98;
	public static final int MESSAGE_CAMPAIGN_NAME = 99;
	public static final int MESSAGE_CHANGE_EMBLEM_FAIL = 100;
	public static final int MESSAGE_CHANGE_PICTURE_FAIL = 101;
	public static final int MESSAGE_CHANGE_RACE_FAIL = 102;
	public static final int MESSAGE_CHANGE_SLOT_FAIL = 103;
	public static final int MESSAGE_SWITCH_SLOT_FAIL = 104;
	public static final int MESSAGE_CHANNEL_PERMISSION_EXPIRED = 105;
	public static final int MESSAGE_CONNECT_RESTRICTED = 106;
	public static final int MESSAGE_CREATE_ROOM_FAIL = 107;
	public static final int MESSAGE_CURRENT_PROFILE = 108;
	public static final int MESSAGE_DELETE_ARTICLE = 109;
	public static final int MESSAGE_DELETE_ARTICLE_FAIL = 110;
	public static final int MESSAGE_DELETE_CAMPAIGN_FAIL = 111;
	public static final int MESSAGE_DELETE_MAP_FAIL = 112;
	public static final int MESSAGE_DELETE_CONTENTS = 113;
	public static final int MESSAGE_DELETE_CONTENT_FAIL = 114;
	public static final int MESSAGE_DOWNLOAD_FILES = 115;
	public static final int MESSAGE_DOWNLOAD_FILES_DESC = 116;
	public static final int MESSAGE_ENABLE_BLUETOOTH = 117;
	public static final int MESSAGE_ENTER_ROOM_FAIL = 118;
	public static final int MESSAGE_ENTER_ROOM_MAP_NOT_EXISTS = 119;
	public static final int MESSAGE_EPISODE = 120;
	public static final int MESSAGE_EXIT_NETWORK = 121;
	public static final int MESSAGE_FRIEND_NOT_FOUND = 122;
	/**
	 * Seven consecutive result names, 123 to 129: MESSAGE_GAME_RESULT_NAME_0 + 6 = 129.
	 */
	public static final int MESSAGE_GAME_RESULT_NAME_0 = 123;
	public static final int MESSAGE_GAME_RESULT_NAME_1 = 124;
	public static final int MESSAGE_GAME_RESULT_NAME_2 = 125;
	public static final int MESSAGE_GAME_RESULT_NAME_3 = 126;
	public static final int MESSAGE_GAME_RESULT_NAME_4 = 127;
	public static final int MESSAGE_GAME_RESULT_NAME_5 = 128;
	public static final int MESSAGE_GAME_RESULT_NAME_6 = 129;
	public static final int MESSAGE_GO_HOME = 130;
	public static final int MESSAGE_HIDDEN_0 = 131;
	public static final int MESSAGE_HIDDEN_1 = 132;
	public static final int MESSAGE_INPUT_ARTICLE = 133;
	public static final int MESSAGE_INPUT_CHANNEL_NAME = 134;
	public static final int MESSAGE_INPUT_CREATE_ACCOUNT = 135;
	public static final int MESSAGE_INPUT_CUSTOM_GAME_PLAYER_NAME = 136;
	public static final int MESSAGE_INPUT_REPLAY_NAME = 137;
	public static final int MESSAGE_INPUT_REPLY = 138;
	public static final int MESSAGE_INPUT_ROOM_NAME = 139;
	public static final int MESSAGE_INVENTORY = 140;
	/**
	 * The channel and room invite groups each hold six entries, with MESSAGE_INVITE_NONE between
	 * them: MESSAGE_INVITE_ROOM_k = MESSAGE_INVITE_CHANNEL_k + 7, for example 141 + 7 = 148 for k
	 * = 0.
	 */
	public static final int MESSAGE_INVITE_CHANNEL_0 = 141;
	public static final int MESSAGE_INVITE_CHANNEL_1 = 142;
	public static final int MESSAGE_INVITE_CHANNEL_2 = 143;
	public static final int MESSAGE_INVITE_CHANNEL_3 = 144;
	public static final int MESSAGE_INVITE_CHANNEL_4 = 145;
	public static final int MESSAGE_INVITE_CHANNEL_5 = 146;
	public static final int MESSAGE_INVITE_NONE = 147;
	public static final int MESSAGE_INVITE_ROOM_0 = 148;
	public static final int MESSAGE_INVITE_ROOM_1 = 149;
	public static final int MESSAGE_INVITE_ROOM_2 = 150;
	public static final int MESSAGE_INVITE_ROOM_3 = 151;
	public static final int MESSAGE_INVITE_ROOM_4 = 152;
	public static final int MESSAGE_INVITE_ROOM_5 = 153;
	public static final int MESSAGE_ITEM_CONSUME = 154;
	public static final int MESSAGE_LADDER_SELECT_RACE = 155;
	public static final int MESSAGE_LADDER_SELECT_MAP = 156;
	public static final int MESSAGE_LADDER_EXCLUDE_LIMIT_FAIL = 157;
	public static final int MESSAGE_LADDER_WAIT_MESSAGE = 158;
	public static final int MESSAGE_LIMIT_CONTENTS = 159;
	public static final int MESSAGE_LOGIN_CONFIRM = 160;
	public static final int MESSAGE_LOGIN_CREATE = 161;
	public static final int MESSAGE_LOGIN_EMAIL = 162;
	public static final int MESSAGE_LOGIN_FAIL = 163;
	public static final int MESSAGE_LOGIN_FAIL_EMPTY = 164;
	public static final int MESSAGE_LOGIN_FAIL_INCORRECT = 165;
	public static final int MESSAGE_LOGIN_FAIL_NONE = 166;
	public static final int MESSAGE_LOGIN_FORGET_PASSWORD = 167;
	public static final int MESSAGE_LOGIN_ID = 168;
	public static final int MESSAGE_LOGIN_LOGIN = 169;
	public static final int MESSAGE_LOGIN_PASSWORD = 170;
	public static final int MESSAGE_LOGIN_SIGNUP = 171;
	public static final int MESSAGE_MAP_NAME = 172;
	public static final int MESSAGE_MEGAPHONE_COMPLETED = 173;
	public static final int MESSAGE_MESSAGE_FAIL = 174;
	public static final int MESSAGE_MODIFY_ARTICLE_FAIL = 175;
	public static final int MESSAGE_MOVE_CHANNEL_FAIL_0 = 176;
	public static final int MESSAGE_MOVE_CHANNEL_FAIL_1 = 177;
	public static final int MESSAGE_NEWS = 178;
	public static final int MESSAGE_NO_NEWS = 179;
	public static final int MESSAGE_NO_ARTICLES = 180;
	public static final int MESSAGE_NO_FRIEND = 181;
	public static final int MESSAGE_NO_MAP = 182;
	public static final int MESSAGE_NO_MORE_ITEM = 183;
	public static final int MESSAGE_NO_ROOMS = 184;
	public static final int MESSAGE_OPEN_ROOM_FAIL = 185;
	public static final int MESSAGE_PATCH = 186;
	public static final int MESSAGE_PATCH_DESC = 187;
	public static final int MESSAGE_PATCH_COMPLETED = 188;
	public static final int MESSAGE_PATCH_FAIL = 189;
	public static final int MESSAGE_PATCH_WAITING = 190;
	public static final int MESSAGE_VERSION_NOT_MATCH = 191;
	public static final int MESSAGE_PLAYING_TIME = 192;
	public static final int MESSAGE_PRESENT_NOTIFY = 193;
	public static final int MESSAGE_PRESENT_SUCCESS = 194;
	public static final int MESSAGE_PROFILE_INVALID = 195;
	public static final int MESSAGE_PURCHASE_DOWNLOAD_FAIL = 196;
	public static final int MESSAGE_REGISTER_GUIDE = 197;
	public static final int MESSAGE_RELATED_0 = 198;
	public static final int MESSAGE_RELATED_1 = 199;
	public static final int MESSAGE_RELATED_2 = 200;
	public static final int MESSAGE_RELATION_0 = 201;
	public static final int MESSAGE_RELATION_1 = 202;
	public static final int MESSAGE_RELATION_2 = 203;
	public static final int MESSAGE_RELATION_3 = 204;
	public static final int MESSAGE_RELATION_4 = 205;
	public static final int MESSAGE_REPLAY = 206;
	public static final int MESSAGE_REPLAY_FAIL_0 = 207;
	public static final int MESSAGE_REPLAY_FAIL_1 = 208;
	public static final int MESSAGE_REPLAY_FAIL_2 = 209;
	public static final int MESSAGE_REPLAY_FAIL_3 = 210;
	public static final int MESSAGE_NO_REPLAY = 211;
	public static final int MESSAGE_REQUEST_STATUS = 212;
	public static final int MESSAGE_ROOM_BLOCKED = 213;
	public static final int MESSAGE_ROOM_INVITED = 214;
	public static final int MESSAGE_SAVED = 215;
	public static final int MESSAGE_SCRAP_PREFIX = 216;
	public static final int MESSAGE_SCRAP_RESULT_0 = 217;
	public static final int MESSAGE_SCRAP_RESULT_1 = 218;
	public static final int MESSAGE_SERVERS_SELECT = 219;
	public static final int MESSAGE_SERVERS_CONNECT = 220;
	
	public static final int MESSAGE_SHOP_CONFIRM_CHARGE = 221;
	public static final int MESSAGE_SHOP_CONFIRM_ITEM_PURCHASE = 222;
	public static final int MESSAGE_SHOP_CONFIRM_PRESENT = 223;
	public static final int MESSAGE_SHOP_DUPLICATED_ITEMS = 224;
	public static final int MESSAGE_SHOP_ITEM_AMOUNT = 225;
	public static final int MESSAGE_SHOP_NOT_ENOUGH_CASH = 226;
	public static final int MESSAGE_SHOP_PURCHASED_CASH = 227;
	public static final int MESSAGE_SHOP_PURCHASE_SUCCESS = 228;
	public static final int MESSAGE_SHOP_RELATED_PRODUCT = 229;
	public static final int MESSAGE_SIGNUP_FAIL_EMPTY = 230;
	public static final int MESSAGE_SIGNUP_FAIL_INVALID_PASSWORD = 231;
	public static final int MESSAGE_SIGNUP_FAIL_DIFF = 232;
	public static final int MESSAGE_SIGNUP_FAIL_EMAIL = 233;
	public static final int MESSAGE_SIGNUP_FAIL_DUP_EMAIL = 234;
	public static final int MESSAGE_SIGNUP_FAIL_ERROR = 235;
	
	/**
	 * The suffixes go 0, 1, 2, 6, but the values are consecutive, 236 to 239, so MESSAGE_TABMENU_6
	 * is MESSAGE_TABMENU_0 + 3.
	 */
	public static final int MESSAGE_TABMENU_0 = 236;
	public static final int MESSAGE_TABMENU_1 = 237;
	public static final int MESSAGE_TABMENU_2 = 238;
	public static final int MESSAGE_TABMENU_6 = 239;
	
	public static final int MESSAGE_UPLOAD_CONTENT_FAIL = 240;
	public static final int MESSAGE_USER_STATUS_0 = 241;
	public static final int MESSAGE_USER_STATUS_1 = 242;
	public static final int MESSAGE_USER_STATUS_2 = 243;
	public static final int MESSAGE_USER_STATUS_3 = 244;
	public static final int MESSAGE_USER_STATUS_4 = 245;
	
	public static final int MESSAGE_WRITE_ARTICLE_FAIL = 246;
	public static final int MESSAGE_WRITE_REPLY_FAIL = 247;
	
	public static final int MESSAGE_CANT_OPEN_DURING_LADDER = 248;
	public static final int MESSAGE_CANT_OPEN_UNKNOWN_ACCOUNT_0 = 249;
	public static final int MESSAGE_CANT_OPEN_UNKNOWN_ACCOUNT_1 = 250;
	
	/**
	 * Ten user menu entries from 251 to 260: MESSAGE_USER_MENU_0 + 9 = 260.
	 */
	public static final int MESSAGE_USER_MENU_0 = 251;
	public static final int MESSAGE_USER_MENU_1 = 252;
	public static final int MESSAGE_USER_MENU_2 = 253;
	public static final int MESSAGE_USER_MENU_3 = 254;
	public static final int MESSAGE_USER_MENU_4 = 255;
	public static final int MESSAGE_USER_MENU_5 = 256;
	public static final int MESSAGE_USER_MENU_6 = 257;
	public static final int MESSAGE_USER_MENU_7 = 258;
	public static final int MESSAGE_USER_MENU_8 = 259;
	public static final int MESSAGE_USER_MENU_9 = 260;
	public static final int MESSAGE_DESC_ZEN = 261;
	public static final int MESSAGE_DESC_RESERVED_ZEN = 262;
	public static final int MESSAGE_TSTORE_FEEDBACK = 263;
	public static final int MESSAGE_NOT_EXIST_TSTORE = 264;
	
	public static final int MESSAGE_KAKAO_MESSAGE = 265;
	public static final int MESSAGE_KAKAO_LINK = 266;
	public static final int MESSAGE_MAX_BLUETOOTH_PLAYERS = 267;
	public static final int MESSAGE_BLOCK_DAY = 268;
	public static final int MESSAGE_BLOCK_SUCCESS = 269;
	public static final int MESSAGE_BLOCK_FAIL = 270;
	public static final int MESSAGE_REQUEST_FAIL = 271;
	public static final int MESSAGE_GAME_RESULT = 272;
	public static final int MESSAGE_ONLINE_BEFORE_CAMPAIGN = 273;
	public static final int MESSAGE_UPLOAD_RANK_POINT = 274;
	public static final int MESSAGE_UPLOADED_RANK_POINT = 275;
	
	public static final int MESSAGE_LOGIN_GAMECENTER = 276;
	public static final int MESSAGE_LOGGEDIN_GAMECENTER = 277;
	public static final int MESSAGE_CANT_DURING_LADDER = 278;
	public static final int MESSAGE_RANKING_COLUMN_6 = 279;
	/**
	 * Five consecutive menu entries, 280 to 284, spelled with the BETTLENET prefix; references
	 * must use these names as declared.
	 */
	public static final int MESSAGE_BETTLENET_MENU_0 = 280;
	public static final int MESSAGE_BETTLENET_MENU_1 = 281;
	public static final int MESSAGE_BETTLENET_MENU_2 = 282;
	public static final int MESSAGE_BETTLENET_MENU_3 = 283;
	public static final int MESSAGE_BETTLENET_MENU_4 = 284;
	
	/**
	 * Highest message index; messages needs at least 288 entries after conversion for every
	 * constant here to resolve.
	 */
	public static final int MESSAGE_ABOUT_POLICY_0 = 285;
	public static final int MESSAGE_ABOUT_POLICY_1 = 286;
	public static final int MESSAGE_ABOUT_POLICY_2 = 287;

	/**
	 * One help list entry: a display name and a url, read from the buffer in that order.
	 */
	public static class HelpPage {
		public String name;
		public String url;
		
		/**
		 * Callback passed to Buffer.readObject1D; it ignores userData and indices and builds each
		 * entry from the buffer's current position.
		 */
		public static Buffer.ReadArrayEntry<HelpPage> readHelpPage = new Buffer.ReadArrayEntry<HelpPage>() {
			public HelpPage read(Buffer buf, Object userData, int[] indices) {
				return new HelpPage( buf );
			}
		};
		
		/**
		 * Reads name before url; the order must match the file, since swapping the two reads swaps
		 * the fields.
		 */
		public HelpPage(Buffer buf) {
			name = buf.readString();
			url = buf.readString();
		}
	}
	
	/**
	 * One about list entry, with the same name-then-url layout and read order as HelpPage but a
	 * separate type.
	 */
	public static class AboutPage {
		public String name;
		public String url;
		
		/**
		 * Same callback shape as HelpPage.readHelpPage; userData and indices are ignored.
		 */
		public static Buffer.ReadArrayEntry<AboutPage> readAboutPage = new Buffer.ReadArrayEntry<AboutPage>() {
			public AboutPage read(Buffer buf, Object userData, int[] indices) {
				return new AboutPage( buf );
			}
		};
		
		/**
		 * Reads name, then url, from the buffer's current position; MenuData's constructor reads
		 * these entries after the help entries.
		 */
		public AboutPage(Buffer buf) {
			name = buf.readString();
			url = buf.readString();
		}
	}
}
