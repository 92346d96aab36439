/*
 * Moves one object on a 16-pixel tile grid: an NPC, item, trigger point or the hero, chosen by its
 * kind value. Each update ticks the animation, then movement, then random wandering. Movement is a
 * state machine (READY, MOVING, STOPPING). Commands are accepted only when READY; otherwise they
 * are queued, and a stop always lets the actor finish its current tile. Tile coordinates jump to
 * the target tile as a step begins, after canEnter checks walkability and other actors, while the
 * pixel position catches up 2 pixels per tick. Each actor stays registered in the scene's per-row
 * vectors under its tileY, and the hero's arrival on a tile calls back into the scene.
 */
package com.evralix.rpg004;

import com.evralix.comm.ImageSet;
import com.evralix.comm.Painter;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * 地图上的活动对象
 */
public class MapActor {
	// 命令
	public static final short CMD_IDLE = 0;
	public static final short CMD_UP = 1;
	public static final short CMD_DOWN = 2;
	public static final short CMD_LEFT = 3;
	public static final short CMD_RIGHT = 4;
	public static final short CMD_STOP = 5;
	// 朝向
	public static final short FACING_UP = 1;
	public static final short FACING_DOWN = 2;
	public static final short FACING_LEFT = 3;
	public static final short FACING_RIGHT = 4;
	// 动画帧序列
	public static final byte FRAMES_DEFAULT[] =
		{ 0, 1 };
	/**
	 * Frame arrays hold sprite frame indices. paint takes them modulo the sprite's frame count.
	 */
	public static final byte FRAMES_SINGLE[] =
		{ 0 };
	// 道具
	public static final byte[] FRAMES_FIXED = { 0 };
	public static final byte[] FRAMES_ALT = { 1 };
	// 向下走
	public static final byte FRAMES_DOWN[] =
		{ 0, 1 };
	// 向上走
	public static final byte FRAMES_UP[] =
		{ 2, 3 };
	// 向左走
	public static final byte FRAMES_LEFT[] =
		{ 4, 5 };
	// 向右走
	public static final byte FRAMES_RIGHT[] =
		{ 6, 7 };

	// 等待
	public static final byte FRAMES_IDLE[] =
		{ 0 };
	// 向上看
	public static final byte FRAMES_LOOK_UP[] =
		{ 2 };
	// 向左看
	public static final byte FRAMES_LOOK_LEFT[] =
		{ 4 };
	// 向右看
	public static final byte FRAMES_LOOK_RIGHT[] =
		{ 6 };

	public static final byte FRAMES_TALK_DOWN[] =
		{ 0 };
	public static final byte FRAMES_TALK_UP[] =
		{ 2 };
	public static final byte FRAMES_TALK_LEFT[] =
		{ 4 };
	public static final byte FRAMES_TALK_RIGHT[] =
		{ 6 };
	
	/**
	 * (x & 15) == 0 means x is a multiple of 16, so the actor is exactly on a tile boundary.
	 */
	private static final short PIXEL_MASK = 15;

	// 状态.移动中
	private static final short STATE_MOVING = 1;
	
	// 状态.停止中
	private static final short STATE_STOPPING = 2;

	// 状态.准备
	private static final short STATE_READY = 3;
	
	/**
	 * Shared by every actor and seeded from the clock.
	 */
	private static final Random RANDOM = new Random(System.currentTimeMillis());

	/**
	 * READY accepts commands. MOVING keeps stepping from tile to tile. STOPPING keeps moving until
	 * tile-aligned, then returns to READY.
	 */
	private short state = STATE_READY;
	private short facing;
	private boolean active = true;
	private ImageSet sprite;
	private TownScene townScene;
	private String name; //名字
	
	/**
	 * While a step is in progress this is already the destination tile. Collision checks and row
	 * membership use it.
	 */
	private short tileX;
	private short tileY;

	/**
	 * The tile whose arrival was last handled. A mismatch at an aligned pixel position marks a
	 * newly reached tile.
	 */
	private short lastTileX;
	private short lastTileY;

	protected int pixelX;
	protected int pixelY;

	/**
	 * Per-tick pixel delta: 0 or ±2, so one tile takes 8 ticks.
	 */
	private short stepX;
	private short stepY;
	// 动画片块
	private byte[] frames = FRAMES_IDLE;
	/**
	 * Starts as DOWN so interact has a direction before any key press; interact throws on any
	 * other value.
	 */
	private short lastCommand = CMD_DOWN;

	private short kind; //种类: 1 对话NPC, 2 道具, 3 触发点, 4 主角

	private boolean loopFrames;
	private short frameIndex;
	/**
	 * Ticks each animation frame is held.
	 */
	private short frameDelay = 4;
	private short frameCounter = 1;
	private boolean randomMove;
	/**
	 * Ticks until the next random command, from 16 to 31.
	 */
	private short wanderTimer = randomInterval();
	/**
	 * The latest command received while not READY, replayed when a stop completes.
	 */
	private short pendingCommand = CMD_IDLE;

	/**
	 * Only kind 1 may wander. The pixel position is the tile times 16, so tile (3,5) starts at
	 * (48,80). The actor is added to row ty, so the scene's actorsByRow must already cover that
	 * row.
	 */
	public MapActor(String name, ImageSet is, TownScene scn, int tx, int ty,
			short type, boolean randMove) {
		townScene = scn;
		sprite = is;

		tileX = (short) tx;
		tileY = (short) ty;

		lastTileX = tileX;
		lastTileY = tileY;

		this.name = name;
		kind = type;

		if (randMove && type != 1)
			throw new RuntimeException("randMove and not NPC");

		this.randomMove = randMove;

		//直接乘16 保持每格16px
		pixelX = tx * 16;
		pixelY = ty * 16;

		scn.actorsByRow[ty].addElement(this);
	}

	/**
	 * Inactive actors are not drawn. A sprite wider than 16 is centred on its tile, and a taller
	 * one stands on the tile's bottom edge. For example, a 24x32 sprite at (48,80) with a zero map
	 * offset draws at (44,64).
	 */
	public void paint(Painter g) {
		if (!active)
			return;

		// frameIndex is -1 between setFrames and the next advanceFrame, which is drawn as frame 0.
		short index = (frameIndex < 0) ? 0 : frameIndex;

		sprite.draw(
				// 横坐标 = 像素x - 地图x - (NPC宽- 16)/2
				pixelX - townScene.map.getOffsetX() - (sprite.getFrameWidth()-16)/2,
				// 纵坐标 = 像素y-(对象高-16) -地图y
				pixelY - (sprite.getFrameHeight()-16) - townScene.map.getOffsetY(),
				// 绘图对象
				g,
				// 动画ID
				(frames[index] % sprite.getFrameCount()));
	}

	/**
	 * Moves to the next frame once every frameDelay calls. At the end of the array it wraps when
	 * looping and otherwise holds the last frame. Because setFrames leaves the counter at 1, the
	 * first call after it goes straight from -1 to 0.
	 */
	private void advanceFrame() {
		--frameCounter;
		if (frameCounter > 0)
			return;

		frameCounter = frameDelay;
		++frameIndex;

		if (frameIndex == frames.length)
			if (loopFrames)
				frameIndex = 0;
			else
				frameIndex--;
	}

	private void updateMovement() {
		// Arrival handling runs once per newly reached tile. findTrigger only returns a trigger
		// for the hero, and finding one skips movement for this tick.
		if (((pixelX & PIXEL_MASK) == 0) && ((pixelY & PIXEL_MASK) == 0)
				&& (tileX != lastTileX || tileY != lastTileY)) {
			lastTileX = tileX;
			lastTileY = tileY;
			MapActor trigger = findTrigger(tileX, tileY);
			if (trigger != null) {
				townScene.onActorTouched(trigger);
				return;
			} else {
				townScene.runPendingScript();
			}

		}

		switch (state) {
		case STATE_STOPPING:
			// When not yet aligned, STOPPING falls through into the MOVING case, so the actor
			// walks on to the tile boundary before halting.
			if (((pixelX & PIXEL_MASK) == 0) && ((pixelY & PIXEL_MASK) == 0)) {
				state = STATE_READY;
				stepY = stepX = 0;

				// The state is READY again, so the queued command can now start a move.
				if (pendingCommand != CMD_IDLE) {
					setCommand(pendingCommand);
					break;
				}

				// Idle frames follow the last facing. For facing 0 (never commanded) the current
				// frames are kept.
				switch (facing) {
				case FACING_UP:
					setFrames(FRAMES_LOOK_UP, true);
					break;
				case FACING_DOWN:
					setFrames(FRAMES_IDLE, true);
					break;
				case FACING_LEFT:
					setFrames(FRAMES_LOOK_LEFT, true);
					break;
				case FACING_RIGHT:
					setFrames(FRAMES_LOOK_RIGHT, true);
					break;
				}
				break; // switch()
			}
		case STATE_MOVING:
			// At each tile boundary the next tile is claimed before any pixel moves. If it is
			// blocked, the method returns, the state stays MOVING and the check repeats every
			// tick.
			if (((pixelX & PIXEL_MASK) == 0) && ((pixelY & PIXEL_MASK) == 0)) {
				switch (facing) {
				case FACING_UP:
					if (canEnter(tileX, tileY - 1)) {
						tileY -= 1;
						// Only vertical steps change row membership, because rows are indexed by
						// tileY.
						moveToRow(tileY + 1, tileY);
					} else
						return;
					break;
				case FACING_DOWN:
					if (canEnter(tileX, tileY + 1)) {
						tileY += 1;
						moveToRow(tileY - 1, tileY);
					} else
						return;
					break;
				case FACING_LEFT:
					if (canEnter(tileX - 1, tileY))
						tileX -= 1;
					else
						return;
					break;
				case FACING_RIGHT:
					if (canEnter(tileX + 1, tileY))
						tileX += 1;
					else
						return;
					break;
				}
			}

			// Example: moving right from pixel 48, tileX goes from 3 to 4 at once, then pixelX
			// runs 50, 52, up to 64 over 8 ticks.
			pixelX += stepX;
			pixelY += stepY;
			break;
		}
	}

    /**
     * Picks i from 1 to 10. Values 1 to 4 are directions (10% each); 5 to 10 all become CMD_STOP
     * (60%).
     */
    private short randomStep()
    {
        int i = Math.abs(RANDOM.nextInt()) % 10 + 1;
        return i <= 5 ? (short)i : 5;
    }
	private short randomInterval()
	{
		return (short)(Math.abs(RANDOM.nextInt()) % 0x10 + 0x10);
	}
	/**
	 * When the timer expires, the actor is stopped first, which leaves it not READY. The random
	 * command is therefore queued and starts once the actor is tile-aligned.
	 */
	private void updateWander()
	{
		if(!randomMove || !active)
			return;
		wanderTimer--;
		if(wanderTimer<=0)
		{
			wanderTimer = randomInterval();
			setCommand(CMD_STOP);
			setCommand(randomStep());
		}
	}
	/**
	 * The order matters: animation, then movement (which may fire scene scripts), then wandering.
	 */
	public void update() {
		advanceFrame();
		updateMovement();
		updateWander();
	}

    /**
     * STOP clears the queue and enters STOPPING even from READY; the next updateMovement then
     * returns to READY with idle frames. While moving, each new command replaces the queued one.
     * From READY, a direction sets the step and walking frames. setFrames is called before state
     * becomes MOVING so it isn't ignored.
     */
    public void setCommand(short command) {
        if(command == CMD_STOP)
        {
            pendingCommand = CMD_IDLE;
            // Any queued command is discarded.
            state = STATE_STOPPING;
            return;
        }
        if(state != STATE_READY)
        {
            pendingCommand = command;
            return;
        }
        lastCommand = command;
		switch (command) {
		case CMD_UP:
			stepY = -2;
			setFrames(FRAMES_UP, true);
			state = STATE_MOVING;
			break;
		case CMD_DOWN:
			stepY = 2;
			setFrames(FRAMES_DOWN, true);
			state = STATE_MOVING;
			break;
		case CMD_LEFT:
			stepX = -2;
			setFrames(FRAMES_LEFT, true);
			state = STATE_MOVING;
			break;
		case CMD_RIGHT:
			stepX = 2;
			setFrames(FRAMES_RIGHT, true);
			state = STATE_MOVING;
			break;
		default:
			break;
		}

		facing = command;
	}
	//设置动画
	public void setFrames(byte values[], boolean loop) {
        if(state != STATE_READY)
            return;
		frames = values;
		loopFrames = loop;
		frameIndex = -1;
		frameCounter = 1;
	}

    /**
     * A tile can be entered if it is inside the map, its tile value is walkable, and no active
     * interactable actor sits at that column in that row. Triggers and inactive actors never
     * block. When the hero bumps an NPC, or any actor bumps the hero, the NPC or the moving actor
     * is reported to the scene with onActorBlocked.
     */
    private boolean canEnter(int tx, int ty)
    {
    	if(ty < 0 || ty >= townScene.map.getMapData().length)
            return false;
        if(tx < 0 || tx >= townScene.map.getMapData()[ty].length)
            return false;
        if(!townScene.walkable[townScene.map.getMapData()[ty][tx]])
            return false;
        Vector actors = townScene.actorsByRow[ty];
        if(actors.size() == 0)
            return true;
        Enumeration enums = actors.elements();
        MapActor actor;
        do
        {
            if(!enums.hasMoreElements())
                return true;
            actor = (MapActor)enums.nextElement();
        } while(!actor.isInteractable() || actor.tileX != tx);
        if(actor.getKind() == 1 && getKind() == 4)
        {
            townScene.onActorBlocked(actor);
        } else
        {
            if(actor.getKind() == 4)
            {
            	townScene.onActorBlocked(this);
            }
        }
        return false;
    }
	/**
	 * Keeps the invariant that an actor is listed in exactly the row of its tileY. It throws if
	 * the actor was not in the old row.
	 */
	private void moveToRow(int yFrom, int yTo) {
		// 检测
		if (!(townScene.actorsByRow[yFrom].removeElement(this)))
			throw new RuntimeException("moveToRow()");

		townScene.actorsByRow[yTo].addElement(this);
	}
	
    private MapActor findTrigger(int tx, int ty)
    {
        // Only the hero sets off triggers.
        if(this != townScene.hero)
            return null;
        Vector vector = townScene.actorsByRow[ty];
        if(vector.size() == 0)
            return null;
        for(Enumeration enums = vector.elements(); enums.hasMoreElements();)
        {
            MapActor actor = (MapActor)enums.nextElement();
            // A trigger is an active actor that is not interactable, such as kind 3.
            if(!actor.isInteractable() && actor.tileX == tx && actor.active)
                return actor;
        }
        return null;
    }
    public int getPixelX()
    {
        return pixelX;
    }

    public int getPixelY()
    {
        return pixelY;
    }

    public int getTileX()
    {
        return tileX;
    }

    public int getTileY()
    {
        return tileY;
    }

    public int getSpriteWidth()
    {
        return sprite.getFrameWidth();
    }

    public int getSpriteHeight()
    {
        return sprite.getFrameHeight();
    }
    public String getName()
    {
        return name;
    }
    /**
     * The last direction accepted while READY. interact uses it as the hero's facing.
     */
    public short getCommand()
    {
        return lastCommand;
    }
    /**
     * Kinds 1, 2 and 4 can interact only while active. Kind 3 (and the default 0) never can.
     */
    public boolean isInteractable()
    {
        return active && (kind == 4 || kind == 1 || kind == 2);
    }
    public short getKind()
    {
        return kind;
    }
	/**
	 * Also issues a stop. Callers that need frames set must call setFrames first.
	 */
	public void setActive(boolean b) {
		active = b;
        setCommand(CMD_STOP);
	}
}
