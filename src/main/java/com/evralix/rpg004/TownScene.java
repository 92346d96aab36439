/*
 * Plays the walkable town map. It loads a binary map file, including its embedded entity list,
 * places the hero and, each tick, updates the hero and then the NPCs before centring the camera on
 * the hero. Actors are kept in one vector per map row, and that vector set drives both collision
 * and row-by-row drawing. Keys either move the hero, interact with the tile it faces, or open the
 * command menu (which uses this class as its list model) or the pause menu. Interactions, blocked
 * moves and tile arrivals hand control to the ScriptScene, run modally. A save holds the script
 * state, the map path and the hero's tile, in the "game" record store.
 */
package com.evralix.rpg004;

import com.evralix.comm.AnimatedWidget;
import com.evralix.comm.Component;
import com.evralix.comm.ImageSet;
import com.evralix.comm.KeyEventQueue;
import com.evralix.comm.ListBox;
import com.evralix.comm.ListModel;
import com.evralix.comm.Painter;
import com.evralix.comm.SceneManager;
import com.evralix.comm.StringListModel;
import com.evralix.comm.TextBox;
import com.evralix.comm.TileMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 场景类
 */
public class TownScene extends Component implements ListModel {

	// 常量
	private static final short PIVOT_X = 80;
	/**
	 * The camera offset is the hero's pixel position minus this pivot, so the hero is drawn at
	 * screen (80,96).
	 */
	private static final short PIVOT_Y = 96;
	/**
	 * 13 rows of 16 pixels cover the 208-pixel screen height.
	 */
	private static final short VISIBLE_ROWS = 13;
	/**
	 * Bits in each tile's event byte: blocked marks an unwalkable tile, and entrance marks the
	 * tile value passed to TileMap.
	 */
	private static final short FLAG_BLOCKED = 0x1;
	private static final short FLAG_ENTRANCE = 0x2;
	private static final String SAVE_STORE_NAME = "game";
	/**
	 * 地图
	 */
	protected TileMap map;
	/**
	 * 图片缓存
	 */
	private Hashtable imageCache = new Hashtable(10);
	/**
	 * Uses this scene as its ListModel: size, getItem and handleKey(int,int) supply its entries
	 * and behaviour.
	 */
	private ListBox commandMenu = new ListBox(AnimatedWidget.H_NONE | AnimatedWidget.V_TOP, this,
			ListBox.ALIGN_CENTER);
	/**
	 * 暂停菜单项
	 */
	private static final String[] PAUSE_ITEMS = { "返回游戏", "主菜单", "空空空空", "退出游戏" };
	/**
	 * 暂停菜单
	 */
	private ListBox pauseMenu = new ListBox(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER,
			new StringListModel(PAUSE_ITEMS), ListBox.ALIGN_CENTER);
	private static final String[] MENU_ITEMS = { "物品", "状态", "保存" };
	/**
	 * 文本盒
	 */
	public TextBox messageBox;
	/**
	 * Updated in array order after the hero. Stays null on maps with no entity string.
	 */
	private MapActor[] npcs;
	/**
	 * Indexed by a tile's value from the map data.
	 */
	protected boolean[] walkable;
	/**
	 * One vector per map row, holding every actor whose tileY is that row.
	 */
	protected Vector[] actorsByRow;
	protected MapActor hero;
	ScriptScene script;
	/**
	 * Recorded only after a map loads successfully, and written into saves.
	 */
	private String currentMap ;
	/**
	 * 脚本结束后是否返回主菜单
	 */
	boolean exitToMenu = false;
	/**
	 * 获取图片集，没有则创建并缓存
	 */
	public ImageSet getImageSet(String path) {
		// Each distinct path is loaded once per map.
		if (!imageCache.containsKey(path))
			imageCache.put(path, new ImageSet(path));
		return (ImageSet) imageCache.get(path);
	}

	private void clearState() {
		map = null;
		npcs = null;
		actorsByRow = null;
		hero = null;
		imageCache.clear();
	}

	/**
	 * Splits on ';'. "a;b;c" gives [a,b,c]. A trailing separator adds no empty entry ("a;b;" gives
	 * [a,b]), but a leading one does (";a" gives ["", a]). An empty string gives [""].
	 */
	private String[] splitSemicolons(String s) {
		int start = 0;

		Vector parts = new Vector(10);

		do {
			int index;

			index = s.indexOf(';', start);

			if (index == -1) {
				parts.addElement(s.substring(start));
				break;
			}

			parts.addElement(s.substring(start, index));
			start = index + 1;
		} while (start != s.length());

		String[] result = new String[parts.size()];

		parts.copyInto(result);

		return result;
	}

	/**
	 * Each entry has a type letter, then a name, then "(tx,ty)", then an image path starting at
	 * its first '/'. "Aguard(3,5)/img/g.bsu" gives kind 1, name guard, tile (3,5) and image
	 * "/img/g.bsu". A and D make NPCs that are active only if the script variable of that name is
	 * set, and D also wanders. B makes an item showing the alternate frame when its switch is on.
	 * C makes a trigger with one or two animation frames. Any other letter gives kind 0 with null
	 * frames.
	 */
	private void loadNpcs(String s) {
		String[] entries = splitSemicolons(s);

		npcs = new MapActor[entries.length];

		for (int i = 0; i < npcs.length; i++) {
			String field = entries[i];

			// 解析字段
			String typeCode = field.substring(0, 1);
			String name = field.substring(1, field.indexOf('('));
			int tx = Integer
					.parseInt(field.substring(field.indexOf('(') + 1, field
							.indexOf(',')));
			int ty = Integer
					.parseInt(field.substring(field.indexOf(',') + 1, field
							.indexOf(')')));
			// 获取
			ImageSet is = getImageSet(field.substring(field.indexOf('/')));

			// 默认值
			short type = 0;
			byte[] frames = null;
			// 是否激活
			boolean isActive = true;
			// 随机移动
			boolean randMove = false;
			if (typeCode.equals("A")) {// NPC
				type = 1;
				frames = MapActor.FRAMES_IDLE;
				isActive = script.isVariableSet(name);

			}
			if (typeCode.equals("D")) {
				type = 1;
				frames = MapActor.FRAMES_IDLE;
				isActive = script.isVariableSet(name);
				randMove = true;
			} else if (typeCode.equals("B")) {// 道具
				type = 2;
				if (script.isSwitchOn(name))
					frames = MapActor.FRAMES_ALT;
				else
					frames = MapActor.FRAMES_FIXED;
			} else if (typeCode.equals("C")) {// 触发点
				type = 3;
				frames = is.getFrames().length == 1 ? MapActor.FRAMES_SINGLE
						: MapActor.FRAMES_DEFAULT;
			}

			npcs[i] = new MapActor(name, is, this, tx, ty, type, randMove);
			// setFrames must come before setActive, because setActive issues a stop that leaves
			// the actor non-READY and setFrames would then be ignored.
			npcs[i].setFrames(frames, true);
			npcs[i].setActive(isActive);
		}
	}
	/**
	 * The map file layout is: a short tileset-string length, then tile width and height bytes.
	 * Next come UTF-8 tileset names separated by ';', a short entity-string length with its bytes,
	 * and short width and height. After those are height rows of width tile bytes, then a short
	 * event count and one flag byte per tile value.
	 */
	private void loadMap(String path) throws IOException {
		DataInputStream in = new DataInputStream(getClass()
				.getResourceAsStream(path));
		try {
			short tilesetStringLength = in.readShort();
			byte w = in.readByte();
			byte h = in.readByte();
			
			byte[] buf = new byte[tilesetStringLength];
			in.readFully(buf);
			String tilesetsString = new String(buf, "UTF-8");
			
			ImageSet tileset = new ImageSet(splitSemicolons(tilesetsString), w, h);

			short entityStringLength = in.readShort();
			if (entityStringLength != 0) {
				buf = new byte[entityStringLength];
				in.readFully(buf);
			}
			
			short mapWidth = in.readShort();
			short mapHeight = in.readShort();
			// Row-major: mapData[y][x].
			byte[][] mapData = new byte[mapHeight][mapWidth];
			for (int i = 0; i < mapData.length; i++) {
				in.readFully(mapData[i]);
			}
			
			short eventLength = in.readShort();
			this.walkable = new boolean[eventLength];
			short entrance = 0;
			for (short i = 0; i < eventLength; i++) {
				byte event = in.readByte();
				if ((event & FLAG_BLOCKED) != 0)
					this.walkable[i] = false;
				else
					this.walkable[i] = true;
				// The last tile value carrying the entrance flag wins; the value is 0 when none
				// carries it.
				if ((event & FLAG_ENTRANCE) != 0)
					entrance = i;
			}
			
			// The row vectors must exist before loadNpcs, because every MapActor constructor adds
			// itself to one.
			this.actorsByRow = new Vector[mapData.length];
			for (int i = 0; i < actorsByRow.length; i++)
				this.actorsByRow[i] = new Vector();
			this.map = new TileMap(tileset, mapData, entrance);

			if (entityStringLength != 0) {
				String entityString = new String(buf, "UTF-8");
				loadNpcs(entityString);
			}
		} finally {
			in.close();
		}
	}
	/**
	 * Wipes the previous map's actors and image cache, loads the new map, then creates the hero.
	 * The hero is created after the NPCs, so in its row it is painted after them.
	 */
	protected void enterMap(String path,int tx,int ty)
	{
		clearState();
		try
		{
			loadMap(path);
			currentMap = path;
		} catch(IOException ex)
		{
			throw new RuntimeException("IOException" + ex.getMessage());
		}
		//创建主角
		ImageSet is =getImageSet("/img/role1.bsu");
	
		hero = new MapActor(null, is, this, tx, ty,(short) 4,false);
		centerCamera(hero);
	}
	/**
	 * Example: a hero at pixel (128,160) gives the offset (48,64).
	 */
	private void centerCamera(MapActor actor) {
		map.setOffset(actor.getPixelX() - PIVOT_X, actor.getPixelY() - PIVOT_Y);
	}

	/**
	 * Registers itself as Game.townScene and creates the script scene bound to it.
	 */
	public TownScene() {
		messageBox = new TextBox(AnimatedWidget.H_NONE | AnimatedWidget.V_CENTER, 2);
		Game.townScene = this;
		script = new ScriptScene(this);
		
		commandMenu.autoSize(3,0);
		commandMenu.align(AnimatedWidget.H_LEFT | AnimatedWidget.V_CENTER, 10, 0);
		
		messageBox.setWidth(168);
		messageBox.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_BOTTOM, 0, 4);
		
		pauseMenu.autoSize(4,0);
		pauseMenu.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER, 0, 4);

	}
	/**
	 * The gold window is attached as a child of the command menu, then the menu is pushed.
	 */
	private void showGoldWindow()
	{
		AnimatedWidget gold = new AnimatedWidget(0, 0, 174, 0,
				AnimatedWidget.H_NONE | AnimatedWidget.V_TOP);
		gold.setItems(new String[][] { { "金钱:" + script.gold, null, null } });
        gold.setRowCount(1);
        gold.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_BOTTOM, 0, 10);
        commandMenu.setChildren(new AnimatedWidget[] {gold});
		SceneManager.getInstance().pushScene(commandMenu);
	}
	public void enterTown()
	{
		enterMap("/map/town.map", 8, 10); //加载主城
	}
	/**
	 * Reads the fields in the order saveGame writes them. The script state is loaded before
	 * enterMap because loadNpcs consults script variables and switches. Returns false when no save
	 * exists; other failures throw.
	 */
	public boolean loadGame()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(SAVE_STORE_NAME, false);
			byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
			script.loadState(din);
			enterMap(din.readUTF(), din.readInt(), din.readInt());
			din.close();
			rs.closeRecordStore();
			return true;
		} catch(RecordStoreNotFoundException exception)
		{
			return false;
		} catch(Exception exception)
		{
			throw new RuntimeException(exception.getMessage());
		}
	}
	
	/**
	 * Keeps a single record, overwriting the newest one or adding the first. The store is closed
	 * in the finally block even when writing fails.
	 */
	public void saveGame()
	{
		try
	        {
	            ByteArrayOutputStream bout = new ByteArrayOutputStream();
	            DataOutputStream dout = new DataOutputStream(bout);
	            script.saveState(dout);
	            dout.writeUTF(currentMap);
	            dout.writeInt(hero.getTileX());
	            dout.writeInt(hero.getTileY());
	            dout.flush();
	            byte record[] = bout.toByteArray();
	            
	            RecordStore rs = RecordStore.openRecordStore(SAVE_STORE_NAME, true);
	            try {
	            if(rs.getNumRecords() != 0)
	            {
	                rs.setRecord(rs.getNextRecordID() - 1, record, 0, record.length);
	            } else
	            {
	                rs.addRecord(record, 0, record.length);
	            }
	            dout.close();
	            } finally {
	            rs.closeRecordStore();
	            }
	            return;
	        }
	        catch(Exception exception)
	        {
	            throw new RuntimeException(exception.getMessage());
	        }
	}
	/**
	 * Any pointer action only stops the hero.
	 */
	public void handlePointer(int i) {
        hero.setCommand(MapActor.CMD_STOP);
    }
	/**
	 * Movement keys go through setCommand, so a key pressed mid-step is queued until the hero
	 * reaches the next tile.
	 */
	public void handleKey(int keyCode) {
		switch (keyCode) {
		case KeyEventQueue.KEY_1:
		case KeyEventQueue.KEY_FIRE: //确定
			interact();
			break;
		case KeyEventQueue.KEY_GAME_A:	//菜单
			showGoldWindow();
			break;
		case KeyEventQueue.KEY_GAME_B: //暂停菜单
			Game game = (Game)SceneManager.getInstance();
			// Refreshes the music entry so it shows the player's current on/off state.
			PAUSE_ITEMS[2] = game.getMusicLabel();
			SceneManager.getInstance().pushScene(pauseMenu);
			break;
		case KeyEventQueue.KEY_UP:
			hero.setCommand(MapActor.CMD_UP);
			break;
		case KeyEventQueue.KEY_DOWN:
			hero.setCommand(MapActor.CMD_DOWN);
			break;
		case KeyEventQueue.KEY_LEFT:
			hero.setCommand(MapActor.CMD_LEFT);
			break;
		case KeyEventQueue.KEY_RIGHT:
			hero.setCommand(MapActor.CMD_RIGHT);
			break;
		default:
			break;
		}
	}

	public void paint(Painter g1) {

		map.render(g1);

		// Only rows on screen are painted. With offsetY 40, start is 2 and end is 16, clamped to
		// the map height. Rows go top to bottom, so lower actors overlap the ones above.
		int start = map.getOffsetY() >> 4;
		int end = start + VISIBLE_ROWS + 1;

		if (end >= map.getMapData().length)
			end = map.getMapData().length;

		for (int row = start; row < end; row++) {
			Enumeration e = actorsByRow[row].elements();
			while (e.hasMoreElements())
				((MapActor) e.nextElement()).paint(g1);
		}
	}

	/**
	 * The hero moves first, then the NPCs; the camera follows after all movement.
	 */
	public void update() {
		hero.update();

		if (npcs != null)
			for (int i = 0; i < npcs.length; i++)
				npcs[i].update();

		centerCamera(hero);
	}

	public void requestShow() {
	}

	public void reset() {
	}

	/**
	 * Handles the pause menu's chosen text. Entry 1 clears Game.townScene and pops this scene. Any
	 * text ending with the suffix shared by both music labels toggles music. Entry 3 finishes the
	 * scene manager. Entry 0 just closes the menu.
	 */
	public void attachSource(Component source, Object data) {
		if (source == pauseMenu && data != null)
			if (data.equals("主菜单")) {
				Game.townScene = null;
				SceneManager.getInstance().popScene(null);
			}else if(((String)data).endsWith("音乐"))
			{
				((Game)SceneManager.getInstance()).toggleMusic();
			}
			else if(data.equals("退出游戏"))
				SceneManager.getInstance().finish();
	}

	public void onSceneReturn(Component source, Object data) {
	}

	public void setListener(ListBox box) {
	}

	/**
	 * Entries for the command menu: bag, status and save.
	 */
	public int size() {
		return MENU_ITEMS.length;
	}

	public String getItem(int index) {
		return MENU_ITEMS[index];
	}

	/**
	 * ListModel callback for commandMenu: the right soft key closes it, and fire or the left soft
	 * key picks the entry.
	 */
	public void handleKey(int index, int key) {
		if (key == KeyEventQueue.KEY_GAME_B)
			commandMenu.dismissWith(null);
		else if (key == KeyEventQueue.KEY_FIRE || key == KeyEventQueue.KEY_GAME_A)
			if (index == 0)
				script.useBagItem(false);
			else if (index == 1)
				script.showHeroStats();
			else if (index == 2) {
				saveGame();
				messageBox.setText("操作完成。");
				SceneManager.getInstance().pushScene(messageBox);
			}
	}

    public void onItemChanged(int index) {}

	/**
	 * The target is the tile next to the hero in its last accepted direction. Only the first
	 * interactable actor there is considered: kind 1 starts a talk script, kind 2 an examine
	 * script, and anything else ends the method.
	 */
	private void interact() { //判断当前朝向某个位置是否有NPC
		int tx = hero.getTileX();
		int ty = hero.getTileY();
		int h = this.map.getMapData().length;

		switch (hero.getCommand()) {
		case MapActor.CMD_UP:
			--ty;
			break;
		case MapActor.CMD_DOWN:
			++ty;
			break;
		case MapActor.CMD_LEFT:
			--tx;
			break;
		case MapActor.CMD_RIGHT:
			++tx;
			break;
		default:
			throw new RuntimeException("interact()");
		}

		// Only the row is bounds-checked. An out-of-range column simply matches no actor.
		if (ty < 0 || ty >= h)
			return;

		Enumeration e = actorsByRow[ty].elements();
		while (e.hasMoreElements()) {
			MapActor a = (MapActor) e.nextElement();

			if (a.isInteractable() && a.getTileX() == tx && a.getTileY() == ty) { //如果有对话NPC 且位置坐标符合
				boolean started;
				if (a.getKind() == 1)
					started = script.touchActor(a); //对白NPC
				else if (a.getKind() == 2)
					started = script.examineActor(a); //道具NPC
				else
					return;
				// After the modal script, either leave for the main menu or stop the hero so it
				// doesn't keep walking.
				if (started) {
					SceneManager.getInstance().runSceneModal(script);
					if (this.exitToMenu) {
						Game.townScene = null;
						SceneManager.getInstance().popScene(null);
					} else
						hero.setCommand(MapActor.CMD_STOP);
				}

				break;
			}
		}
	}

	/**
	 * Called when the hero arrives on a trigger tile.
	 */
	public void onActorTouched(MapActor actor) {
		if (script.pickActor(actor)) {
			SceneManager.getInstance().runSceneModal(script);
			hero.setCommand(MapActor.CMD_STOP);
		}
	}

	/**
	 * Called by canEnter when the hero and an NPC collide.
	 */
	public void onActorBlocked(MapActor actor) {
		if (script.talkToActor(actor)) {
			SceneManager.getInstance().runSceneModal(script);
			hero.setCommand(MapActor.CMD_STOP);
		}
	}

	/**
	 * Runs when the hero reaches a tile with no trigger. The second stop discards any movement
	 * command queued while the script ran.
	 */
	public boolean runPendingScript() {
		if (script.triggerPending()) {
			hero.setCommand(MapActor.CMD_STOP);
			SceneManager.getInstance().runSceneModal(script);
			hero.setCommand(MapActor.CMD_STOP);
			return true;
		} else
			return false;
	}

	public void onActorMoved(MapActor actor) {
		if (script.examineActor(actor)) {
			SceneManager.getInstance().runSceneModal(script);
			hero.setCommand(MapActor.CMD_STOP);
		}
	}

	/**
	 * Linear search by name over the loaded NPCs. The hero is not in npcs, so it is never
	 * returned.
	 */
	public MapActor findNpc(String name) {
		if (npcs == null)
			return null;

		for (int i = 0; i < npcs.length; i++)
			if (npcs[i].getName().equals(name))
				return npcs[i];

		return null;
	}
}
