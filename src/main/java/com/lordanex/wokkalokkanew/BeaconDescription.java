/*
 * Turns a monitored region, its name and its enter and exit notification flags into one
 * semicolon-separated line, and parses such a line back.
 */
package com.lordanex.wokkalokkanew;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

class BeaconDescription {

	public String name;
	public Region region;
	public boolean enter;
	public boolean exit;

	public static BeaconDescription fromString(String message) {
		// The limit of 7 keeps any semicolons in the name inside parts[6], so
		// "a;u;1;2;true;false;My;Tag" gives the name "My;Tag". A line with fewer fields returns
		// null.
		String[] parts = message.split(";", 7);
		if (parts.length < 7) {
			return null;
		}
		BeaconDescription res = new BeaconDescription();
		res.region = new Region(parts[0], Identifier.parse(parts[1]),
				Identifier.parse(parts[2]), Identifier.parse(parts[3]));
		res.enter = Boolean.parseBoolean(parts[4]);
		res.exit = Boolean.parseBoolean(parts[5]);
		res.name = parts[6];
		return res;
	}

	@Override
	public String toString() {
		return region.getUniqueId() + ";" + region.getId1() + ";" +
				region.getId2() + ";" + region.getId3() + ";" + enter + ";" +
				exit + ";" + name;
	}
}
