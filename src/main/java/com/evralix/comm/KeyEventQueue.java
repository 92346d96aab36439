/*
 * A fixed ring buffer of 100 ints for passing input events between threads, plus static helpers
 * that pack two 16-bit values into one int and map keypad codes to key constants. push, pop, clear
 * and size all lock the queue object. The full and empty flags tell a full buffer from an empty
 * one when head equals tail.
 */
package com.evralix.comm;

import javax.microedition.lcdui.Canvas;

public class KeyEventQueue {
	
	
	private static final int CAPACITY = 100;
	
	private int[] queue = new int[CAPACITY];
	private int tail = 0;
	private int head = 0;
	private boolean full = false;
	private boolean empty = true;
	
	
	public static final int ACTION_UP = 1;
	public static final int ACTION_LEFT = 2;
	public static final int ACTION_RIGHT = 3;
	public static final int ACTION_DOWN = 4;
	public static final int ACTION_FIRE = 5;
	public static final int ACTION_SOFT_LEFT = 6;
	public static final int ACTION_SOFT_RIGHT = 7;
	public static final int KEY_0 = 0;
	public static final int KEY_1 = 1;
	public static final int KEY_2 = 2;
	public static final int KEY_3 = 3;
	public static final int KEY_4 = 4;
	public static final int KEY_5 = 5;
	public static final int KEY_6 = 6;
	public static final int KEY_7 = 7;
	public static final int KEY_8 = 8;
	public static final int KEY_9 = 9;
	public static final int KEY_STAR = 10;
	public static final int KEY_POUND = 11;
	public static final int KEY_GAME_A = 12;
	public static final int KEY_GAME_B = 13;
	public static final int KEY_UP = 14;
	public static final int KEY_DOWN = 15;
	public static final int KEY_LEFT = 16;
	public static final int KEY_RIGHT = 17;
	public static final int KEY_FIRE = 18;

	
	// Packs two 16-bit values into one int, high part first.
	public static int pack(int high, int low) {
		// low must fit in 16 unsigned bits, or it overwrites the high part; for example, pack(3,
		// 14) = 0x3000E.
		return (high << 16) | low;
	}
	
	public static int getHigh(int value) {
		// Signed shift: a high part with its top bit set comes back negative, so pack(-1, 5)
		// yields -1 again.
		return (value & 0xFFFF0000) >> 16;
	}
	
	public static int getLow(int value) {
		return value & 0x0000FFFF;
	}
	
	// Maps a keypad key code to a key constant; 2/4/5/6/8 act as directions and fire.
	public static int mapKeyCode(int key) {
		switch (key) {
		case Canvas.KEY_NUM0:
			return KEY_0;
		case Canvas.KEY_NUM1:
			return KEY_1;
		case Canvas.KEY_NUM2:
			return KEY_UP;
		case Canvas.KEY_NUM3:
			return KEY_3;
		case Canvas.KEY_NUM4:
			return KEY_LEFT;
		case Canvas.KEY_NUM5:
			return KEY_FIRE;
		case Canvas.KEY_NUM6:
			return KEY_RIGHT;
		case Canvas.KEY_NUM7:
			return KEY_7;
		case Canvas.KEY_NUM8:
			return KEY_DOWN;
		case Canvas.KEY_NUM9:
			return KEY_9;
		case Canvas.KEY_STAR:
			return KEY_STAR;
		case Canvas.KEY_POUND:
			return KEY_POUND;
		}
		// Any other code gives -1.
		return -1;
	}
	
	/**
	 * When full, the new value is dropped and older events are kept.
	 */
	public void push(int keyPack) {
		synchronized (this) {
			if (full) {
				return;
			}
			queue[tail] = keyPack;
			tail++;
			if (tail == CAPACITY) {
				tail = 0;
			}
			empty = false;
			if (tail == head) {
				full = true;
			}
		}
	}
	
	/**
	 * Returns -1 when empty; values come out in push order.
	 */
	public int pop() {
		synchronized (this) {
			if (empty) {
				return -1;
			}
			int result = queue[head];
			head++;
			if (head == CAPACITY) {
				head = 0;
			}
			full = false;
			if (tail == head) {
				empty = true;
			}
			return result;
		}
	}
	
	public void clear() {
		synchronized (this) {
			head = tail = 0;
			empty = true;
			full = false;
		}
	}
	
    /**
     * For example, head 90 and tail 10 give 100 - 80 = 20: slots 90..99 plus slots 0..9.
     */
    public int size() {
        synchronized (this) {
          if (head < tail) {
            return tail - head;
          } else if (head == tail) {
            return full ? CAPACITY : 0;
          } else {
            return CAPACITY - (head - tail);
          }
        }
      }

}
