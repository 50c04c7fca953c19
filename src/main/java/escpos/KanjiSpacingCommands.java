/*
 * Appends spacing commands derived from one value clamped to 0..7: a right spacing equal to the
 * value and a left spacing of twice it, so 3 gives 3 and 6, and 9 is clamped to 7, giving 7 and
 * 14.
 */
package escpos;

import java.util.List;

class KanjiSpacingCommands {

	static void writeKanjiSpacing(List<Byte> commands, Integer value) {
		if (value < 0) {
			value = 0;
		}
		if (value > 7) {
			value = 7;
		}
		int right = value; // 0 - 7.
		int left = value * 2;

		commands.add((byte) 0x1B);
		commands.add((byte) 0x20);
		commands.add((byte) right);

		commands.add((byte) 0x1C);
		commands.add((byte) 0x53);
		commands.add((byte) 0x00);
		commands.add((byte) left);
	}

	/**
	 * Sends the doubled value under 0x1B 0x73 and then repeats the plain value under 0x1B 0x74,
	 * eleven bytes in all.
	 */
	static void writeKanjiSpacingAlt(List<Byte> commands, Integer value) {
		if (value < 0) {
			value = 0;
		}
		if (value > 7) {
			value = 7;
		}
		int right = value; // 0 - 7.
		int left = value * 2;

		commands.add((byte) 0x1B);
		commands.add((byte) 0x20);
		commands.add((byte) right);

		commands.add((byte) 0x1B);
		commands.add((byte) 0x73);
		commands.add((byte) 0x00);
		commands.add((byte) left);

		commands.add((byte) 0x1B);
		commands.add((byte) 0x74);
		commands.add((byte) 0x00);
		commands.add((byte) right);
	}

}
