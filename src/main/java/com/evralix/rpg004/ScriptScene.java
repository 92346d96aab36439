/*
 * Interprets a byte-coded game script loaded from one resource, and holds the game state that the
 * script reads and writes: byte variables, named switches and variables, the item bag, gold and
 * the current map. The public entry points touchActor, talkToActor, pickActor and examineActor
 * look an actor's name up in a jump table, set scriptPos and enter STATE_SCRIPT. The update method
 * then runs opcodes until one has to wait for a pushed message box or menu, or for a map fade.
 * When a pushed component reports back, attachSource picks the next script address and restores
 * the state recorded by switchTo. Map changes go through STATE_FADE: two black covers close, the
 * town map is swapped, and the covers open again. Hero-stat and bag menus run modally through
 * SceneManager, and saveState and loadState write and read the changeable state in one fixed
 * order.
 */
package com.evralix.rpg004;

import com.evralix.comm.AnimatedWidget;
import com.evralix.comm.Component;
import com.evralix.comm.ListBox;
import com.evralix.comm.Painter;
import com.evralix.comm.SceneManager;
import com.evralix.comm.StringListModel;
import com.evralix.comm.TextBox;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * <code>ScriptScene</code>解释执行脚本动作，它与<code>TownScene</code>配合；
 */
public class ScriptScene extends Component {
    
//<editor-fold defaultstate="collapsed" desc=" 类常量定义 ">
    
    /** 场景的空闲状态，在该状态下，场景从场景栈中退出 */
    private static final short STATE_IDLE = 0;
    /** 脚本执行状态，场景将对脚本进行解释执行 */
    private static final short STATE_SCRIPT = 1;
    /** 地图渐变状态 */
    private static final short STATE_FADE = 2;
    
    /** 物品效果，魔法恢复 */
    private static final short ITEM_MAGIC_RECOVER = 1001;
    /** 物品效果，体力恢复 */
    private static final short ITEM_HP_RECOVER = 1002;
    /** 物品效果，返回城镇 */
    private static final short ITEM_RETURN_TOWN = 1003;
    /** 物品效果，武器 */
    private static final short ITEM_WEAPON = 1004;
    /** 物品效果，任务物品 */
    private static final short ITEM_QUEST = 1005;    
    /** 物品效果，体力与魔力恢复 */
    private static final short ITEM_HP_MP_RECOVER = 1006;
    /** 物品效果，防具 */
    private static final short ITEM_ARMOR = 1007;
    
    /** 物品效果数据 */
    private static final short [] itemTypes = {
        /*0*/ITEM_WEAPON,
        /*1*/ITEM_WEAPON,
        /*2*/ITEM_WEAPON,
        /*3*/ITEM_WEAPON,
        /*4*/ITEM_WEAPON,
        /*5*/ITEM_WEAPON,
        /*6*/ITEM_WEAPON,
        
        /*7*/ITEM_ARMOR,
        /*8*/ITEM_ARMOR,
        /*9*/ITEM_ARMOR,
        /*10*/ITEM_ARMOR,
        /*11*/ITEM_ARMOR,
        /*12*/ITEM_ARMOR,
        /*13*/ITEM_ARMOR,
        
        /*14*/ITEM_HP_RECOVER,
        /*15*/ITEM_HP_RECOVER,
        /*16*/ITEM_MAGIC_RECOVER,
        /*17*/ITEM_HP_MP_RECOVER,
        /*18*/ITEM_RETURN_TOWN,
        /*19*/ITEM_RETURN_TOWN,
        /*20*/ITEM_QUEST,
        /*21*/ITEM_QUEST,
    };
    
//</editor-fold>
    
//<editor-fold defaultstate="collapsed" desc=" 类成员的声明 ">
    
    /** 城镇场景的引用 */
    private TownScene town;
    /** 用来显示消息 */
    private TextBox messageBox = new TextBox(AnimatedWidget.H_NONE | AnimatedWidget.V_CENTER, 2);
    /** 属性面板 */
    private AnimatedWidget titleBox = new AnimatedWidget(0, 0, 0, 0,
            AnimatedWidget.H_NONE | AnimatedWidget.V_TOP);
    /** 角色菜单 */
    private ListBox heroMenu;
    /** 物品操作菜单 */
    private ListBox itemActionMenu;
    /** 由脚本控制的菜单，退出前保持存在 */
    private ListBox itemMenu;
    /** 菜单的退出跳转地址 */
    private short itemMenuExit;
    /** 菜单每一项所代表的脚本跳转地址 */
    private short [] itemMenuJumps;
    /** 菜单中的命令名称 */
    private String [] itemMenuNames;
    /** 脚本控制的询问菜单，可根据脚本创建和显示 */
    private ListBox choiceMenu;
    /** 每一个命令代表的选择分支地址 */
    private short [] choiceJumps;
    /** 询问菜单中的命令名称 */
    private String [] choiceNames;
    /** 背景图片 */
    private Image backgroundImage;
    /** 战斗场景 */
    Battle battle;
    
    /** 场景的当前状态 */
    private short state;
    /** 子场景结束后恢复的状态 */
    private short nextState;
    /** 当前脚本所针对的对象名字 */
    private String targetName;
    /** 当前选中的事件索引 */
    private short selectedEvent;
    /** 保存的事件索引 */
    private short savedEvent;
    /**
     * Any nonzero value makes triggerPending report true.
     */
    private short pendingFlag;
    
    private int textSpeed;
    /** 地图渐变的步进 */
    private static final short SLIDE_STEP = 8;
    /** 上方遮挡的高度 */
    private short topCoverHeight;
    /** 下方遮挡的起始位置 */
    private short bottomCoverY;
    /** 上方遮挡的步进 */
    private short topCoverStep;
    /** 下方遮挡的步进 */
    private short bottomCoverStep;
    
    /** 渐变后的目标地图名称 */
    private String mapName;
    /** 渐变后人物对应的地图X坐标 */
    private short mapX;
    /** 渐变后人物对应的地图Y坐标 */
    private short mapY;
    
    private short lastIndex;
    private static final short BAG_CAPACITY = 16;
    
    private boolean isBusy;
    private boolean inBattle;
    
    /** 显示一段文本 */
    private static final byte OP_SAY = 1;
    /** 保存当前事件索引并渐变到指定地图 */
    private static final byte OP_SAVE_EVENT_TRAVEL = 2;
    /** 设置当前对象的动画并打开其开关 */
    private static final byte OP_SWITCH_ON_TARGET = 3;
    /** 退出场景 */
    private static final byte OP_EXIT = 4;
    /** 无条件跳转 */
    private static final byte OP_JUMP = 5;
    /** 判断条件，当 == 才执行跳转 */
    private static final byte OP_JUMP_IF_EQ = 6;
    /** 判断条件，当 != 才执行跳转 */
    private static final byte OP_JUMP_IF_NE = 7;
    /** 设置变量的数值 */
    private static final byte OP_SET_VARIABLE = 8;
    /** 进行战斗，失败则跳转 */
    private static final byte OP_BATTLE = 9;
    /** 隐藏当前对象并设置其变量 */
    private static final byte OP_HIDE_TARGET_CLEAR_VARIABLE = 10;
    /** 开启询问菜单 */
    private static final byte OP_OPEN_CHOICE = 11;
    /** 开启脚本菜单 */
    private static final byte OP_OPEN_ITEMS = 12;
    /** 将指定物品给予角色，但背包满时需要处理 */
    private static final byte OP_GIVE_ITEM = 13;
    /** 购买物品 */
    private static final byte OP_BUY_ITEM = 14;
    /** 从背包中删除物品，如无此物品则跳转 */
    private static final byte OP_TAKE_ITEM_JUMP = 15;
    /** 判断背包中是否有某个物品，无则跳转 */
    private static final byte OP_HAS_ITEM_JUMP = 16;
    /** 赠送金钱 */
    private static final byte OP_GIVE_GOLD = 17;
    /** 恢复战斗角色的状态 */
    private static final byte OP_RESTORE_PARTY = 18;
    /** 读取参数，暂时未使用功能 */
    private static final byte OP_RESERVED = 19;
    /** 生成一个游戏事件 */
    private static final byte OP_CALL_EVENT = 20;
    /** 渐变到保存的事件索引对应的地图 */
    private static final byte OP_TRAVEL_SAVED_EVENT = 21;
    /** 隐藏当前对象 */
    private static final byte OP_HIDE_TARGET = 22;
    /** 判断保存的事件索引，条件不成立执行跳转 */
    private static final byte OP_CHECK_SAVED_EVENT_JUMP = 23;
    /** 判断背包是否已满，满跳转 */
    private static final byte OP_BAG_FULL_JUMP = 24;
    
    /** 脚本数据中的字符串 */
    private String [] strings;
    /** 地图名称数组，用来执行地图的转移动作 */
    private String [] mapNames;
    
    /** 脚本中的变量名字 */
    private String [] variableNames;
    /** 脚本中的事件名字 */
    private String [] eventNames;
    /** 脚本中的开关变量名字 */
    private String [] switchNames;
    /** 脚本变量 */
    private byte [] variables;
    /** 变量名字对应的对话跳转地址 */
    private short [] variableJumps;
    /** 变量名字对应的脚本跳转地址 */
    private short [] tryJumps;
    /** 事件名字所对应的脚本跳转地址 */
    private short [] eventJumps;
    /** 开关名字所对应的跳转地址 */
    private short [] switchJumps;
    
    /** 物品的名字索引 */
    private short [] itemIds;
    /** 物品效果，例如武器攻击力，防具防御力 */
    short [] itemEffects;
    /** 物品的价格，购买时需要这些金钱 */
    short [] itemPrices;
    /**
     * Loaded by loadScript right after itemPrices, in the same length-prefixed short format, and
     * followed by itemCounts; both are package-visible like itemEffects and itemPrices.
     */
    short [] itemLimits;
    short [] itemCounts;
    /** 开关取值，1表示开启 */
    private byte [] switchValues;
    /** 变量取值，0表示已设置 */
    private byte [] variableValues;
    /** 背包内每个物品对应的物品索引 */
    private byte [] bag;
    /** 当前背包中的物品数量 */
    private short bagCount;
    /** 当前的金钱数量 */
    int gold;
    
    /** 从脚本读取的地图索引数据 */
    private short [] mapIndex;
    /** 地图索引中的地图位置数据 */
    private short [][] mapPositions;
    /** 当前的脚本执行位置 */
    private int scriptPos;
    /** 脚本数据 */
    private byte [] script;
    /** 当前的使用地图名字 */
    private String currentMap;
//</editor-fold>
    
//<editor-fold defaultstate="collapsed" desc=" 场景构造 ">
    
    /**
     * 根据城镇场景生成脚本场景组件，该脚本场景解释执行
     * 脚本中的动作命令；
     * @param town 城镇场景的引用
     */
    public ScriptScene(TownScene town) {
        // Built once and reused by showHeroStats and useBagItem; the entry order decides which
        // fighter index a selection means.
        heroMenu = new ListBox(AnimatedWidget.H_NONE | AnimatedWidget.V_TOP,
                new StringListModel(new String [] { "雷德", "安基" }), ListBox.ALIGN_CENTER);
        heroMenu.autoSize(2, 0);
        heroMenu.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER, 0, 0);
        
        // useBagItem treats entry 0 as use and any other selection as a request for the item
        // description.
        itemActionMenu = new ListBox(AnimatedWidget.H_NONE | AnimatedWidget.V_TOP,
                new StringListModel(new String [] { "使用", "查看" }), ListBox.ALIGN_CENTER);
        itemActionMenu.autoSize(2, 0);
        itemActionMenu.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER, 0, 0);

        // -1 marks that no event is chosen or saved; saveState persists both values.
        selectedEvent = -1;
        savedEvent = -1;
        try {
            // The image must load before Battle is built, because the battle receives it; a load
            // failure aborts construction with a RuntimeException.
            backgroundImage = Image.createImage("/img/bg1.png");
        } catch (IOException ex) {
            throw new RuntimeException("load bg");
        }
        battle = new Battle(backgroundImage);
        textSpeed = 5;
        // The bag holds up to 100 item indices; addToBag and the buy and full-bag opcodes treat
        // bagCount equal to this length as full.
        bag = new byte[100];
        bagCount = 0;
        gold = 100;
        currentMap = "town";
        try {
            // loadScript fills every name, jump and item table and the script bytes; any read
            // error is rethrown unchecked, so a bad script resource stops construction.
            loadScript();
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage());
        }
        this.town = town;
        messageBox.setWidth(168);
        messageBox.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_BOTTOM, 0, 4);
    }
//</editor-fold>
    
    /**
     * 绘制场景
     */
    public void paint(Painter painter) {
        // Only STATE_SCRIPT and STATE_FADE draw anything; in STATE_IDLE nothing is painted, and
        // update pops the scene on its next call.
        switch (state) {
            // 脚本场景不进行显示，而通过显示城镇场景来完成
            case STATE_SCRIPT:
                // 绘制当前的城镇场景
                town.paint(painter);
                // A kept script menu stays visible behind whatever scene is on top, such as a
                // message raised from one of its branches, so it is drawn here only while another
                // scene is current.
                if (itemMenu != null && itemMenu.getState() == AnimatedWidget.STATE_SHOWN) {
                    if (itemMenu != SceneManager.getInstance().getCurrentScene()) {
                        itemMenu.paint(painter);
                    }
                }
                break;
            // 地图的渐变状态
            case STATE_FADE:
                // 首先绘制目前的地图
                town.paint(painter);
                // 接下来使用已经设置好的滑动坐标绘制上下两块黑色遮挡
                painter.setColor(0x000000);
                // The top cover spans 0 to topCoverHeight. The bottom cover runs from bottomCoverY
                // to the 208-pixel screen bottom.
                painter.fillRect(0, 0, 176, topCoverHeight);
                // Example: with topCoverHeight 40 and bottomCoverY 168, rows 0 to 39 and 168 to
                // 207 are black and the middle 128 rows show the map.
                painter.fillRect(0, bottomCoverY, 176, 208 - bottomCoverY);
                break;
        }
    }
    
    /**
     * 从脚本中读取指定长度的字符串数组
     * @param len 要读取的字符串数量
     * @return 返回读取后的字符串数组
     */
    private String [] readStrings(int len) {
        // 读取字符串数组
        String [] arr = new String[len];
        // Each entry is one script short. If its high bit is set, the low 15 bits are an item
        // index and the entry becomes the item name, two dashes and its price; for example, 0x8003
        // with itemPrices[3] = 50 gives the name of item 3 followed by --50. Otherwise the short
        // indexes strings directly.
        for (int i = 0; i < arr.length; i++) {
            short code = readScriptShort();
            if ((code & 0x8000) != 0) { // 最高位表示物品，显示物品名字与价格
                code &= 0x7fff;
                arr[i] = strings[itemIds[code]] + "--" + itemPrices[code];
            } else { // 普通字符串
                arr[i] = strings[code];
            }
        }
        return arr;
    }
    
    /**
     * 从脚本中读取指定的短整型数组数据
     * @param len 需要读取的数据数目
     * @return 返回读取的数据内容
     */
    private short [] readShorts(int len) {
        // Reads len big-endian shorts from the current script position, advancing scriptPos by 2 *
        // len; callers use it for jump tables that follow a name list of the same length.
        short [] arr = new short[len];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = readScriptShort();
        }
        return arr;
    }
    
    /**
     * 从脚本中读取询问对话框信息，并显示询问菜单
     */
    private void openChoiceMenu() {
        // 脚本中第一个字节保存选项的数目
        int off = script[scriptPos++];
        // Operand layout after the opcode: one count byte, count string codes, then count jump
        // addresses, so choiceNames[i] pairs with choiceJumps[i]. Example: a count of 2 consumes 1
        // + 4 + 4 = 9 bytes.
        choiceNames = readStrings(off);
        choiceJumps = readShorts(off);
        // A new menu is built each time, and attachSource drops it after a choice, so the next
        // OP_OPEN_CHOICE reads its own operands.
        choiceMenu = new ListBox(AnimatedWidget.H_NONE | AnimatedWidget.V_CENTER,
                new StringListModel(choiceNames, false, false), ListBox.ALIGN_LEFT);
        choiceMenu.autoSize(choiceNames.length, 4);
        choiceMenu.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_BOTTOM, 4, 4);
        // Pushing the menu with STATE_SCRIPT as the next state lets update return; interpretation
        // resumes only after attachSource sets the branch address.
        switchTo(STATE_SCRIPT, choiceMenu);
    }
    
    /**
     * 开启脚本指定的菜单内容，如果脚本内的菜单已经生成，该函数将显示该菜单
     */
    private void openItemMenu() {
        // Operands are read only when no menu exists yet. Reopening an existing menu leaves them
        // unread, which does not matter because attachSource replaces scriptPos whenever this menu
        // reports back.
        if (itemMenu == null) {
            // 首先获取数目信息
            int off = script[scriptPos++];
            itemMenuNames = readStrings(off);
            itemMenuJumps = readShorts(off);
            // The layout is count byte, count string codes, count jump addresses, then one extra
            // exit address that is used when the menu is cancelled.
            itemMenuExit = readScriptShort();
            itemMenu = new ListBox(AnimatedWidget.H_NONE | AnimatedWidget.V_CENTER,
                    new StringListModel(itemMenuNames, true, true), ListBox.ALIGN_LEFT);
            itemMenu.autoSize(itemMenuNames.length, 4);
            itemMenu.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER, 0, 4);
        }
        switchTo(STATE_SCRIPT, itemMenu);
    }
    
    /**
     * 每帧更新场景状态，在脚本状态下解释执行脚本命令
     */
    public void update() {
        // Called each frame; the state decides whether the scene leaves, interprets script or
        // advances the fade.
        switch (state) {
            // 脚本场景，空闲，则从场景栈中退出
            case STATE_IDLE:
                // STATE_IDLE is entered when an actor lookup finds no script or when the end event
                // runs, so the scene removes itself on the next frame.
                SceneManager.getInstance().popScene(null);
                break;
            // 脚本场景，正在执行指定的脚本，解释执行脚本命令
            case STATE_SCRIPT:
                // Opcodes that end with continue run the next opcode in the same frame. Those that
                // end with break reach the break after the switch and leave the loop, so a pushed
                // component or a fade can take over. Jumps and variable operations therefore cost
                // no frames.
                for (;;) {
                    // 每一个命令都以单字节的方式标明；break结束本帧的解释，continue继续执行下一条命令
                    switch (script[scriptPos++]) {
                        // 属于文本显示类型
                        case OP_SAY:
                            // A two-byte string index. The text appears through the message box,
                            // which is pushed as a scene, and interpretation resumes after the
                            // operand once attachSource restores STATE_SCRIPT.
                            short textIndex = readScriptShort();
                            messageBox.setText(strings[textIndex]);
                            switchTo(STATE_SCRIPT, messageBox);
                            break;
                            
                        case OP_SAVE_EVENT_TRAVEL:
                            // selectedEvent is set by pickActor. It is kept here so that
                            // OP_TRAVEL_SAVED_EVENT and OP_CHECK_SAVED_EVENT_JUMP can use it after
                            // travelling. savedEvent also serves as a map index.
                            savedEvent = selectedEvent;
                            // The fade sets STATE_FADE, which returns to STATE_SCRIPT when the
                            // covers reopen, so interpretation continues after this opcode's
                            // operand.
                            travelToMapIndex(readScriptShort());
                            break;
                        
                        // 对当前对象设置动画并打开其开关
                        case OP_SWITCH_ON_TARGET:
                            // targetName is used once. Later opcodes that need it see null
                            // until another actor lookup sets it.
                            town.findNpc(targetName).setFrames(MapActor.FRAMES_ALT, true);
                            // setSwitch looks targetName up in switchNames and throws a
                            // RuntimeException if the name is not a switch.
                            setSwitch(targetName, true);
                            targetName = null;
                            break;
                                                
                        case OP_EXIT:
                            SceneManager.getInstance().popScene(null);
                            break;
                        
                        case OP_JUMP:
                            // The address is an absolute offset into script; continue runs the
                            // target opcode in this same frame.
                            scriptPos = readScriptShort();
                            continue;
                            
                        case OP_JUMP_IF_EQ:
                            // All five operand bytes are read before the test, so when the branch
                            // is not taken scriptPos already points at the next opcode. Example:
                            // with variables[3] = 2, operand 2 jumps and operand 1 falls through.
                            short index = readScriptShort();
                            byte value = variables[index];
                            byte operand = script[scriptPos++];
                            int target = readScriptShort();
                            if (value == operand) {
                                scriptPos = target;
                            }
                            continue;
                        case OP_JUMP_IF_NE:
                            // Same five-byte layout as OP_JUMP_IF_EQ, with the test inverted.
                            index = readScriptShort();
                            value = variables[index];
                            operand = script[scriptPos++];
                            target = readScriptShort();
                            if (value != operand) {
                                scriptPos = target;
                            }
                            continue;
                            
                        case OP_SET_VARIABLE:
                            // Writes one signed byte into the variables array by script index;
                            // these bytes are separate from variableValues, which is looked up by
                            // actor name.
                            index = readScriptShort();
                            variables[index] = script[scriptPos++];
                            continue;
                            
                        // 开始一场战斗，失败时跳转
                        case OP_BATTLE:
                            // The operands are a short, three bytes, two string indices and a fail
                            // address. The battle runs modally inside this frame. The second
                            // string is passed first to setupEnemies.
                            index = readScriptShort();
                            byte fireLevel = script[scriptPos++];
                            byte iceLevel = script[scriptPos++];
                            byte thunderLevel = script[scriptPos++];
                            short imageIndex = readScriptShort();
                            short nameIndex = readScriptShort();
                            short failJump = readScriptShort();
                            String enemyImage = strings[imageIndex];
                            String enemyName = strings[nameIndex];
                            // A lost battle moves scriptPos to failJump. Either way, this frame's
                            // interpretation stops once the battle returns.
                            if (!runBattle(enemyImage, enemyName, index, fireLevel, iceLevel,
                                    thunderLevel)) {
                                scriptPos = failJump;
                            }
                            break;
                            
                        case OP_HIDE_TARGET_CLEAR_VARIABLE:
                            // Deactivates the target NPC and stores 1 in its variableValues slot,
                            // so isVariableSet reports false for that name afterwards.
                            town.findNpc(targetName).setActive(false);
                            setVariable(targetName, false);
                            targetName = null;
                            break;
                        case OP_OPEN_CHOICE:
                            openChoiceMenu();
                            break;
                        case OP_OPEN_ITEMS:
                            openItemMenu();
                            break;
                        // 添加某项物品给英雄，如果背包满则执行跳转
                        case OP_GIVE_ITEM:
                            // The item index is read as a short and narrowed to a byte. When
                            // addToBag fails, the script continues from the jump address after the
                            // message closes; otherwise it continues right after the operands.
                            byte item = (byte) readScriptShort();
                            int tmp = readScriptShort();
                            if (!addToBag(item)) {
                                scriptPos = tmp;
                                messageBox.setText("物品栏已满");
                            } else {
                                messageBox.setText("获得 " + strings[itemIds[item]]);
                            }
                            switchTo(STATE_SCRIPT, messageBox);
                            break;
                            
                        case OP_BUY_ITEM:
                            item = (byte) readScriptShort();
                            // The second operand is consumed so that the next opcode lines up.
                            readScriptShort();
                            // Gold is checked before space, so a player who lacks both sees the
                            // money message. Example: with gold 100, a price of 120 shows the
                            // shortage and changes nothing; a price of 80 leaves gold at 20 and
                            // adds the item.
                            int price = itemPrices[item];
                            // 执行购买测试
                            if (price > gold) {
                                messageBox.setText("金钱不足");
                            } else if (bagCount == bag.length) {
                                messageBox.setText("物品栏已满");
                            } else {
                                gold -= price;
                                // The full-bag case is ruled out just above, so addToBag succeeds
                                // here.
                                addToBag(item);
                                messageBox.setText("获得 " + strings[itemIds[item]]);
                            }
                            switchTo(STATE_SCRIPT, messageBox);
                            break;
                            
                        case OP_TAKE_ITEM_JUMP:
                            item = (byte) readScriptShort();
                            tmp = readScriptShort();
                            // Only the first matching slot is removed, and the jump is taken when
                            // none matches. In both cases the next opcode runs in this frame.
                            if (!removeFromBag(item)) {
                                scriptPos = tmp;
                            }
                            continue;
                        case OP_HAS_ITEM_JUMP:
                            item = (byte) readScriptShort();
                            tmp = readScriptShort();
                            // This opcode ends with break, unlike OP_TAKE_ITEM_JUMP, so the opcode
                            // at the chosen address runs on the next frame.
                            if (!bagContains(item)) {
                                scriptPos = tmp;
                            }
                            break;
                            
                        case OP_GIVE_GOLD:
                            short money = readScriptShort();
                            // The amount is a signed short, so a negative operand lowers gold; the
                            // message shows the raw amount.
                            gold += money;
                            messageBox.setText("获得" + money + "元");
                            switchTo(STATE_SCRIPT, messageBox);
                            break;
                        case OP_RESTORE_PARTY:
                            tmp = readScriptShort();
                            // Both operands are read to keep scriptPos aligned; the only effect is
                            // battle.restoreFighters.
                            restoreParty(strings[tmp], readScriptShort());
                            continue;
                            
                        case OP_RESERVED:
                            // Consumes a string index and one more short, and performs no action.
                            tmp = readScriptShort();
                            String name = strings[tmp];
                            readScriptShort();
                            doNothing();
                            continue;
                        case OP_CALL_EVENT:
                            callEventWithArgs();
                            continue;
                        case OP_TRAVEL_SAVED_EVENT:
                            // Uses savedEvent as the travel index, so it depends on an earlier
                            // OP_SAVE_EVENT_TRAVEL or on a value restored by loadState.
                            travelToMapIndex(savedEvent);
                            break;
                        case OP_HIDE_TARGET:
                            // Deactivates the target without touching its variable, unlike
                            // OP_HIDE_TARGET_CLEAR_VARIABLE.
                            town.findNpc(targetName).setActive(false);
                            targetName = null;
                            break;
                            
                        // 保存的事件索引不相等时跳转，否则跳过跳转地址
                        case OP_CHECK_SAVED_EVENT_JUMP:
                            // The jump address is always two bytes. When savedEvent matches, it
                            // is skipped rather than read.
                            short op = readScriptShort();
                            if (savedEvent != op) {
                                scriptPos = readScriptShort();
                            } else {
                                scriptPos += 2;
                            }
                            continue;
                        case OP_BAG_FULL_JUMP:
                            tmp = readScriptShort();
                            // showNotice runs modally, so the jump is taken only after the player
                            // dismisses the message, and interpretation goes on in the same frame.
                            if (bagCount == bag.length) {
                                showNotice("物品栏满");
                                scriptPos = tmp;
                            }
                            continue;
                        default:
                            // An unknown opcode byte is skipped as if it had no operands.
                            continue;
                    }
                    break;
                }
                break;
            // 地图渐变状态，先遮挡再逐渐显示指定的地图
            case STATE_FADE:
                // Both covers move 8 pixels per frame, starting from 0 and 208. After 13 frames
                // they meet at 104. On the 14th frame, top 112 minus bottom 96 gives 16, so the
                // steps reverse and the map is entered once. The top cover then shrinks back to
                // exactly 0 after 14 more frames, because every value stays a multiple of 8.
                topCoverHeight += topCoverStep;
                bottomCoverY += bottomCoverStep;
                
                // 上下遮挡相遇后反向移动，并切换到目标地图
                if ((topCoverHeight - bottomCoverY) >= SLIDE_STEP) {
                    topCoverStep = - SLIDE_STEP;
                    bottomCoverStep = SLIDE_STEP;
                    // 重新生成城镇场景
                    town.enterMap(mapName, mapX, mapY);
                } else if (topCoverHeight == 0) {
                    state = STATE_SCRIPT;
                }
                break;
        }
    }

    /**
     * 恢复战斗角色的状态，参数未使用
     */
    private void restoreParty(String cmd, int times) {
        battle.restoreFighters();
    }

    private void doNothing() {
    }

    /**
     * 批量读取事件参数，然后根据事件参数处理事件
     */
    private void callEventWithArgs() {
        // Each of the five slots is a script short: a non-negative value indexes strings and a
        // negative one yields null. Only the first argument is inspected by handleEvent.
        String [] args = new String[5];
        for (int i = 0; i < args.length; i++) {
            short index = readScriptShort();
            if (index >= 0) {
                args[i] = strings[index];
            } else {
                args[i] = null;
            }
        }
        handleEvent(args[0], args[1], args[2], args[3], args[4]);
    }

    /**
     * 在城镇场景中处理脚本事件
     * @param command 接下来执行的命令
     * @param name1 参数一的内容
     * @param name2 参数二的内容
     * @param name3 参数三的内容
     * @param name4 参数四的内容
     */
    private void handleEvent(String command, String name1, String name2, String name3, String name4) {
        // Only the command end has an effect: it flags the town scene to leave for the menu and
        // idles this scene, so the next update pops it. Other commands are ignored.
        if (command.equals("end")) {
            // 设置城镇场景进入结束状态
            Game.townScene.exitToMenu = true;
            state = STATE_IDLE;
        }
    }
    
    /**
     * 当子场景结束以后，处理其结果；询问菜单与脚本菜单的选择决定了接下来
     * 需要执行的脚本地址；
     * @param requester 发出通知的组件
     * @param message 附加的消息数据，为null表示菜单被取消
     */
    public void attachSource(Component requester, Object message) {
        // 如果通知的消息来源于询问对话框
        if (requester == choiceMenu) {
            // The selected row's address becomes the new script position.
            ListBox menu = (ListBox)requester;
            scriptPos = choiceJumps[menu.getSelectedIndex()];
            choiceMenu = null;
            // 清除对话框数据，以保证每一次都是新的
            choiceNames = null;
            choiceJumps = null;
        // 通知的源对象是脚本菜单
        } else if (requester == itemMenu) {
            ListBox menu = (ListBox)requester;
            // A non-null message is a selection, and the menu is kept so a later OP_OPEN_ITEMS
            // shows it again. A null message is a cancel: the script continues at the exit address
            // and the menu is dropped, so the next OP_OPEN_ITEMS rebuilds it from its operands.
            if (message != null) {
                scriptPos = itemMenuJumps[menu.getSelectedIndex()];
            } else {
                scriptPos = itemMenuExit;
                itemMenu = null;
                itemMenuNames = null;
                itemMenuJumps = null;
            }
        }
        // Runs for every requester, including the message box, and restores the state recorded by
        // switchTo. For a message box scriptPos is left alone, so interpretation resumes after the
        // message opcode.
        state = nextState;
    }
    
    /**
     * 玩家同对象对话时调用，让对象面向玩家，并开始对象对应的脚本
     */
    public boolean touchActor(MapActor actor) {
        //处理NPC朝向玩家的动作
        MapActor player = town.hero;
        // The horizontal offset is checked first and picks left or right; up is chosen only when
        // the columns match. The down test is a separate if, so a player below the actor gets the
        // down frames even after a left or right choice.
        if (player.getTileX() < actor.getTileX()) {
            actor.setFrames(MapActor.FRAMES_TALK_LEFT, false);
        } else if (player.getTileX() > actor.getTileX()) {
            actor.setFrames(MapActor.FRAMES_TALK_RIGHT, false);
        } else if (player.getTileY() < actor.getTileY()) {
            actor.setFrames(MapActor.FRAMES_TALK_UP, false);
        }
        if (player.getTileY() > actor.getTileY()) {
            actor.setFrames(MapActor.FRAMES_TALK_DOWN, false);
        }

        // Only names whose address is not -1 are compared, and the first equal name wins. Example:
        // if variableNames[2] equals the actor's name and variableJumps[2] is 120, the script
        // starts at offset 120 with the actor recorded as targetName.
        for (int i = 0; i < variableNames.length; i++) {
            // 检查地址是否有效
            if (variableJumps[i] != -1) {
                // 进行名字的对比
                if (variableNames[i].equals(actor.getName())) {
                    scriptPos = variableJumps[i];
                    targetName = actor.getName();
                    // 切换到脚本解释状态，但不显示任何场景；
                    state = STATE_SCRIPT;
                    return true; // 找到地址并成功切换到脚本解释状态
                }
            }
        }
        // With no match the state becomes STATE_IDLE, so the next update pops the scene.
        state = STATE_IDLE;
        return false; // 无有效的跳转地址
    }
    
    public boolean talkToActor(MapActor actor) {
        // Same search as touchActor, but over tryJumps; variableNames serves both tables, so each
        // table needs one entry per name.
        for (int i = 0; i < variableNames.length; i++) {
            // 检查地址是否有效
            if (tryJumps[i] != -1) {
                // 进行名字的对比
                if (variableNames[i].equals(actor.getName())) {
                    scriptPos = tryJumps[i];
                    targetName = actor.getName();
                    // 切换到脚本解释状态，但不显示任何场景；
                    state = STATE_SCRIPT;
                    return true; // 找到地址并成功切换到脚本解释状态
                }
            }
        }
        state = STATE_IDLE;
        return false; // 无有效的跳转地址
    }
    
    /**
     * 脚本场景不允许被跳过
     */
    public boolean canSkip() {
        return false;
    }
    
    /**
     * This records the event index in selectedEvent. It does not set targetName.
     */
    public boolean pickActor(MapActor actor) {
        // Searches eventNames with eventJumps. The matching index is kept in selectedEvent, which
        // OP_SAVE_EVENT_TRAVEL later copies and uses as a travel index.
        for (int i = 0; i < eventNames.length; i++) {
            if (eventJumps[i] != -1) {
                if (eventNames[i].equals(actor.getName())) {
                    selectedEvent = (short)i;
                    scriptPos = eventJumps[i];
                    state = STATE_SCRIPT;
                    return true; // 找到跳转地址并成功的跳转到脚本解释状态
                }
            }
        }
        state = STATE_IDLE;
        return false; // 无有效的跳转地址
    }
    
    /**
     * 每走完一步时调用；pendingFlag 非零表示有等待执行的脚本
     */
    public boolean triggerPending() {
        return pendingFlag != 0;
    }
    
    public boolean examineActor(MapActor actor) {
        // Searches switchNames with switchJumps and records the actor as targetName so that switch
        // opcodes can act on it.
        for (int i = 0; i < switchNames.length; i++) {
            if (switchJumps[i] != -1) {
                if (switchNames[i].equals(actor.getName())) {
                    targetName = actor.getName();
                    scriptPos = switchJumps[i];
                    state = STATE_SCRIPT;
                    return true; // 找到跳转地址并成功的跳转到脚本解释状态
                }
            }
        }
        state = STATE_IDLE;
        return false; // 无有效的跳转地址
    }
    
//<editor-fold defaultstate="collapsed" desc=" 脚本对基本数据访问的方法 ">
    
    /**
     * 准备以渐变的方式进入地图
     * @param mapName 渐变后的目标地图名字，由地图名字创建地图对象
     * @param x 目标地图的水平坐标
     * @param y 目标地图的垂直坐标
     */
    private void enterMap(String mapName, int x, int y) {
        // 设置渐变的起点和步进
        topCoverHeight = 0;
        // The covers start fully open, with top height 0 and bottom edge at 208, and then close
        // toward each other by 8 pixels per frame.
        bottomCoverY = 208;
        topCoverStep = SLIDE_STEP;
        bottomCoverStep = -SLIDE_STEP;
        
        // 保存目标地图的名字和地图坐标
        this.mapName = mapName;
        // The coordinates are narrowed to short for storage; update passes them to town.enterMap
        // when the covers meet.
        mapX = (short)x;
        mapY = (short)y;
        
        // 设置场景状态为渐变状态
        state = STATE_FADE;
    }
    
    /**
     * 获取物品的名字
     * @param index 物品的索引
     */
    String itemName(byte index) {
        // -1 marks an empty slot, such as a fighter with no weapon or armor; any other value
        // indexes itemIds to find the name string.
        if (index == -1) {
            return "(空)";
        } else {
            return strings[itemIds[index]];
        }
    }
    
    /**
     * 检查当前开关的开启情况
     */
    public boolean isSwitchOn(String name) {
        // A switch counts as on only when its byte is 1; an unknown name throws from indexOfName.
        return switchValues[indexOfName(switchNames, name)] == (byte)1;
    }
    
    /**
     * 判断变量的数值是否被设置
     * @param name 变量名字
     * @return 变量被设置则返回true
     */
    public boolean isVariableSet(String name) {
        // The meaning is inverted: 0 means set. variableValues starts zeroed, so every variable
        // starts set. OP_HIDE_TARGET_CLEAR_VARIABLE stores 1.
        return variableValues[indexOfName(variableNames, name)] == (byte)0;
    }
    
    /**
     * 改变指定开关的值
     */
    private void setSwitch(String name, boolean enable) {
        if (enable) {
            switchValues[indexOfName(switchNames, name)] = (byte)1;
        } else {
            switchValues[indexOfName(switchNames, name)] = (byte)0;
        }
    }
    
    /**
     * 设置变量的值
     * @param name 变量的标识
     * @param set 被设置的数值
     */
    private void setVariable(String name, boolean set) {
        if (set) {
            variableValues[indexOfName(variableNames, name)] = (byte)0;
        } else {
            variableValues[indexOfName(variableNames, name)] = (byte)1;
        }
    }
    
    /**
     * 往背包添加一个物品
     * @param item 物品的索引
     * @return 添加成功则返回true
     */
    private boolean addToBag(byte item) {
        // 这里需要测试是否超过背包容量的限制
        if (bagCount == bag.length) {
            // A full bag is left unchanged, and the caller decides what follows, such as a jump or
            // a message.
            return false;
        }
        bag[bagCount++] = item;
        return true;
    }
    
    /**
     * 在指定背包位置上删除物品，所有在删除位置后方的物品都向前挪动一位，同时物品数目减一
     * @param i 从背包中删除物品的下标
     */
    private void removeFromBagAt(int i) {
        // Example: bag A, B, C with count 3 and i = 0 becomes count 2 with B, C at the front; the
        // old last slot keeps a stale C, which lookups ignore because they stop at bagCount.
        bagCount--;
        for (;i < bagCount; i++) {
            bag[i] = bag[i + 1];
        }
    }
    
    /**
     * 从背包中删除指定物品，如果成功则返回true，否则返回false
     * @param item 需要删除的物品的索引ID
     * @return 找到物品并且删除指定物品则返回true
     */
    private boolean removeFromBag(byte item) {
        // Only the first occurrence is removed; duplicates stay in the bag.
        for (int i = 0; i < bagCount; i++) {
            // 找到该物品
            if (bag[i] == item) {
                // 逐一向前移动位置
                removeFromBagAt(i);
                return true;
            }
        }
        // 该物品未找到，返回false
        return false;
    }
    
    /**
     * 测试背包中是否包含指定的物品，不执行任何删除动作
     * @param item 需要测试的物品的索引号
     * @return 背包内如果含有该物品则返回true
     */
    private boolean bagContains(byte item) {
        for (int i = 0; i < bagCount; i++) {
            if (bag[i] == item) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 寻找字符串数组中包含的字符串，如果没有该字符串则抛出异常
     * @param arr 需要寻找字符串的字符串数组
     * @param item 指定的字符串
     * @return 返回该字符串在该数组的索引号
     */
    private int indexOfName(String [] arr, String item) {
        // equals is called on the array element, so a null item matches nothing and ends in the
        // exception; callers rely on the name being present.
        for (int i = 0; i < arr.length; i++) {
            // 如果内容与item相同，则返回该下标
            if (arr[i].equals(item)) {
                return i;
            }
        }
        // 抛出异常
        throw new RuntimeException("indexOfName()");
    }

//</editor-fold>

//<editor-fold defaultstate="collapsed" desc=" 脚本解释的基本方法 ">
    
    /** 读取以长度开头的短整型数组 */
    private short [] readShortArray(DataInputStream is) throws IOException {
        // The length is a signed big-endian short followed by that many shorts; a length of 0
        // gives an empty array.
        short len = is.readShort();
        short [] array = new short[len];
        for (int i = 0; i < array.length; i++) {
            array[i] = is.readShort();
        }
        return array;
    }
    
    /** 读取以长度开头的字节数组 */
    private byte [] readByteArray(DataInputStream is) throws IOException {
        short len = is.readShort();
        byte [] array = new byte[len];
        for (int i = 0; i < array.length; i++) {
            array[i] = is.readByte();
        }
        return array;
    }
    
    /** 从二进制码流中读取字符串数组，字符串以空字符结束，此处不使用UTF8编码 */
    private String [] readStringArray(DataInputStream is) throws IOException {
        // 获取数组中字符串的数目
        short len = is.readShort();
        String [] array = new String[len];
        for (int i = 0; i < array.length; i++) {
            StringBuffer buffer = new StringBuffer(10);
            char c;
            // Each character is two bytes as read by readChar. The 0 character ends the string and
            // is not stored, so an empty string is just the terminator.
            while ((c = (char)is.readChar()) != '\0') {
                buffer.append(c);
            }
            // 创建成功字符串对象
            array[i] = buffer.toString();
        }
        return array;
    }
    
    /**
     * 从脚本的二进制数据流中读取游戏所需要的所有脚本数据
     * @exception IOException 如果文件操作失败，则抛出该异常
     */
    private void loadScript() throws IOException {
        // The stream has no tags, so sections must be read in exactly this order: five string
        // tables, the byte variables, four jump tables, the map data, five item tables and finally
        // the script bytes.
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/script"));
        try {
            strings = readStringArray(is);
            mapNames = readStringArray(is);
            variableNames = readStringArray(is);
            // The value arrays are sized from their name tables and start zeroed, so every switch
            // starts off and every variable starts reported as set.
            variableValues = new byte[variableNames.length];
            eventNames = readStringArray(is);
            switchNames = readStringArray(is);
            switchValues = new byte[switchNames.length];

            // 读取脚本变量与跳转地址
            variables = readByteArray(is);
            variableJumps = readShortArray(is);
            tryJumps = readShortArray(is);
            eventJumps = readShortArray(is);
            switchJumps = readShortArray(is);
            
            // 读取地图的相关数据，这些数据由地图的索引与坐标数据组成
            mapIndex = readShortArray(is);
            short [] pos = readShortArray(is);
            // The flat list alternates x and y: for pos = {3, 4, 10, 12}, mapPositions[0] is {3,
            // 4} and mapPositions[1] is {10, 12}. Row i pairs with mapIndex[i] when travelling.
            mapPositions = new short[pos.length / 2][2]; // 两两出现，
            
            for (int i = 0, i2 = 0; i < pos.length; i += 2) {
                mapPositions[i2][0] = pos[i];
                mapPositions[i2++][1] = pos[i + 1];
            }

            itemIds = readShortArray(is);
            itemEffects = readShortArray(is);
            itemPrices = readShortArray(is);
            itemLimits = readShortArray(is);
            itemCounts = readShortArray(is);
            
            // 读取脚本数据
            script = readByteArray(is);
        } finally {
            // The stream is closed even when a read fails.
            is.close();
        }
    }
//</editor-fold>
    
//<editor-fold defaultstate="collapsed" desc=" 脚本场景中对菜单等资源的操作方法 ">

    private void switchTo(short state, Component comp) {
        // Recording nextState before the push lets attachSource restore it when the component
        // reports back; the push itself does not block.
        nextState = state;
        SceneManager.getInstance().pushScene(comp);
    }
    
    /**
     * Unlike switchTo, this blocks until the component finishes and returns its result; callers
     * treat null as cancelled.
     */
    private Object runSubView(Component modalComp) {
        // 以模式对话的方式运行
        return SceneManager.getInstance().runSceneModal(modalComp);
    }
    
    private void showListMenu(String [] texts) {
        ListBox m = new ListBox(AnimatedWidget.H_NONE | AnimatedWidget.V_TOP, new StringListModel(texts),
                ListBox.ALIGN_LEFT);
        m.autoSize(ListBox.NONE, 4);
        m.align(AnimatedWidget.H_RIGHT | AnimatedWidget.V_TOP, 16, 16);
        SceneManager.getInstance().pushScene(m);
    }
//</editor-fold>

    /**
     * 从脚本中读取两个字节，组成一个短整数
     * @return 返回脚本中获取的短整数
     */
    private short readScriptShort() {
        // The first byte is the high byte: bytes 0x01, 0x2C give 300, and 0xFF, 0xFF give -1.
        // Masking each byte with 0xff stops sign extension, and scriptPos advances by 2.
        return (short)(((script[scriptPos++] & 0xff) << 8) | ((script[scriptPos++] & 0xff)));
    }

    /**
     * 以渐变的方式转换到指定的地图
     * @param index 地图索引的ID
     */
    private void travelToMapIndex(short index) {
        // index selects both the map name, through mapIndex, and the arrival tile in mapPositions;
        // currentMap changes at once, before the fade reaches the map swap.
        currentMap = mapNames[mapIndex[index]];
        enterMap("/map/" + currentMap + ".map", mapPositions[index][0], mapPositions[index][1]);
    }
    
    /**
     * 直接转换到指定的地图
     * @param index 地图索引的ID
     */
    private void travelToMap(short index) {
        // Same lookup as travelToMapIndex, but the town switches maps immediately, with no fade
        // and no state change here.
        currentMap = mapNames[mapIndex[index]];
        town.enterMap("/map/" + currentMap + ".map", mapPositions[index][0], mapPositions[index][1]);
    }
    
//<editor-fold defaultstate="collapsed" desc=" 场景持久化时调用的方法 ">

    /**
     * 从二进制码流中读取存储的场景状态信息
     */
    public void loadState(DataInputStream is) {
        try {
            // readFully fills the existing arrays, so each read length comes from the loaded
            // script's table sizes, and bag is always read at its full length. The order mirrors
            // saveState exactly.
            is.readFully(variables);
            is.readFully(variableValues);
            is.readFully(switchValues);
            is.readFully(bag);
            bagCount = is.readShort();
            savedEvent = is.readShort();
            selectedEvent = is.readShort();
            gold = is.readInt();
            currentMap = is.readUTF();
            battle.loadState(is);
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    public void saveState(DataOutputStream os) {
        try {
            // The entire bag array is written, including slots past bagCount, so the record length
            // does not depend on how many items are carried.
            os.write(variables);
            os.write(variableValues);
            os.write(switchValues);
            os.write(bag);
            os.writeShort(bagCount);
            os.writeShort(savedEvent);
            os.writeShort(selectedEvent);
            os.writeInt(gold);
            os.writeUTF(currentMap);
            battle.saveState(os);
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }
    
//</editor-fold>
    
    
    private boolean runBattle(String enemyImage, String enemyName, int i, int fireLevel,
            int iceLevel, int thunderLevel) {
        // The enemy name is passed before the image, and the three levels go in fire, ice, thunder
        // order. runSceneModal blocks until the battle ends, and a false result makes OP_BATTLE
        // take its fail address.
        battle.setupEnemies(enemyName, enemyImage, new int [] { fireLevel, iceLevel, thunderLevel });
        return (Boolean)SceneManager.getInstance().runSceneModal(battle);
    }
    
    /**
     * 以模式对话的方式显示一个消息框
     * @param message 显示的字符串内容
     */
    void showNotice(String message) {
        messageBox.setText(message);
        // Blocks until the box is dismissed, unlike OP_SAY, which pushes the same box and returns.
        SceneManager.getInstance().runSceneModal(messageBox);
    }
    
    /**
     * 创建一个新的属性面板
     */
    private AnimatedWidget createStatsBox() {
        return new AnimatedWidget(0, 0, 64, 0, AnimatedWidget.H_NONE | AnimatedWidget.V_TOP);
    }

    /**
     * 显示英雄的属性
     */
    void showHeroStats() {
        // These names must follow heroMenu's order. Index 0 selects leftFighter.
        String [] names = { "雷德", "安基" };
        // A cancelled hero menu returns null, and nothing is shown. Example: choosing entry 1
        // reads rightFighter, and with hp 30 and a maximum of 50 the blood row shows 30/50.
        if (runSubView(heroMenu) != null) {
            Fighter fighter;
            if (heroMenu.getSelectedIndex() == 0) {
                fighter = battle.leftFighter;
            } else {
                fighter = battle.rightFighter;
            }
            AnimatedWidget statsBox = createStatsBox();
            String hpText = fighter.hp + "/" + fighter.maxHp();
            String mpText = fighter.mp + "/" + fighter.maxMp();
            
            statsBox.setItems(new String [][] {
                {null, names[heroMenu.getSelectedIndex()], null},
                {"血", null, hpText},
                {"魔", null, mpText},
                {"武器", null, itemName(fighter.weaponIndex)},
                {"防具", null, itemName(fighter.armorIndex)},
            });
            
            // Five rows: name, HP, MP, weapon and armor, matching the array above.
            statsBox.setRowCount(5);
            statsBox.setWidth(110);
            statsBox.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER, 0, 0);
            SceneManager.getInstance().runSceneModal(statsBox);
        }
    }
    
    /**
     * 选择背包中的某个物品
     * @return 选中的物品的背包索引号，没有则为-1
     */
    int chooseBagItem() {
        // Returns a bag slot number, not an item index; callers read bag[slot]. An empty bag shows
        // a notice and returns -1, as does a cancelled list. Example: bag {5, 14} lists two names,
        // and choosing the second returns 1.
        if (bagCount == 0) {
            showNotice("没有任何物品。");
        } else {
            String [] items = new String[bagCount];
            for (int i = 0; i < items.length; i++) {
                items[i] = itemName(bag[i]);
            }
            // 创建物品列表框
            ListBox m = new ListBox(AnimatedWidget.H_NONE | AnimatedWidget.V_TOP, new StringListModel(items),
                    ListBox.ALIGN_CENTER);
            m.autoSize(ListBox.NONE, 0);
            m.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER, 0, 0);
            if (runSubView(m) != null) {
                return m.getSelectedIndex();
            }
        }
        return -1;
    }
    
    /**
     * 显示指定物品的说明信息
     */
    private void showItemDescription(int index) {
        String str = null;
        // The argument is an item index, used for both itemTypes and itemEffects; itemTypes has 22
        // entries, indices 0 to 21. Example: if itemEffects[14] were 30, item 14, an HP recovery
        // item, would read 体力恢复30点。
        switch (itemTypes[index]) {
            case ITEM_MAGIC_RECOVER:
                str = "魔法恢复" + itemEffects[index] + "点。";
                break;
            case ITEM_HP_RECOVER:
                str = "体力恢复" + itemEffects[index] + "点。";
                break;
            case ITEM_RETURN_TOWN:
                str = "用于返回城镇。";
                break;
            case ITEM_WEAPON:
                str = "增加攻击" + itemEffects[index] + "点。";
                break;
            case ITEM_QUEST:
                str = "任务物品。";
                break;    
            case ITEM_HP_MP_RECOVER:
                str = "体力魔力恢复" +itemEffects[index] + "点。";
                break;
            case ITEM_ARMOR:
                str = "增加防御" + itemEffects[index] + "点。";
                break;
            default:
                str = "未知物品类型。";
        }
        showNotice(str);
    }
    
    private void useItem(byte itemIndex, int memberIndex, boolean inBattle) {
        String str = null;
        // The fighter is fetched before the battle check. In battle only HP recovery and MP
        // recovery items get through; everything else, including the combined HP and MP item, is
        // refused with a notice.
        short type = itemTypes[itemIndex];
        Fighter fighter = battle.getFighter(memberIndex);
        if (inBattle && type != ITEM_MAGIC_RECOVER && type != ITEM_HP_RECOVER) {
            showNotice("不能在战斗中使用");
            return;
        }
        switch (type) {
            case ITEM_MAGIC_RECOVER:
                str = "恢复魔法" + itemEffects[itemIndex] + "点。";
                // Consumables leave the bag by value, first match only, before the effect is
                // applied.
                removeFromBag(itemIndex);
                fighter.restoreMp(itemEffects[itemIndex]);
                break;
            case ITEM_HP_RECOVER:
                str = "恢复体力" + itemEffects[itemIndex] + "点。";
                removeFromBag(itemIndex);
                fighter.restoreHp(itemEffects[itemIndex]);
                break;
            case ITEM_RETURN_TOWN:
                showNotice("飞喽~~~~~~~。");
                removeFromBag(itemIndex);
                // The loop does not stop at the first match, so every event named towntomap1
                // triggers a travel, each using its event index as the travel index. No second
                // notice follows because str stays null.
                for (short i = 0; i < eventNames.length; i++) {
                    if (eventNames[i].equals("towntomap1")) {
                        travelToMap(i);
                    }
                }
                break;
            case ITEM_WEAPON:
                // The new item leaves the bag before the old one returns, so the old one always
                // finds room. Example: with weaponIndex 1, equipping item 3 sets weaponIndex to 3,
                // removes 3 from the bag and adds 1.
                byte previous = fighter.weaponIndex;
                fighter.weaponIndex = itemIndex;
                removeFromBag(itemIndex);
                if (previous != -1) {
                    addToBag(previous);
                }
                str = "装备" + strings[itemIds[itemIndex]] + "。";
                break;
            case ITEM_QUEST:
                // Quest items stay in the bag.
                str = "任务物品，不能使用。";
                break;
            case ITEM_HP_MP_RECOVER:
                str = "恢复体力魔力" + itemEffects[itemIndex] + "点。";
                removeFromBag(itemIndex);
                fighter.restoreHp(itemEffects[itemIndex]);
                fighter.restoreMp(itemEffects[itemIndex]);
                break;
            case ITEM_ARMOR:
                previous = fighter.armorIndex;
                fighter.armorIndex = itemIndex;
                removeFromBag(itemIndex);
                if (previous != -1) {
                    addToBag(previous);
                }
                str = "装备" + strings[itemIds[itemIndex]] + "。";
                break;
            default:
                str = "不能使用。";
        }
        if (str != null) {
            showNotice(str);
        }
    }
    
    /**
     * 使用背包中的物品
     * @param inBattle 是否在战斗中
     */
    void useBagItem(boolean inBattle) {
        // First a bag slot is picked, then the action menu runs: use goes to useItem, and any
        // other entry shows the description. A cancel at either menu ends with no effect.
        int itemIndex = chooseBagItem();
        if (itemIndex != -1) {
            short type = itemTypes[bag[itemIndex]];
            if (runSubView(itemActionMenu) != null) {
                if (itemActionMenu.getSelectedIndex() == 0) {
                    // The return-town item skips the hero menu and passes whatever index heroMenu
                    // last held.
                    if (type == ITEM_RETURN_TOWN) {
                        useItem(bag[itemIndex], heroMenu.getSelectedIndex(), inBattle);
                    } else {
                        if (runSubView(heroMenu) != null) {
                            useItem(bag[itemIndex], heroMenu.getSelectedIndex(), inBattle);
                        }
                    }
                } else {
                    showItemDescription(bag[itemIndex]);
                }
            }
        }
    }
}
