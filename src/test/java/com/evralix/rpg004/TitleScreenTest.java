/*
 * Checks the title screen through Phone: the splashes, the blinking prompt, the menu's wrapping
 * cursor, the music toggle kept in the "sound" record store, the help and about screens, loading
 * with nothing saved, quitting, and pausing. pick opens the menu and moves down from entry 0, so
 * the index constants follow the entry order that menuCursorWrapsAndBackCloses reads off the
 * screen.
 */
package com.evralix.rpg004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evralix.comm.GameMIDlet;
import com.evralix.comm.ListBox;

import java.io.InputStream;
import java.util.Scanner;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleScreenTest {
  /**
   * Menu entries after 新的游戏, which is entry 0.
   */
  private static final int LOAD = 1, MUSIC = 2, HELP = 3, ABOUT = 4, QUIT = 5;

  /** Opens the title menu and picks the entry at the index. */
  private static void pick(Phone phone, int index) {
    // The first FIRE opens the menu from the title. Each press waits for a shown scene, so every
    // DOWN reaches the open menu.
    phone.press(Phone.FIRE);
    for (int i = 0; i < index; i++) {
      phone.press(Phone.DOWN);
    }
    phone.press(Phone.FIRE);
  }

  @Test
  public void splashesThenBlinkingPromptAndMusic() {
    // boot rather than start, so both splash colours can be seen before the title.
    Phone phone = Phone.boot(null);
    phone.waitFor(() -> phone.pixel(0, 0) == Phone.LOGO, "the logo splash");
    phone.waitFor(() -> phone.pixel(0, 0) == Phone.SPLASH, "the second splash");
    // The label names the action on offer, so 打开音乐 means the music is off during the splashes; at
    // the title it is playing.
    assertEquals("打开音乐", phone.game.getMusicLabel());
    phone.toTitle();
    assertEquals("关闭音乐", phone.game.getMusicLabel());
    phone.waitFor(() -> phone.screen().contains("请按任意键"), "the prompt");
    // The prompt blinks: some frames draw no text at all.
    phone.waitFor(() -> phone.screen().isEmpty(), "the prompt blinking off");
  }

  @Test
  public void menuCursorWrapsAndBackCloses() {
    Phone phone = Phone.start();
    phone.press(Phone.FIRE);
    phone.waitText("新的游戏读取进度关闭音乐帮助关于退出");
    ListBox menu = (ListBox) phone.game.getCurrentScene();
    phone.press(Phone.UP);
    // UP from entry 0 wraps to the last entry, 5; two DOWNs from 5 wrap through 0 to 1.
    assertEquals(5, menu.getSelectedIndex());
    phone.press(Phone.DOWN, Phone.DOWN);
    assertEquals(1, menu.getSelectedIndex());
    phone.press(Phone.BACK);
    phone.toTitle();
  }

  @Test
  public void musicToggleIsStoredAndHoldsAfterRestart() throws Exception {
    Phone first = Phone.start();
    pick(first, MUSIC);
    first.waitMusic(false);
    // Passing false opens the store without creating it. The record with ID getNextRecordID() - 1
    // has first byte 0 after music is switched off.
    RecordStore store = RecordStore.openRecordStore("sound", false);
    assertEquals(0, store.getRecord(store.getNextRecordID() - 1)[0]);
    store.closeRecordStore();

    // restart keeps the record stores, so the new game reads the stored setting and starts with
    // the music off.
    Phone phone = first.restart();
    assertEquals("打开音乐", phone.game.getMusicLabel());
    phone.press(Phone.FIRE);
    phone.waitText("打开音乐");
    // Two DOWNs from entry 0 reach the music entry at index 2.
    phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.waitMusic(true);
  }

  @Test
  public void helpFormShowsHelpTextAndGoesBack() {
    Phone phone = Phone.start();
    pick(phone, HELP);
    Display display = Display.getDisplay(GameMIDlet.getInstance());
    phone.waitFor(() -> display.getCurrent() instanceof Form, "the help form");
    Form form = (Form) display.getCurrent();
    InputStream help = getClass().getResourceAsStream("/help.txt");
    // The delimiter \A makes next() return the whole file as one token.
    assertEquals(new Scanner(help, "UTF-8").useDelimiter("\\A").next(),
        ((StringItem) form.get(0)).getText());
    // The music stops while the form is shown and plays again once the game is back on the
    // display.
    phone.waitMusic(false);

    // The form is left by its soft-key command, not by a game key.
    phone.command("返回");
    phone.waitFor(() -> display.getCurrent() == phone.game, "the game shown again");
    phone.waitMusic(true);
    phone.toTitle();
  }

  @Test
  public void aboutScreenAndBack() {
    Phone phone = Phone.start();
    pick(phone, ABOUT);
    phone.waitFor(() -> phone.pixel(0, 0) == Phone.ABOUT, "the about screen");
    assertEquals("返回", phone.screen());
    phone.press(Phone.BACK);
    phone.toTitle();
  }

  @Test
  public void loadWithNothingSavedSaysSo() {
    Phone phone = Phone.start();
    pick(phone, LOAD);
    phone.waitText("没有游戏进度。");
    phone.press(Phone.FIRE);
    phone.toTitle();
  }

  @Test
  public void quitEndsTheGame() {
    Phone phone = Phone.start();
    pick(phone, QUIT);
    // Quitting leaves the emulator without a GameMIDlet as its current MIDlet.
    phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), "the end");
  }

  @Test
  public void pausingStopsTheMusicAndResumingPlaysIt() throws Exception {
    Phone phone = Phone.start();
    // Calls the lifecycle methods directly; the title scene stays current across the pause.
    MIDletBridge.getMIDletAccess().pauseApp();
    phone.waitMusic(false);
    MIDletBridge.getMIDletAccess().startApp();
    phone.waitMusic(true);
    assertTrue(phone.game.getCurrentScene() instanceof StartScreen);
  }
}
