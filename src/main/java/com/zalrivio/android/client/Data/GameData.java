/*
 * Reads the game's fixed definitions from a per-revision binary file into public arrays of plain
 * data holders: resources, units, upgrades, buffs, regions and messages. It also loads interface
 * images, icons, animations and messages from two more files. One shared instance is built by load
 * and dropped by destroy. The constructor reads the game file field by field through Buffer and
 * the ReadArrayEntry callbacks, then calls loadInterface. activate and deactivate reload or
 * release only the interface assets and clear the pool. Object image sets and portraits load
 * lazily through a Pool keyed by GameResourceKey.
 */
package com.zalrivio.android.client.Data;

import android.test.AssertionFailedError;
import android.util.Log;

import com.zalrivio.android.client.Game.Control.Player;
import com.zalrivio.android.client.RTS.Utilities;
import com.zalrivio.android.igame.IO.Buffer;
import com.zalrivio.android.igame.IO.FileSupport;
import com.zalrivio.android.igame.IO.Pool;
import com.zalrivio.android.igame.graphics.Graphics;
import com.zalrivio.android.igame.image.DerivedImage;
import com.zalrivio.android.igame.image.Image;
import com.zalrivio.android.igame.image.ImageFinalyzer;
import com.zalrivio.android.igame.types.Color;

import java.io.IOException;

/**
 * Holds one game data set; the static sharedData refers to the instance built by load, and the
 * nested classes are field-only records filled during that read.
 */
public class GameData
{
	/* constant */
	public static final long GAME_FRAME_DELAY = 50L;
	/**
	 * Kept consistent with GAME_FRAME_DELAY: 20 frames times 50 gives 1000.
	 */
	public static final int GAME_FRAME_PER_SECOND = 20;

	/* inner class */
	public static class RegionData
	{
		public String name;
		public byte[][][] animations;
		/**
		 * Two-dimensional trigger bytes read right after the region's animations.
		 */
		public byte[][] trigger;
	}

	public static class ResourceLevelData
	{
		/**
		 * Read as a signed short, so the range is -32768 to 32767.
		 */
		public short amount;
		public byte[][][] animations;
	}

	public static class ResourceData
	{
		public String name;
		public short icon, portrait;
		public byte width, height;
		public short spriteWidth, spriteTop, spriteBottom;
		public Color color;
		public ResourceLevelData[] levels;
	}

	public static class CommandData
	{
		public String name;
		public String description;
		public byte type;
		public short value;
		public byte[][] commandTrigger;
		public byte[][] actionTrigger;
	}

	public static class CommandTabData
	{
		/**
		 * Filled by readCommandTabData with two byte grids read one after the other.
		 */
		public byte[][][] screenCommandTriggers; // [2][][]
		/**
		 * Always nine slots, filled by the slot byte read before each command; any slot the file
		 * does not list stays null.
		 */
		public CommandData[] commands; // [9]
	}

	public static class MeleeSettingData
	{
		/**
		 * Read as two consecutive shorts, not as a length-prefixed array.
		 */
		public short[] resource; // [2]
		public short[] units;
	}

	public static class UnitData
	{
		// unit info
		public String name;
		public String description;
		public short portrait;
		public short icon;
		public short sound;
		public byte type;
		// rendering info
		public byte order;
		public byte width, height;
		public short spriteWidth, spriteTop, spriteBottom;
		public Color color;
		public byte population, supply;
		public short[] resources;
		public short progress;
		// animations
		public byte[][] cursor;
		public byte[][][][] animations;
		/**
		 * Filled by a fixed loop of 13 reads; the file carries no count for it.
		 */
		public byte[][][] abilityTriggers; // [13]
		public byte[][] frameTrigger;
		public byte[][][] statusTriggers;
		// command
		public CommandTabData[] commandTabs;
	}

	public static class UpgradeData
	{
		public String name;
		public short icon;
		public short[] resources; // [2]
		public short progress;
	}

	public static class BuffData
	{
		public String name;
		public byte[][][] animations;
	}

	/**
	 * Pool key made of a resource kind and an index; two keys are equal only when both fields
	 * match, so a pool lookup with a fresh key finds the entry loaded earlier.
	 */
	private class GameResourceKey
	{
		private int type, index;

		public GameResourceKey(int t, int i)
		{
			type = t;
			index = i;
		}

		public boolean equals(Object object)
		{
			return object instanceof GameResourceKey ? ((((GameResourceKey) object).type == type) && (((GameResourceKey) object).index == index)) : false;
		}

		public int hashCode()
		{
			// Packs type into the high 16 bits and index into the low bits; type 1 with index 5
			// gives 0x10005. Equal keys always produce equal hashes.
			return (type << 16) | index;
		}

		public String toString()
		{
			return String.format("GameResourceKey:%d:%d", type, index);
		}
	}

	/**
	 * The only two kinds the switch in poolLoadObjectImage handles; any other type makes it return
	 * null.
	 */
	private static final int GAME_RESOURCE_OBJECT_IMAGES = 0x00, GAME_RESOURCE_PORTRAIT = 0x01;

	/* static field */
	public static final int MAX_PLAYER = 6;

	/**
	 * Stored in CommandData.type when a command is read.
	 */
	public static final byte CMD_TYPE_DIRECT = 0;
	public static final byte CMD_TYPE_TARGET = 1;
	public static final byte CMD_TYPE_UNIT = 2;
	public static final byte CMD_TYPE_UPGRADE = 3;
	public static final byte CMD_TYPE_BUILD = 4;

	public static final int CMD_MESSAGE_NOT_ENOUGH_MINERAL = 0;
	public static final int CMD_MESSAGE_NOT_ENOUGH_OIL = 1;
	public static final int CMD_MESSAGE_NOT_ENOUGH_HP = 2;
	public static final int CMD_MESSAGE_NOT_ENOUGH_MP = 3;
	public static final int CMD_MESSAGE_NOT_ENOUGH_SUPPLY = 4;
	public static final int CMD_MESSAGE_LOCATE_UNABLED = 5;
	public static final int CMD_MESSAGE_UNITS_FULL = 6;
	public static final int CMD_MESSAGE_UPGRADE_COMPLETE = 7;
	public static final int CMD_MESSAGE_TARGET_UNABLED = 8;
	public static final int CMD_MESSAGE_TARGET_UNREPAIRABLED = 9;
	public static final int CMD_MESSAGE_TARGET_UNGATHERABLED = 10;

	public static final int MESSAGE_MENU_0 = 0;
	public static final int MESSAGE_MENU_1 = 1;
	public static final int MESSAGE_MENU_2 = 2;
	public static final int MESSAGE_MENU_3 = 3;
	public static final int MESSAGE_MENU_4 = 4;
	public static final int MESSAGE_MENU_5 = 5;
	public static final int MESSAGE_MENU_6 = 6;
	public static final int MESSAGE_MENU_7 = 7;
	public static final int MESSAGE_MENU_8 = 8;
	public static final int MESSAGE_ALL = 9;
	public static final int MESSAGE_ALLIENCE = 10;
	public static final int MESSAGE_WAITING_0 = 11;
	public static final int MESSAGE_WAITING_1 = 12;
	public static final int MESSAGE_PAUSE = 13;
	public static final int MESSAGE_PAUSE_FAIL = 14;
	public static final int MESSAGE_RESUME = 15;
	public static final int MESSAGE_NEUTRALIZED_0 = 16;
	public static final int MESSAGE_NEUTRALIZED_1 = 17;
	public static final int MESSAGE_EXIT = 18;
	public static final int MESSAGE_END_1 = 19;
	public static final int MESSAGE_END_2 = 20;
	public static final int MESSAGE_END_3 = 21;
	public static final int MESSAGE_END_4 = 22;
	public static final int MESSAGE_END_5 = 23;
	public static final int MESSAGE_END_6 = 24;
	public static final int MESSAGE_END_7 = 25;
	public static final int MESSAGE_END_CONTINUE_1 = 26;
	public static final int MESSAGE_END_CONTINUE_2 = 27;
	public static final int MESSAGE_END_CONTINUE_3 = 28;
	public static final int MESSAGE_END_CONTINUE_4 = 29;
	public static final int MESSAGE_END_CONTINUE_5 = 30;
	public static final int MESSAGE_END_CONTINUE_6 = 31;
	public static final int MESSAGE_END_CONTINUE_7 = 32;
	public static final int MESSAGE_SAVE = 33;
	public static final int MESSAGE_SAVE_CONFIRM = 34;
	public static final int MESSAGE_LOAD_CONFIRM = 35;
	public static final int MESSAGE_SEEK_CANCEL_CONFIRM = 36;
	public static final int MESSAGE_MISSION = 37;
	public static final int MESSAGE_LATENCY = 38;

	/**
	 * Values 0 to 5 fit the six entries readBuffData fills for each buff.
	 */
	public static final byte BUFF_ANIMATION_START_BOTTOM = 0x00;
	public static final byte BUFF_ANIMATION_START_BODY = 0x01;
	public static final byte BUFF_ANIMATION_RUNNING_BOTTOM = 0x02;
	public static final byte BUFF_ANIMATION_RUNNING_BODY = 0x03;
	public static final byte BUFF_ANIMATION_END_BOTTOM = 0x04;
	public static final byte BUFF_ANIMATION_END_BODY = 0x05;

	/**
	 * Matches the literal nine command slots that readCommandTabData allocates per tab.
	 */
	public static final int COMMAND_COUNT = 9;

	public static final int ANIMATION_SELECTED_COMMAND = 0;
	public static final int ANIMATION_TARGET = 1;
	public static final int ANIMATION_TARGET_OBJECT = 2;
	public static final int ANIMATION_TARGET_DESTINATION_0 = 3;
	public static final int ANIMATION_TARGET_DESTINATION_1 = 4;
	public static final int ANIMATION_MINIMAP_EVENT = 5;

	// image indexes
	public static final int IMAGE_CONTROL_BOX = 0;
	public static final int IMAGE_TAB_BUTTON_0 = 1;
	public static final int IMAGE_TAB_BUTTON_1 = 2;
	public static final int IMAGE_ICON_BUTTON_0 = 3;
	public static final int IMAGE_ICON_BUTTON_1 = 4;
	public static final int IMAGE_COMMAND_BUTTON_0 = 5;
	public static final int IMAGE_COMMAND_BUTTON_1 = 6;
	public static final int IMAGE_COMMAND_BUTTON_2 = 7;
	public static final int IMAGE_WORKING_BUTTON = 8;
	public static final int IMAGE_SELECTION_0 = 9;
	public static final int IMAGE_SELECTION_1 = 10;
	public static final int IMAGE_SELECTION_2 = 11;
	public static final int IMAGE_STATUS_0 = 12;
	public static final int IMAGE_STATUS_1 = 13;
	public static final int IMAGE_STATUS_2 = 14;
	public static final int IMAGE_STATUS_3 = 15;
	public static final int IMAGE_GAGE = 16;
	public static final int IMAGE_SELECTION_MARK = 17;
	public static final int IMAGE_TARGET_00 = 18;
	public static final int IMAGE_TARGET_01 = 19;
	public static final int IMAGE_TARGET_02 = 20;
	public static final int IMAGE_TARGET_03 = 21;
	public static final int IMAGE_TARGET_04 = 22;
	public static final int IMAGE_TARGET_05 = 23;
	public static final int IMAGE_TARGET_06 = 24;
	public static final int IMAGE_TARGET_07 = 25;
	public static final int IMAGE_TARGET_08 = 26;
	public static final int IMAGE_TARGET_09 = 27;
	public static final int IMAGE_TARGET_10 = 28;
	public static final int IMAGE_SHADOW = 29;
	public static final int IMAGE_BUILD = 30;
	public static final int IMAGE_MINIMAP_EVENT_0 = 31;
	public static final int IMAGE_MINIMAP_EVENT_1 = 32;
	public static final int IMAGE_COMMAND_NUMBER_LIGHT = 33;
	public static final int IMAGE_COMMAND_NUMBER_0 = 34;
	public static final int IMAGE_COMMAND_NUMBER_1 = 35;
	public static final int IMAGE_COMMAND_NUMBER_2 = 36;
	public static final int IMAGE_COMMAND_NUMBER_3 = 37;
	public static final int IMAGE_COMMAND_NUMBER_4 = 38;
	public static final int IMAGE_COMMAND_NUMBER_5 = 39;
	public static final int IMAGE_COMMAND_NUMBER_6 = 40;
	public static final int IMAGE_COMMAND_NUMBER_7 = 41;
	public static final int IMAGE_COMMAND_NUMBER_8 = 42;
	public static final int IMAGE_COMMAND_NUMBER_9 = 43;
	public static final int IMAGE_MENU_BUTTON_0 = 44;
	public static final int IMAGE_MENU_BUTTON_1 = 45;
	public static final int IMAGE_MENU_BUTTON_2 = 46;
	public static final int IMAGE_MENU_BUTTON_3 = 47;
	public static final int IMAGE_SELECTION_NUMBER_0 = 48;
	public static final int IMAGE_SELECTION_NUMBER_1 = 49;
	public static final int IMAGE_SELECTION_NUMBER_2 = 50;
	public static final int IMAGE_SELECTION_NUMBER_3 = 51;
	public static final int IMAGE_SELECTION_NUMBER_4 = 52;
	public static final int IMAGE_SELECTION_NUMBER_5 = 53;
	public static final int IMAGE_SELECTION_NUMBER_6 = 54;
	public static final int IMAGE_SELECTION_NUMBER_7 = 55;
	public static final int IMAGE_SELECTION_NUMBER_8 = 56;
	public static final int IMAGE_SELECTION_NUMBER_9 = 57;
	public static final int IMAGE_OBSERVER_MENU_BUTTON_0 = 58;
	public static final int IMAGE_OBSERVER_MENU_BUTTON_1 = 59;
	public static final int IMAGE_OBSERVER_MENU_0 = 60;
	public static final int IMAGE_OBSERVER_MENU_1 = 61;
	public static final int IMAGE_OBSERVER_MENU_2 = 62;
	public static final int IMAGE_OBSERVER_MENU_3 = 63;
	public static final int IMAGE_OBSERVER_MENU_4 = 64;
	public static final int IMAGE_DIALOG_0 = 65;
	public static final int IMAGE_DIALOG_1 = 66;
	public static final int IMAGE_DIALOG_2 = 67;
	public static final int IMAGE_DIALOG_3 = 68;
	public static final int IMAGE_DIALOG_4 = 69;
	public static final int IMAGE_DIALOG_5 = 70;
	public static final int IMAGE_DIALOG_6 = 71;
	public static final int IMAGE_DIALOG_7 = 72;

	/**
	 * Read from the interface file; loadInterface replaces it and destroyInterface sets it to
	 * null.
	 */
	public byte[][][] animations;
	public String[] messages;
	/**
	 * Both come from loadInterface; each array holds images derived from a single root image read
	 * from its file.
	 */
	public Image[] images, icons;

	/**
	 * Read last from the game file, so it stays loaded across deactivate.
	 */
	public byte[][][] extendedAnimations;
	public UpgradeData[][] upgrades;
	/**
	 * Created at the end of the constructor with poolLoadObjectImage as its loader;
	 * destroyInterface clears it and entries reload when next requested.
	 */
	public Pool pool;

	// game data
	public int limitSupply;
	public int limitUnit;
	public int locateRange;
	public int resourceRange;
	public Color allienceColor, enemyColor, neutralColor;
	/**
	 * Filled by a fixed loop of two in the constructor.
	 */
	public ResourceData[] resources; // [2]
	public String[] commandMessages;
	public MeleeSettingData[] meleeSettings;
	public UnitData[] units;
	public BuffData[] buffs;
	public RegionData[] regions;

	/**
	 * Each callback reads one record. The buffer calls take no offset, so the read order below
	 * must match the file's field order, or every later field would be misread.
	 */
	private Buffer.ReadArrayEntry<ResourceLevelData> readResourceLevelDataCB = new Buffer.ReadArrayEntry<ResourceLevelData>()
	{
		public ResourceLevelData read(Buffer buffer, Object param, int[] dim)
		{
			ResourceLevelData reading = new ResourceLevelData();
			reading.amount = buffer.readShort();
			reading.animations = buffer.readByte3D();
			return reading;
		}
	};
	private Buffer.ReadArrayEntry<MeleeSettingData> readMeleeSettingData = new Buffer.ReadArrayEntry<MeleeSettingData>()
	{
		public MeleeSettingData read(Buffer buffer, Object param, int[] dim)
		{
			MeleeSettingData reading = new MeleeSettingData();
			reading.resource = new short[2];
			reading.resource[0] = buffer.readShort();
			reading.resource[1] = buffer.readShort();
			reading.units = buffer.readShort1D();
			return reading;
		}
	};
	/**
	 * Reads two screen trigger grids, then a count and that many commands, each prefixed by its
	 * slot byte.
	 */
	private Buffer.ReadArrayEntry<CommandTabData> readCommandTabData = new Buffer.ReadArrayEntry<CommandTabData>()
	{
		public CommandTabData read(Buffer buffer, Object param, int[] dim)
		{
			CommandTabData tab = new CommandTabData();
			tab.screenCommandTriggers = new byte[2][][];
			tab.screenCommandTriggers[0] = buffer.readByte2D();
			tab.screenCommandTriggers[1] = buffer.readByte2D();

			int limit = buffer.readLength();
			tab.commands = new CommandData[9];
			for (int i = 0; i < limit; ++i)
			{
				// Slot index for this command; a value outside 0 to 8 throws
				// ArrayIndexOutOfBoundsException, and a repeated value overwrites the command
				// stored earlier.
				int pos = buffer.readByte();

				/* command */
				CommandData cmd = new CommandData();
				tab.commands[pos] = cmd;
				{
					cmd.name = buffer.readString();
					cmd.description = buffer.readString();
					cmd.type = buffer.readByte();
					cmd.value = buffer.readShort();
					cmd.commandTrigger = buffer.readByte2D();
					cmd.actionTrigger = buffer.readByte2D();
				}
			}

			return tab;
		}
	};
	private Buffer.ReadArrayEntry<UnitData> readUnitData = new Buffer.ReadArrayEntry<UnitData>()
	{
		public UnitData read(Buffer buffer, Object param, int[] dim)
		{
			UnitData unit = new UnitData();
			{
				/* unit info */
				unit.name = buffer.readString();
				unit.description = buffer.readString();
				// The file order is icon, sound, portrait, which differs from the field
				// declaration order; keep these reads in this order.
				unit.icon = buffer.readShort();
				unit.sound = buffer.readShort();
				unit.portrait = buffer.readShort();
				unit.type = buffer.readByte();

				/* rendering info */
				unit.order = buffer.readByte();
				unit.width = buffer.readByte();
				unit.height = buffer.readByte();
				unit.population = buffer.readByte();
				unit.supply = buffer.readByte();
				unit.resources = new short[2];
				unit.resources[0] = buffer.readShort();
				unit.resources[1] = buffer.readShort();
				unit.progress = buffer.readShort();
				unit.spriteWidth = buffer.readShort();
				unit.spriteTop = buffer.readShort();
				unit.spriteBottom = buffer.readShort();
				// The colour comes from one packed int through initui.
				unit.color = new Color().initui(buffer.readInt());

				/* animations */
				unit.cursor = buffer.readByte2D();
				// The ability triggers below are read straight after the four-dimensional
				// animation block.
				unit.animations = buffer.readByte4D();
				{
					unit.abilityTriggers = new byte[13][][];
					for (int i = 0; i < 13; i++)
					{
						unit.abilityTriggers[i] = buffer.readByte2D();
					}
				}
				unit.frameTrigger = buffer.readByte2D();
				// The command tabs follow, each parsed by readCommandTabData.
				unit.statusTriggers = buffer.readByte3D();

				/* command */
				unit.commandTabs = buffer.readObject1D(readCommandTabData, null);
			}
			return unit;
		}
	};
	private Buffer.ReadArrayEntry<UpgradeData> readUpgradeData = new Buffer.ReadArrayEntry<UpgradeData>()
	{
		public UpgradeData read(Buffer buffer, Object param, int[] dim)
		{
			UpgradeData reading = new UpgradeData();
			reading.name = buffer.readString();
			reading.icon = buffer.readShort();
			reading.resources = new short[2];
			reading.resources[0] = buffer.readShort();
			reading.resources[1] = buffer.readShort();
			reading.progress = buffer.readShort();
			return reading;
		}
	};
	private Buffer.ReadArrayEntry<BuffData> readBuffData = new Buffer.ReadArrayEntry<BuffData>()
	{
		public BuffData read(Buffer buffer, Object param, int[] dim)
		{
			BuffData reading = new BuffData();
			reading.name = buffer.readString();
			// Always six entries with no count in the file, read in index order.
			reading.animations = new byte[6][][];
			for (int i = 0; i < reading.animations.length; i++)
			{
				reading.animations[i] = buffer.readByte2D();
			}
			return reading;
		}
	};
	private Buffer.ReadArrayEntry<RegionData> readRegionData = new Buffer.ReadArrayEntry<RegionData>()
	{
		public RegionData read(Buffer buffer, Object param, int[] dim)
		{
			RegionData reading = new RegionData();
			reading.name = buffer.readString();
			reading.animations = buffer.readByte3D();
			reading.trigger = buffer.readByte2D();
			return reading;
		}
	};

	/**
	 * Pool loader. For object images it reads a root image plus its derived images and returns
	 * that array; for portraits it returns the single root image. In both cases the root image's
	 * memory figure goes along with the result. Key type 0 with index 7 opens
	 * "exdatas/object[007].xmf". An IOException or an unknown type returns null.
	 */
	public Pool.PoolLoad poolLoadObjectImage = new Pool.PoolLoad()
	{
		public Pool.PoolLoadReturn load(Object key)
		{
			GameResourceKey imgkey = (GameResourceKey) key;

			Pool.PoolLoadReturn plr = null;
			Buffer buffer = null;
			Image rootImg = null;

			switch (imgkey.type)
			{
			case GAME_RESOURCE_OBJECT_IMAGES:
				/* object image load */
				try
				{
					buffer = new Buffer(FileSupport.existingResourcePath(String.format("exdatas/object[%03d].xmf", imgkey.index)));
					rootImg = buffer.readRootImage();
					DerivedImage[] dImgs = buffer.readDerivedImage1D(rootImg);
					// The derived images, not the root image, are what objectAnimationImageEntry
					// later casts to Image[].
					plr = new Pool.PoolLoadReturn(dImgs, rootImg.memory());
				}
				catch (IOException e)
				{
				}
				break;
			case GAME_RESOURCE_PORTRAIT:
				/* portrait load */
				try
				{
					buffer = new Buffer(FileSupport.existingResourcePath(String.format("exdatas/portrait[%03d].xmf", imgkey.index)));
					Image img = buffer.readRootImage();
					plr = new Pool.PoolLoadReturn(img, img.memory());
				}
				catch (IOException e)
				{
				}
				break;
			}

			// Stays null when the file could not be read, so the caller sees no entry.
			return plr;
		}
	};

	public final Graphics.AnimationImageEntry objectAnimationImageEntry = new Graphics.AnimationImageEntry()
	{

		public Image image(int group, int index, Object param)
		{
			// The group picks the object image file, and loading happens on first use through the
			// pool.
			Image[] images = (Image[]) pool.entry(new GameResourceKey(GAME_RESOURCE_OBJECT_IMAGES, group));

			// A failed load yields null here rather than an exception from indexing.
			return images == null ? null : images[index];
		}
	};

	public final Graphics.AnimationFilter objectAnimationFilter = new Graphics.AnimationFilter()
	{

		public void filter(Graphics g, int alphaf, Object param)
		{
			// With alphaf 0 the colour is white. Otherwise the Player passed as param is blended
			// at alphaf/255, so 128 gives about 0.50. With no Player the colour is transparent.
			g.setColor(alphaf == 0 ? Color.White : (param != null ? Color.alphaBlend(((Player) param)._color, alphaf / 255.0f) : Color.Transparent));
		}
	};

	/**
	 * Reads the whole game file for a revision. Only the language "de" picks a language-specific
	 * file; revision 3 opens "exdatas/game_de[003].xmf" for "de" and "exdatas/game_en[003].xmf"
	 * otherwise. A failed open becomes AssertionFailedError.
	 */
	private GameData(int revision)
	{
		// game data load
		Buffer gameBuffer = null;
		try
		{
			if (Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de"))
				gameBuffer = new Buffer(FileSupport.existingResourcePath(String.format("exdatas/game_" + Option.sharedOption.getSupportLanguage() + "[%03d].xmf", revision)));
			else
				gameBuffer = new Buffer(FileSupport.existingResourcePath(String.format("exdatas/game_en[%03d].xmf", revision)));
		}
		catch (IOException e)
		{
			throw new AssertionFailedError();
		}
		{
			// Header fields come first: limits, ranges, then three packed colours.
			this.limitSupply = gameBuffer.readShort();
			this.limitUnit = gameBuffer.readShort();
			this.locateRange = gameBuffer.readByte();
			this.resourceRange = gameBuffer.readByte();
			this.allienceColor = new Color().initui(gameBuffer.readInt());
			this.enemyColor = new Color().initui(gameBuffer.readInt());
			this.neutralColor = new Color().initui(gameBuffer.readInt());

			/* resource data */
			this.resources = new ResourceData[2];
			// Exactly two resource records, each ending with its own length-prefixed level list.
			for (int i = 0; i < 2; i++)
			{
				this.resources[i] = new ResourceData();
				this.resources[i].name = gameBuffer.readString();
				this.resources[i].icon = gameBuffer.readShort();
				this.resources[i].portrait = gameBuffer.readShort();
				this.resources[i].width = gameBuffer.readByte();
				this.resources[i].height = gameBuffer.readByte();
				this.resources[i].spriteWidth = gameBuffer.readShort();
				this.resources[i].spriteTop = gameBuffer.readShort();
				this.resources[i].spriteBottom = gameBuffer.readShort();
				this.resources[i].color = new Color().initui(gameBuffer.readInt());
				this.resources[i].levels = gameBuffer.readObject1D(readResourceLevelDataCB, null);
			}

			/* command message */
			this.commandMessages = gameBuffer.readString1D();

			/* melee settings */
			this.meleeSettings = gameBuffer.readObject1D(readMeleeSettingData, null);

			/* units */
			this.units = gameBuffer.readObject1D(readUnitData, null);

			/* upgrade data */
			this.upgrades = gameBuffer.readObject2D(readUpgradeData, null);

			/* buff data */
			this.buffs = gameBuffer.readObject1D(readBuffData, null);

			/* region data */
			this.regions = gameBuffer.readObject1D(readRegionData, null);

			/* extended animations */
			this.extendedAnimations = gameBuffer.readByte3D();

			/* pool */
			this.pool = new Pool(poolLoadObjectImage);
		}

		// Runs only after every game file field is read, so a failure opening an interface file
		// leaves no instance assigned to sharedData.
		loadInterface();
	}
	/**
	 * Does nothing while sharedData is set, so a different revision passed later is ignored until
	 * destroy runs.
	 */
	public static void load(int revision)
	{

		if (sharedData == null)
		{
			Log.v("Data", "GameData load");

			sharedData = new GameData(revision);
		}
	}

	/**
	 * Null until load succeeds and set back to null by destroy.
	 */
	public static GameData sharedData;

	/**
	 * Drops the shared instance, requests garbage collection and finalization, then calls
	 * ImageFinalyzer.submit, in that order.
	 */
	public static void destroy()
	{
		Log.v("Data", "GameData destroy");

		sharedData = null;

		System.gc();
		System.runFinalization();
		ImageFinalyzer.submit();
	}

	/**
	 * Reads the icon sheet and then the interface sheet, each from its own file; as in the
	 * constructor, only "de" selects language-specific names and a failed open becomes
	 * AssertionFailedError.
	 */
	private void loadInterface()
	{
		Buffer iMapsBuffer = null;
		try
		{
			// The condition reads getSupportLanguage() while the path below reads the
			// supportLanguage field directly.
			if (Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de"))
				iMapsBuffer = new Buffer(FileSupport.existingResourcePath(String.format("datas/gameIcons_" + Option.sharedOption.supportLanguage + ".xmf")));
			else
				iMapsBuffer = new Buffer(FileSupport.existingResourcePath(String.format("datas/gameIcons_en.xmf")));
		}
		catch (IOException e)
		{
			throw new AssertionFailedError();
		}
		{
			Image img = iMapsBuffer.readRootImage();
			this.icons = iMapsBuffer.readDerivedImage1D(img);
		}

		Buffer iBuffer = null;
		try
		{
			if (Option.sharedOption.getSupportLanguage().equalsIgnoreCase("de"))
				iBuffer = new Buffer(FileSupport.existingResourcePath(String.format("datas/gameInterface_" + Option.sharedOption.supportLanguage + ".xmf")));
			else
				iBuffer = new Buffer(FileSupport.existingResourcePath(String.format("datas/gameInterface_en.xmf")));
		}
		catch (IOException e)
		{
			throw new AssertionFailedError();
		}
		{
			Image img = iBuffer.readRootImage();
			this.images = iBuffer.readDerivedImage1D(img);
			// Animations and messages follow the derived images in the same interface file.
			this.animations = iBuffer.readByte3D();
			this.messages = iBuffer.readString1D();
			// The raw strings are replaced by the converted array, so messages never holds the
			// unconverted text after this call.
			this.messages = Utilities.stringsFromIPhoneResource(this.messages);
		}
	}

	/**
	 * Releases interface assets and pooled images only; the game definitions stay loaded. Calling
	 * it twice clears an already empty pool, so pool must not be null.
	 */
	private void destroyInterface()
	{
		this.pool.clear();
		this.icons = null;
		this.images = null;
		this.animations = null;
		this.messages = null;

		System.gc();
		System.runFinalization();
		ImageFinalyzer.submit();
	}

	/* public management */
	public void activate()
	{
		// Reloads interface assets after deactivate; pooled images come back lazily on next
		// lookup.
		Log.v("Data", "GameData activate");

		loadInterface();
	}

	public void deactivate()
	{
		Log.v("Data", "GameData deactivate");

		// After this call, images, icons, animations and messages are null until activate runs
		// again.
		destroyInterface();
	}

	/**
	 * Loads the portrait file on first request through the pool and returns null if that load
	 * failed.
	 */
	public Image portrait(int id)
	{
		return (Image) this.pool.entry(new GameResourceKey(GAME_RESOURCE_PORTRAIT, id));
	}
}
