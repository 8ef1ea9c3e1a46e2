/*
 * Loads and renders one tile-based level chosen by a variant from 0 to 15, then answers gameplay
 * queries against it. A caller drives loadStep with steps 0 through 10 in order. Step 0 picks
 * resources and backgrounds, step 1 parses the tile map, steps 2 to 9 read one shared data stream
 * section by section, and step 10 cuts the tileset and sets up the camera. After loading, update
 * advances the shared per-type sprite animations and recentres the camera, draw paints
 * backgrounds, tiles and entities, and the hit, collide and getter methods read the parsed arrays.
 * release drops everything and must come last.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class TileLevel
{
	/**
	 * Row index into levelResources, backgroundResources and backgroundColors, so it must lie
	 * between 0 and 15; draw and isSpecial also branch on it.
	 */
	private int variant;
	private int mapResource;
	private int spriteResource;
	/**
	 * Element 0 is drawn fixed at the top-left; an optional element 1 is a far layer that draw
	 * scrolls with the camera.
	 */
	private GameUtil[] backgrounds;
	private int mapWidth;
	private int mapHeight;
	/**
	 * Tile rows and columns drawn per frame, set in step 10 with one or two spare so partly
	 * visible edge tiles are covered.
	 */
	private int visibleRows;
	private int visibleCols;
	/**
	 * Camera top-left in pixels within the map. Starts, spawns, getTileType and centerCamera use
	 * world units of 1024 per 32-pixel tile, so 32 world units make one pixel.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * Map size in pixels (tiles times 32); centerCamera keeps the camera between 0 and these
	 * values minus the screen size.
	 */
	private int maxCameraX;
	private int maxCameraY;
	private int tilesetResource;
	private GameUtil[] tileImages;
	/**
	 * Tile value per cell in row-major order (col + row * mapWidth); 0 means an empty cell that
	 * draw skips.
	 */
	private int[] tileMap;
	private int[] tileFlags;
	/**
	 * Static, so one set of per-type pickup sprites is shared by every TileLevel instance.
	 */
	private static Sprite[] pickupSprites;
	/**
	 * Pickup type per slot, set to -1 when collectPickup removes the pickup so draw and later hits skip
	 * it.
	 */
	private int[] pickupTypes;
	/**
	 * Pickup centres in pixels.
	 */
	private int[] pickupX;
	private int[] pickupY;
	private int[] pickupWidths;
	private int[] pickupHeights;
	private int pickupCount;
	/**
	 * One row per pickup type: the first two values go to activateSpriteFrame and the Sprite
	 * constructor, and the third is the initial frame passed to setFrame; release passes the same
	 * first two values to deactivateSpriteFrame.
	 */
	private static final int[][] pickupSpecs =
	{
		{ 0x15, 0, 0 },
		{ 0x17, 0, 2 },
		{ 0x17, 0, 3 },
		{ 0x17, 0, 1 },
		{ 0x17, 0, 0 },
		{ 0x16, 0, 0 },
		{ 0x16, 0, 0 },
		{ 0x16, 0, 0 },
		{ 0x16, 0, 1 },
		{ 0x15, 0, 0 }
	};
	/**
	 * These counts are incremented in the first pass of readObjects rather than assigned, so they
	 * build on the field default of zero.
	 */
	private int objectCount;
	private int[] objectX;
	private int[] objectY;
	private int[] objectTypes;
	/**
	 * Hidden objects are neither drawn nor collided with; collideObjects hides type 14 on contact
	 * and resetObjects shows them all again.
	 */
	private boolean[] objectHidden;
	/**
	 * Marks objects of types 11 and 14 that have already fired in collideObjects.
	 */
	private boolean[] objectTriggered;
	private Sprite[] objectSprites;
	private int[] objectSpriteWidths;
	private int[] objectSpriteHeights;
	/**
	 * Collision box in pixels, computed once in readObjects; for some types it differs from the
	 * sprite bounds.
	 */
	private int[] objectLeft;
	private int[] objectRight;
	private int[] objectTop;
	private int[] objectBottom;
	/**
	 * Indexed by object type 0 to 15, with the same column meaning as pickupSpecs.
	 */
	public static int[][] objectSpecs =
	{
		{ 0x30, 0, 0 },
		{ 0x30, 0, 0 },
		{ 0x30, 0, 0 },
		{ 0x30, 0, 0 },
		{ 0x30, 0, 0 },
		{ 0x30, 0, 0 },
		{ 0x30, 0, 0 },
		{ 0x30, 0, 0 },
		{ 0x30, 0, 0 },
		{ 0x30, 0, 0 },
		{ 0x18, 0, 0 },
		{ 0x1e, 0, 0 },
		{ 0x23, 0, 0 },
		{ 0x20, 0, 0 },
		{ 0x21, 0, 0 },
		{ 0x22, 0, 0 }
	};
	public static final int[][] languageObjectSpecs =
	{
		{ 0x1b, 0, 0 },
		{ 0x1a, 0, 0 },
		{ 0x19, 0, 0 },
		{ 0x1c, 0, 0 },
		{ 0x1d, 0, 0 }
	};
	private int effectCount;
	private Sprite[] effectSprites;
	private int[] effectTypes;
	private int[] effectX;
	private int[] effectY;
	private int[] effectWidths;
	private int[] effectHeights;
	/**
	 * Only one effect type exists, so the effect caches are sized one and indexed by type 0.
	 */
	private static final int[][] effectSpecs =
	{
		{ 0x1f, 0, 0 }
	};
	/**
	 * Cache of static images by type 0 to 65, filled on first use from staticImageKeys.
	 */
	private GameUtil[] staticImages;
	private int[] staticWidths;
	private int[] staticHeights;
	private int staticCount;
	private int[] staticTypes;
	private int[] staticX;
	private int[] staticY;
	/**
	 * Resource keys for static images indexed by static type; the 66 entries match the size of the
	 * static caches.
	 */
	private static final int[] staticImageKeys =
	{
		570819086,
		570818936,
		570818945,
		570819059,
		570818927,
		570818896,
		570818987,
		570819087,
		570818999,
		570819027,
		570818997,
		570818986,
		570818910,
		570818990,
		570818912,
		570819001,
		570818920,
		570819054,
		570818983,
		570818897,
		570819036,
		570818958,
		570818959,
		570818882,
		570818904,
		570819041,
		570819049,
		570819021,
		570818968,
		570819012,
		570818875,
		570819074,
		570818926,
		570818995,
		570819069,
		570819040,
		570819083,
		570818899,
		570819056,
		570819019,
		570818941,
		570819050,
		570818883,
		570819002,
		570819067,
		570818967,
		570818988,
		570818906,
		570818980,
		570818873,
		570818894,
		570819026,
		570819029,
		570819062,
		570818881,
		570819008,
		570818969,
		570818998,
		570818971,
		570819014,
		570818991,
		570818965,
		570819080,
		570819064,
		570818878,
		570818942
	};
	// Record kind per object id: 0 = static image, 1 = effect sprite, 2 = interactive object
	private static final int[] objectKinds =
	{
		-1,
		2,
		2,
		2,
		2,
		2,
		2,
		2,
		2,
		2,
		2,
		2,
		2,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		2,
		0,
		2,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		2,
		0,
		2,
		1
	};
	/**
	 * Converts a record id to an index within its own kind's tables, so the same number means
	 * different things per kind: ids 1 to 12 become object types 0 to 11, while most static ids
	 * count up from 0 to 65.
	 */
	private static final int[] typeIndexMap =
	{
		-1,
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		10,
		11,
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		10,
		11,
		12,
		13,
		14,
		15,
		16,
		17,
		18,
		19,
		20,
		21,
		22,
		23,
		24,
		25,
		26,
		27,
		28,
		29,
		30,
		31,
		32,
		33,
		34,
		35,
		12,
		36,
		13,
		37,
		38,
		39,
		40,
		41,
		42,
		43,
		44,
		45,
		46,
		47,
		48,
		49,
		50,
		51,
		52,
		53,
		54,
		55,
		56,
		57,
		58,
		59,
		60,
		61,
		62,
		63,
		64,
		14,
		65,
		15,
		0
	};
	/**
	 * Solid fill per variant, used by draw when backgrounds is null.
	 */
	private static int[] backgroundColors =
	{
		16447178,
		16447178,
		16447178,
		16447178,
		0,
		0,
		0,
		0,
		5751018,
		5751018,
		5751018,
		5751018,
		15176993,
		15176993,
		15176993,
		15176993
	};
	/**
	 * Per variant, the tile map, entity data and tileset resource keys, read in that order by step
	 * 0.
	 */
	private static final int[][] levelResources =
	{
		{ 588054896, 588054854, 570687842 },
		{ 588054908, 588054860, 570687842 },
		{ 588054992, 588054922, 570687842 },
		{ 588054998, 588054856, 570687842 },
		{ 587727225, 587727280, 570687874 },
		{ 587727311, 587727366, 570687874 },
		{ 587727299, 587727244, 570687874 },
		{ 587727340, 587727165, 570687874 },
		{ 587923775, 587923929, 570687946 },
		{ 587923845, 587923798, 570687946 },
		{ 587923848, 587923905, 570687946 },
		{ 587923828, 587923911, 570687946 },
		{ 587661755, 587661707, 570687900 },
		{ 587661702, 587661657, 570687900 },
		{ 587661765, 587661812, 570687900 },
		{ 587661777, 587661725, 570687900 }
	};
	/**
	 * Per variant, one or two background image keys; the row length decides whether draw adds a
	 * scrolling far layer.
	 */
	private static final int[][] backgroundResources =
	{
		{ 33554801 },
		{ 33554801 },
		{ 33554801 },
		{ 33554801 },
		{ 33554945, 33554832 },
		{ 33554945, 33554832 },
		{ 33554945, 33554832 },
		{ 33554945, 33554832 },
		{ 33554781, 33554829 },
		{ 33554781, 33554829 },
		{ 33554781, 33554829 },
		{ 33554781, 33554829 },
		{ 33554819, 33554856 },
		{ 33554819, 33554856 },
		{ 33554819, 33554856 },
		{ 33554819, 33554856 }
	};
	/**
	 * Pixel point set by collideObjects when a type 11 object fires: the horizontal centre of its
	 * box and its bottom edge.
	 */
	private int triggerX;
	private int triggerY;
	/**
	 * Entity data stream, open from step 2 until step 9. Steps 3 to 8 read it strictly in
	 * sequence, so the step order must match the section order of the data.
	 */
	private byte[] rawData;
	private ByteArrayInputStream byteStream;
	private DataInputStream dataStream;
	/**
	 * Start positions in world units; only the first is exposed.
	 */
	private int[] startXs;
	private int[] startYs;
	private int startCount;
	private int spawnCount;
	private int[] spawnTypes;
	private int[] spawnXs;
	private int[] spawnYs;
	private int[] spawnFlags;
	private int[] spawnTargets;
	private int[] spawnParams;
	private int recordCount;
	/**
	 * 16-bit value per cell, row-major like tileMap, and zero where no record sets one.
	 */
	private int[] cellData;
	/**
	 * Points per path. All points are stored back to back in pathXs and pathYs, so path i begins
	 * after the sum of the earlier sizes.
	 */
	private int[] pathSizes;
	private int[] pathXs;
	private int[] pathYs;

	/**
	 * Only stores the variant; nothing is loaded until loadStep runs.
	 */
	public TileLevel(int variant)
	{
		this.variant = variant;
	}

	// Performs one loading step; returns true once the last step has completed
	public final boolean loadStep(int step)
	{
		// Only step 10 sets this; any step outside 0 to 10 returns false.
		boolean done = false;
		switch (step)
		{
			case 0:
				mapResource = levelResources[variant][0];
				spriteResource = levelResources[variant][1];
				tilesetResource = levelResources[variant][2];
				// Each variant has one or two background images, all loaded here.
				int count = backgroundResources[variant].length;
				backgrounds = new GameUtil[count];
				for (int index = 0; index < count; index++)
				{
					backgrounds[index] = new GameUtil(GameUtil.loadRawResourceBytes(backgroundResources[variant][index]));
				}
				break;
			case 1:
				TileLevel level = this;
				try
				{
					byte[] data = GameUtil.loadRawResourceBytes(level.mapResource);
					ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
					DataInputStream input = new DataInputStream(byteInput);
					try
					{
						// The first eight bytes are skipped, then width, height and tile-type
						// count follow as single bytes, so a map is at most 255 by 255 tiles.
						input.skip(4L);
						input.skip(4L);
						level.mapWidth = input.readUnsignedByte();
						level.mapHeight = input.readUnsignedByte();
						int tileTypeCount = input.readUnsignedByte();
						level.tileFlags = new int[tileTypeCount];
						for (int tile = 0; tile < tileTypeCount; tile++)
						{
							// Each tile-type record is 12 bytes; only the byte at offset 10, the
							// flags, is kept.
							input.skip(10L);
							level.tileFlags[tile] = input.readUnsignedByte();
							input.skip(1L);
						}
						// Tile bytes follow row by row; in a 20-wide map, column 3 of row 2 lands
						// at index 43.
						level.tileMap = new int[level.mapWidth * level.mapHeight];
						for (int row = 0; row < level.mapHeight; row++)
						{
							for (int col = 0; col < level.mapWidth; col++)
							{
								level.tileMap[col + row * level.mapWidth] = input.readUnsignedByte();
							}
						}
					}
					finally
					{
						input.close();
						byteInput.close();
					}
				}
				catch (IOException e)
				{
					// A read failure is only printed; later steps then run against whatever fields
					// were already set.
					e.printStackTrace();
				}
				break;
			case 2:
				// Opens the stream shared by steps 3 to 8; each of those consumes its own section
				// and leaves the position at the start of the next.
				rawData = GameUtil.loadRawResourceBytes(spriteResource);
				byteStream = new ByteArrayInputStream(rawData);
				dataStream = new DataInputStream(byteStream);
				break;
			case 3:
				readStarts(dataStream);
				break;
			case 4:
				readPaths(dataStream);
				break;
			case 5:
				readPickups(dataStream);
				break;
			case 6:
				readCells(dataStream);
				break;
			case 7:
				readSpawns(dataStream);
				break;
			case 8:
				readObjects(dataStream);
				break;
			case 9:
				try
				{
					// Closing the stream and dropping the buffer frees the raw bytes once every
					// section has been parsed.
					dataStream.close();
					byteStream.close();
					rawData = null;
					dataStream = null;
					byteStream = null;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case 10:
				TileLevel current = this;
				// Splits the tileset into 32 by 32 tiles; see draw for how tile values map onto
				// this array.
				current.tileImages = GameUtil.splitFrames(new GameUtil(GameUtil.loadRawResourceBytes(current.tilesetResource)), 32, 32);
				current.cameraX = 0;
				// Starts the camera at the bottom of the map: a 40-row map on a 208-pixel screen
				// gives 1280 - 208 = 1072.
				current.cameraY = (current.mapHeight << 5) - GameUtil.screenHeight;
				// One spare row covers the partial row when the camera is not tile-aligned, and a
				// second is added when the height is not a multiple of 32: 208 pixels gives 6 + 2
				// = 8 rows, and 320 gives 10 + 1 = 11.
				current.visibleRows = GameUtil.screenHeight / 32 + (GameUtil.screenHeight % 32 == 0 ? 1 : 2);
				current.visibleCols = GameUtil.screenWidth / 32 + (GameUtil.screenWidth % 32 == 0 ? 1 : 2);
				current.maxCameraX = current.mapWidth << 5;
				current.maxCameraY = current.mapHeight << 5;
				done = true;
			default:
				return done;
		}
		return done;
	}

	private final void readStarts(DataInputStream input)
	{
		try
		{
			// Each section begins with its byte length as a little-endian 16-bit value; a start
			// record is 3 bytes, so a length of 9 gives 3 starts.
			startCount = (input.readUnsignedByte() + (input.readUnsignedByte() << 8)) / 3;
			startXs = new int[startCount];
			startYs = new int[startCount];
			for (int i = 0; i < startCount; i++)
			{
				// The first byte of each record is ignored; column and row are shifted by 10 to
				// become world units of 1024 per tile.
				input.skip(1L);
				startXs[i] = input.readUnsignedByte() << 10;
				startYs[i] = input.readUnsignedByte() << 10;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private final void readPaths(DataInputStream input)
	{
		try
		{
			// The path count and every size are single bytes, so a path holds at most 255 points.
			int pathCount = input.readUnsignedByte();
			pathSizes = new int[pathCount];
			int total = 0;
			for (int i = 0; i < pathCount; i++)
			{
				pathSizes[i] = input.readUnsignedByte();
				total += pathSizes[i];
			}
			pathXs = new int[total];
			pathYs = new int[total];
			for (int i = 0; i < total; i++)
			{
				pathXs[i] = input.readUnsignedByte();
				pathYs[i] = input.readUnsignedByte();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private final void readPickups(DataInputStream input)
	{
		try
		{
			// The per-type caches are recreated on every call with room for types 0 to 9, so pickup
			// type bytes must stay within that range.
			pickupSprites = new Sprite[10];
			pickupWidths = new int[10];
			pickupHeights = new int[10];
			// Three bytes per pickup: type, column, row.
			pickupCount = (input.readUnsignedByte() + (input.readUnsignedByte() << 8)) / 3;
			pickupTypes = new int[pickupCount];
			pickupX = new int[pickupCount];
			pickupY = new int[pickupCount];
			for (int i = 0; i < pickupCount; i++)
			{
				int type = input.readUnsignedByte();
				pickupTypes[i] = type;
				// A sprite is built only for the first pickup of each type; all pickups of that
				// type share it and its animation.
				if (pickupSprites[type] == null)
				{
					GameUtil.loadAnimation(pickupSpecs[type][0], pickupSpecs[type][1]);
					pickupSprites[type] = new Sprite(pickupSpecs[type][0], pickupSpecs[type][1]);
					pickupSprites[type].play(pickupSpecs[type][2], true);
					pickupSprites[type].updateFrameBounds();
					// Width and height are copied from Sprite.frameBounds right after this sprite
					// is set up and reset; objects and effects follow the same sequence.
					pickupWidths[type] = Sprite.frameBounds[4];
					pickupHeights[type] = Sprite.frameBounds[5];
				}
				// Column times 32 plus 16 puts the pickup at the pixel centre of its tile, so
				// column 4 gives 144.
				pickupX[i] = (input.readUnsignedByte() << 5) + 16;
				pickupY[i] = (input.readUnsignedByte() << 5) + 16;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private final void readCells(DataInputStream input)
	{
		try
		{
			// Two bytes before the length are skipped. Each record is then 4 bytes: value low
			// byte, high byte, column, row.
			input.skip(2L);
			int count = (input.readUnsignedByte() + (input.readUnsignedByte() << 8)) / 4;
			cellData = new int[mapWidth * this.mapHeight];
			for (int i = 0; i < cellData.length; i++)
			{
				cellData[i] = 0;
			}
			for (int i = 0; i < count; i++)
			{
				int low = input.readUnsignedByte();
				int high = input.readUnsignedByte();
				int col = input.readUnsignedByte();
				int row = input.readUnsignedByte();
				// A later record for the same cell overwrites an earlier one; bytes 0x34 and 0x12
				// give 0x1234.
				cellData[col + row * mapWidth] = low | high << 8;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private final void readSpawns(DataInputStream input)
	{
		try
		{
			// Seven bytes per spawn: one ignored byte, then type, column, row, flags, target and
			// parameter.
			spawnCount = (input.readUnsignedByte() + (input.readUnsignedByte() << 8)) / 7;
			spawnTypes = new int[spawnCount];
			spawnXs = new int[spawnCount];
			spawnYs = new int[spawnCount];
			spawnFlags = new int[spawnCount];
			spawnTargets = new int[spawnCount];
			spawnParams = new int[spawnCount];
			for (int i = 0; i < spawnCount; i++)
			{
				input.skip(1L);
				spawnTypes[i] = input.readUnsignedByte();
				// In world units, X is the tile's horizontal middle and Y its bottom edge; column
				// 2, row 5 gives 2560 and 6144.
				spawnXs[i] = (input.readUnsignedByte() << 10) + 512;
				spawnYs[i] = (input.readUnsignedByte() << 10) + 1024;
				spawnFlags[i] = input.readUnsignedByte();
				int target = input.readUnsignedByte();
				// 255 marks "no target"
				if (target == 255)
				{
					target = -1;
				}
				spawnTargets[i] = target;
				spawnParams[i] = input.readUnsignedByte();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private final void readObjects(DataInputStream input)
	{
		try
		{
			// Four bytes are skipped before the little-endian length. Each record is 6 bytes: id,
			// an ignored byte, then 16-bit little-endian X and Y in pixels.
			input.skip(4L);
			int byteCount = input.readUnsignedByte() + (input.readUnsignedByte() << 8);
			recordCount = byteCount / 6;
			int[] records = new int[byteCount];
			for (int index = 0; index < recordCount; index++)
			{
				int base = index * 6;
				records[base] = input.readUnsignedByte();
				records[base + 1] = input.readUnsignedByte();
				records[base + 2] = input.readUnsignedByte();
				records[base + 3] = input.readUnsignedByte();
				records[base + 4] = input.readUnsignedByte();
				records[base + 5] = input.readUnsignedByte();
			}
			int record;
			// The first pass only counts each kind so that the per-instance arrays can be sized
			// exactly; id 0 maps to kind -1 and is skipped in both passes.
			for (record = 0; record < recordCount; record++)
			{
				int id = records[record * 6];
				if (objectKinds[id] == 0)
				{
					staticCount++;
				}
				else if (objectKinds[id] == 2)
				{
					objectCount++;
				}
				else if (objectKinds[id] == 1)
				{
					effectCount++;
				}
			}
			staticTypes = new int[staticCount];
			staticX = new int[staticCount];
			staticY = new int[staticCount];
			// The per-type caches use fixed sizes that match the type ranges: 66 static types, 1
			// effect type and 16 object types.
			staticImages = new GameUtil[66];
			staticWidths = new int[66];
			staticHeights = new int[66];
			int staticIndex = 0;
			effectTypes = new int[effectCount];
			effectX = new int[effectCount];
			effectY = new int[effectCount];
			effectSprites = new Sprite[1];
			effectWidths = new int[1];
			effectHeights = new int[1];
			int effectIndex = 0;
			objectX = new int[objectCount];
			objectY = new int[objectCount];
			objectTypes = new int[objectCount];
			objectHidden = new boolean[objectCount];
			objectTriggered = new boolean[objectCount];
			objectSprites = new Sprite[16];
			objectSpriteWidths = new int[16];
			objectSpriteHeights = new int[16];
			objectLeft = new int[objectCount];
			objectRight = new int[objectCount];
			objectTop = new int[objectCount];
			objectBottom = new int[objectCount];
			int objectIndex = 0;
			for (record = 0; record < recordCount; record++)
			{
				int base = record * 6;
				int id = records[base];
				if (objectKinds[id] == 2)
				{
					int type = typeIndexMap[id];
					objectTypes[objectIndex] = type;
					// Ids 1 to 9 (types 0 to 8) and type 15 start hidden, so they neither draw nor
					// collide until resetObjects shows them.
					objectHidden[objectIndex] = type == 15 || type >= 0 && id <= 9;
					objectTriggered[objectIndex] = false;
					// Bytes 0x2C and 0x01 give 300 pixels.
					objectX[objectIndex] = records[base + 2] + (records[base + 3] << 8);
					objectY[objectIndex] = records[base + 4] + (records[base + 5] << 8);
					if (objectSprites[type] == null)
					{
						GameUtil.loadAnimation(objectSpecs[type][0], objectSpecs[type][1]);
						objectSprites[type] = new Sprite(objectSpecs[type][0], objectSpecs[type][1]);
						objectSprites[type].play(objectSpecs[type][2], true);
						objectSprites[type].updateFrameBounds();
						objectSpriteWidths[type] = Sprite.frameBounds[4];
						objectSpriteHeights[type] = Sprite.frameBounds[5];
					}
					// The record gives the sprite centre; these shifts store its left and bottom
					// edges instead, which draw and the collision boxes rely on. A 32 by 48 sprite
					// at (300, 200) is stored as (284, 224).
					objectX[objectIndex] -= objectSpriteWidths[type] >> 1;
					objectY[objectIndex] += objectSpriteHeights[type] >> 1;
					// Collision box; some types use a box larger than the sprite
					if (type == 10)
					{
						// The box spreads a quarter width past each side and is 128 pixels tall,
						// centred on the sprite's vertical middle. A 32 by 32 sprite stored at
						// (100, 200) gets left 92, right 140, top 120 and bottom 248.
						objectLeft[objectIndex] = objectX[objectIndex] - objectSpriteWidths[type] / 4;
						objectRight[objectIndex] = objectLeft[objectIndex] + objectSpriteWidths[type] * 3 / 2;
						objectTop[objectIndex] = objectY[objectIndex] - objectSpriteHeights[type] / 2 - 64;
						objectBottom[objectIndex] = objectTop[objectIndex] + 128;
					}
					else if (type == 12)
					{
						// A 64 by 64 box centred on the sprite's middle point, whatever the sprite
						// size.
						objectLeft[objectIndex] = objectX[objectIndex] + (objectSpriteWidths[type] >> 1) - 32;
						objectRight[objectIndex] = objectLeft[objectIndex] + 64;
						objectTop[objectIndex] = objectY[objectIndex] - (objectSpriteHeights[type] >> 1) - 32;
						objectBottom[objectIndex] = objectTop[objectIndex] + 64;
					}
					else if (type == 11)
					{
						// Matches the sprite bounds but extends 32 pixels further to the right.
						objectLeft[objectIndex] = objectX[objectIndex];
						objectRight[objectIndex] = objectLeft[objectIndex] + objectSpriteWidths[type] + 32;
						objectTop[objectIndex] = objectY[objectIndex] - objectSpriteHeights[type];
						objectBottom[objectIndex] = objectY[objectIndex];
					}
					else
					{
						objectLeft[objectIndex] = objectX[objectIndex];
						objectRight[objectIndex] = objectLeft[objectIndex] + objectSpriteWidths[type];
						objectTop[objectIndex] = objectY[objectIndex] - objectSpriteHeights[type];
						objectBottom[objectIndex] = objectY[objectIndex];
					}
					objectIndex++;
				}
				else if (objectKinds[id] == 1)
				{
					int type = typeIndexMap[id];
					effectTypes[effectIndex] = type;
					if (effectSprites[type] == null)
					{
						GameUtil.loadAnimation(effectSpecs[type][0], effectSpecs[type][1]);
						effectSprites[type] = new Sprite(effectSpecs[type][0], effectSpecs[type][1]);
						effectSprites[type].play(effectSpecs[type][2], true);
						effectSprites[type].updateFrameBounds();
						effectWidths[type] = Sprite.frameBounds[4];
						effectHeights[type] = Sprite.frameBounds[5];
					}
					effectX[effectIndex] = records[base + 2] + (records[base + 3] << 8);
					effectY[effectIndex] = records[base + 4] + (records[base + 5] << 8);
					effectX[effectIndex] -= effectWidths[type] >> 1;
					effectY[effectIndex] += effectHeights[type] >> 1;
					effectIndex++;
				}
				else if (objectKinds[id] == 0)
				{
					int type = typeIndexMap[id];
					if (staticImages[type] == null)
					{
						// Each static image is loaded once per type and measured; draw uses the
						// sizes for culling and centring.
						staticImages[type] = new GameUtil(GameUtil.loadRawResourceBytes(staticImageKeys[type]));
						staticWidths[type] = staticImages[type].getWidth();
						staticHeights[type] = staticImages[type].getHeight();
					}
					staticTypes[staticIndex] = type;
					staticX[staticIndex] = records[base + 2] + (records[base + 3] << 8);
					staticY[staticIndex] = records[base + 4] + (records[base + 5] << 8);
					if (type == 37)
					{
						staticX[staticIndex] -= 2;
					}
					staticIndex++;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public final void draw(Graphics graphics)
	{
		Graphics g = graphics;
		TileLevel level = this;
		// The background is either the loaded image layers or, without them, a solid colour for
		// the variant.
		if (backgrounds != null)
		{
			level.backgrounds[0].draw(g, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
			if (level.backgrounds.length > 1)
			{
				// Far layer scrolls proportionally to the camera
				int parallax = level.cameraX * (level.backgrounds[1].getWidth() - GameUtil.screenWidth) / (level.maxCameraX - GameUtil.screenWidth);
				// With a 400-pixel far layer, a 176-pixel screen and a 640-pixel map, the shift is
				// cameraX * 224 / 464. At the right-hand limit, cameraX 464, the shift is 224 and
				// the layer's right edge meets the screen's.
				level.backgrounds[1].draw(g, -parallax, GameUtil.screenHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
			}
		}
		else
		{
			g.setColor(backgroundColors[level.variant]);
			g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		}
		int tileOffset;
		// Tile value 0 means empty, so most tilesets are indexed one lower than the value, while
		// variants 9 to 11 index them unshifted: tile 5 draws image 4 normally and image 5 there.
		if (variant != 9 && variant != 10 && variant != 11)
		{
			tileOffset = -1;
		}
		else
		{
			tileOffset = 0;
		}
		// First visible tile and the on-screen offset of its top-left, which is zero or negative:
		// cameraX 70 gives column 2 drawn at x -6.
		int startCol = cameraX / 32;
		int startRow = this.cameraY / 32;
		int drawX = (startCol << 5) - cameraX;
		int drawY = (startRow << 5) - this.cameraY;
		int rowStartX = drawX;
		if (startRow < 0)
		{
			startRow = 0;
		}
		if (startCol < 0)
		{
			startCol = 0;
		}
		int row = startRow;
		// Each iteration draws one tile row. After visibleRows rows the entity passes run and the
		// method returns, so entities always overlay tiles, in the order objects, effects,
		// statics, pickups.
		while (true)
		{
			int cell;
			if (row >= startRow + visibleRows)
			{
				for (int index = 0; index < objectCount; index++)
				{
					if (!objectHidden[index])
					{
						int type = objectTypes[index];
						int screenX = objectX[index] - cameraX;
						int screenY = objectY[index] - this.cameraY;
						// Stored positions are left and bottom edges, so an object is drawn when
						// part of it can be on screen horizontally and its bottom lies within the
						// screen or up to one sprite height below it.
						if (screenX > -objectSpriteWidths[type] && screenX < GameUtil.screenWidth && screenY > 0 && screenY < GameUtil.screenHeight + objectSpriteHeights[type])
						{
							objectSprites[type].draw(g, screenX, screenY);
						}
					}
				}
				for (int index = 0; index < effectCount; index++)
				{
					int screenX = effectX[index] - cameraX;
					int screenY = effectY[index] - this.cameraY;
					int type = effectTypes[index];
					if (screenX > -effectWidths[type] && screenX < GameUtil.screenWidth && screenY > 0 && screenY < GameUtil.screenHeight + effectHeights[type])
					{
						effectSprites[type].draw(g, screenX, screenY);
					}
				}
				for (int index = 0; index < staticCount; index++)
				{
					int type = staticTypes[index];
					int width = staticWidths[type];
					int height = staticHeights[type];
					// Statics keep their record point as the centre, so the half-size shifts
					// happen here at draw time rather than at load.
					int screenX = staticX[index] - cameraX - (width >> 1);
					int screenY = staticY[index] - this.cameraY + (height >> 1);
					if (screenX > -width && screenX < GameUtil.screenWidth && screenY > 0 && screenY < GameUtil.screenHeight + height)
					{
						staticImages[type].draw(g, screenX, screenY, Graphics.BOTTOM | Graphics.LEFT, 0);
					}
				}
				for (int index = 0; index < pickupCount; index++)
				{
					int type;
					if ((type = pickupTypes[index]) != -1)
					{
						int screenX = pickupX[index] - cameraX;
						int screenY = pickupY[index] - this.cameraY;
						// Pickup positions are centres, and an pickup is drawn only when its centre
						// itself is inside the screen.
						if (screenX > 0 && screenX < GameUtil.screenWidth && screenY > 0 && screenY < GameUtil.screenHeight)
						{
							pickupSprites[type].draw(g, screenX, screenY);
						}
					}
				}
				return;
			}
			// The column loop also stops once the flat index passes the end of tileMap, which ends
			// drawing past the last map row.
			for (int col = startCol; col < startCol + visibleCols && (cell = row * mapWidth + col) < mapWidth * mapHeight; col++)
			{
				int tile;
				if ((tile = tileMap[cell] & 255) != 0)
				{
					// Tile values are masked to 0 to 255 before indexing tileImages.
					tileImages[tile + tileOffset].draw(g, drawX, drawY);
				}
				drawX += 32;
			}
			drawY += 32;
			drawX = rowStartX;
			row++;
		}
	}

	public final void update(int targetX, int targetY, int frameStep)
	{
		// Sprites are shared per type, so each is advanced once per call and every instance of a
		// type shows the same frame.
		for (int i = 0; i < 10; i++)
		{
			if (pickupSprites[i] != null)
			{
				pickupSprites[i].update(frameStep);
			}
		}
		for (int i = 0; i < 16; i++)
		{
			if (objectSprites[i] != null)
			{
				objectSprites[i].update(frameStep);
			}
		}
		for (int i = 0; i < 1; i++)
		{
			if (effectSprites[0] != null)
			{
				effectSprites[0].update(frameStep);
			}
		}
		centerCamera(targetX, targetY);
	}

	public final int getMapWidth()
	{
		return mapWidth;
	}

	public final int getMapHeight()
	{
		return mapHeight;
	}

	// Maps the flag bits of the tile at a world position to a tile type code
	public final int getTileType(int worldX, int worldY)
	{
		// Shifting by 10 turns world units into tile indices; positions outside the map report 0.
		int col = worldX >> 10;
		int row = worldY >> 10;
		int cellIndex = -1;
		if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight)
		{
			cellIndex = row * mapWidth + col;
		}
		if (cellIndex <= -1)
		{
			return 0;
		}
		int tile = tileMap[cellIndex] & 255;
		int flags;
		// Bits are tested from the lowest up and the first set bit wins: flags 6 (bits 1 and 2)
		// return 1, not 4.
		if (((flags = tileFlags[tile]) & 1) != 0)
		{
			return 2;
		}
		else if ((flags & 2) != 0)
		{
			return 1;
		}
		else if ((flags & 4) != 0)
		{
			return 4;
		}
		else if ((flags & 8) != 0)
		{
			return 3;
		}
		else if ((flags & 16) != 0)
		{
			return 6;
		}
		else
		{
			return (flags & 32) != 0 ? 5 : 0;
		}
	}

	public final int worldToScreenX(int worldX)
	{
		// Shifting left 5 then right 10 divides by 32 into pixels before the camera is subtracted,
		// so 10240 gives 320; inputs must stay below 2^26, or the left shift overflows.
		return (worldX << 5 >> 10) - cameraX;
	}

	public final int worldToScreenY(int worldY)
	{
		return (worldY << 5 >> 10) - this.cameraY;
	}

	public final void centerCamera(int worldX, int worldY)
	{
		// Centres the screen on the target's pixel position, clamped to the map. On a 176-wide
		// screen with maxCameraX 640, world X 10240 (pixel 320) gives 232, while pixel 600 would
		// pass the right edge and gives 640 - 176 = 464.
		if ((worldX << 5 >> 10) - GameUtil.screenWidth / 2 < 0)
		{
			cameraX = 0;
		}
		else if ((worldX << 5 >> 10) + GameUtil.screenWidth / 2 > maxCameraX)
		{
			cameraX = maxCameraX - GameUtil.screenWidth;
		}
		else
		{
			cameraX = (worldX << 5 >> 10) - GameUtil.screenWidth / 2;
		}
		if ((worldY << 5 >> 10) - GameUtil.screenHeight / 2 < 0)
		{
			cameraY = 0;
		}
		else if ((worldY << 5 >> 10) + GameUtil.screenHeight / 2 > maxCameraY)
		{
			this.cameraY = maxCameraY - GameUtil.screenHeight;
		}
		else
		{
			this.cameraY = (worldY << 5 >> 10) - GameUtil.screenHeight / 2;
		}
	}

	// Removes the first pickup overlapping the given box and returns its type, or -1; type 8 only when hitAll is set
	public final int collectPickup(int x, int y, int width, int height, boolean hitAll)
	{
		int hit = -1;
		for (int index = 0; index < pickupCount; index++)
		{
			int type;
			if ((type = pickupTypes[index]) != -1)
			{
				// The query box is given by its bottom centre (x, y), while pickups are stored by
				// centre; both are turned into edges before the overlap test.
				int bottom = y;
				int top = y - height;
				int left;
				int right = (left = x - (width >> 1)) + width;
				int pickupBottom;
				int pickupTop = (pickupBottom = pickupY[index] + (pickupHeights[type] >> 1)) - pickupHeights[type];
				int pickupLeft;
				int pickupRight = (pickupLeft = pickupX[index] - (pickupWidths[type] >> 1)) + pickupWidths[type];
				if ((pickupLeft <= right || pickupRight >= left) && (pickupTop <= bottom || pickupBottom >= top) && ((pickupLeft >= left && pickupLeft <= right) || (pickupRight >= left && pickupRight <= right) || (pickupLeft < left && pickupRight > right)) && ((pickupTop >= top && pickupTop <= bottom) || (pickupBottom >= top && pickupBottom <= bottom) || (pickupTop < top && pickupBottom > bottom)))
				{
					// An overlapping type 8 pickup without hitAll ends the search and returns -1,
					// leaving every pickup in place.
					if (type != 8 || hitAll)
					{
						hit = type;
						// Marking the slot -1 removes the pickup from drawing and from later hits
						// without shrinking the arrays.
						pickupTypes[index] = -1;
						break;
					}
					break;
				}
			}
		}
		return hit;
	}

	public final int collideObjects(int worldX, int worldY, int height)
	{
		int result = -1;
		// The tested point is the world position in pixels, raised by half of height, which is
		// already in pixels: world (10240, 6400) with height 40 gives (320, 180).
		int pointX = worldX << 5 >> 10;
		int pointY = (worldY << 5 >> 10) - (height >> 1);
		// Every object is checked, and the result is the type of the last one that matched, or -1.
		for (int index = 0; index < objectCount; index++)
		{
			if (!objectHidden[index] && pointX > objectLeft[index] && pointX < objectRight[index] && pointY > objectTop[index] && pointY < objectBottom[index])
			{
				switch (objectTypes[index])
				{
					// Type 11 reports only its first contact and records the trigger point; later
					// contacts leave the result unchanged.
					case 11:
						if (!objectTriggered[index])
						{
							triggerX = objectLeft[index] + objectRight[index] >> 1;
							triggerY = objectBottom[index];
							result = objectTypes[index];
							objectTriggered[index] = true;
						}
						break;
					// Type 14 reports once and then hides, so it is neither drawn nor matched
					// again until resetObjects.
					case 14:
						if (!objectTriggered[index])
						{
							result = objectTypes[index];
							objectHidden[index] = true;
							objectTriggered[index] = true;
						}
						break;
					// Other types report on every call while the point is inside their box.
					default:
						result = objectTypes[index];
						break;
				}
			}
		}
		return result;
	}

	public final void resetObjects()
	{
		// Makes every object visible again, including those that started hidden; triggered flags
		// keep their values.
		for (int i = 0; i < objectCount; i++)
		{
			objectHidden[i] = false;
		}
	}

	public final int getCellData(int col, int row)
	{
		// Column and row are in tiles; positions outside the checked bounds return 0.
		if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight)
		{
			return cellData[col + row * mapWidth];
		}
		else
		{
			return 0;
		}
	}

	public final int getSpawnCount()
	{
		return spawnCount;
	}

	public final int getSpawnType(int index)
	{
		// No bounds check here; the index must be below getSpawnCount.
		return spawnTypes[index];
	}

	public final int getSpawnX(int index)
	{
		return spawnXs[index];
	}

	public final int getSpawnY(int index)
	{
		return spawnYs[index];
	}

	public final int getSpawnParam(int index)
	{
		return spawnParams[index];
	}

	public final int getSpawnTarget(int index)
	{
		return spawnTargets[index];
	}

	public final int getStartX()
	{
		// Returned in world units of 1024 per tile.
		return startXs[0];
	}

	public final int getStartY()
	{
		return startYs[0];
	}

	public final int getMaxCameraY()
	{
		return maxCameraY;
	}

	public final boolean isSpecial()
	{
		// True for the last variant of each group of four; each group shares a tileset and its
		// backgrounds.
		return variant == 3 || variant == 7 || variant == 11 || variant == 15;
	}

	public final int getPathSize(int path)
	{
		return pathSizes[path];
	}

	// Path points are tiles; like the spawns they stand at the middle and bottom of their tile.
	public final int getPathX(int path, int point)
	{
		return (pathXs[getPathStart(path) + point] << 10) + 512;
	}

	public final int getPathY(int path, int point)
	{
		return (pathYs[getPathStart(path) + point] << 10) + 1024;
	}

	private int getPathStart(int path)
	{
		int start = 0;
		for (int i = 0; i < path; i++)
		{
			start += pathSizes[i];
		}
		return start;
	}

	public final boolean isSafe()
	{
		// The boss levels: there a guarding enemy only staggers under a blow.
		return isSpecial();
	}

	public final int getTriggerX()
	{
		return triggerX;
	}

	public final int getTriggerY()
	{
		return triggerY;
	}

	public final void release()
	{
		// Each sprite frame activated while loading is deactivated with the same spec values
		// before its sprite is dropped.
		for (int i = 0; i < 10; i++)
		{
			if (pickupSprites[i] != null)
			{
				GameUtil.releaseAnimation(pickupSpecs[i][0], pickupSpecs[i][1]);
				pickupSprites[i] = null;
			}
		}
		// pickupSprites is static, so this also clears it for any other TileLevel.
		pickupSprites = null;
		pickupTypes = null;
		pickupX = null;
		pickupY = null;
		pickupWidths = null;
		pickupHeights = null;
		for (int i = 0; i < tileImages.length; i++)
		{
			tileImages[i] = null;
		}
		tileImages = null;
		tileFlags = null;
		tileMap = null;
		startXs = null;
		startYs = null;
		spawnTypes = null;
		spawnXs = null;
		spawnYs = null;
		spawnFlags = null;
		spawnTargets = null;
		spawnParams = null;
		for (int i = 0; i < 16; i++)
		{
			if (objectSprites[i] != null)
			{
				GameUtil.releaseAnimation(objectSpecs[i][0], objectSpecs[i][1]);
				objectSprites[i] = null;
			}
		}
		objectSprites = null;
		objectX = null;
		objectY = null;
		objectTypes = null;
		objectSpriteWidths = null;
		objectSpriteHeights = null;
		objectLeft = null;
		objectRight = null;
		objectTop = null;
		objectBottom = null;
		for (int i = 0; i < 1; i++)
		{
			if (effectSprites[0] != null)
			{
				GameUtil.releaseAnimation(effectSpecs[0][0], effectSpecs[0][1]);
				effectSprites[0] = null;
			}
		}
		effectTypes = null;
		effectSprites = null;
		effectX = null;
		effectY = null;
		effectWidths = null;
		effectHeights = null;
		for (int i = 0; i < 66; i++)
		{
			staticImages[i] = null;
		}
		staticImages = null;
		staticTypes = null;
		staticX = null;
		staticY = null;
		staticWidths = null;
		staticHeights = null;
		pathSizes = null;
		pathXs = null;
		pathYs = null;
		cellData = null;
		if (backgrounds != null)
		{
			for (int i = 0; i < backgrounds.length; i++)
			{
				backgrounds[i] = null;
			}
			backgrounds = null;
		}
		// Asks for a collection now that the images and arrays are unreferenced; the level cannot
		// be drawn or queried afterwards.
		System.gc();
	}
}
