/*
 * Runs the game's top-level scene stack: the constructor builds a one-line pause dialog, prepares
 * a looping MIDI player and pushes the title scene. Pointer, key, paint and tick calls are
 * forwarded to whatever scene is current, but painting and ticking stop while the game is
 * inactive. The platform lifecycle callbacks (pause, resume, stop) clear or set that active flag
 * and stop or restart the music. The music on/off choice is kept as a single one-byte record in
 * the "sound" record store, and startPlayback rereads it on every call, so toggling has to save
 * before it starts.
 */
package com.evralix.rpg004;

import com.evralix.res.Resources;
import com.evralix.comm.AnimatedWidget;
import com.evralix.comm.Component;
import com.evralix.comm.Painter;
import com.evralix.comm.SceneManager;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 游戏主类
 */
public class Game extends SceneManager {
	
    /**
     * Set by the TownScene constructor and cleared when the town returns to the main menu.
     */
    static TownScene townScene;
    /**
     * 游戏是否被激活
     */
    private boolean bActive = false;
    /**
     * Prefetched once and then reused. Its PREFETCHED state is read as "music off" by
     * getMusicLabel and toggleMusic.
     */
    private Player player;
	public Game() {
        // 暂停对话框
        (menu = new AnimatedWidget(0,0,88,0,AnimatedWidget.H_NONE | AnimatedWidget.V_CENTER))
        		.setItems(new String[][]{ {null,"暂停",null} });
        menu.setRowCount(1);
        menu.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER,0,0);
        // Makes the first onResume skip playback. Music then waits for an explicit start.
        bFirstTick = true;
        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/snd/main.mid"),
                    "audio/midi");
            player.prefetch();
            // A loop count of -1 repeats the MIDI track indefinitely.
            player.setLoopCount(-1);
        } catch (Exception ex) {
            // A missing or unplayable sound resource aborts construction with an unchecked
            // exception.
            throw new RuntimeException(ex.toString());
        }
        // Field initializers run before the constructor body, so titleScene already exists here.
        this.pushScene(titleScene);
	}
    public void dispatchPointer(int action)
    {
        getCurrentScene().handlePointer(action);
    }
    public void dispatchKey(int key)
    {
        getCurrentScene().handleKey(key);
    }
    public void activate() {
        bActive = true;
    }


    public void deactivate() {
        bActive = false;
    }
	public void onStop() {
        stopPlayback();
        bActive = false;
	}
    
    private void showPauseMenu() {
    	// Keeps repeated pause events from stacking a second copy of the pause dialog.
    	if ( getCurrentScene()!= menu ) pushScene(menu);
    }
    

    

    public void onPause() {
        stopPlayback();
        bActive = false;
        // The title screen gets no pause dialog; the other scenes get one pushed over them.
        if ( getCurrentScene() != titleScene ){
            showPauseMenu();
        }
        
    }
    public void onSceneClosed(Component component) {
        // Music resumes only when the pause dialog closes. startPlayback still honours the saved
        // setting.
        if (component == menu) {
            startPlayback();
        }
    }
    /**
     * 暂停菜单
     */
    private AnimatedWidget menu = null;
    /**
     * 游戏开始画面
     */
    private StartScreen titleScene = new StartScreen();
    /**
     * 是否第一次
     */
    private boolean bFirstTick;

    /** 游戏刷新 */
    public void onResume()
    {
    	// If the pause dialog is still showing, playback is left to onSceneClosed so music doesn't
    	// play under the dialog.
    	if(!bFirstTick && getCurrentScene()!=menu)
        {
            startPlayback();
        } else
        {
            bFirstTick = false;
        }
        bActive = true;
    }

    /** 游戏绘制 */
    public void paintFrame(Painter painter) {
        if (!bActive)
        {
            return;
        } else
        {
            getCurrentScene().paint(painter);
            return;
        }
    }
    /** 游戏更新 */
    public void tick(){
    	if(!bActive)
        {
            return;
        } else
        {
            getCurrentScene().update();
            return;
        }
    }
    
    // 声音相关处理
    public void startPlayback()
    {
        // A saved "off" setting leaves the player untouched.
        if(!loadMusicSetting()){
            return;
        }
        // Stopping first means start is always issued from the stopped (PREFETCHED) state.
        stopPlayback();
        try
        {
            player.start();
        } catch(Exception ex)
        {
            // Playback errors are swallowed, and the music simply stays silent.
            return;
        }
        
    }

    private void stopPlayback()
    {
        try
        {
            player.stop();
        } catch(Exception ex)
        {
            return;
        }
    }
    public String getMusicLabel(){
        // PREFETCHED is the state stop() leaves the player in. It means music is off, so the label
        // offers to turn it on.
        if(player.getState()==Player.PREFETCHED)
        {
            return "打开音乐";
        } else
        {
            return "关闭音乐";
        }
    }
    public void toggleMusic()
    {
    	//开启音乐
        if(player.getState() == Player.PREFETCHED)
        {
            saveMusicSetting(true);
            startPlayback();
        } else
        { //关闭音乐
            saveMusicSetting(false);
            stopPlayback();
        }
    }
    /**
     * Reads byte 0 of the newest record; the value 1 means on. If the store doesn't exist yet, it
     * is created with "on" and true is returned. Any other failure becomes a RuntimeException.
     */
    public boolean loadMusicSetting(){
    	boolean on = false;
        try
        {
            RecordStore store = RecordStore.openRecordStore(SOUND_STORE_NAME, false);
            // getNextRecordID() - 1 is the most recently added record id, which is the single
            // record saveMusicSetting maintains.
            byte record[] = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            on = record[0] == 1;
        } catch(RecordStoreNotFoundException ex)
        {
            saveMusicSetting(true);
            on = true;
        } catch(Exception ex)
        {
            throw new RuntimeException(ex.getMessage());
        }
       
        return on;
    }
    /**
     * Keeps exactly one one-byte record, overwriting the newest one or adding the first. The
     * finally block closes the store even if the write throws.
     */
    public void saveMusicSetting(boolean on){
        
        try
        {
            byte record[] = new byte[1];
            record[0] = on ? (byte) 1 : 0;
            RecordStore store = RecordStore.openRecordStore(SOUND_STORE_NAME, true);
            try {
            if(store.getNumRecords() != 0){
                store.setRecord(store.getNextRecordID() - 1, record, 0, record.length);
            } else
            {
                store.addRecord(record, 0, record.length);
            }
            } finally {
            store.closeRecordStore();
            }
            return;
        } catch(Exception ex)
        {
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    /**
     * Draws soft-key labels at the bottom corners of a 176x208 screen. The right label is
     * right-aligned at 176 minus its width. Both labels sit at y = 208 - ch - 2; with a 12-pixel
     * glyph height that is 194.
     */
    static void drawBottomBar(String leftLabel, String rightLabel, Painter painter)
    {
    	if("nokia".equals("moto"))
    	{
	       	String tmp = leftLabel;
	       	leftLabel = rightLabel;
	    	rightLabel = tmp;
    	}
        int ch = Resources.cjkCharWidth;
        painter.setColor(0);
        painter.drawText(0, 208-ch-2, leftLabel);
        painter.drawText(176-Resources.font.stringWidth(rightLabel), 208-ch-2, rightLabel);
    }
    /**
     * 音乐设置的记录存储名
     */
    private static final String SOUND_STORE_NAME = "sound";
}
