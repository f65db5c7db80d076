/*
 * Holds a row as parallel key and value strings plus an icon; the array constructor uses the same
 * array for both, the Vector one reads each String[] pair as key then value.
 */
package quadazo.transfer.util;

import java.awt.Image;
import java.util.Vector;

public final class OptionList {
	public String keys[], values[];
	public Image icon;

	public OptionList(String keys[], Image icon) {
		this.keys = keys;
		this.values = keys;
		this.icon = icon;
	}

	public OptionList(Vector table, Image icon) {
		keys = new String[table.size()];
		values = new String[table.size()];
		for (int i=0; i<table.size(); i++) {
			String[] entry = (String[]) table.elementAt(i);
			keys[i] = entry[0];
			values[i] = entry[1];
		}
		this.icon = icon;
	}
}
