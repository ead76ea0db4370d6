/*
 * Preset named colors, each packed as 0xRRGGBB; a constant gives either a packed value or separate
 * components, and find looks one up by name ignoring case, returning null when none matches.
 */
package camera;

public enum Colors {
	RED("red", (249 << 16) + (88 << 8) + 103),
	GREEN("green", (64 << 16) + (155 <<  8) +  120),
	PURPLE("purple", (107 << 16) + (107 <<  8) + 192),
	PINK("pink", (237 << 16) + (125 <<  8) + 196),
	/**
	 * The component constructor packs the same way, giving 0xF5B800 here.
	 */
	ORANGE("orange", 245, 184, 0),
	BLUE("blue", 0, 0, 255),
	YELLOW("yellow", (230 << 16) + (170 <<  8) + 57);
	
	private String name;
	private int value;
	
	private Colors(String name, int value) {
		this.name = name;
		this.value = value;
	}
	
	private Colors(String name, int r, int g, int b) {
		this.name = name;
		this.value = (r << 16) | (g << 8) | b;
	}
	
	public String getName() { return name; }
	public int getValue() { return value; }
	public String toString() { return name; }
	public static Colors find(String colorName) {
		for (Colors c : values())
			if (c.getName().equalsIgnoreCase(colorName)) 
				return c;
		return null;
	}
}
