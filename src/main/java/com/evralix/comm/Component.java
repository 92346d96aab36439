/*
 * Base for screen elements: every hook does nothing until overridden, and next links another
 * component that paintNext draws first.
 */
package com.evralix.comm;

public class Component {
	protected Component next = null;
	protected boolean visible;
	protected boolean dirty;
	protected Object data;

	protected void paintNext(Painter painter) {
		if (next != null) {
			next.paint(painter);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void paint(Painter painter) {};

	public void reset() {};

	public void attachSource(Component source, Object data) {}

	public void handlePointer(int action) {};
	public void update() {};
	public void requestShow() {};
	public void handleKey(int action) {};

}
